/*
 * Drives the accessibility service with window-state events to check the splash overlay shown when
 * the foreground app changes. setUp installs four packages that each have a blue icon, one of them
 * flagged as a system app, and then connects the service. Each test changes app through switchTo,
 * which idles the main looper so the service's posted work has run. It then finds the overlay with
 * splash, which matches on the window title. The tests cover turning the feature on from the
 * dialog's switch or from the preference key, which switches get no splash, and how the splash
 * goes away by tap or by time.
 */
package com.altetor.xumijie.service.accessibility.processer.splashscreen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityEvent;

import androidx.appcompat.widget.SwitchCompat;

import com.altetor.gglibrary.system.PreferenceUtils;
import com.altetor.xumijie.R;
import com.altetor.xumijie.TestSupport;
import com.altetor.xumijie.service.accessibility.BangAccessibilityService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.splash.SplashDialog;

/** The full-screen icon shown when the user switches from one app to another. */
@RunWith(RobolectricTestRunner.class)
public class AppSwitchSplashTest {

    private BangAccessibilityService service;

    @Before
    public void setUp() throws Exception {
        // The three packages installed with flags 0 count as user apps; org.sample.phone carries
        // FLAG_SYSTEM, and "org.sample.gone" is left uninstalled on purpose for the second test.
        install("org.sample.notes", 0);
        install("org.sample.mail", 0);
        install("org.sample.launcher", 0);
        install("org.sample.phone", ApplicationInfo.FLAG_SYSTEM);
        service = TestSupport.connectService();
    }

    @After
    public void tearDown() {
        TestSupport.destroyStartedServices();
    }

    @Test
    public void switchTurnedOnInSplashDialogShowsIconOfNextAppUntilTapped() {
        // Shows the dialog and idles so its views exist before the switch inside it is looked up
        // and clicked, which turns the feature on for the switches that follow.
        new SplashDialog(service).show();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().<SwitchCompat>findViewById(R.id.enable_switch).performClick();

        // Two switches in a row; the splash is expected after the second, the change from notes to
        // mail.
        switchTo("org.sample.notes");
        switchTo("org.sample.mail");
        View splash = splash();
        assertNotNull(splash);

        // The tap must remove the splash's window; the idle lets any removal the click posts to
        // the main looper run before the check.
        splash.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(splash());
    }

    @Test
    public void splashOnlyForAnotherUserAppAndGoneAfterItsTime() {
        switchTo("org.sample.notes");
        switchTo("org.sample.mail");
        assertNull(splash()); // switched off

        // Turns the feature on through the preference directly instead of through the dialog; none
        // of the four switches that follow may leave a splash up.
        PreferenceUtils.put(service, "splash_Screen_enable_key", true);
        switchTo("org.sample.mail");
        switchTo("org.sample.launcher");
        switchTo("org.sample.phone");
        switchTo("org.sample.mail");
        assertNull(splash());

        switchTo("org.sample.gone"); // not installed: no splash, and the next switch still gets one
        switchTo("org.sample.notes");
        assertNotNull(splash());
        // idleFor advances the main looper's clock by 3000 ms and runs anything due by then, so a
        // timed removal of the splash happens here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(splash());

        switchTo("org.sample.mail");
        assertNotNull(splash());
        switchTo("org.sample.mail"); // the app's own window comes up: the splash goes sooner
        // Half of the 3000 ms used above already clears the splash once the same app's window has
        // come up again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertNull(splash());
    }

    /**
     * The event claims the package's MainActivity as its class name, and idling afterwards means
     * every caller can assert right away.
     */
    private void switchTo(String packageName) {
        service.onAccessibilityEvent(TestSupport.event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, packageName, packageName + ".MainActivity"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Scans every root view the window manager holds for a layout title of "SplashProcesser" and
     * returns null when none matches, which the tests read as no splash on screen.
     */
    private static View splash() {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if ("SplashProcesser".contentEquals(((WindowManager.LayoutParams) root.getLayoutParams()).getTitle())) {
                return root;
            }
        }
        return null;
    }

    /**
     * Registers the package with Robolectric's shadow package manager and gives it a blue
     * ColorDrawable as its icon; flags decides whether the package is a system or a user app.
     */
    private static void install(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
    }
}
