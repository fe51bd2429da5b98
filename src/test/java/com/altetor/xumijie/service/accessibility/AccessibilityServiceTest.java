/*
 * Drives a connected BangAccessibilityService under Robolectric the way the system would:
 * connecting it, feeding it accessibility and key events, interrupting it and raising an uncaught
 * exception. The tests then check what reached the EventMessage bus, the window manager and the
 * shadowed application. The test instance subscribes to the bus itself and registers only after
 * connecting, so messages posted during setup are not counted. Volume-up tests move the wall clock
 * and the main looper forward together. Timing results such as "opens after a pause" or "opens
 * nothing" need both clocks to agree.
 */
package com.altetor.xumijie.service.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityWindowInfo;

import androidx.preference.PreferenceManager;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.system.ContextHolder;
import com.altetor.xumijie.R;
import com.altetor.xumijie.TestSupport;
import com.altetor.xumijie.activity.MainActivity;
import com.altetor.xumijie.service.accessibility.processer.screendetection.ScreenDetectionService;
import com.altetor.xumijie.service.accessibility.processer.splashscreen.SplashScreenService;
import com.altetor.xumijie.view.GridePan;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.common.PrefKeys;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The accessibility service as the system runs it: connect, events, volume-up start, eye-protector window watch, teardown, crash. */
@RunWith(RobolectricTestRunner.class)
public class AccessibilityServiceTest {

    /**
     * Synchronized because the eye-protector watcher can post from another thread while the test
     * thread polls the list.
     */
    private final List<EventMessage> posted = Collections.synchronizedList(new ArrayList<>());

    @Subscribe
    public void onEvent(EventMessage message) {
        // Collects every message posted while this instance is registered; tests that never call
        // register see nothing here.
        posted.add(message);
    }

    @After
    public void tearDown() {
        EventMessage.unregister(this);
        // Each test connects its own service, and clearing the started ones keeps one test's
        // helpers out of the next.
        TestSupport.destroyStartedServices();
    }

    @Test
    public void connectSetsUpServiceAndRelaysEventsWithSource() throws Exception {
        BangAccessibilityService service = TestSupport.connectService();

        // Connecting makes the service itself the holder's activity context.
        assertSame(service, ContextHolder.getInstance().getActivityContext());
        AccessibilityServiceInfo info = ReflectionHelpers.getField(service, "mInfo");
        // Without the key-filter flag the system would not hand volume presses to onKeyEvent.
        assertTrue((info.flags & AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS) != 0);
        List<String> started = new ArrayList<>();
        // Collects the class names of every intent the application passed to startService during
        // connect.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            started.add(intent.getComponent().getClassName());
        }
        assertTrue(started.contains(ScreenDetectionService.class.getName()));
        assertTrue(started.contains(SplashScreenService.class.getName()));

        EventMessage.register(this);
        // An event with no source node must be dropped, so only the second event below is relayed
        // and exactly one message is expected.
        AccessibilityEvent noSource = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED);
        noSource.setPackageName("com.android.settings");
        service.onAccessibilityEvent(noSource);
        service.onAccessibilityEvent(TestSupport.event(AccessibilityEvent.TYPE_VIEW_CLICKED, "com.android.settings", "android.widget.Button"));

        assertEquals(1, posted.size());
        assertEquals(AccessibilityEvent.TYPE_VIEW_CLICKED, posted.get(0).getCode());
        AccessibilityEventData data = (AccessibilityEventData) posted.get(0).getObjectArg1();
        assertEquals("com.android.settings", data.getPackageName());
        // Expected is FrameLayout, not the Button class given to TestSupport.event, so the relayed
        // name comes from the event's source node rather than from its class name.
        assertEquals("android.widget.FrameLayout", data.getSourceClassName());
    }

    @Test
    public void fourQuickVolumeUpPressesOpenTheMainPanel() throws Exception {
        // Index 3 of mainStartWays_value is the start way these volume-up tests rely on.
        setStartWay(3);
        BangAccessibilityService service = TestSupport.connectService();
        GridePan pan = GridePan.getInstance(service);
        try {
            pressVolumeUp(service, 4, 200);
            // Right after the fourth press nothing is shown yet; the panel appears only once the
            // main looper runs a delayed task within the following second.
            assertFalse(shown(pan));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertTrue(shown(pan));
        } finally {
            // Closing in finally keeps the panel window attached to no later test even if an
            // assertion fails.
            pan.close();
        }
    }

    @Test
    public void volumeUpOpensNothingWhenSixPressedTooSlowOrAnotherStartWay() throws Exception {
        setStartWay(3);
        BangAccessibilityService service = TestSupport.connectService();
        GridePan pan = GridePan.getInstance(service);
        // Six presses 100 ms apart are more than the four that open the panel, and waiting three
        // seconds still shows nothing.
        pressVolumeUp(service, 6, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertFalse(shown(pan));

        // Four presses 760 ms apart are too slow to count as one sequence.
        pressVolumeUp(service, 4, 760);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertFalse(shown(pan));

        setStartWay(2);
        // Under another start way the key is still not consumed, so the system keeps changing the
        // volume.
        assertFalse(service.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        pressVolumeUp(service, 4, 100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertFalse(shown(pan));
    }

    @Test
    public void interruptStopsHelpersUnregistersReceiverAndClearsHolder() throws Exception {
        BangAccessibilityService service = TestSupport.connectService();
        // onInterrupt acts as teardown: it clears the holder, marks the service not running, stops
        // both helpers and drops its broadcast receiver.
        service.onInterrupt();

        assertNull(ContextHolder.getInstance().getActivityContext());
        assertFalse(service.isServiceRunning());
        List<String> stopped = new ArrayList<>();
        Intent intent;
        // getNextStoppedService hands out one stopped-service intent per call until none are left.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            stopped.add(intent.getComponent().getClassName());
        }
        assertTrue(stopped.contains(ScreenDetectionService.class.getName()));
        assertTrue(stopped.contains(SplashScreenService.class.getName()));
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.example.xumijie.action.ACCESSIBILITY_ACTION").putExtra("global_action", 4));
        // Robolectric delivers broadcasts on the main looper, so idling is needed before checking
        // that the unregistered receiver performed no global action.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).getGlobalActionsPerformed().isEmpty());
    }

    @Test
    public void crashOnMainThreadRestartsMainActivityAndEndsTheProcess() throws Exception {
        BangAccessibilityService service = TestSupport.connectService();
        Thread main = Thread.currentThread();
        // Connecting installs the service as the main thread's uncaught-exception handler.
        assertSame(service, main.getUncaughtExceptionHandler());
        // trapExit turns the process exit into an ExitTrapped exception, so the test survives to
        // inspect the result.
        TestSupport.trapExit();
        try {
            main.getUncaughtExceptionHandler().uncaughtException(main, new IllegalStateException("boom"));
            fail("the process goes on");
        } catch (TestSupport.ExitTrapped exit) {
            assertEquals(0, exit.status);
        } finally {
            TestSupport.releaseExit();
            // Removes the service as handler so it does not stay on this thread for later tests.
            main.setUncaughtExceptionHandler(null);
        }
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        // The restart comes from a non-activity context, where Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void eyeProtectorLayerSwitchedOnPostsLayerToTopOnceForEachNewForeignOverlay() throws Exception {
        BangAccessibilityService service = TestSupport.connectService();
        // Two accessibility overlays with ids 7 and 8 are on screen before the watcher starts.
        shadowOf(service).setWindows(Arrays.asList(overlay(7, "ProtectorDialog"), overlay(8, "ReaderOverlay")));
        EventMessage.register(this);
        try {
            // Turning the dark key on starts the window watch asynchronously, so the loop below
            // polls the wall clock for up to five seconds.
            service.getSharedPreferences(service.getString(PrefKeys.prefsName), Context.MODE_PRIVATE).edit()
                    .putBoolean(service.getString(PrefKeys.keyDarkEnabled), true).commit();
            long end = System.currentTimeMillis() + 5000;
            while (layerToTopPosts() == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(10);
            }
            Thread.sleep(200); // about twenty more scans of the same windows
            // Two overlays yield one post; going by the test's name, only one counts as foreign,
            // and repeated scans of the same window post nothing more.
            assertEquals(1, layerToTopPosts());
        } finally {
            // Stops the watcher, which would otherwise keep scanning after the test.
            service.onInterrupt();
        }
    }

    private long layerToTopPosts() {
        // Streaming a synchronizedList iterates it, which must hold the list's lock while the
        // watcher may be adding.
        synchronized (posted) {
            return posted.stream().filter(m -> "message_window_layer_to_top".equals(m.getMessage())).count();
        }
    }

    private static AccessibilityWindowInfo overlay(int id, String title) {
        AccessibilityWindowInfo window = AccessibilityWindowInfo.obtain();
        shadowOf(window).setId(id);
        shadowOf(window).setType(AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY);
        shadowOf(window).setTitle(title);
        return window;
    }

    /**
     * Writes the index-th entry of mainStartWays_value under mainStartUpWaysKey; commit returns
     * only once the write is done.
     */
    private static void setStartWay(int index) {
        String[] ways = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.mainStartWays_value);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.mainStartUpWaysKey), ways[index]).commit();
    }

    /** Presses apartMs apart on both clocks: the looper's (timers) and the wall clock (the tap counter). */
    private static void pressVolumeUp(BangAccessibilityService service, int times, long apartMs) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            // No wait before the first press.
            if (i > 0) {
                Thread.sleep(apartMs);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(apartMs));
            }
            long now = SystemClock.uptimeMillis();
            // Each press is a single ACTION_DOWN stamped with uptimeMillis, and every press must
            // return false so the volume change still reaches the system.
            assertFalse(service.onKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP, 0)));
        }
    }

    private static boolean shown(GridePan pan) {
        // Idling first lets any pending window add run before the check against
        // WindowManagerGlobal's views.
        shadowOf(Looper.getMainLooper()).idle();
        return WindowManagerGlobal.getInstance().getWindowViews().contains(pan);
    }
}
