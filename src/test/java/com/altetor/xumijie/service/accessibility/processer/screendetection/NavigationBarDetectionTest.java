/*
 * Tests navigation-bar detection from the windows the system hands the service. Two shadows make
 * those windows controllable: SystemWindows returns copies of the static screen list, and
 * NodeSearch performs view-id search by walking the child nodes the test attaches. bar() builds
 * the bar window and its three buttons, and storedRects reads back the rects the service saved to
 * navigation_rect.data. Tests change the screen between events and wait on the service's
 * background work through a marker message (windowChanged) or by polling (await). setUp gives each
 * test a fresh screen list and mounted external storage.
 */
package com.altetor.xumijie.service.accessibility.processer.screendetection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.Surface;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.file.FileUtil;
import com.altetor.gglibrary.storage.ListStorage;
import com.altetor.gglibrary.window.SafeWindowManager;
import com.altetor.xumijie.R;
import com.altetor.xumijie.TestSupport;
import com.altetor.xumijie.service.accessibility.BangAccessibilityService;
import com.altetor.xumijie.view.contracts.MainControlButton;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityService;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The navigation bar found among the windows the system hands the service (a 320 x 470 px screen,
 * bar 48 px), its button rects stored, its show / hide posted, and the start-way-1 button docked on it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {NavigationBarDetectionTest.SystemWindows.class, NavigationBarDetectionTest.NodeSearch.class})
public class NavigationBarDetectionTest {

    /** What the system shows: getWindows() hands out fresh copies of it on each call, as the system does. */
    static List<AccessibilityWindowInfo> screen = new ArrayList<>();

    // Because the service gets copies, a test can replace an entry of screen, and the next
    // getWindows call reflects the change.
    @Implements(AccessibilityService.class)
    public static class SystemWindows extends ShadowAccessibilityService {
        @Implementation
        @Override
        protected List<AccessibilityWindowInfo> getWindows() {
            List<AccessibilityWindowInfo> copies = new ArrayList<>();
            for (AccessibilityWindowInfo window : screen) {
                copies.add(AccessibilityWindowInfo.obtain(window));
            }
            return copies;
        }
    }

    /** The system's search by view id, over the nodes the test builds. */
    @Implements(AccessibilityNodeInfo.class)
    public static class NodeSearch extends ShadowAccessibilityNodeInfo {
        /**
         * Robolectric injects the node this shadow belongs to, which is where the search starts.
         */
        @RealObject
        AccessibilityNodeInfo real;

        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String viewId) {
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            // Depth-first over the node and all its descendants, the node itself included.
            collect(real, viewId, found);
            return found;
        }

        private static void collect(AccessibilityNodeInfo node, String viewId, List<AccessibilityNodeInfo> found) {
            if (viewId.equals(node.getViewIdResourceName())) {
                // Matches are returned as obtained copies, not the test's own nodes.
                found.add(AccessibilityNodeInfo.obtain(node));
            }
            for (int i = 0; i < node.getChildCount(); i++) {
                collect(node.getChild(i), viewId, found);
            }
        }
    }

    // Synchronized because messages can be delivered from the service's background thread while
    // the test reads.
    private final List<String> posted = Collections.synchronizedList(new ArrayList<>());
    // Counts marker messages seen on the bus's background thread; windowChanged waits on it.
    private final AtomicInteger handled = new AtomicInteger();

    @Subscribe
    public void onEvent(EventMessage message) {
        posted.add(message.getMessage());
    }

    /** Background events are handled one after another: this marker comes after those posted before it. */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onBackground(EventMessage message) {
        // Only the marker counts; every other message passes through untouched.
        if ("background_handled".equals(message.getMessage())) {
            handled.incrementAndGet();
        }
    }

    @Before
    public void setUp() {
        // Mounted so storage under FileUtil.getStorageDirectory is usable for
        // navigation_rect.data.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // screen is static and read by the shadow, so each test starts from an empty list.
        screen = new ArrayList<>();
    }

    @After
    public void tearDown() {
        EventMessage.unregister(this);
        TestSupport.destroyStartedServices();
    }

    @Test
    public void startFindsBarStoresButtonRectsAndDocksStartWayOneButton() throws Exception {
        // The bar is on screen before connecting, so detection at connect finds it.
        screen.add(bar(true, false, "recent_apps", "home", "back"));
        BangAccessibilityService service = TestSupport.connectService();

        // sorted by left 30, 130, 230 (100 apart); both outer ones would leave the screen, so they are pulled in
        assertEquals(Arrays.asList(new Rect(32, 430, 92, 466), new Rect(215, 430, 275, 466)), storedRects());

        MainControlButton button = MainControlButton.getInstance2(service);
        button.applyStartWay(service.getResources().getStringArray(R.array.mainStartWays_value)[1]);
        shadowOf(Looper.getMainLooper()).idle();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        // The start-way-1 button takes the stored right rect's size (60 x 36) and its top of 430,
        // with x 167, that is, its left of 215 less 48.
        assertEquals(Arrays.asList(215 - 48, 430, 60, 36), Arrays.asList(params.x, params.y, params.width, params.height));
        // Removes the button window so it does not stay attached for later tests.
        SafeWindowManager.getDefaultInstance().removeViewImmediate(button);
    }

    @Test
    public void barWindowWhoseContentIsNotRetrievableIsPassedOver() throws Exception {
        // A system window titled as a bar whose content the system does not hand out (no root).
        AccessibilityWindowInfo rootless = AccessibilityWindowInfo.obtain();
        shadowOf(rootless).setType(AccessibilityWindowInfo.TYPE_SYSTEM);
        shadowOf(rootless).setTitle("NavigationBar");
        // The rootless window comes first, so detection must skip it and go on to the real bar
        // rather than stop.
        screen.add(rootless);
        screen.add(bar(true, false, "recent_apps", "home", "back"));
        TestSupport.connectService();
        assertEquals(Arrays.asList(new Rect(32, 430, 92, 466), new Rect(215, 430, 275, 466)), storedRects());
    }

    @Test
    public void showAndHideArePostedOnlyWhenTheBarChanges() throws Exception {
        screen.add(bar(true, false, "recent_apps", "home", "back"));
        BangAccessibilityService service = TestSupport.connectService();
        EventMessage.register(this);

        // The bar is visible at connect as well, so this first change posts nothing.
        windowChanged(service);
        screen.set(0, bar(false, false, "recent_apps", "home", "back"));
        windowChanged(service);
        // A second change while still hidden must not post hiding again.
        windowChanged(service);
        screen.set(0, bar(true, false, "recent_apps", "home", "back"));
        windowChanged(service);

        // Drops every other message, leaving only show and hide in posting order.
        posted.retainAll(Arrays.asList("message_novigationbar_is_shown", "message_novigationbar_is_hiden"));
        assertEquals(Arrays.asList("message_novigationbar_is_hiden", "message_novigationbar_is_shown"), posted);
    }

    @Test
    public void landscapeTurnStoresTheBarsUpperAndLowerRects() throws Exception {
        screen.add(bar(true, false, "recent_apps", "home", "back"));
        TestSupport.connectService();
        // The side bar is swapped in before the turn, so re-detection finds the right-hand layout.
        screen.set(0, bar(true, true, "recent_apps", "home", "back"));

        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // The rotation and the configuration broadcast trigger detection again, which runs
        // asynchronously, so the stored rects are polled.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // sorted by top 60, 200, 340 (140 apart): the upper one clamps to the top, the lower one stays on screen
        List<Rect> expected = Arrays.asList(new Rect(280, 0, 316, 60), new Rect(280, 345, 316, 405));
        await(() -> expected.equals(storedRects()));
    }

    @Test
    public void barWithoutAllThreeButtonsStoresNothingAndStartWayOneShowsNoButton() throws Exception {
        // Two home ids and no back id, so one of the three required buttons is missing.
        screen.add(bar(true, false, "recent_apps", "home", "home"));
        BangAccessibilityService service = TestSupport.connectService();
        assertTrue(storedRects().isEmpty());

        MainControlButton button = MainControlButton.getInstance2(service);
        button.applyStartWay(service.getResources().getStringArray(R.array.mainStartWays_value)[1]);
        shadowOf(Looper.getMainLooper()).idle();
        // Instead of docking, the start way shows the not_find_navigation_bar toast, and the
        // button window is never added.
        assertEquals(service.getString(R.string.not_find_navigation_bar), ShadowToast.getTextOfLatestToast());
        assertFalse(WindowManagerGlobal.getInstance().getWindowViews().contains(button));
    }

    /**
     * The system UI's bar: along the bottom (320 x 48, buttons 60 x 36 at left 230, 130, 30) or, after a
     * turn, on the right side (48 x 470, buttons 36 x 60 at top 60, 200, 340), with the given button ids.
     */
    private static AccessibilityWindowInfo bar(boolean visible, boolean side, String... ids) {
        Rect bounds = side ? new Rect(272, 0, 320, 470) : new Rect(0, 422, 320, 470);
        AccessibilityNodeInfo root = node(bounds, null);
        // Visibility is set on the root only; showAndHide toggles it by swapping whole bars.
        root.setVisibleToUser(visible);
        for (int i = 0; i < ids.length; i++) {
            // Bottom bar: i 0, 1, 2 give lefts 230, 130, 30, each 60 wide. Side bar: tops 60, 200,
            // 340, each 60 tall.
            Rect button = side ? new Rect(280, 60 + 140 * i, 316, 120 + 140 * i) : new Rect(230 - 100 * i, 430, 290 - 100 * i, 466);
            // Ids carry the system UI package prefix, because view-id search matches the full
            // resource name.
            shadowOf(root).addChild(node(button, "com.android.systemui:id/" + ids[i]));
        }
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        shadowOf(window).setType(AccessibilityWindowInfo.TYPE_SYSTEM);
        shadowOf(window).setTitle("NavigationBar");
        shadowOf(window).setBoundsInScreen(bounds);
        // Without a root, as in the rootless test, the window's content cannot be searched.
        shadowOf(window).setRoot(root);
        return window;
    }

    private static AccessibilityNodeInfo node(Rect bounds, String id) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setPackageName("com.android.systemui");
        node.setBoundsInScreen(bounds);
        node.setViewIdResourceName(id);
        return node;
    }

    /** A window change, handled on the service's background thread before the test goes on. */
    private void windowChanged(BangAccessibilityService service) throws Exception {
        service.onAccessibilityEvent(TestSupport.event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.android.settings", "com.android.settings.Settings"));
        // Read before posting, so a marker from an earlier call is not mistaken for this one.
        int before = handled.get();
        // Posted after the window event, so its handling on the background thread means the event
        // before it has been handled.
        EventMessage.post("background_handled");
        await(() -> handled.get() > before);
    }

    private static List<Rect> storedRects() {
        // The rects live in the other subfolder of the storage directory, in navigation_rect.data.
        return ListStorage.loadParcelableList(FileUtil.getStorageDirectory(RuntimeEnvironment.getApplication()) + "/other/navigation_rect.data", new Rect());
    }

    /** Waits for the service's background handler, running the main looper meanwhile. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Ten-second deadline on the wall clock.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            // Idles the main looper so main-thread work posted by the background handler also
            // runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
