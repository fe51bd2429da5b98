/*
 * Robolectric tests for the extractor's bottom sheet. Each test connects the accessibility service
 * again in setUp and shows the sheet through the SegmentDialogManager singleton, which picks the
 * bitmap, label, package and start tab. Pages are found among the ViewPager's children. Work that
 * finishes on other threads is awaited by polling while the paused main looper is idled. Image
 * searches are pointed at a local HTTP server through the "imagesearch.host" system property,
 * which each search test sets and then clears in finally so that later tests never see it.
 */
package com.altetor.extractoruiapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.viewpager.widget.ViewPager;

import com.altetor.extractoruiapp.jieba.AppCard;
import com.altetor.extractoruiapp.jieba.ImageCard;
import com.altetor.extractoruiapp.jieba.MainActivity;
import com.altetor.extractoruiapp.jieba.TabbedBottomSheetDialog;
import com.altetor.gglibrary.app.appmanager.ApkExporter;
import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.screenshotapp.Fragment.ServiceIntermediator;
import com.altetor.xumijie.TestSupport;
import com.altetor.xumijie.broadcast.OpenMainPanelReceiver;
import com.altetor.xumijie.service.accessibility.BangAccessibilityService;
import com.altetor.xumijie.view.GridePan;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import webstub.ImageSearchServer;

/** The extractor's sheet (文字 / 图片 / 应用) shown from the accessibility service, and its two activities. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class ExtractorSheetTest {
    /**
     * Connected again before every test. The sheets are shown from this context, and its
     * clipboard, content resolver and started activities are what the assertions read.
     */
    private BangAccessibilityService service;

    @Before
    public void setUp() throws Exception {
        // FileProvider keeps the folders it read first for good; each test has its own ones.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection must open it before the map can be read.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Done after the cache is cleared, so nothing the new service sets up can reuse paths left
        // over from an earlier test.
        service = TestSupport.connectService();
    }

    /**
     * Shows a sheet for a 40 by 20 solid blue bitmap, opened on the given tab: 0 for text, 1 for
     * image, 2 for app.
     */
    private TabbedBottomSheetDialog showSheet(int tab, String label, String packageName) {
        Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // The start tab lives on the singleton and is set before showing; for example, tab 2 gives
        // the ViewPager current item 2.
        SegmentDialogManager.getInstance().setStartTab(tab);
        TabbedBottomSheetDialog dialog = SegmentDialogManager.getInstance().showSegmentDialog(service, label, bitmap, packageName);
        // The paused main looper runs nothing posted until idled, so the sheet's layout and pages
        // exist only after this call.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    /**
     * Returns the first page whose view is of the given type. ViewPager only keeps the pages it
     * has built as children, so the wanted page must lie near the current tab.
     */
    private static <T extends View> T page(Dialog dialog, Class<T> type) {
        ViewPager pager = dialog.findViewById(ViewIds.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (type.isInstance(pager.getChildAt(i))) {
                return type.cast(pager.getChildAt(i));
            }
        }
        // A missing page fails the test with the type's name rather than with a null further on.
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * Polls the condition up to 1000 times with 10 ms sleeps, about ten seconds in all, idling the
     * main looper each round. Results that background threads post back only run during these
     * idles.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle and assert, so a condition that never came true fails here.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }

    private static byte[] read(Context context, Uri uri) throws Exception {
        // Going through the content resolver reads FileProvider and MediaStore URIs alike; the
        // stream is closed even when reading fails.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    /** The gallery entries (MediaStore images) whose name starts with the label, oldest first. */
    private List<Uri> gallery(int label) {
        List<Uri> found = new ArrayList<>();
        // Queries every external image with no selection and filters in Java. The label is a
        // string resource id, and a match needs the display name to begin with that string
        // followed by "_".
        try (Cursor c = service.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME}, null, null, null)) {
            // A null cursor simply yields an empty list.
            while (c != null && c.moveToNext()) {
                if (c.getString(1).startsWith(service.getString(label) + "_")) {
                    // Builds each entry's content URI by appending its _ID to the images
                    // collection URI.
                    found.add(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getString(0)));
                }
            }
        }
        return found;
    }

    /**
     * Reads only the image header. With inJustDecodeBounds no bitmap is allocated, yet outWidth is
     * filled; bytes that cannot be decoded leave it at -1, which matches no view width.
     */
    private static int imageWidth(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return options.outWidth;
    }

    /**
     * Opens on the app tab, hides the sheet by event, brings it back through the main panel, then
     * closes it with back.
     */
    @Test
    public void sheetHidesOnRequestAndMainPanelShowsItAgain() {
        TabbedBottomSheetDialog dialog = showSheet(2, "设置", service.getPackageName());
        // A one-element array lets the lambda count calls.
        int[] closed = {0};
        dialog.setCloseListener(() -> closed[0]++);
        TabLayout tabs = dialog.findViewById(ViewIds.tabs);
        assertEquals("文字 图片 应用", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText() + " " + tabs.getTabAt(2).getText());
        assertEquals(2, ((ViewPager) dialog.findViewById(ViewIds.viewPager)).getCurrentItem());

        // Hiding is not closing: the sheet stops showing but remains marked hidden, and the close
        // listener is not called.
        EventMessage.post("hideBottomsheetDialog ");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isHidden());
        assertFalse(dialog.isShowing());

        // Showing the main panel while a sheet is hidden shows the sheet again instead of
        // attaching the panel itself.
        GridePan.getInstance(service).show();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertFalse(dialog.isHidden());
        assertFalse(GridePan.getInstance(service).isAttachedToWindow());

        // Shown again, then closed with back: the caller is told, once.
        View window = dialog.getWindow().getDecorView();
        // Both halves of the key press are sent because a dialog acts on back when the key comes
        // up after a tracked down.
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Exactly one close: the earlier hide did not count as one.
        assertEquals(1, closed[0]);
    }

    /**
     * On a 1400 px tall screen the sheet first peeks with its top at 300, that is 1100 px of
     * sheet.
     */
    @Test
    @Config(qualifiers = "w360dp-h1400dp")
    public void sheetPeeksAndDraggedUpItsPagerFillsTheSpaceBelowItsTop() {
        TabbedBottomSheetDialog dialog = showSheet(0, "设置", service.getPackageName());
        View sheet = dialog.findViewById(ViewIds.bottomSheet);
        View tabs = dialog.findViewById(ViewIds.tabs);
        assertEquals(1400 - 1100, sheet.getTop());
        Runnable lift = dragTabsUp(dialog, tabs);
        // At least 180 of the 200 dragged pixels must have moved the sheet while the finger is
        // still down.
        assertTrue(sheet.getTop() <= 300 - 180);
        // During the drag the pager's height follows the sheet: screen height minus the sheet's
        // top minus the tabs.
        assertEquals(1400 - sheet.getTop() - tabs.getHeight(), dialog.findViewById(ViewIds.viewPager).getLayoutParams().height);
        // After the finger lifts, the sheet settles at the top and the pager takes everything
        // below the tabs.
        lift.run();
        assertEquals(0, sheet.getTop());
        assertEquals(1400 - tabs.getHeight(), dialog.findViewById(ViewIds.viewPager).getLayoutParams().height);
    }

    /**
     * Rotated a quarter turn, with the navigation bar's height added to the real width, so the bar
     * sits beside the app area and not below it.
     */
    @Test
    @Config(qualifiers = "w2000dp-h1400dp-land")
    public void inLandscapeWithASideNavigationBarThePagerFillsTheScreenBelowTheSheet() {
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        display.setRotation(Surface.ROTATION_90);
        // The navigation bar stands at the long side: the real screen is wider than the apps' area.
        display.setRealWidth(2000 + ScreenUtils.getNavigationBarHeight(service));
        // The expected pager height stays 1400 minus the tabs, since the side bar takes width, not
        // height.
        TabbedBottomSheetDialog dialog = showSheet(0, "设置", service.getPackageName());
        View sheet = dialog.findViewById(ViewIds.bottomSheet);
        View tabs = dialog.findViewById(ViewIds.tabs);
        dragTabsUp(dialog, tabs).run();
        assertEquals(0, sheet.getTop());
        assertEquals(1400 - tabs.getHeight(), dialog.findViewById(ViewIds.viewPager).getLayoutParams().height);
    }

    /**
     * Drags the sheet up by its tabs, 200 px in 20 moves; the returned task lifts the finger and
     * lets the sheet settle.
     */
    private static Runnable dragTabsUp(TabbedBottomSheetDialog dialog, View tabs) {
        // Touches at 20 px right of and 40 px below the tabs' top-left in window coordinates. Each
        // of the 20 moves steps 10 px up and 10 ms later, so the gesture reads as an upward drag
        // of 200 px over 200 ms.
        View root = dialog.getWindow().getDecorView();
        int[] at = new int[2];
        tabs.getLocationInWindow(at);
        long t = SystemClock.uptimeMillis();
        float x = at[0] + 20, y = at[1] + 40;
        root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y - i * 10, 0));
        }
        // The release is handed back, so a test can check the sheet mid-drag before lifting. The
        // UP comes at 210 ms and 200 px up; two seconds of looper time let the settle animation
        // end.
        return () -> {
            root.dispatchTouchEvent(MotionEvent.obtain(t, t + 210, MotionEvent.ACTION_UP, x, y - 200, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        };
    }

    /**
     * On the text tab the label is split into words, one chip each, in order, inside the ChipGroup
     * that is the ScrollView page's first child.
     */
    @Test
    public void textTabShowsTheLabelsWords() {
        TabbedBottomSheetDialog dialog = showSheet(0, "我爱北京天安门", service.getPackageName());
        assertEquals(0, ((ViewPager) dialog.findViewById(ViewIds.viewPager)).getCurrentItem());
        ChipGroup words = (ChipGroup) ((ViewGroup) page(dialog, android.widget.ScrollView.class)).getChildAt(0);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < words.getChildCount(); i++) {
            shown.add(((Chip) words.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("我", "爱", "北京", "天安门"), shown);
    }

    /**
     * Copy places a content URI, not a path, under the FileProvider authority. The file it serves
     * is as wide as the card's image view.
     */
    @Test
    public void imageCopyPutsTheImageOnTheClipboardAsContentUri() throws Exception {
        ImageCard card = page(showSheet(1, "图", service.getPackageName()), ImageCard.class);
        card.findViewById(ViewIds.copy_button).performClick();
        Uri uri = ((ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getUri();
        assertEquals("content://com.example.app.fileprovider", uri.getScheme() + "://" + uri.getAuthority());
        assertEquals(card.findViewById(ViewIds.image_view).getWidth(), imageWidth(read(service, uri)));
    }

    /**
     * Save must add exactly one gallery entry named with the image label, as wide as the image
     * view, and hide the sheet.
     */
    @Test
    public void imageSaveAddsItToTheGalleryAndHidesTheSheet() throws Exception {
        TabbedBottomSheetDialog dialog = showSheet(1, "图", service.getPackageName());
        page(dialog, ImageCard.class).findViewById(ViewIds.save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Uri> saved = gallery(StringIds.image_label);
        assertEquals(1, saved.size());
        assertEquals(page(dialog, ImageCard.class).findViewById(ViewIds.image_view).getWidth(), imageWidth(read(service, saved.get(0))));
        assertTrue(dialog.isHidden());
    }

    /**
     * Share starts a chooser that wraps ACTION_SEND. Its stream extra must read back non-empty
     * through the resolver, and the sheet is hidden.
     */
    @Test
    public void imageShareOpensTheChooserWithTheImage() throws Exception {
        TabbedBottomSheetDialog dialog = showSheet(1, "图", service.getPackageName());
        page(dialog, ImageCard.class).findViewById(ViewIds.share_button).performClick();
        Intent chooser = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(read(service, send.getParcelableExtra(Intent.EXTRA_STREAM)).length > 0);
        assertTrue(dialog.isHidden());
    }

    /**
     * The stub on port 0 takes a free port. The sheet hides as soon as search is clicked, and the
     * test then waits for a saved result and for the progress dialog to close.
     */
    @Test
    public void imageSearchSavesTheImageTheSearchAnswersWith() throws Exception {
        ImageSearchServer server = new ImageSearchServer(0);
        System.setProperty("imagesearch.host", server.host());
        try {
            TabbedBottomSheetDialog dialog = showSheet(1, "图", service.getPackageName());
            page(dialog, ImageCard.class).findViewById(ViewIds.search_button).performClick();
            assertTrue(dialog.isHidden());
            await(() -> !gallery(StringIds.result_image_label).isEmpty() && !ShadowDialog.getLatestDialog().isShowing());
            List<Uri> results = gallery(StringIds.result_image_label);
            assertEquals(1, results.size());
            assertEquals(page(dialog, ImageCard.class).findViewById(ViewIds.image_view).getWidth(), imageWidth(read(service, results.get(0))));
            // No AlertDialog as the latest dialog means no failure dialog was shown.
            assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        } finally {
            server.stop();
            System.clearProperty("imagesearch.host");
        }
    }

    /**
     * The stub is stopped before use, so the host in the property refuses connections. The search
     * must end in the failure dialog with the failure message and save no result.
     */
    @Test
    public void imageSearchThatFailsShowsTheFailureDialog() throws Exception {
        ImageSearchServer server = new ImageSearchServer(0);
        server.stop();
        System.setProperty("imagesearch.host", server.host());
        try {
            page(showSheet(1, "图", service.getPackageName()), ImageCard.class).findViewById(ViewIds.search_button).performClick();
            await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            Dialog failed = ShadowDialog.getLatestDialog();
            assertTrue(failed.isShowing());
            assertEquals(service.getString(StringIds.search_failed_message), ((TextView) failed.findViewById(android.R.id.message)).getText().toString());
            assertTrue(gallery(StringIds.result_image_label).isEmpty());
        } finally {
            System.clearProperty("imagesearch.host");
        }
    }

    /**
     * An image search service on this machine: the Nth page asked for waits for gates[N], if there
     * is one, and hands out sdkParams "pN"; an upload with sdkParams pN is answered uploads[N].
     * Counts the pages asked for and the uploads answered.
     */
    private static HttpServer searchServer(String[] uploads, AtomicInteger pages, AtomicInteger answered, CountDownLatch... gates) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String body = "";
            if (exchange.getRequestURI().getPath().equals("/pcpage/index")) {
                // Pages are numbered in order of arrival. For example, the second page request
                // gets n = 1, waits for gates[1] and hands out sdkParams p1; an upload whose body
                // holds sdkParams=p1 is answered uploads[1].
                int n = pages.getAndIncrement();
                try {
                    if (n < gates.length) gates[n].await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                body = "window.conf = {\"sdkParams\":\"p" + n + "\"};";
            } else {
                Matcher sdkParams = Pattern.compile("sdkParams=p(\\d+)").matcher(new String(exchange.getRequestBody().readAllBytes()));
                body = sdkParams.find() ? uploads[Integer.parseInt(sdkParams.group(1))] : "";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // An empty body, such as an upload with no sdkParams in it, gets 404. A length of -1
            // tells the server that no body follows.
            exchange.sendResponseHeaders(body.isEmpty() ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
            // Counted only after the exchange is closed, so a test that sees the count knows the
            // reply was sent in full.
            if (!exchange.getRequestURI().getPath().equals("/pcpage/index")) answered.incrementAndGet();
        });
        server.start();
        return server;
    }

    /**
     * The upload is answered 200 with plain text instead of JSON, and the search must treat that
     * as a failure.
     */
    @Test
    public void imageSearchAnsweredWithNoJsonShowsTheFailureDialog() throws Exception {
        HttpServer server = searchServer(new String[] {"busy, try later"}, new AtomicInteger(), new AtomicInteger());
        System.setProperty("imagesearch.host", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            page(showSheet(1, "图", service.getPackageName()), ImageCard.class).findViewById(ViewIds.search_button).performClick();
            await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            assertEquals(service.getString(StringIds.search_failed_message), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        } finally {
            server.stop(0);
            System.clearProperty("imagesearch.host");
        }
    }

    /**
     * Page 0, which holds the first search, and page 1, which holds the second, each wait for
     * their own latch. The first upload answers with an error status, the second with success.
     */
    @Test
    public void aSearchCancelledAndStartedAgainIsLeftAloneByTheFirstOne() throws Exception {
        AtomicInteger pages = new AtomicInteger(), answered = new AtomicInteger();
        CountDownLatch first = new CountDownLatch(1), second = new CountDownLatch(1);
        HttpServer server = searchServer(new String[] {"{\"status\":1,\"msg\":\"sdkParams invalid\"}",
                "{\"status\":0,\"msg\":\"Success\",\"data\":{\"url\":\"http://127.0.0.1:1/none.png\"}}"}, pages, answered, first, second);
        System.setProperty("imagesearch.host", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            View search = page(showSheet(1, "图", service.getPackageName()), ImageCard.class).findViewById(ViewIds.search_button);
            search.performClick();
            await(() -> pages.get() == 1);
            ((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
            // After the first search is cancelled through the progress dialog's negative button,
            // twenty seconds of looper time pass before search is started again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
            search.performClick();
            await(() -> pages.get() == 2);
            Dialog searching = ShadowDialog.getLatestDialog();
            assertTrue(searching.isShowing());

            // The first search's 60 s timeout comes due while the second one waits for its page.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
            assertTrue(searching.isShowing());
            // The first search's upload fails.
            first.countDown();
            await(() -> answered.get() == 1);
            // The half-second sleep gives the first search's thread time to post whatever it does
            // with the error answer, and the idle runs it. The second search's dialog must still
            // be the latest one and still showing.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(searching.isShowing());
            assertEquals(searching, ShadowDialog.getLatestDialog());

            // Once released, the second search ends by closing its own dialog, and no other dialog
            // follows it.
            second.countDown();
            await(() -> !searching.isShowing());
            assertEquals(searching, ShadowDialog.getLatestDialog());
        } finally {
            // Opening both latches again in finally keeps no server thread waiting after a failed
            // assertion.
            first.countDown();
            second.countDown();
            server.stop(0);
            System.clearProperty("imagesearch.host");
        }
    }

    /**
     * A fake package is installed whose source file holds known bytes, so that export, open,
     * details and uninstall can be checked against it.
     */
    @Test
    public void appTabShowsTheAppAndItsChipsExportOpenDetailsAndUninstall() throws Exception {
        File apk = new File(service.getCacheDir(), "notes.apk");
        Files.write(apk.toPath(), "PK apk bytes".getBytes());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.notes";
        info.versionName = "2.1";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Notes";
        info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir = apk.getPath();
        info.applicationInfo.targetSdkVersion = 34;
        info.applicationInfo.minSdkVersion = 24;
        info.applicationInfo.uid = 10123;
        shadowOf(service.getPackageManager()).installPackage(info);
        File exportDir = new File(Environment.getExternalStorageDirectory(), "Download/MoFang");
        // exportDir is a private static field of ApkExporter. It is pointed, with a trailing
        // slash, at a folder under external storage that the test then reads.
        Field dir = ApkExporter.class.getDeclaredField("exportDir");
        dir.setAccessible(true);
        dir.set(null, exportDir.getPath() + "/");

        TabbedBottomSheetDialog dialog = showSheet(2, "Notes", "com.example.notes");
        AppCard card = page(dialog, AppCard.class);
        assertEquals("Notes", ((TextView) card.findViewById(ViewIds.titleView)).getText().toString());
        assertEquals("com.example.notes", ((TextView) card.findViewById(ViewIds.messageView)).getText().toString());
        ListView rows = card.findViewById(ViewIds.listView);
        // Five info rows: the version comes first and the uid last.
        assertEquals(5, rows.getAdapter().getCount());
        assertEquals(service.getString(StringIds.appVersion) + ": 2.1", rows.getAdapter().getItem(0));
        assertEquals(service.getString(StringIds.appUid) + ": 10123", rows.getAdapter().getItem(4));

        // The first chip exports the APK under the app's label as Notes.apk with unchanged bytes,
        // then shows a dialog. Its positive button opens the export through a content URI typed as
        // a package archive.
        card.findViewById(ViewIds.firstChip).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("PK apk bytes", new String(Files.readAllBytes(new File(exportDir, "Notes.apk").toPath())));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent open = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/vnd.android.package-archive", open.getType());
        assertEquals("PK apk bytes", new String(read(service, open.getData())));

        // The second and third chips start the details and uninstall screens for the package.
        // After both, the sheet is hidden.
        card.findViewById(ViewIds.secondChip).performClick();
        Intent details = shadowOf(service).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.notes", details.getDataString());
        card.findViewById(ViewIds.thirdChip).performClick();
        Intent uninstall = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:com.example.notes", uninstall.getDataString());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isHidden());
    }

    /**
     * A free cut comes through the main panel's cutout callback with no package. Its sheet opens
     * on the image tab, and its app card shows empty texts and no row adapter.
     */
    @Test
    public void freeCutSheetWithNullPackageShowsAnEmptyAppTab() {
        new OpenMainPanelReceiver().onReceive(service, new Intent("com.altetor.xumijie.action.OPEN_MAIN_PANEL"));
        Bitmap cut = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
        ServiceIntermediator.getInstance().getCutoutCallback().onBitmap(cut);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof TabbedBottomSheetDialog && dialog.isShowing());
        assertEquals(1, ((ViewPager) dialog.findViewById(ViewIds.viewPager)).getCurrentItem());
        AppCard card = page(dialog, AppCard.class);
        assertEquals("", ((TextView) card.findViewById(ViewIds.titleView)).getText().toString());
        assertEquals("", ((TextView) card.findViewById(ViewIds.messageView)).getText().toString());
        assertNull(((ListView) card.findViewById(ViewIds.listView)).getAdapter());
        // With no package, the details chip starts nothing.
        card.findViewById(ViewIds.secondChip).performClick();
        assertNull(shadowOf(service).getNextStartedActivity());
    }

    /**
     * setup() runs each activity through create, start and resume. The test then checks only the
     * root view type of each content.
     */
    @Test
    public void flashAndJiebaActivitiesShowTheirLayouts() {
        Activity flash = Robolectric.buildActivity(FlashActivity.class).setup().get();
        ViewGroup content = flash.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof FrameLayout);
        Activity jieba = Robolectric.buildActivity(MainActivity.class).setup().get();
        content = jieba.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof LinearLayout);
    }
}
