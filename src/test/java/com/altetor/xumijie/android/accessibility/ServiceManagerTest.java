/*
 * Tests the accessibility-service manager from the service's floating toolbar through to the alarm
 * loop that keeps services in their chosen state. setUp resets process-wide state and then
 * installs two accessibility services: the app's own, parsed from its manifest, and a reader built
 * field by field. The tests open ServiceSettingsActivity, which lists one card per service, and
 * open the reader's report fragment. The chips write per-service flags to a shared-preferences
 * file and start AlarmService only when WRITE_SECURE_SETTINGS is granted. AlarmService schedules
 * an AlarmReceiver alarm, which rewrites the enabled-services setting from those flags.
 */
package com.altetor.xumijie.android.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.altetor.gglibrary.ResIds;
import com.altetor.xumijie.R;
import com.altetor.xumijie.TestSupport;
import com.altetor.xumijie.activity.MainActivity;
import com.altetor.xumijie.android.accessibility.ui.ServiceInfoFragment;
import com.altetor.xumijie.broadcast.AlarmReceiver;
import com.altetor.xumijie.service.accessibility.BangAccessibilityService;
import com.altetor.xumijie.service.other.AlarmService;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarBuilder;
import com.altetor.xumijie.view.floatButton.floattoolbar.actions.AccessibilityToolbarItems;
import com.google.android.material.chip.Chip;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import c.a.a.a.c_2;

/** The accessibility-service manager: list, report, chips and the keep-alive alarm. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class ServiceManagerTest {
    /**
     * READER_ID is the flattened component form (package/.Class). It is used both as the service
     * id in the secure setting and as the prefix of every flag key, READER_ID + "-" + flag name.
     */
    private static final String READER_PACKAGE = "org.example.reader";
    private static final String READER_ID = READER_PACKAGE + "/.ReadAloudService";
    private Application app;
    private AccessibilityServiceInfo own;
    private AccessibilityServiceInfo reader;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Process-wide singletons start empty in a real process; here they outlive the previous test.
        TestSupport.freshProcess();
        // AlarmService keeps an instance in its static alarmService field, and that class is not
        // in TestSupport's singleton list, so it is cleared here on its own.
        ReflectionHelpers.setStaticField(AlarmService.class, "alarmService", null);

        // The app's own service, read from its manifest entry and config as the system reads it.
        ResolveInfo ownEntry = app.getPackageManager().queryIntentServices(
                new Intent(AccessibilityService.SERVICE_INTERFACE).setPackage(app.getPackageName()),
                PackageManager.GET_META_DATA).get(0);
        // This constructor reads the service's meta-data config, which is why GET_META_DATA was
        // requested above. get(0) takes the first matching service entry of the app.
        own = new AccessibilityServiceInfo(ownEntry, app);

        // Another installed app with an accessibility service that gives no summary and no settings.
        PackageInfo readerApp = new PackageInfo();
        // The reader has two labels: the application label "Reader" and the service label "Read
        // aloud". The card title uses the service label; the summary falls back to a format filled
        // with the application label.
        readerApp.packageName = READER_PACKAGE;
        readerApp.applicationInfo = new ApplicationInfo();
        readerApp.applicationInfo.packageName = READER_PACKAGE;
        readerApp.applicationInfo.nonLocalizedLabel = "Reader";
        ServiceInfo service = new ServiceInfo();
        service.packageName = READER_PACKAGE;
        service.name = READER_PACKAGE + ".ReadAloudService";
        service.nonLocalizedLabel = "Read aloud";
        service.applicationInfo = readerApp.applicationInfo;
        readerApp.services = new ServiceInfo[] {service};
        // Installing the package lets the package manager resolve the reader's labels. In the
        // report's monitored-apps row it also turns READER_PACKAGE into
        // "org.example.reader--Reader".
        shadowOf(app.getPackageManager()).installPackage(readerApp);
        ResolveInfo readerEntry = new ResolveInfo();
        readerEntry.serviceInfo = service;
        // Built through setters and not from a config file. Description, capabilities, flags,
        // settings activity, event interval and both timeouts stay unset, and each of these gives
        // a "not set" row in the report.
        reader = new AccessibilityServiceInfo();
        reader.setResolveInfo(readerEntry);
        reader.setComponentName(ComponentName.unflattenFromString(READER_ID));
        // The second package is never installed, and the expected monitored-apps row lists only
        // the reader.
        reader.packageNames = new String[] {READER_PACKAGE, "org.example.uninstalled"};
        reader.eventTypes = AccessibilityEvent.TYPE_VIEW_CLICKED;
        // A single spoken-feedback bit. The expected report lists FEEDBACK_SPOKEN and also
        // FEEDBACK_ALL_MASK, because that mask contains the spoken bit.
        reader.feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN;

        // The list order fixes the adapter positions: own at 0, the reader at 1. That is why
        // openReport(1) opens the reader.
        shadowOf(app.getSystemService(AccessibilityManager.class))
                .setInstalledAccessibilityServiceList(Arrays.asList(own, reader));
    }

    @Test
    public void toolbarOpensTheListWithACardPerService() throws Exception {
        // The toolbar is created on the connected service, so the activity it starts is recorded
        // on that service.
        BangAccessibilityService service = TestSupport.connectService();
        FloatBarBuilder bar = AccessibilityToolbarItems.getInstance().create(service, 0, 0, 0);
        bar.show();
        // The global window list is copied before streaming, so the stream works on a snapshot.
        // findFirst().get() throws if no shown window holds the bar's grid.
        GridView grid = (GridView) new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews()).stream()
                .map(root -> root.findViewById(R.id.FloatBarGride)).filter(v -> v != null).findFirst().get();
        // Grid position 1 is the entry that opens the manager. The next assertion checks that it
        // does.
        grid.performItemClick(bar.getView(1, null, grid), 1, 1);
        Intent started = shadowOf(service).getNextStartedActivity();
        assertEquals(ServiceSettingsActivity.class.getName(), started.getComponent().getClassName());

        // Building from the recorded intent gives the activity the same flags and extras the
        // toolbar sent.
        ServiceSettingsActivity activity = Robolectric.buildActivity(ServiceSettingsActivity.class, started).setup().get();
        RecyclerView list = activity.findViewById(R.id.accessibility_manager_recyclerview);
        // Two cards, one for each service installed in setUp.
        assertEquals(2, list.getAdapter().getItemCount());
        View ownCard = list.findViewHolderForAdapterPosition(0).itemView;
        // The expected title is loaded from the manifest entry, so it follows the own service's
        // label wherever that is defined.
        assertEquals(own.getResolveInfo().loadLabel(app.getPackageManager()).toString(),
                text(ownCard, R.id.accessibility_manager_service_label));
        View readerCard = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Read aloud", text(readerCard, R.id.accessibility_manager_service_label));
        // The reader has no summary, so its card shows the no-summary format filled with the app
        // label "Reader".
        assertEquals(app.getString(R.string.accessibility_manager_nonsummary_format, "Reader"),
                text(readerCard, R.id.accessibility_manager_service_summary));

        // DISPLAY_HOME_AS_UP must be set in the action bar's option bits for the up arrow to show.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // The up arrow is handled by navigating up to the parent screen the manifest names.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), activity.getSupportParentActivityIntent().getComponent().getClassName());
    }

    @Test
    public void tappingACardShowsItsNumberedReportAndBackReturns() {
        ServiceSettingsActivity activity = openReport(1);
        LinearLayout rows = activity.findViewById(R.id.accessibility_manager_info_layout);
        assertEquals(11, rows.getChildCount());
        assertEquals("icon\nRead aloud\n", ((TextView) rows.getChildAt(0)).getText().toString());
        String[] expected = {
                "\u2460无障碍说明：\n未提供说明；\n",
                "\u2461受监控应用：\n[" + READER_PACKAGE + "--Reader]\n",
                "\u2462受监控事件：\n--TYPE_VIEW_CLICKED: 控件点击事件\n",
                "\u2463同类事件接收间隔时间：\n该服务未设定相同事件接收间隔时间；\n",
                "\u2464障碍功能：\n该服务未设定功能；\n",
                "\u2465无障碍标志：\n该服务未设定标志；\n",
                "\u2466无障碍反馈类型：\n--FEEDBACK_SPOKEN: 朗读反馈\n--FEEDBACK_ALL_MASK: 全部反馈-[一般反馈/听觉反馈/触觉反馈/朗读反馈/视觉反馈/盲文反馈]\n",
                "\u2467服务设置界面：\n该服务未设定设置界面；\n",
                "\u2468交互控制超时设置：\n该服务未设定交互控制超时；\n",
                "\u2469非交互控制超时设置：\n该服务未设定非交互控制超时；\n"};
        // Section i sits at child i + 1 because child 0 is the header.
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], ((TextView) rows.getChildAt(i + 1)).getText().toString());
        }
        // Only the first two rows are checked. The header has white text on light blue, and the
        // first section black text on light pink.
        for (int i = 0; i < 2; i++) {
            TextView row = (TextView) rows.getChildAt(i);
            int[] colours = i == 0 ? new int[] {R.color.white, R.color.light_mblue} : new int[] {R.color.black, R.color.light_mpink};
            assertEquals(ContextCompat.getColor(app, colours[0]), row.getCurrentTextColor());
            assertEquals(ContextCompat.getColor(app, colours[1]), ((ColorDrawable) row.getBackground()).getColor());
        }

        activity.onBackPressed();
        // The fragment pop is carried out on the main looper, so it must be idled before the
        // check. The activity stays open: back closed only the report.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.accessibility_manager_layout));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void longPressOnACardOpensNoReport() {
        ServiceSettingsActivity activity = Robolectric.buildActivity(ServiceSettingsActivity.class,
                new Intent(app, ServiceSettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        RecyclerView list = activity.findViewById(R.id.accessibility_manager_recyclerview);
        View card = list.findViewHolderForAdapterPosition(1).itemView;
        // The same down time is used for both events so that the UP closes this gesture.
        long down = SystemClock.uptimeMillis();
        card.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Advancing 100 ms past the long-press timeout makes the held press count as a long press
        // and not a tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        card.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // No report fragment was added, so the long press was not taken as a card tap.
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.accessibility_manager_layout));
    }

    @Test
    public void chipsWithoutSecureSettingsOnlyPromptAndSaveNothing() throws Exception {
        // The manager is opened from the service's toolbar, so the service is connected.
        TestSupport.connectService();
        ServiceSettingsActivity activity = openReport(1);
        // Called for its side effect of draining the services started so far, so the later call
        // sees only what the chip click started.
        alarmStarted();
        chip(activity, R.id.accessibility_manager_disable_chip).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        // Without the permission, the click shows a c_2 prompt instead of acting.
        assertTrue(prompt instanceof c_2 && prompt.isShowing());
        assertNotNull(find(prompt.getWindow().getDecorView(), app.getString(ResIds.writeSecureSettingsPrompt)));
        // The flag key is the service id, "-", and the flag's resource name. It stays false
        // because nothing was saved.
        assertFalse(flags().getBoolean(READER_ID + "-" + app.getString(R.string.accessibility_manager_disable_sharedpreferce), false));
        assertFalse(alarmStarted());
    }

    @Test
    public void chipsWithSecureSettingsStoreFlagsStartTheAlarmAndSwitchTheService() throws Exception {
        TestSupport.connectService();
        // Granted before any chip is clicked; the chips then write flags instead of prompting.
        TestSupport.grant(Manifest.permission.WRITE_SECURE_SETTINGS);
        ServiceSettingsActivity activity = openReport(1);
        alarmStarted();
        int[][] chips = {{R.id.accessibility_manager_disable_chip, R.string.accessibility_manager_disable_sharedpreferce},
                {R.id.accessibility_manager_protection_chip, R.string.accessibility_manager_protection_sharedpreferce},
                {R.id.accessibility_manager_booting_chip, R.string.accessibility_manager_booting_sharedpreferce}};
        for (int[] c : chips) {
            chip(activity, c[0]).performClick();
            assertTrue(flags().getBoolean(READER_ID + "-" + app.getString(c[1]), false));
            // The disable and protection chips start AlarmService; the booting chip stores its
            // flag without starting it.
            assertEquals(c[0] != R.id.accessibility_manager_booting_chip, alarmStarted());
        }

        Chip onOff = chip(activity, R.id.accessibility_manager_interrupt_chip);
        onOff.performClick();
        // Turning the reader on makes the secure setting exactly READER_ID. Turning it off at 466
        // leaves an empty string, not null.
        assertEquals(READER_ID, enabledServices());
        assertEquals(app.getString(R.string.accessibility_manager_opened_text), onOff.getText().toString());
        onOff.performClick();
        assertEquals("", enabledServices());
        assertEquals(app.getString(R.string.accessibility_manager_interrupt_text), onOff.getText().toString());

        // Turned on, then switched off elsewhere: turning it off here fails and says why.
        onOff.performClick();
        // The reader is removed from the setting behind the manager's back, so the next click
        // tries to turn off a service that is already off.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "");
        onOff.performClick();
        Dialog warning = ShadowDialog.getLatestDialog();
        assertNotNull(find(warning.getWindow().getDecorView(), app.getString(R.string.Permission_Warn)));
        // After the failure the chip still reads "opened", since its state was not changed.
        assertEquals(app.getString(R.string.accessibility_manager_opened_text), onOff.getText().toString());
    }

    @Test
    public void alarmLoopKeepsFlaggedServicesOnAndDisabledOnesOff() throws Exception {
        // Flags as the chips stored them; this process was started by the alarm, no screen is open.
        flags().edit().putBoolean(own.getId() + "-" + app.getString(R.string.accessibility_manager_protection_sharedpreferce), true)
                .putBoolean(READER_ID + "-" + app.getString(R.string.accessibility_manager_disable_sharedpreferce), true).commit();
        shadowOf(app.getSystemService(AccessibilityManager.class)).setEnabledAccessibilityServiceList(Collections.singletonList(reader));
        // Other services whose ids begin with the own one's and with the reader's.
        String others = own.getId() + "Lite:" + READER_ID + "Lite";
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, others + ":" + READER_ID);

        // Started directly, as the alarm's own process would start it, with no screen open.
        Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // Exactly one minute ahead. The test clock does not advance between scheduling and this
        // check.
        assertEquals(SystemClock.elapsedRealtime() + 60_000, alarm.getTriggerAtMs());
        // The alarm's PendingIntent targets AlarmReceiver, which closes the loop.
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Firing the PendingIntent delivers the broadcast as the alarm would. Idling then runs the
        // receiver.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The own service is appended to the list, the reader taken out of its middle.
        assertEquals(others + ":" + own.getId(), enabledServices());
        assertEquals("定时任务启动了！", ShadowToast.getTextOfLatestToast());
        // The receiver starts AlarmService again, so the alarm keeps repeating.
        assertTrue(alarmStarted());
    }

    /** Whether AlarmService was among the services started since the last call. */
    private boolean alarmStarted() {
        // Every queued started-service intent is consumed, and |= keeps any match, so each call
        // reports only starts since the previous call.
        boolean started = false;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            started |= AlarmService.class.getName().equals(next.getComponent().getClassName());
        }
        return started;
    }

    /**
     * Opens the manager and taps the card at the given adapter position. It asserts that the
     * report fragment has replaced the manager layout.
     */
    private ServiceSettingsActivity openReport(int position) {
        ServiceSettingsActivity activity = Robolectric.buildActivity(ServiceSettingsActivity.class,
                new Intent(app, ServiceSettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        RecyclerView list = activity.findViewById(R.id.accessibility_manager_recyclerview);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Idling commits the fragment transaction the tap posted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.accessibility_manager_layout) instanceof ServiceInfoFragment);
        return activity;
    }

    /**
     * The generic findViewById infers Chip. It throws ClassCastException if the id belongs to
     * another view type.
     */
    private static Chip chip(ServiceSettingsActivity activity, int id) {
        return activity.findViewById(id);
    }

    private SharedPreferences flags() {
        // The same preferences file the chips and AlarmService use, named by a string resource.
        return app.getSharedPreferences(app.getString(R.string.accessibility_manager_sharedpreference_name), Context.MODE_PRIVATE);
    }

    /**
     * Null when the setting was never written, which differs from the empty string left after
     * turning a service off.
     */
    private String enabledServices() {
        return Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search for the first TextView whose whole text equals the given string.
     * contentEquals compares contents, so styled text also matches. Returns null when nothing
     * matches.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
