/*
 * Sends each of the app's broadcast receivers the broadcast its real sender would send and checks
 * the effect. The effects are global actions performed through the connected service, boot
 * handling driven by the start settings and per-service booting flags, orientation events posted
 * on EventMessage, and the extractor sheet shown after a cutout. posted collects EventMessage
 * texts, but only in the test that registers this class. tearDown unregisters it and destroys the
 * services connectService started, so they cannot answer a later test's broadcasts.
 */
package com.altetor.xumijie.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityManager;
import android.widget.GridView;

import androidx.preference.PreferenceManager;

import com.altetor.extractoruiapp.jieba.TabbedBottomSheetDialog;
import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.system.ContextHolder;
import com.altetor.screenshotapp.Fragment.ServiceIntermediator;
import com.altetor.xumijie.R;
import com.altetor.xumijie.TestSupport;
import com.altetor.xumijie.android.accessibility.util.PrefsHelper;
import com.altetor.xumijie.service.accessibility.BangAccessibilityService;
import com.altetor.xumijie.view.contracts.MainControlButton;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarBuilder;
import com.altetor.xumijie.view.floatButton.floattoolbar.actions.GlobalActionToolbarItems;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The app's broadcast receivers, each fed the broadcast its sender sends. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

    /**
     * Flattened id of the app's own accessibility service, the form used in the enabled-services
     * secure setting.
     */
    private static final String OWN_ID = "com.altetor.xumijie/.service.accessibility.BangAccessibilityService";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> posted = new ArrayList<>();

    @Subscribe
    public void onEvent(EventMessage message) {
        posted.add(message.getMessage());
    }

    @After
    public void tearDown() {
        EventMessage.unregister(this);
        // Services started by connectService would otherwise stay alive and handle the next test's
        // broadcasts.
        TestSupport.destroyStartedServices();
    }

    @Test
    public void globalActionToolbarItemsReachTheService() throws Exception {
        BangAccessibilityService service = TestSupport.connectService();
        FloatBarBuilder bar = GlobalActionToolbarItems.getInstance().create(service, 0, 0, 0);
        bar.show();
        // Idled so the bar's window is added before the grids are searched.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = null;
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.findViewById(R.id.FloatBarGride) != null) {
                grid = root.findViewById(R.id.FloatBarGride);
            }
        }
        // Each grid item is clicked in order, with a fresh view from the adapter, and the looper
        // is idled after every click.
        for (int position = 0; position < grid.getAdapter().getCount(); position++) {
            grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One recorded global action per item, in grid order, nine in all.
        assertEquals(Arrays.asList(4, 3, 5, 9, 8, 7, 6, 10, 14), shadowOf(service).getGlobalActionsPerformed());

        app.sendBroadcast(new Intent("com.example.xumijie.action.ACCESSIBILITY_ACTION").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        // Still nine, so this broadcast performs no further global action.
        assertEquals(9, shadowOf(service).getGlobalActionsPerformed().size());
    }

    @Test
    public void bootWithServiceOnAppliesStartWayAndEnablesBootingServices() throws Exception {
        BangAccessibilityService service = TestSupport.connectService();
        AccessibilityManager manager = (AccessibilityManager) service.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Only the own service counts as enabled, so the boot path finds the service already on.
        shadowOf(manager).setEnabledAccessibilityServiceList(Arrays.asList(info(OWN_ID)));
        shadowOf(manager).setInstalledAccessibilityServiceList(Arrays.asList(info(OWN_ID), info("com.other/.Reader"), info("com.other/.Keys")));
        // Only the Reader carries the booting flag; Keys has none, so it must stay off.
        PrefsHelper.putBoolean(PrefsHelper.buildKey("com.other/.Reader", app.getString(R.string.accessibility_manager_booting_sharedpreferce)), true);
        // Boot start on, with the third start-way value.
        bootSwitch(true, 2);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly the Reader is written, with neither Keys nor the own id.
        assertEquals("com.other/.Reader", Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        // With the service on, boot shows the main control button made on that service.
        assertTrue(WindowManagerGlobal.getInstance().getWindowViews().contains(MainControlButton.getInstance2(service)));
    }

    @Test
    public void bootEnablesOwnServiceThroughSettingsOnlyWhenSwitchedOn() throws Exception {
        // Drops the connected service from ContextHolder, as in a process started by boot.
        ContextHolder.getInstance().clearActivityContext(); // a new process: no service connected yet
        bootSwitch(false, 2);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // With the boot switch off, the setting is never written, so it reads null.
        assertNull(Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));

        bootSwitch(true, 2);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(OWN_ID, Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES));
        // Switched on, boot writes the own id and turns accessibility on through Settings.
        assertEquals(1, Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED));
        // No service is connected, so no floating window is shown yet.
        assertTrue(WindowManagerGlobal.getInstance().getWindowViews().isEmpty());
    }

    @Test
    public void configurationChangePostsTheOrientationEvents() {
        EventMessage.register(this);
        // Three rotations give five events. 90 gives Landscape then LandscapeLeft, 270 gives
        // Landscape then LandscapeRight, and 180 gives Portrait alone.
        int[] rotations = {Surface.ROTATION_90, Surface.ROTATION_270, Surface.ROTATION_180};
        for (int rotation : rotations) {
            shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(rotation);
            app.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Arrays.asList("orientationChanged_Landscape", "orientationChanged_LandscapeLeft",
                "orientationChanged_Landscape", "orientationChanged_LandscapeRight", "orientationChanged_Portrait"), posted);
    }

    @Test
    public void cutAfterOpenMainPanelBroadcastShowsTheExtractorSheet() throws Exception {
        BangAccessibilityService service = TestSupport.connectService();
        Intent intent = new Intent("com.altetor.xumijie.action.OPEN_MAIN_PANEL");
        // An explicit component, so only OpenMainPanelReceiver gets the broadcast.
        intent.setComponent(new ComponentName("com.altetor.xumijie", "com.altetor.xumijie.broadcast.OpenMainPanelReceiver"));
        service.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();

        Bitmap cut = Bitmap.createBitmap(200, 80, Bitmap.Config.ARGB_8888);
        // Hands a cut image to the callback the way the screenshot side would, after the panel
        // broadcast armed it.
        ServiceIntermediator.getInstance().getCutoutCallback().onBitmap(cut);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowDialog.getLatestDialog() instanceof TabbedBottomSheetDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        shadowOf(Looper.getMainLooper()).idle();

        // After the service is interrupted, the same cut must show no new sheet. The latest dialog
        // is still the dismissed one, so it is not showing.
        service.onInterrupt();
        ServiceIntermediator.getInstance().getCutoutCallback().onBitmap(cut);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Writes the boot switch and the start-way value at index startWay of mainStartWays_value. An
     * index outside the array throws.
     */
    private void bootSwitch(boolean on, int startWay) {
        String way = app.getResources().getStringArray(R.array.mainStartWays_value)[startWay];
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.mainStartWithBootingKey), on)
                .putString(app.getString(R.string.mainStartUpWaysKey), way).commit();
    }

    /**
     * Only the component name is set; the tests identify services by it alone.
     */
    private static AccessibilityServiceInfo info(String id) {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setComponentName(ComponentName.unflattenFromString(id));
        return info;
    }
}
