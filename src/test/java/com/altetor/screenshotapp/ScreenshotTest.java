/*
 * Robolectric tests that drive the screen-tools toolbar through capture consent to the overlays
 * and what they produce. setUp connects the accessibility service and shows the red/blue picture.
 * Each test then taps a toolbar item, which starts ShotStartUpActivity, and answers that
 * activity's consent request; on consent the requested foreground service is built. Overlay
 * windows are found among the WindowManagerGlobal roots and driven with synthetic touches, and the
 * result is read from the extractor sheet, a saved file or a callback. tearDown destroys every
 * controller and clears the singleton intermediator, so no state carries into the next test.
 */
package com.altetor.screenshotapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.GridView;
import android.widget.ImageView;

import com.altetor.extractoruiapp.ViewIds;
import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.toast.ProgressView;
import com.altetor.gglibrary.window.OverlayParams;
import com.altetor.screenshotapp.Fragment.ControlPanelView;
import com.altetor.screenshotapp.Fragment.ScreenShotForegroundService;
import com.altetor.screenshotapp.Fragment.ServiceIntermediator;
import com.altetor.screenshotapp.capture.LayoutHolder;
import com.altetor.screenshotapp.overlay.FreeCutView;
import com.altetor.screenshotapp.overlay.SelectionView;
import com.altetor.xumijie.R;
import com.altetor.xumijie.TestSupport;
import com.altetor.xumijie.service.accessibility.BangAccessibilityService;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarBuilder;
import com.altetor.xumijie.view.floatButton.floattoolbar.actions.ScreenshotToolbarItems;

import devicestub.ScreenDevice;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The screen tools of the floating toolbar (box cut, free cut), element capture (mode 10) and their
 * consent, on a 540x960 screen that shows a picture: left half red, right half blue. Under the default
 * (LEGACY) graphics only Canvas.drawBitmap(bitmap, x, y, paint) copies pixels, so the crops the overlays
 * draw with source/destination rectangles are checked by size and by the rectangle they were taken from.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w540dp-h960dp-mdpi")
public class ScreenshotTest {
    /**
     * Opaque ARGB values, compared exactly against frames that are not JPEG-compressed.
     */
    private static final int RED = 0xffff0000, BLUE = 0xff0000ff;

    private Application app;
    private BangAccessibilityService service;
    /**
     * Each controller built by startedActivity is kept here so tearDown can destroy it.
     */
    private final List<ActivityController<?>> activities = new ArrayList<>();
    /**
     * Stays null until consent is given, and is reset to null by tests that destroy the service
     * themselves.
     */
    private ServiceController<ScreenShotForegroundService> shotService;

    @Before
    public void setUp() throws Exception {
        // Sticky events stay in the default EventBus between tests, so a sticky message posted by
        // one test is dropped here before the next test starts.
        EventBus.getDefault().removeAllStickyEvents();
        app = RuntimeEnvironment.getApplication();
        service = TestSupport.connectService();
        // The 270 matches the colour boundary that elementCapture checks, with red at x 269 and
        // blue at x 270.
        TestSupport.showRedBlueScreen(service, 540, 960, 270);
        idle();
    }

    @After
    public void tearDown() {
        if (shotService != null) {
            shotService.destroy();
        }
        for (ActivityController<?> activity : activities) {
            activity.destroy();
        }
        // The intermediator is a singleton, so a handler or callback set by one test would
        // otherwise still be registered in the next.
        ServiceIntermediator.getInstance().setCutoutHandler(null);
        ServiceIntermediator.getInstance().setShotCallback(null);
        idle();
    }

    @Test
    public void boxCutSavesTheScreenAndHandsTheDraggedBoxToTheSheet() throws Exception {
        ShotStartUpActivity activity = tapItem(0);
        consent(activity, true);
        assertNotNull(shadowOf(shotService.get()).getLastForegroundNotification());
        SelectionView box = window(SelectionView.class);
        // Drags the box's top-left corner from (200,200) to (100,150), then its bottom-right
        // corner from (340,760) to (400,500), which gives the box 100,150 - 400,500.
        drag(box, 200, 200, 100, 150);
        drag(box, 340, 760, 400, 500);
        tapPanel(1);

        assertNull(window(SelectionView.class));
        assertNull(window(ControlPanelView.class));
        // The saved file holds the whole 540 px wide screen rather than the crop; JPEG shifts
        // colours slightly, so pixels are compared with assertNear.
        Bitmap saved = BitmapFactory.decodeFile(new File(service.getExternalFilesDir("Pictures"), "hello.jpg").getPath());
        assertEquals(540, saved.getWidth());
        assertNear(RED, saved.getPixel(100, 500));
        assertNear(BLUE, saved.getPixel(400, 500));
        Bitmap handed = sheetBitmap();
        // 400 - 100 = 300 wide and 500 - 150 = 350 high, and the shadow description records the
        // source rectangle of the crop.
        assertEquals(300, handed.getWidth());
        assertEquals(350, handed.getHeight());
        assertTrue(shadowOf(handed).getDescription().endsWith("taken from Rect(100, 150 - 400, 500)"));
    }

    @Test
    public void freeCutHandsTheBoundsOfTheDrawnLoopToTheSheet() {
        consent(tapItem(1), true);
        ScreenDevice.screen(540, 960); // the screen shows the overlay before the finger draws on it
        // a loop whose last stroke crosses its first one, between (130,100) and (140,100)
        drag(window(FreeCutView.class), 100, 100, 300, 100, 300, 300, 100, 300, 150, 45);
        // the closed loop's overlay still shows its mask (LEGACY graphics paint a rectangle's edge only)
        assertNotEquals(RED, ScreenDevice.screen(540, 960).getPixel(0, 500));
        tapPanel(1);

        assertNull(window(FreeCutView.class));
        Bitmap handed = sheetBitmap();
        // The loop's bounds are 301 - 101 = 200 wide and 301 - 97 = 204 high.
        assertEquals(200, handed.getWidth());
        assertEquals(204, handed.getHeight());
        assertTrue(shadowOf(handed).getDescription().endsWith("taken from Rect(101, 97 - 301, 301)"));
    }

    @Test
    public void anEdgeDraggedOntoTheOppositeOneStopsShortOfIt() {
        consent(tapItem(0), true);
        // The box starts at 200,200 - 340,760, so its left edge at x 200 is dragged onto the right
        // edge at x 340.
        drag(window(SelectionView.class), 200, 480, 340, 480); // the left edge onto the right one
        tapPanel(1);

        Bitmap handed = sheetBitmap();
        // The left edge stops at x 330, which leaves a 10 px wide crop instead of an empty or
        // inverted one.
        assertEquals(10, handed.getWidth());
        assertTrue(shadowOf(handed).getDescription().endsWith("taken from Rect(330, 200 - 340, 760)"));
    }

    @Test
    public void draggingThePanelByItsCloseButtonMovesItAndClosesNothing() {
        consent(tapItem(0), true);
        ControlPanelView panel = window(ControlPanelView.class);
        // a finger on the close button goes from (60,60) to (200,200) on the screen; the window that
        // follows it gets each event in its own coordinates
        long t = SystemClock.uptimeMillis();
        // Sixteen events: a down at (60,60), moves in 10 px steps reaching (200,200) at i = 14,
        // then an up at the same point, because Math.min holds i at 14.
        for (int i = 0; i <= 15; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 15 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            MotionEvent event = MotionEvent.obtain(t, t + i, action, 60 + Math.min(i, 14) * 10, 60 + Math.min(i, 14) * 10, 0);
            // The window position is read again before every event because the panel moves while
            // it follows the finger.
            WindowManager.LayoutParams at = (WindowManager.LayoutParams) panel.getLayoutParams();
            event.offsetLocation(-at.x, -at.y);
            panel.dispatchTouchEvent(event);
            idle();
        }

        // The same panel instance is still shown and the selection is still open, so the drag did
        // not act as a tap on close.
        assertSame(panel, window(ControlPanelView.class));
        assertNotNull(window(SelectionView.class));
        assertEquals(200, ((WindowManager.LayoutParams) panel.getLayoutParams()).x);
    }

    @Test
    public void comingBackFromTheConsentScreenAsksNoSecondTime() {
        ShotStartUpActivity activity = tapItem(0);
        // the consent screen hid the activity; on return onStart comes before the answer
        activities.get(0).pause().stop().restart();
        consent(activity, true);

        // consentRequest removes each request it reads, so null here means no new request was made
        // after the return.
        assertNull(consentRequest(activity));
        assertNotNull(window(SelectionView.class));
    }

    @Test
    public void anotherToolReplacesThePanelAndTheServiceTakesWindowsAndCaptureAlongWhenItEnds() {
        consent(tapItem(0), true);
        tapItem(1);
        int panels = 0;
        // Exactly one panel root must exist after the second tool opens, so the first panel was
        // replaced rather than stacked.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            panels += root instanceof ControlPanelView ? 1 : 0;
        }
        assertEquals(1, panels);
        assertNotNull(window(FreeCutView.class));

        shotService.destroy();
        shotService = null;
        idle();
        assertNull(window(FreeCutView.class));
        assertNull(window(ControlPanelView.class));
        // The service stopped the media projection when it ended, as shown by the MediaProjection
        // log.
        assertTrue(ShadowLog.getLogsForTag("MediaProjection").stream().anyMatch(log -> log.msg.contains("stopping projection")));

        // a restart by the system brings no intent; that service, too, ends without a crash
        ServiceController<ScreenShotForegroundService> restarted = Robolectric.buildService(ScreenShotForegroundService.class).create();
        // A null intent with start id 1 is what the system passes when it restarts a sticky
        // service.
        restarted.get().onStartCommand(null, 0, 1);
        restarted.destroy();
    }

    @Test
    public void elementCaptureHandsTheWholeFrameToTheStoredRequest() {
        // What the extractor's pointer (NodeSelector) does for a picked element.
        final Bitmap[] frame = new Bitmap[1];
        // Overlay parameters are set on the holder before capture, as the extractor does before
        // asking for a frame.
        LayoutHolder.getInstance().setParams(OverlayParams.createOverlayParams());
        // When the cutout handler runs, it registers a shot callback that stores the delivered
        // bitmap; the one-element array lets the lambda write the result.
        ServiceIntermediator.getInstance().setCutoutHandler(
                () -> ServiceIntermediator.getInstance().setShotCallback(bitmap -> frame[0] = bitmap));
        service.startActivity(new Intent(service, ShotStartUpActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // Posted sticky before the activity is built in startedActivity, so the message is still
        // delivered once the activity registers.
        EventMessage.postSticky("message_shotscreen_extrac_ui_cut", 10);
        consent(startedActivity(), true);

        // Mode 10 opens no selection overlay and hands over the full 540x960 frame.
        assertNull(window(SelectionView.class));
        assertEquals(540, frame[0].getWidth());
        assertEquals(960, frame[0].getHeight());
        assertEquals(RED, frame[0].getPixel(269, 700));
        assertEquals(BLUE, frame[0].getPixel(270, 700));
    }

    @Test
    public void refusedConsentShowsTheHintAndFinishes() {
        ShotStartUpActivity activity = tapItem(0);
        consent(activity, false);

        // A refusal starts no capture service.
        assertNull(shotService);
        assertTrue(activity.isFinishing());
        ProgressView hint = null;
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            // The hint is the window whose root has a ProgressView as its first child; if several
            // match, the last one wins.
            if (root instanceof ViewGroup && ((ViewGroup) root).getChildAt(0) instanceof ProgressView) {
                hint = (ProgressView) ((ViewGroup) root).getChildAt(0);
            }
        }
        assertEquals(app.getString(R.string.mediaprohetion_cancel), ReflectionHelpers.getField(hint, "text"));
    }

    @Test
    public void closeRemovesTheOverlaysAndTheNextToolNeedsNoNewConsent() {
        consent(tapItem(0), true);
        tapPanel(0);

        assertNull(window(SelectionView.class));
        assertNull(window(ControlPanelView.class));
        assertFalse(new File(service.getExternalFilesDir("Pictures"), "hello.jpg").exists());
        ShotStartUpActivity again = tapItem(1);
        assertNull(consentRequest(again));
        assertNotNull(window(FreeCutView.class));
    }

    // ---- helpers ----

    private static void idle() {
        // The Robolectric main looper is paused, so posted work, window changes and service starts
        // happen only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an item of the screen-tools toolbar and starts the activity it asks for, as the system does. */
    private ShotStartUpActivity tapItem(int position) {
        // Builds and shows the toolbar at (0,0) anchored top-start, then searches every window
        // root for its grid; a later match overrides an earlier one.
        FloatBarBuilder bar = ScreenshotToolbarItems.getInstance().create(service, 0, 0, Gravity.TOP | Gravity.START);
        bar.show();
        idle();
        GridView grid = null;
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.findViewById(R.id.FloatBarGride) != null) {
                grid = root.findViewById(R.id.FloatBarGride);
            }
        }
        // The position is also passed as the item id; clicking does not start the activity itself
        // but records its intent, which startedActivity then builds.
        grid.performItemClick(grid.getChildAt(position), position, position);
        idle();
        return startedActivity();
    }

    private ShotStartUpActivity startedActivity() {
        // Takes the next activity start recorded on the application and runs it through create,
        // start and resume with setup.
        Intent started = shadowOf(app).getNextStartedActivity();
        ActivityController<ShotStartUpActivity> controller = Robolectric.buildActivity(ShotStartUpActivity.class, started);
        activities.add(controller);
        controller.setup();
        idle();
        return controller.get();
    }

    /** Answers the consent screen the fragment opened; on consent starts the service it asked for. */
    private void consent(ShotStartUpActivity activity, boolean given) {
        Intent asked = consentRequest(activity);
        // Delivers the answer as the result of the recorded request; a refusal carries no data,
        // while consent carries the stub device's projection result.
        shadowOf(activity).receiveResult(asked, given ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                given ? ScreenDevice.consentResult() : null);
        idle();
        Intent started;
        // Drains every service start queued on the application and builds only the capture
        // service, with create and then startCommand(0, 1); other started services are discarded.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.getComponent().getClassName().equals(ScreenShotForegroundService.class.getName())) {
                shotService = Robolectric.buildService(ScreenShotForegroundService.class, started).create().startCommand(0, 1);
                idle();
            }
        }
    }

    /** The request for a result the activity made (its fragment's consent request), or null. */
    private static Intent consentRequest(Activity activity) {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            // Activity.startActivity goes through startActivityForResult with request code -1, so
            // such plain starts are skipped and only a real request for a result is returned.
            if (started.requestCode != -1) {
                return started.intent;
            }
        }
        return null;
    }

    private static <T extends View> T window(Class<T> type) {
        // Returns the first window root of the given type, or null when no such window is shown.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (type.isInstance(root)) {
                return type.cast(root);
            }
        }
        return null;
    }

    /** A finger's drag, in 10 px steps. */
    private static void drag(View view, float... xy) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        for (int i = 2; i < xy.length; i += 2) {
            float x0 = xy[i - 2], y0 = xy[i - 1];
            // Each segment is split into steps of about 10 px, at least one; for example (200,200)
            // to (100,150) is about 111.8 px long, which gives 11 moves.
            int steps = (int) Math.max(1, Math.hypot(xy[i] - x0, xy[i + 1] - y0) / 10);
            for (int s = 1; s <= steps; s++) {
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + s, MotionEvent.ACTION_MOVE,
                        x0 + (xy[i] - x0) * s / steps, y0 + (xy[i + 1] - y0) * s / steps, 0));
            }
        }
        // The up event lands on the last point given, so a drag with only one pair is a tap with
        // no moves.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 99, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1], 0));
        idle();
    }

    /** Taps close (0) or save (1) on the control panel. */
    private static void tapPanel(int which) {
        ((ViewGroup) window(ControlPanelView.class)).getChildAt(which).performClick();
        // Children are addressed by index, so the panel must keep close first and save second.
        idle();
    }

    /** The picture the extractor sheet shows. */
    private static Bitmap sheetBitmap() {
        // Returns the bitmap of the first window that holds the extractor's image view, or null
        // when no sheet is shown.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            ImageView image = root.findViewById(ViewIds.image_view);
            if (image != null) {
                return ((BitmapDrawable) image.getDrawable()).getBitmap();
            }
        }
        return null;
    }

    /** JPEG keeps a flat colour within a few steps. */
    private static void assertNear(int expected, int actual) {
        // Compares the blue, green and red bytes (shifts 0, 8 and 16) within 7 steps each and
        // ignores alpha; the failure message is the actual colour in hex.
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) < 8);
        }
    }
}
