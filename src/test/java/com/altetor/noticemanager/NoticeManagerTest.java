/*
 * Runs the notice manager end to end under Robolectric: NoticeManagerPreferenceActivity with its
 * SettingsFragment, and a NoticeManagerMonitor listener built as a service and connected by hand.
 * Notifications are added to the monitor's shadow and passed to onNotificationPosted, and time
 * moves by idling the main looper for a set duration. Settings are set either by taps in the
 * fragment or by direct writes to the "NoticeManager_SharedPreferences" file. Per-app rows are
 * NotificationFlagData records stored through LitePal, and clock times go to serialized list files
 * under the storage directory. Changes reach the listener through EventMessage, some of them on a
 * background subscriber, so tests drain before advancing the clock. A notification counts as
 * cleared once its key is no longer among the monitor's active notifications.
 */
package com.altetor.noticemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.graphics.Typeface;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.RecyclerView;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.file.FileUtil;
import com.altetor.gglibrary.storage.ListStorage;
import com.altetor.noticemanager.dialog.ClearTimeDialog;
import com.altetor.noticemanager.fragment.SettingsFragment;
import com.altetor.noticemanager.service.NoticeManagerMonitor;
import com.altetor.xumijie.TestSupport;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.junit.After;
import org.litepal.LitePal;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.common.PrefKeys;
import app.common.ViewIds;

/**
 * The notice manager as a user runs it: its screen opened as the notice toolbar item opens it, the
 * listener connected as the system connects it, notifications posted and the clock advanced.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Monitors and services registered with EventMessage during a test; tearDown destroys the
     * services and unregisters each subscriber, so none keeps receiving events in the next test.
     */
    private final List<Object> subscribers = new ArrayList<>();
    /**
     * Stays null until openScreen runs, so tearDown closes the screen only if a test opened it.
     */
    private ActivityController<NoticeManagerPreferenceActivity> screen;

    @Before
    public void setUp() throws Exception {
        // The tests read and write list files under the storage directory, so external storage is
        // reported mounted before anything runs.
        ShadowEnvironment.setExternalStorageState("mounted");
        TestSupport.forgetPermissionPrompt();
    }

    @After
    public void tearDown() throws Exception {
        for (Object subscriber : subscribers) {
            // Monitors are built with create().get() and no controller is kept, so their onDestroy
            // is called directly.
            if (subscriber instanceof Service) ((Service) subscriber).onDestroy();
            EventMessage.unregister(subscriber);
        }
        if (screen != null) screen.pause().stop().destroy();
        TestSupport.destroyStartedServices();
        TestSupport.forgetPermissionPrompt();
    }

    private SettingsFragment openScreen() {
        // setup() takes the activity through create, start and resume; idle then runs the posted
        // fragment work before the fragment is looked up.
        screen = Robolectric.buildActivity(NoticeManagerPreferenceActivity.class,
                new Intent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup();
        idle();
        return (SettingsFragment) screen.get().getSupportFragmentManager().findFragmentById(ViewIds.container);
    }

    private NoticeManagerMonitor connectMonitor() {
        // Only create runs through the controller; onListenerConnected is called by hand to play
        // the system's part.
        NoticeManagerMonitor monitor = Robolectric.buildService(NoticeManagerMonitor.class).create().get();
        monitor.onListenerConnected();
        subscribers.add(monitor);
        return monitor;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void advance(long seconds) {
        // idleFor moves the main looper's clock forward and runs every message due by then, which
        // is how delayed clears fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits until the events posted so far have reached the listener's background subscriber. */
    private void drain() throws InterruptedException {
        idle();
        Drain drain = new Drain();
        EventMessage.register(drain);
        // This is posted from the main thread, and EventBus runs background deliveries one at a
        // time on its background thread, so the latch counts down only after the events posted
        // earlier have been handled.
        EventMessage.post("test_drain");
        assertTrue(drain.done.await(10, TimeUnit.SECONDS));
        EventMessage.unregister(drain);
        // Runs whatever the background subscriber posted back to the main looper.
        idle();
    }

    public static class Drain {
        /**
         * One count, released by the first "test_drain" event.
         */
        final CountDownLatch done = new CountDownLatch(1);

        @Subscribe(threadMode = ThreadMode.BACKGROUND)
        public void onEvent(EventMessage message) {
            if ("test_drain".equals(message.getMessage())) done.countDown();
        }
    }

    /** A notification of pkg as the system shows it and hands it to the listener. */
    private static String post(NoticeManagerMonitor monitor, String pkg, int id, CharSequence title, boolean ongoing) {
        // The ongoing flag lets tests check that ongoing notifications survive a clear.
        Notification notification = new Notification.Builder(RuntimeEnvironment.getApplication(), "c")
                .setContentTitle(title).setContentText("text " + id).setOngoing(ongoing).build();
        // addActiveNotification returns the key; deliver passes on the same StatusBarNotification
        // that getActiveNotifications reports.
        return deliver(monitor, shadowOf(monitor).addActiveNotification(pkg, id, notification));
    }

    private static String deliver(NoticeManagerMonitor monitor, String key) {
        for (StatusBarNotification sbn : monitor.getActiveNotifications()) {
            // A key that is not active delivers nothing, but the key is still returned.
            if (sbn.getKey().equals(key)) monitor.onNotificationPosted(sbn);
        }
        return key;
    }

    private static Set<String> active(NoticeManagerMonitor monitor) {
        Set<String> keys = new HashSet<>();
        for (StatusBarNotification sbn : monitor.getActiveNotifications()) keys.add(sbn.getKey());
        return keys;
    }

    private Preference pref(PreferenceFragmentCompat fragment, int key) {
        return fragment.findPreference(app.getString(key));
    }

    private void setFlag(int key, boolean on) {
        // commit writes synchronously, so the flag is there before the screen or the monitor reads
        // it.
        app.getSharedPreferences("NoticeManager_SharedPreferences", Context.MODE_PRIVATE).edit()
                .putBoolean(app.getString(key), on).commit();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> List<T> views(View root, Class<T> type, List<T> found) {
        // Depth first, with children in index order, so the found views follow the layout order.
        if (type.isInstance(root)) found.add((T) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), type, found);
        }
        return found;
    }

    private static <T extends View> List<T> inDialog(Class<T> type) {
        return views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), type, new ArrayList<>());
    }

    /** Sets the shown delay picker to h:m:s and presses OK. */
    private static void pickDelay(int h, int m, int s) {
        // Assumes the dialog's first three NumberPickers, in layout order, are hours, minutes and
        // seconds.
        List<NumberPicker> pickers = inDialog(NumberPicker.class);
        pickers.get(0).setValue(h);
        pickers.get(1).setValue(m);
        pickers.get(2).setValue(s);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static void pickClockTime(String time) {
        TimePicker picker = inDialog(TimePicker.class).get(0);
        // Splits "H:mm" at the colon into hour and minute.
        picker.setHour(Integer.parseInt(time.split(":")[0]));
        picker.setMinute(Integer.parseInt(time.split(":")[1]));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The wall-clock time minutes from now, as "H:mm". */
    private static String clockTime(int minutes) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.MINUTE, minutes);
        // The hour is unpadded and the minute padded, and the date is dropped: 23:59 plus 2
        // minutes gives "0:01".
        return time.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", time.get(Calendar.MINUTE));
    }

    private String timesFile(String name) {
        // Clock times are stored per key: the preference key for global times, and the package
        // name for per-app times.
        return FileUtil.getStorageDirectory(app) + "/timePickerData/" + name + ".ufo";
    }

    @Test
    public void screenShowsSettingsAndAsksForListenerAccess() throws Exception {
        // The notice toolbar item, and so this screen, exists only while the accessibility service runs.
        subscribers.add(TestSupport.connectService());
        // Clears the services started by connectService, so the later started-service checks only
        // see what the screen starts.
        shadowOf(app).clearStartedServices();
        SettingsFragment settings = openScreen();
        NoticeManagerPreferenceActivity activity = screen.get();
        Toolbar toolbar = activity.findViewById(ViewIds.toolbar);
        assertEquals("通知管理", toolbar.getTitle().toString());
        assertNotNull(toolbar.getNavigationIcon());
        assertNotNull(pref(settings, PrefKeys.globalCategoryKey).getIcon());
        assertNotNull(pref(settings, PrefKeys.thirdCategoryKey).getIcon());
        assertTrue(pref(settings, PrefKeys.serviceKey) instanceof SwitchPreference);
        // Without listener access, a prompt explains it; its button opens the system's settings.
        assertTrue(shadowOf(activity).getNextStartedActivity() == null);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(views(prompt.getWindow().getDecorView(), TextView.class, new ArrayList<>()).stream()
                .anyMatch(text -> text.getText().toString().equals(app.getString(com.altetor.xumijie.R.string.notificationManagerPrompt))));
        inDialog(Button.class).get(0).performClick();
        Intent asked = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", asked.getAction());
        assertTrue(shadowOf(app).getNextStartedService() == null);

        // Once access is granted, the screen starts the listener itself instead.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationListenerAccessGranted(new ComponentName(app, NoticeManagerMonitor.class), true);
        // The screen is closed and opened again so that it checks the now granted access while it
        // is created.
        screen.pause().stop().destroy();
        openScreen();
        assertEquals(NoticeManagerMonitor.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(shadowOf(screen.get()).getNextStartedActivity() == null);
    }

    @Test
    public void serviceSwitchStartsTheListenerAndStopsIt() throws Exception {
        SettingsFragment settings = openScreen();
        // Cleared after the screen opens, so the next started service can only come from the
        // switch.
        shadowOf(app).clearStartedServices();
        Preference service = pref(settings, PrefKeys.serviceKey);
        service.performClick();
        idle();
        assertTrue(((SwitchPreference) service).isChecked());
        assertEquals(NoticeManagerMonitor.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The second click is made with a monitor connected; drain lets the monitor's subscriber
        // act on the switch before the self-stop is checked.
        NoticeManagerMonitor monitor = connectMonitor();
        service.performClick();
        drain();
        assertFalse(((SwitchPreference) service).isChecked());
        assertTrue(shadowOf(monitor).isStoppedBySelf());
    }

    @Test
    public void globalAndPerAppModesExcludeEachOtherAndReplayActiveNotifications() throws Exception {
        // A 60 s delay is stored before anything runs, while global mode is still off, so the
        // first 120 s clear nothing.
        app.getSharedPreferences("NoticeManager_SharedPreferences", Context.MODE_PRIVATE).edit()
                .putLong(app.getString(PrefKeys.delayTimeKey), 60_000).commit();
        SettingsFragment settings = openScreen();
        NoticeManagerMonitor monitor = connectMonitor();
        String early = post(monitor, "com.example.chat", 1, "early", false);
        advance(120);
        assertTrue(active(monitor).contains(early));

        SwitchPreference global = (SwitchPreference) pref(settings, PrefKeys.globalKey);
        SwitchPreference custom = (SwitchPreference) pref(settings, PrefKeys.customKey);
        // Turning global mode on replays the active notification: posted at t=0 and switched at
        // t=120, it is gone by t=181, so its delay counts from the switch.
        global.performClick();
        drain();
        assertFalse(custom.isEnabled());
        advance(61);
        assertFalse(active(monitor).contains(early));

        String late = post(monitor, "com.example.chat", 2, "late", false);
        // Turning global mode off drops the pending clear: the late post survives the next 120 s.
        global.performClick();
        drain();
        assertTrue(custom.isEnabled());
        advance(120);
        assertTrue(active(monitor).contains(late));

        // The exclusion works both ways: turning the per-app mode on disables the global switch.
        custom.performClick();
        idle();
        assertFalse(global.isEnabled());
    }

    @Test
    public void globalDelayPickerSetsTheDelayAndReschedulesActiveNotifications() throws Exception {
        setFlag(PrefKeys.globalKey, true);
        SettingsFragment settings = openScreen();
        NoticeManagerMonitor monitor = connectMonitor();
        String chat = post(monitor, "com.example.chat", 1, "hi", false);
        String music = post(monitor, "com.example.music", 2, "playing", true);
        advance(600);
        assertTrue(active(monitor).contains(chat));

        Preference delay = pref(settings, PrefKeys.globalDelayKey);
        delay.performClick();
        idle();
        // 0 h 2 min 30 s is 150 000 ms, the value stored under the delay key.
        pickDelay(0, 2, 30);
        assertEquals("时间：0小时2分钟30秒", delay.getSummary().toString());
        assertEquals(150_000, delay.getSharedPreferences().getLong(app.getString(PrefKeys.delayTimeKey), 0));
        drain();
        // 149 s after the pick the notification is still there and at 151 s it is gone, so the new
        // delay counts from the pick, not from the post 600 s earlier; the ongoing one stays.
        advance(149);
        assertTrue(active(monitor).contains(chat));
        advance(2);
        assertFalse(active(monitor).contains(chat));
        assertTrue(active(monitor).contains(music));

        // The screen opened again shows the stored delay.
        screen.pause().stop().destroy();
        // Reopened, the summary is rebuilt from the stored milliseconds in a longer, zero-padded
        // form unlike the one written right after the pick.
        assertEquals("时间：00天00小时02分钟30秒", pref(openScreen(), PrefKeys.globalDelayKey).getSummary().toString());
    }

    @Test
    public void globalClockTimesPickerAddsAndRemovesTimes() throws Exception {
        setFlag(PrefKeys.globalKey, true);
        SettingsFragment settings = openScreen();
        NoticeManagerMonitor monitor = connectMonitor();
        String chat = post(monitor, "com.example.chat", 1, "hi", false);
        // Two minutes ahead, so the 180 s advance below passes it.
        String time = clockTime(2);

        Preference clock = pref(settings, PrefKeys.globalScheduledKey);
        clock.performClick();
        idle();
        pickClockTime(time);
        assertEquals("时间：" + time, clock.getSummary().toString());
        assertEquals(List.of(time), ListStorage.loadSerializableList(timesFile(clock.getKey()), new ArrayList<String>()));
        drain();
        advance(180);
        assertFalse(active(monitor).contains(chat));

        // Tapping the listed time removes it: nothing is cleared any more.
        String mail = post(monitor, "com.example.mail", 2, "new mail", false);
        clock.performClick();
        idle();
        ListView times = inDialog(ListView.class).get(0);
        // Tapping the one listed time removes it; the file then holds an empty list, and a whole
        // day passes without a clear.
        times.performItemClick(times.getChildAt(0), 0, 0);
        drain();
        assertEquals(List.of(), ListStorage.loadSerializableList(timesFile(clock.getKey()), new ArrayList<String>()));
        advance(24 * 3600);
        assertTrue(active(monitor).contains(mail));
        screen.pause().stop().destroy();
        // With no stored times, the reopened screen leaves the summary null.
        assertEquals(null, pref(openScreen(), PrefKeys.globalScheduledKey).getSummary());
    }

    @Test
    public void appChoiceAddsAndRemovesRows() {
        installApp("com.example.chat", "Chat", 0);
        installApp("com.example.mail", "Mail", 0);
        installApp("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM);
        // An existing row for mail makes it start ticked in the chooser.
        NotificationFlagData old = new NotificationFlagData();
        old.setPackageName("com.example.mail");
        old.save();
        SettingsFragment settings = openScreen();
        pref(settings, PrefKeys.appsKey).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each row is read before it is tapped: chat goes from unticked to ticked and mail the
        // other way.
        assertEquals(List.of("com.example.chat=false", "com.example.mail=true"), tapRows(dialog, true));
        // The other tab lists the system apps; going back keeps what was ticked.
        dialog.findViewById(com.altetor.gglibrary.ViewIds.btn_system_apps).performClick();
        idle();
        assertEquals(List.of("com.example.system=false"), tapRows(dialog, true));
        dialog.findViewById(com.altetor.gglibrary.ViewIds.btn_user_apps).performClick();
        idle();
        // Read without tapping after switching tabs, the user rows keep the ticks set before the
        // switch.
        assertEquals(List.of("com.example.chat=true", "com.example.mail=false"), tapRows(dialog, false));
        dialog.findViewById(com.altetor.gglibrary.ViewIds.btn_confirm).performClick();
        idle();
        // Confirm stores exactly the ticked packages from both tabs.
        assertEquals(List.of("com.example.chat", "com.example.system"), storedPackages());

        // Opened again on the user tab: what changes there leaves the system app's row alone.
        pref(settings, PrefKeys.appsKey).performClick();
        idle();
        dialog = ShadowDialog.getLatestDialog();
        // Reopened, chat is ticked and mail is not, and both are tapped again; the stored system
        // row is kept although that tab was never shown.
        assertEquals(List.of("com.example.chat=true", "com.example.mail=false"), tapRows(dialog, true));
        dialog.findViewById(com.altetor.gglibrary.ViewIds.btn_confirm).performClick();
        idle();
        assertEquals(List.of("com.example.mail", "com.example.system"), storedPackages());
    }

    private static List<String> storedPackages() {
        List<String> stored = new ArrayList<>();
        for (NotificationFlagData row : LitePal.findAll(NotificationFlagData.class)) stored.add(row.getPackageName());
        // Sorted so that the order of LitePal's rows does not matter.
        stored.sort(null);
        return stored;
    }

    /** "package=checked" of the test's apps listed in the chooser, each ticked or unticked when tap. */
    private static List<String> tapRows(Dialog dialog, boolean tap) {
        // Only rows laid out as children are seen; apps installed by Robolectric itself are
        // skipped by the prefix check, and the result is sorted.
        RecyclerView list = dialog.findViewById(com.altetor.gglibrary.ViewIds.recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            CompoundButton box = row.findViewById(com.altetor.gglibrary.ViewIds.item_check_box);
            String pkg = ((TextView) row.findViewById(com.altetor.gglibrary.ViewIds.item_package_name)).getText().toString();
            if (!pkg.startsWith("com.example.")) continue;
            rows.add(pkg + "=" + box.isChecked());
            if (tap) box.performClick();
        }
        rows.sort(null);
        return rows;
    }

    private void installApp(String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        // FLAG_SYSTEM puts the app on the chooser's system tab.
        info.applicationInfo.flags = flags;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void perAppListAndDelayReschedulesThatAppsNotifications() throws Exception {
        installApp("com.example.chat", "Chat", 0);
        NotificationFlagData row = new NotificationFlagData();
        row.setPackageName("com.example.chat");
        row.save();
        // A row whose package is never installed, for the recycled-row check.
        NotificationFlagData gone = new NotificationFlagData();
        gone.setPackageName("com.example.gone");
        gone.save();
        setFlag(PrefKeys.customKey, true);
        SettingsFragment settings = openScreen();
        NoticeManagerMonitor monitor = connectMonitor();
        pref(settings, PrefKeys.switchFragmentKey).performClick();
        idle();
        NoticeManagerPreferenceActivity activity = screen.get();
        ListView list = activity.findViewById(ViewIds.noticeListView);
        View item = list.getAdapter().getView(0, null, list);
        assertEquals("Chat", ((TextView) item.findViewById(ViewIds.itemTitle)).getText().toString());
        // A row whose app was uninstalled, bound into a recycled row, shows none of the other app.
        View recycled = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals("未知", ((TextView) recycled.findViewById(ViewIds.itemTitle)).getText().toString());
        assertEquals("com.example.gone", ((TextView) recycled.findViewById(ViewIds.itemPackageName)).getText().toString());
        list.performItemClick(item, 0, 0);
        idle();
        // Index 1 assumes the list fragment is first and the dialog second in the manager's list.
        ClearTimeDialog times = (ClearTimeDialog) activity.getSupportFragmentManager().getFragments().get(1);
        View dialog = times.requireView();
        assertEquals("Chat", ((TextView) dialog.findViewById(ViewIds.appNameText)).getText().toString());
        assertEquals("com.example.chat", ((TextView) dialog.findViewById(ViewIds.packageNameText)).getText().toString());

        dialog.findViewById(ViewIds.delayClearButton).performClick();
        idle();
        // Ten minutes is stored on the row as 600 000 ms.
        pickDelay(0, 10, 0);
        assertEquals("时间：0小时10分钟0秒", ((TextView) dialog.findViewById(ViewIds.delayClearText)).getText().toString());
        assertEquals(600_000, LitePal.find(NotificationFlagData.class, row.getId()).getDelayClearTime());
        drain();
        String chat = post(monitor, "com.example.chat", 1, "hi", false);
        String other = post(monitor, "com.example.mail", 2, "mail", false);

        dialog.findViewById(ViewIds.delayClearButton).performClick();
        idle();
        // Changed to 45 s after the posts: the chat notification is gone by 46 s, while the mail
        // app, which has no row, keeps its notification.
        pickDelay(0, 0, 45);
        drain();
        advance(46);
        assertFalse(active(monitor).contains(chat));
        assertTrue(active(monitor).contains(other));

        // Back from the list returns to the settings, a second back closes the screen.
        times.dismiss();
        activity.onBackPressed();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(ViewIds.container) instanceof SettingsFragment);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void perAppClockTimeRemovedNoLongerClears() throws Exception {
        installApp("com.example.chat", "Chat", 0);
        NotificationFlagData row = new NotificationFlagData();
        row.setPackageName("com.example.chat");
        // An app's delay of 0 clears its notifications at once; an hour leaves the clock time to act.
        row.setDelayClearTime(3_600_000);
        row.save();
        setFlag(PrefKeys.customKey, true);
        openScreen();
        NoticeManagerMonitor monitor = connectMonitor();
        // Built directly from the row instead of through a list tap.
        ClearTimeDialog times = new ClearTimeDialog(row);
        times.show(screen.get().getSupportFragmentManager(), null);
        idle();
        String time = clockTime(2);
        times.requireView().findViewById(ViewIds.scheduledClearButton).performClick();
        idle();
        pickClockTime(time);
        // The record keeps the picked string as it is, and the file for the package holds the same
        // single time.
        assertEquals(time, LitePal.find(NotificationFlagData.class, row.getId()).getScheduledClearTime());
        assertEquals(List.of(time), ListStorage.loadSerializableList(timesFile("com.example.chat"), new ArrayList<String>()));
        drain();
        String chat = post(monitor, "com.example.chat", 1, "hi", false);

        times.requireView().findViewById(ViewIds.scheduledClearButton).performClick();
        idle();
        ListView listed = inDialog(ListView.class).get(0);
        listed.performItemClick(listed.getChildAt(0), 0, 0);
        drain();
        advance(180);
        // Once the time is removed, 180 s pass without a clear, well short of the hour's delay.
        assertTrue(active(monitor).contains(chat));
        // The record and the label drop the removed time too.
        assertEquals("00:00", LitePal.find(NotificationFlagData.class, row.getId()).getScheduledClearTime());
        assertEquals("时间：00:00", ((TextView) times.requireView().findViewById(ViewIds.scheduledClearText)).getText().toString());

        // Rotated while the dialog shows, the screen brings the dialog back with the app's record.
        screen.recreate();
        idle();
        View restored = null;
        // If several ClearTimeDialogs were present, the last one found would win.
        for (Object fragment : screen.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ClearTimeDialog) restored = ((ClearTimeDialog) fragment).requireView();
        }
        assertEquals("Chat", ((TextView) restored.findViewById(ViewIds.appNameText)).getText().toString());
        assertEquals("时间：00:00", ((TextView) restored.findViewById(ViewIds.scheduledClearText)).getText().toString());
    }

    @Test
    public void listenerLogsNotificationsAndClearsAfterTheGlobalDelay() throws Exception {
        setFlag(PrefKeys.globalKey, true);
        app.getSharedPreferences("NoticeManager_SharedPreferences", Context.MODE_PRIVATE).edit()
                .putLong(app.getString(PrefKeys.delayTimeKey), 60_000).commit();
        // Built but not yet connected, so the notification added before connecting must be picked
        // up by onListenerConnected.
        NoticeManagerMonitor monitor = Robolectric.buildService(NoticeManagerMonitor.class).create().get();
        String before = shadowOf(monitor).addActiveNotification("com.example.chat", 1,
                new Notification.Builder(app, "c").setContentTitle("before").build());
        monitor.onListenerConnected();
        subscribers.add(monitor);
        // A styled title reaches a listener as a SpannableString.
        SpannableString styled = new SpannableString("bold");
        styled.setSpan(new StyleSpan(Typeface.BOLD), 0, 4, 0);
        Notification notification = new Notification.Builder(app, "c").build();
        notification.extras.putCharSequence(Notification.EXTRA_TITLE, styled);
        deliver(monitor, shadowOf(monitor).addActiveNotification("com.example.chat", 2, notification));
        File log = new File(FileUtil.getStorageDirectory(app) + "/tongzhidata/serializable/com.example.chat_Serializable.txt");
        // Two entries are logged, the one found on connect and the styled one.
        assertEquals(2, ListStorage.loadSerializableList(log.getPath(), new ArrayList<NotificationInfo>()).size());
        // ISO_8859_1 maps every byte to one char, so the serialized file can be searched for the
        // title stored as HTML.
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.ISO_8859_1).contains("<b>bold</b>"));
        advance(61);
        // After 61 s both notifications are cleared, including the one found on connect.
        assertEquals(Set.of(), active(monitor));

        // Swiped away and posted again under the same id: only the new post's delay counts.
        String again = post(monitor, "com.example.chat", 3, "again", false);
        advance(30);
        // Index 0 is the only active notification, since everything earlier was cleared.
        StatusBarNotification swiped = monitor.getActiveNotifications()[0];
        monitor.cancelNotification(again);
        monitor.onNotificationRemoved(swiped, null);
        post(monitor, "com.example.chat", 3, "again", false);
        // Posted at t=0 and reposted at t=30: at t=61 the old 60 s clear has not removed it, and
        // at t=91 the repost's own delay has.
        advance(31);
        assertTrue(active(monitor).contains(again));
        advance(30);
        assertFalse(active(monitor).contains(again));

        // Connected again after the system dropped the listener, it still clears.
        monitor.onListenerDisconnected();
        monitor.onListenerConnected();
        String next = post(monitor, "com.example.chat", 4, "next", false);
        advance(61);
        assertFalse(active(monitor).contains(next));
    }

    @Test
    public void clockTimesClearAtTheNextUpcomingTimeOrTomorrowsEarliest() throws Exception {
        setFlag(PrefKeys.globalKey, true);
        String file = timesFile(app.getString(PrefKeys.globalScheduledKey));
        // One time a minute ago and one three minutes ahead: still there at 100 s and gone by 190
        // s, so the past time is skipped in favour of the upcoming one.
        ListStorage.saveSerializableList(new ArrayList<>(List.of(clockTime(-1), clockTime(3))), file, Context.MODE_PRIVATE);
        NoticeManagerMonitor monitor = connectMonitor();
        String chat = post(monitor, "com.example.chat", 1, "hi", false);
        advance(100);
        assertTrue(active(monitor).contains(chat));
        advance(90);
        assertFalse(active(monitor).contains(chat));

        // With every time of today past, the earliest one tomorrow counts.
        ListStorage.saveSerializableList(new ArrayList<>(List.of(clockTime(-1))), file, Context.MODE_PRIVATE);
        String mail = post(monitor, "com.example.mail", 2, "mail", false);
        // With only a past time, the next clear is tomorrow at that time, about 23 h 59 min away:
        // still there at 23 h 55 min and gone 6 minutes later.
        advance(23 * 3600 + 55 * 60);
        assertTrue(active(monitor).contains(mail));
        advance(6 * 60);
        assertFalse(active(monitor).contains(mail));
    }
}
