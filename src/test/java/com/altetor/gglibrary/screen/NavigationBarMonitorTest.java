/*
 * Starts NavigationBarMonitor as a service and finds the NavigationBarView it adds as a window.
 * The test then drives that strip by laying it out at new heights and by changing the display
 * rotation. It registers itself on EventMessage, collects the messages ending in "_view_monotor",
 * and compares their order with the size changes it made. A rotation is played by setting the
 * shadow display's rotation and broadcasting ACTION_CONFIGURATION_CHANGED, after which the strip's
 * layout params are checked. Destroying the service must stop the monitor and remove the strip's
 * window.
 */
package com.altetor.gglibrary.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.xumijie.TestSupport;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The system-bar monitor: its probe strip, the show / hide it reads from the strip's size, and the turns it follows. */
@RunWith(RobolectricTestRunner.class)
public class NavigationBarMonitorTest {

    /**
     * Holds only the messages with the monitor's suffix, so other events posted during the test
     * are ignored.
     */
    private final List<String> posted = new ArrayList<>();

    @Subscribe
    public void onEvent(EventMessage message) {
        if (message.getMessage() != null && message.getMessage().endsWith("_view_monotor")) {
            posted.add(message.getMessage());
        }
    }

    @After
    public void tearDown() {
        EventMessage.unregister(this);
        // Services started during the test, including the one connectService starts, are stopped
        // so that they do not carry into other tests.
        TestSupport.destroyStartedServices();
    }

    @Test
    public void stripPostsBarChangesAndFollowsTurnsUntilStopped() throws Exception {
        TestSupport.connectService();
        ServiceController<NavigationBarMonitor> controller = Robolectric.buildService(NavigationBarMonitor.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(NavigationBarMonitor.isRuning(controller.get()));
        NavigationBarView strip = null;
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root instanceof NavigationBarView) {
                strip = (NavigationBarView) root;
            }
        }
        // In the starting rotation the strip is 20 pixels wide; after turning back it has the same
        // size again.
        assertEquals(20, strip.getWidth());

        // The test registers only after the strip has had its first layout, so that layout adds
        // nothing to posted.
        EventMessage.register(this);
        // Traced through the six resizes below, each step from h is one bar height: +nav gives
        // navigation hidden, −nav gives shown, +status gives status hidden, −status gives shown,
        // +nav+status gives navigation hidden, and +5 gives nothing, for five messages in all.
        int nav = ScreenUtils.getNavigationBarHeight(strip.getContext());
        int status = ScreenUtils.getStatusBarHeightRaw(strip.getContext());
        int h = strip.getHeight();
        resize(strip, h += nav);          // the navigation bar went away: the strip grew by its height
        resize(strip, h -= nav);
        resize(strip, h += status);
        resize(strip, h -= status);
        resize(strip, h += nav + status); // both at once count as the navigation bar
        resize(strip, h + 5);             // any other change tells nothing
        assertEquals(Arrays.asList("message_novigationbar_is_hiden_view_monotor", "message_novigationbar_is_shown_view_monotor",
                "message_statusbar_is_hiden_view_monotor", "message_statusbar_is_shown_view_monotor",
                "message_novigationbar_is_hiden_view_monotor"), posted);

        // A quarter turn swaps the strip's axes: full width and 20 tall.
        turn(Surface.ROTATION_90);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) strip.getLayoutParams();
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
        assertEquals(20, params.height);
        turn(Surface.ROTATION_0);
        assertEquals(20, params.width);
        assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.height);

        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(NavigationBarMonitor.isRuning(controller.get()));
        assertFalse(WindowManagerGlobal.getInstance().getWindowViews().contains(strip));
    }

    private static void resize(View strip, int height) {
        // Calling layout with a new height while keeping the width is what makes the strip see a
        // size change.
        strip.layout(0, 0, strip.getWidth(), height);
    }

    private static void turn(int rotation) {
        // The rotation is set on the default display before the broadcast, so the monitor reads
        // the new value when it reacts; idle delivers the broadcast.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
