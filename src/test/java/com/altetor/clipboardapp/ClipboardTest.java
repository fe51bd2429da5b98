package com.altetor.clipboardapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.altetor.clipboardapp.db.ClipData;
import com.altetor.clipboardapp.view.ClipEditText;
import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.system.PreferenceUtils;
import com.altetor.xumijie.R;
import com.altetor.xumijie.TestSupport;
import com.altetor.xumijie.activity.MainActivity;
import com.altetor.xumijie.view.contracts.ClipboardButton;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarBuilder;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarFactoryLookup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The clipboard history panel, its recording toggle, the history activity and background recording. */
@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {

    private Application app;

    @Before
    public void freshProcess() throws Exception {
        TestSupport.freshProcess();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void endProcess() throws InterruptedException {
        TestSupport.stopMonitorThreads();
    }

    @Test
    public void toolbarItemOpensPanelThatSavesTheClipOnceAndListsRows() throws Exception {
        Context service = TestSupport.connectService();
        Calendar time = Calendar.getInstance();
        time.set(2024, Calendar.JANUARY, 2, 15, 4, 5);
        save("older", time.getTimeInMillis());
        clip("copied text");

        ClipBoardDialog panel = openPanel(service);
        assertEquals(Arrays.asList("older", "copied text"), shown(panel));
        assertEquals("2024/01/02 15:04:05", text(row(panel, 0), ClipIds.timeText));
        panel.findViewById(ClipIds.outsideArea).performClick();
        assertFalse(panel.isShowing());

        assertEquals(Arrays.asList("older", "copied text"), shown(openPanel(service)));
        assertEquals(Arrays.asList("older", "copied text"), contents());
    }

    @Test
    public void searchFiltersAndSortOrderIsRemembered() throws Exception {
        Context service = TestSupport.connectService();
        save("banana", 3000);
        save("apple", 1000);
        save("cherry", 2000);
        clip("banana");
        ClipBoardDialog panel = openPanel(service);

        SearchView search = (SearchView) bottomMenu(panel).findItem(ClipIds.search).getActionView();
        search.setQuery("an", false);
        idle();
        assertEquals(Arrays.asList("banana"), shown(panel));
        search.setQuery("", false);
        idle();
        assertEquals(Arrays.asList("banana", "apple", "cherry"), shown(panel));

        assertEquals(Arrays.asList("apple", "cherry", "banana"), sortBy(panel, ClipIds.sortByTime));
        assertEquals(Arrays.asList("banana", "cherry", "apple"), sortBy(panel, ClipIds.sortByTimeDescending));
        assertEquals(Arrays.asList("cherry", "banana", "apple"), sortBy(panel, ClipIds.sortByContentDescending));
        assertEquals(Arrays.asList("apple", "banana", "cherry"), sortBy(panel, ClipIds.sortByContent));
        // Another menu action keeps the saved sort.
        bottomMenu(panel).performIdentifierAction(ClipIds.cancel, 0);
        panel.dismiss();

        assertEquals(Arrays.asList("apple", "banana", "cherry"), shown(openPanel(service)));
    }

    @Test
    public void longPressSelectsAndMenuSelectsAllInvertsCancelsAndDeletes() throws Exception {
        Context service = TestSupport.connectService();
        save("one", 1000);
        save("two", 2000);
        save("three", 3000);
        clip("one");
        ClipBoardDialog panel = openPanel(service);
        Toolbar top = panel.findViewById(ClipIds.topToolbar);
        Menu bottom = bottomMenu(panel);
        assertFalse(bottom.findItem(ClipIds.delete).isVisible());

        assertTrue(row(panel, 0).performLongClick());
        idle();
        assertEquals("1 " + app.getString(ClipStrings.selectionTitle), top.getTitle().toString());
        assertTrue(bottom.findItem(ClipIds.delete).isVisible());
        assertFalse(bottom.findItem(ClipIds.search).isVisible());
        row(panel, 1).performClick();
        idle();
        assertEquals("2 " + app.getString(ClipStrings.selectionTitle), top.getTitle().toString());

        bottom.performIdentifierAction(ClipIds.cancel, 0);
        idle();
        assertEquals(app.getString(ClipStrings.appName), top.getTitle().toString());
        assertTrue(bottom.findItem(ClipIds.search).isVisible());

        assertTrue(row(panel, 2).performLongClick());
        bottom.performIdentifierAction(ClipIds.invertSelection, 0);
        bottom.performIdentifierAction(ClipIds.delete, 0);
        idle();
        assertEquals(Arrays.asList("three"), contents());
        assertEquals(Arrays.asList("three"), shown(panel));
        // Deleting leaves selection mode.
        assertFalse(bottom.findItem(ClipIds.delete).isVisible());
        assertTrue(bottom.findItem(ClipIds.search).isVisible());

        bottom.performIdentifierAction(ClipIds.selectAll, 0);
        bottom.performIdentifierAction(ClipIds.delete, 0);
        idle();
        assertEquals(0, LitePal.findAll(ClipData.class).size());
    }

    @Test
    public void rowButtonsCopyBackAndDelete() throws Exception {
        Context service = TestSupport.connectService();
        save("first", 1000);
        save("second", 2000);
        clip("second");
        ClipBoardDialog panel = openPanel(service);

        View buttons = row(panel, 0).findViewById(ClipIds.buttonBar);
        assertEquals(View.GONE, buttons.getVisibility());
        row(panel, 0).performClick();
        idle();
        assertEquals(View.VISIBLE, row(panel, 0).findViewById(ClipIds.buttonBar).getVisibility());
        row(panel, 0).findViewById(ClipIds.copyButton).performClick();
        assertEquals("first", app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        row(panel, 1).findViewById(ClipIds.deleteButton).performClick();
        idle();
        assertEquals(Arrays.asList("first"), contents());
        assertEquals(Arrays.asList("first"), shown(panel));
    }

    @Test
    public void panelClosesOnNavigationIconAndCloseMessageButNotInSelection() throws Exception {
        Context service = TestSupport.connectService();
        save("one", 1000);
        ClipBoardDialog panel = openPanel(service);
        // Nothing was copied: no empty row is saved.
        assertEquals(Arrays.asList("one"), contents());
        Toolbar bottom = panel.findViewById(ClipIds.bottomToolbar);

        row(panel, 0).performLongClick();
        navigationButton(bottom).performClick();
        assertTrue(panel.isShowing());
        assertEquals(app.getString(ClipStrings.appName), ((Toolbar) panel.findViewById(ClipIds.topToolbar)).getTitle().toString());
        navigationButton(bottom).performClick();
        assertFalse(panel.isShowing());

        panel = openPanel(service);
        EventMessage.post("message-close-clipboard-dialog");
        idle();
        assertFalse(panel.isShowing());
    }

    @Test
    public void toggleOnGoesThroughReadLogsPromptToPermissionDetailsAndClosesPanel() throws Exception {
        Context service = TestSupport.connectService();
        ClipBoardDialog panel = openPanel(service);
        String key = app.getString(R.string.clipboard_background_state_boolean_key);

        topMenuClick(panel, ClipIds.clipboardToggle);
        assertEquals(true, PreferenceUtils.get(app, key, false));
        assertEquals(app.getString(ClipStrings.toggleOn), topMenu(panel).findItem(ClipIds.clipboardToggle).getTitle().toString());
        View prompt = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(texts(prompt).contains(app.getString(R.string.readLogsPrompt)));
        findButton(prompt).performClick();
        idle();
        assertFalse(panel.isShowing());

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        MainActivity details = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        idle();
        TextView title = details.findViewById(R.id.permission_details_title_textView);
        assertEquals(app.getString(R.string.permission_detail_read_logs_title), title.getText().toString());

        panel = openPanel(service);
        assertTrue(topMenu(panel).findItem(ClipIds.clipboardToggle).isChecked());
        topMenuClick(panel, ClipIds.clipboardToggle);
        assertEquals(false, PreferenceUtils.get(app, key, true));
        assertEquals(app.getString(ClipStrings.toggleOff), topMenu(panel).findItem(ClipIds.clipboardToggle).getTitle().toString());
    }

    @Test
    public void activityListsTheSavedRowsAndSelectsInItsActionBar() {
        save("kept", 1000);
        ActivityController<ClipBoardActivity> controller = Robolectric.buildActivity(ClipBoardActivity.class,
                new Intent(app, ClipBoardActivity.class)).setup();
        ClipBoardActivity activity = controller.get();
        idle();
        ViewGroup list = activity.findViewById(ClipIds.recyclerView);
        assertEquals("kept", shown(list).get(0));
        assertTrue(shown(list).contains("美女"));
        assertTrue(list.getChildAt(0).performLongClick());
        idle();
        assertEquals("1 " + app.getString(ClipStrings.selectionTitle), activity.getSupportActionBar().getTitle().toString());

        // Created again (a configuration change), the activity saves no second copy of its sample rows.
        controller.recreate();
        idle();
        assertEquals(Arrays.asList("kept", "美女", "鲜花"), contents());
    }

    @Test
    public void serviceRecordsAClipCopiedInAnotherAppWhileTheToggleIsOn() throws Exception {
        Context service = TestSupport.connectService();
        PreferenceUtils.put(app, app.getString(R.string.clipboard_background_state_boolean_key), true);

        clip("copied in another app");
        awaitDenialRead(() -> contents().contains("copied in another app"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        clip("copied later");
        awaitDenialRead(() -> contents().contains("copied later"));
        assertEquals(Arrays.asList("copied in another app", "copied later"), contents());
        assertEquals(Arrays.asList("copied in another app", "copied later"), shown(openPanel(service)));
    }

    @Test
    public void serviceRecordsNothingWhileTheToggleIsOff() throws Exception {
        TestSupport.connectService();
        clip("not to keep");
        ClipEditText overlay = ClipEditText.getInstance(null, null);
        awaitDenialRead(() -> "not to keep".contentEquals(overlay.getText()));
        assertEquals(0, LitePal.findAll(ClipData.class).size());
    }

    @Test
    public void upToApi28TheClipboardListenerRecordsOnceAfterTheServiceIsTurnedOffAndOnAgain() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            TestSupport.connectService().onDestroy();
            TestSupport.connectService();
            PreferenceUtils.put(app, app.getString(R.string.clipboard_background_state_boolean_key), true);
            clip("listened");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(Arrays.asList("listened"), contents());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * From API 29 the system's clipboard service logs a refusal when an app out of focus would read
     * a new clip; the service's monitor thread follows the log through logcat. Plays that service:
     * logs the refusal until the app has acted on it.
     */
    private static void awaitDenialRead(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Log.e("ClipboardService", "Denying clipboard access to com.altetor.xumijie, application is not in focus nor is it a system service for user 0");
            Thread.sleep(100);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clip(String text) {
        app.getSystemService(ClipboardManager.class).setPrimaryClip(android.content.ClipData.newPlainText("test", text));
        idle();
    }

    private static void save(String content, long time) {
        ClipData row = new ClipData();
        row.setContent(content);
        row.setSaveTime(time);
        assertTrue(row.save());
    }

    private static List<String> contents() {
        List<String> texts = new ArrayList<>();
        for (ClipData row : LitePal.findAll(ClipData.class)) {
            texts.add(row.getContent());
        }
        return texts;
    }

    /** Opens the floating clipboard toolbar as its button does and taps its only item. */
    private static ClipBoardDialog openPanel(Context service) {
        FloatBarBuilder bar = FloatBarFactoryLookup.create(service, ClipboardButton.class.getName()).create(service, 0, 0, Gravity.TOP);
        bar.show();
        idle();
        GridView grid = null;
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.findViewById(R.id.FloatBarGride) != null) {
                grid = root.findViewById(R.id.FloatBarGride);
            }
        }
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        idle();
        ClipBoardDialog panel = (ClipBoardDialog) ShadowDialog.getLatestDialog();
        assertTrue(panel.isShowing());
        return panel;
    }

    private static Menu topMenu(ClipBoardDialog panel) {
        return ((Toolbar) panel.findViewById(ClipIds.topToolbar)).getMenu();
    }

    private static Menu bottomMenu(ClipBoardDialog panel) {
        return ((Toolbar) panel.findViewById(ClipIds.bottomToolbar)).getMenu();
    }

    private static void topMenuClick(ClipBoardDialog panel, int id) {
        topMenu(panel).performIdentifierAction(id, 0);
        idle();
    }

    private static List<String> sortBy(ClipBoardDialog panel, int id) {
        topMenuClick(panel, id);
        return shown(panel);
    }

    private static View row(ClipBoardDialog panel, int index) {
        return ((ViewGroup) panel.findViewById(ClipIds.recyclerView)).getChildAt(index);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> shown(ClipBoardDialog panel) {
        return shown(panel.findViewById(ClipIds.recyclerView));
    }

    private static List<String> shown(ViewGroup list) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i), ClipIds.contentText));
        }
        return texts;
    }

    private static View navigationButton(Toolbar toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new AssertionError("no navigation icon");
    }

    private static List<String> texts(View view) {
        List<String> found = new ArrayList<>();
        if (view instanceof TextView) {
            found.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            found.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    private static Button findButton(View view) {
        if (view instanceof Button) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
