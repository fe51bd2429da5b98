/*
 * Exercises the floating UI under Robolectric, with a connected accessibility service supplying
 * the context for every window. Each test drives windows with synthetic MotionEvents and key
 * events, then runs the main looper so that posted work and timed delays happen before the
 * asserts. A view counts as shown only when it is a root in WindowManagerGlobal's window list, and
 * window placement is read from its WindowManager.LayoutParams. The panel helpers chain: openPanel
 * shows the singleton panel, cell finds a tool's cell by its button's transition name, openBar
 * taps that cell and returns the toolbar, and tapItem clicks one of the toolbar's items.
 */
package com.altetor.xumijie.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.altetor.clipboardapp.ClipBoardDialog;
import com.altetor.extractoruiapp.SegmentDialogManager;
import com.altetor.ftranslateapp.translator.Translator;
import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.noticemanager.NoticeManagerPreferenceActivity;
import com.altetor.screenshotapp.ShotStartUpActivity;
import com.altetor.xumijie.R;
import com.altetor.xumijie.TestSupport;
import com.altetor.xumijie.activity.MainActivity;
import com.altetor.xumijie.android.accessibility.ServiceSettingsActivity;
import com.altetor.xumijie.service.accessibility.BangAccessibilityService;
import com.altetor.xumijie.view.activitywindow.CurrentActivityWindow;
import com.altetor.xumijie.view.contracts.AccessibilityButton;
import com.altetor.xumijie.view.contracts.ButtonFactory;
import com.altetor.xumijie.view.contracts.ClipboardButton;
import com.altetor.xumijie.view.contracts.FloatButton;
import com.altetor.xumijie.view.contracts.NotificationButton;
import com.altetor.xumijie.view.contracts.ShortcutButton;
import com.altetor.xumijie.view.contracts.ScreenToolButton;
import com.altetor.xumijie.view.contracts.SettingButton;
import com.altetor.xumijie.view.contracts.TranslatorButton;
import com.altetor.xumijie.view.contracts.ToolButton;
import com.altetor.xumijie.view.contracts.FloatItem;
import com.altetor.xumijie.view.contracts.MainControlButton;
import com.altetor.xumijie.view.floatButton.floattoolbar.SubBarGridView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.splash.SplashDialog;
import app.talvadex.ProtectorDialog;
import c.a.a.a.c_2;

/** The floating UI run in the accessibility service's context: main button, panel, toolbars, floating buttons. */
@RunWith(RobolectricTestRunner.class)
public class FloatingUiTest {

    /**
     * The connected accessibility service; every singleton window under test is fetched with it as
     * context.
     */
    private BangAccessibilityService service;
    /**
     * Used for the shadows that record broadcasts and started activities, and for system services.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Called in both setUp and tearDown, so it brackets every test.
        TestSupport.freshProcess();
        // As on a phone: the normal permission VIBRATE is granted at install.
        app = RuntimeEnvironment.getApplication();
        // Granted before the service connects; the long-press tests assert vibration lengths
        // through the shadow Vibrator.
        TestSupport.grant(Manifest.permission.VIBRATE);
        service = TestSupport.connectService();
        // The system turns accessibility on once the user has enabled the service.
        shadowOf((AccessibilityManager) app.getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.freshProcess();
    }

    /**
     * Runs the tasks already due on the main looper without moving its clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward by ms and runs whatever falls due, which is how
     * long-press timeouts and dwell times elapse here.
     */
    private static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * A view nested inside a window gives false even when visible, since only window roots are in
     * the list.
     */
    private static boolean shown(View view) {
        return WindowManagerGlobal.getInstance().getWindowViews().contains(view);
    }

    private static WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    /**
     * The event is built at x, y with no offset, so its raw coordinates equal its window
     * coordinates; use touchOnScreen where they must differ.
     */
    private static void touch(View root, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        root.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** A touch at a point of the screen, handed to a window as the system does: raw on screen, x/y in the window. */
    private static void touchOnScreen(View root, int action, float x, float y) {
        int[] window = new int[2];
        root.getLocationOnScreen(window);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // Moves x/y into the window while raw stays on the screen point: a window at (0, 200)
        // given (300, 250) sees x 300, y 50 and raw (300, 250).
        event.offsetLocation(-window[0], -window[1]);
        root.dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** A press held at the centre of a view of the panel, as long as the panel's grid waits for a drag. */
    private static void longPress(View root, View target) {
        int[] at = new int[2];
        // Gives the target's top-left within root's window, so root must be the window that holds
        // the target.
        target.getLocationInWindow(at);
        touch(root, MotionEvent.ACTION_DOWN, at[0] + target.getWidth() / 2f, at[1] + target.getHeight() / 2f);
        wait(1000);
    }

    /**
     * Collects depth-first the text of every TextView, the view itself included, so dialog text
     * can be searched as one string.
     */
    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    /**
     * Index 2 of this array is the start way the tests use to put the main button on screen.
     */
    private String[] ways() {
        return service.getResources().getStringArray(R.array.mainStartWays_value);
    }

    private void setPref(int key, boolean on) {
        // The key is a string resource id; commit() writes synchronously, so the value is in place
        // before the next touch reads it.
        PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean(service.getString(key), on).commit();
    }

    private long vibrated() {
        // The length of the last vibration requested, in milliseconds.
        return shadowOf((Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Throws IndexOutOfBoundsException when no broadcast has been sent.
        return sent.get(sent.size() - 1);
    }

    private Intent startedActivity() {
        // Pops the next intent off the shadow's queue, giving null when none is left, so each call
        // consumes one start.
        return shadowOf(app).getNextStartedActivity();
    }

    private GridePan openPanel() {
        // Always the same singleton, so later calls reopen the panel a test already holds.
        GridePan pan = GridePan.getInstance(service);
        pan.show();
        idle();
        assertTrue(shown(pan));
        return pan;
    }

    /** The panel cell (its button's container) of a tool. */
    private static View cell(GridePan pan, Class<?> tool) {
        DragGridView grid = pan.findViewById(R.id.grid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            ViewGroup container = grid.getChildAt(i).findViewById(R.id.floatViewLayout);
            // Empty containers are skipped; the container, not the button, is returned, and the
            // first cell whose button carries the tool's full class name wins.
            if (container.getChildCount() > 0 && tool.getName().equals(container.getChildAt(0).getTransitionName())) {
                return container;
            }
        }
        // Fails the test when no cell holds that tool.
        throw new AssertionError("no cell for " + tool);
    }

    /** Taps a tool's cell and returns the toolbar it opens inside the panel. */
    private static SubBarGridView openBar(GridePan pan, Class<?> tool) {
        cell(pan, tool).performClick();
        idle();
        SubBarGridView bar = null;
        // Keeps the last panel child that holds a toolbar, so with several the most recently added
        // one wins.
        for (int i = 0; i < pan.getChildCount(); i++) {
            View found = pan.getChildAt(i).findViewById(R.id.FloatBarGride);
            bar = found != null ? (SubBarGridView) found : bar;
        }
        assertNotNull(bar);
        return bar;
    }

    private SubBarGridView openBar(Class<?> tool) {
        return openBar(openPanel(), tool);
    }

    private static void tapItem(SubBarGridView bar, int position) {
        // getChildAt counts only the rows on screen: position 5 with first visible 3 is child 2;
        // an item scrolled off gives null and fails the assert.
        View item = bar.getChildAt(position - bar.getFirstVisiblePosition());
        assertNotNull(item);
        bar.performItemClick(item, position, position);
        idle();
    }

    private static String label(SubBarGridView bar, int position) {
        // Reads the label from the adapter's item, so it works for rows that are not laid out.
        return ((AppItem) bar.getAdapter().getItem(position)).getLabel();
    }

    // ---- the main button ----

    @Test
    public void floatingBallTapOpensThePanel() {
        MainControlButton ball = MainControlButton.getInstance2(service);
        // Start way 2 puts the ball on screen as its own window.
        ball.applyStartWay(ways()[2]);
        idle();
        // The side is a seventh of the window width with integer division, for example 320 / 7 =
        // 45.
        int side = ScreenUtils.getWindowWidth(service) / 7;
        assertTrue(shown(ball));
        assertEquals(side, params(ball).width);
        assertEquals(side, params(ball).height);
        // The ball is flush with the right edge: screen width minus its side.
        assertEquals(ScreenUtils.getScreenWidth(service) - side, params(ball).x);

        // Down and up at one point with no time between counts as a tap.
        touch(ball, MotionEvent.ACTION_DOWN, 5, 5);
        touch(ball, MotionEvent.ACTION_UP, 5, 5);
        assertTrue(shown(GridePan.getInstance(service)));
    }

    @Test
    public void mergedButtonLongPressSwitchesToPointerAndVibrates() {
        setPref(R.string.float_button_merge_fluent_function_to_main_control_button_key, true);
        MainControlButton ball = MainControlButton.getInstance2(service);
        ball.applyStartWay(ways()[2]);
        idle();
        // With the merge preference on, the ball starts with its touch flag off.
        assertFalse(ball.isTouchEventEnable());
        touch(ball, MotionEvent.ACTION_DOWN, 5, 5);
        // 1500 ms passes the long-press timeout, which turns the flag on and vibrates for 100 ms.
        wait(1500);
        assertTrue(ball.isTouchEventEnable());
        assertEquals(100, vibrated());
        touch(ball, MotionEvent.ACTION_UP, 5, 5);
        // Lifting after a long press does not count as a tap.
        assertFalse(shown(GridePan.getInstance(service)));

        // A short press is still a tap.
        touch(ball, MotionEvent.ACTION_DOWN, 5, 5);
        // 300 ms stays under the long-press timeout.
        wait(300);
        touch(ball, MotionEvent.ACTION_UP, 5, 5);
        assertTrue(shown(GridePan.getInstance(service)));

        // A finger held still jitters a pixel or two: still a long press.
        touch(ball, MotionEvent.ACTION_DOWN, 5, 5);
        // A move of one to two pixels stays inside the touch tolerance.
        touch(ball, MotionEvent.ACTION_MOVE, 6, 7);
        wait(1500);
        // The first long press left the flag on, so off here shows this jittered press counted and
        // toggled it back.
        assertFalse(ball.isTouchEventEnable());
    }

    @Test
    public void mainButtonFollowsNavigationBarAndOrientation() {
        MainControlButton ball = MainControlButton.getInstance2(service);
        ball.applyStartWay(ways()[2]);
        idle();
        EventMessage.post("message_novigationbar_is_hiden");
        idle();
        assertEquals(View.GONE, ball.getVisibility());
        EventMessage.post("message_novigationbar_is_shown");
        idle();
        assertEquals(View.VISIBLE, ball.getVisibility());

        int portraitX = params(ball).x;
        // Switching to landscape changes the screen width that the ball's x is computed from.
        RuntimeEnvironment.setQualifiers("+land");
        EventMessage.post("orientation_changed_from_accessibility_service");
        idle();
        assertNotEquals(portraitX, params(ball).x);
        assertEquals(ScreenUtils.getScreenWidth(service) - ScreenUtils.getWindowWidth(service) / 7, params(ball).x);
        // Re-laying out for the new orientation leaves the ball with its single child.
        assertEquals(1, ball.getChildCount());
    }

    // ---- the main panel ----

    @Test
    public void panelShowsTheNineToolsWithLabelsAndIcons() {
        GridePan pan = openPanel();
        DragGridView grid = pan.findViewById(R.id.grid);
        // Cells follow ButtonFactory's order, so index i is checked against labelTexts[i] and
        // classNames[i].
        assertEquals(9, grid.getChildCount());
        for (int i = 0; i < 9; i++) {
            View cellView = grid.getChildAt(i);
            assertEquals(ButtonFactory.labelTexts[i], ((TextView) cellView.findViewById(R.id.grid_item_label)).getText().toString());
            ViewGroup button = (ViewGroup) ((ViewGroup) cellView.findViewById(R.id.floatViewLayout)).getChildAt(0);
            assertTrue(button instanceof FloatItem);
            assertEquals(ButtonFactory.classNames[i], button.getTransitionName());
            assertNotNull(((ImageView) button.getChildAt(0)).getDrawable());
        }

        // A sideways swipe is a fling; with one page the panel stays on it.
        touch(pan, MotionEvent.ACTION_DOWN, 250, 300);
        // A 150 px sideways swipe with 10 px of drift; the toast must start with the expected
        // prefix.
        touch(pan, MotionEvent.ACTION_UP, 100, 310);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("方向：2"));
        assertEquals(ButtonFactory.labelTexts[0], ((TextView) grid.getChildAt(0).findViewById(R.id.grid_item_label)).getText().toString());

        // A row the grid recycles for another item carries that item's button, whose name the tap reads.
        View recycled = grid.getAdapter().getView(1, grid.getChildAt(0), grid);
        ViewGroup container = recycled.findViewById(R.id.floatViewLayout);
        assertEquals(1, container.getChildCount());
        assertEquals(ButtonFactory.classNames[1], container.getChildAt(0).getTransitionName());
    }

    @Test
    public void panelSettingsHelpAndCloseButtons() throws Exception {
        GridePan pan = openPanel();
        pan.findViewById(R.id.helpButton).performClick();
        idle();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about instanceof c_2 && about.isShowing());
        // All text views of the dialog are joined so each expected string can be found anywhere in
        // it.
        String text = String.join("\n", texts(about.getWindow().getDecorView()));
        assertTrue(text, text.contains(service.getPackageManager().getApplicationLabel(service.getApplicationInfo())));
        assertTrue(text, text.contains(service.getPackageManager().getPackageInfo(service.getPackageName(), 0).versionName));
        assertTrue(text.contains(service.getString(R.string.app_about1)));

        // Settings starts MainActivity and hides the panel.
        pan.findViewById(R.id.settingButton).performClick();
        idle();
        assertEquals(MainActivity.class.getName(), startedActivity().getComponent().getClassName());
        assertFalse(shown(pan));

        // openPanel returns the same singleton, so pan still names the reopened panel.
        openPanel().findViewById(R.id.closeButton).performClick();
        idle();
        assertFalse(shown(pan));
    }

    @Test
    public void homeBackAndRecentsCloseThePanel() {
        // Another installed app declares a receiver for the broadcast that Home and Recents send.
        ComponentName other = new ComponentName("org.demo.launcher", "org.demo.launcher.DialogsReceiver");
        // Registers a receiver for the broadcast in another package, so the broadcast has a
        // declared receiver besides the panel.
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(other);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(other, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        GridePan pan = GridePan.getInstance(service);
        for (String reason : new String[] {"recentapps", "homekey"}) {
            openPanel();
            // This reason must leave the panel on screen, while the two reasons in the loop must
            // close it.
            service.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "voiceinteraction"));
            idle();
            assertTrue(shown(pan));
            service.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
            idle();
            assertFalse(reason, shown(pan));
        }
        openPanel();
        // Back, Home and the X close the panel, and a toolbar open in it leaves with it.
        for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, 0}) {
            openBar(pan, ShortcutButton.class);
            if (key == 0) {
                pan.findViewById(R.id.closeButton).performClick();
            } else {
                pan.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            }
            idle();
            assertFalse(shown(pan));
            // The reopened panel holds no toolbar, so the bar left along with the panel.
            assertNull(openPanel().findViewById(R.id.FloatBarGride));
        }
    }

    // ---- the tools' toolbars and their items ----

    @Test
    public void everyToolOpensItsToolbarInsideThePanel() {
        GridePan pan = openPanel();
        Class<?>[] tools = {FloatButton.class, ClipboardButton.class, AccessibilityButton.class, NotificationButton.class,
                SettingButton.class, TranslatorButton.class, ScreenToolButton.class, ToolButton.class, ShortcutButton.class};
        // Parallel to tools: counts[i] is the item count expected in tools[i]'s toolbar.
        int[] counts = {3, 1, 2, 1, 36, 1, 3, 2, 9};
        for (int i = 0; i < tools.length; i++) {
            SubBarGridView bar = openBar(pan, tools[i]);
            assertEquals(tools[i].getName(), counts[i], bar.getAdapter().getCount());
            assertTrue(bar.isAttachedToWindow());
            // A touch outside the panel closes the toolbar.
            touch(pan, MotionEvent.ACTION_OUTSIDE, 0, 0);
            assertFalse(bar.isAttachedToWindow());
        }
        // A press on the toolbar, at its right edge, keeps it open.
        SubBarGridView shortcuts = openBar(pan, ShortcutButton.class);
        int[] onScreen = new int[2];
        shortcuts.getLocationOnScreen(onScreen);
        // Given in screen coordinates, so raw and window coordinates differ as they do on a
        // device; the point is 5 px inside the bar's right edge.
        touchOnScreen(pan, MotionEvent.ACTION_DOWN, onScreen[0] + shortcuts.getWidth() - 5, onScreen[1] + 5);
        assertTrue(shortcuts.isAttachedToWindow());
        touchOnScreen(pan, MotionEvent.ACTION_UP, onScreen[0] + shortcuts.getWidth() - 5, onScreen[1] + 5);
        // A press on another tool closes the open toolbar and opens that tool's.
        int[] at = new int[2];
        cell(pan, FloatButton.class).getLocationInWindow(at);
        // A plain down and up on another cell swaps the toolbars without hiding the panel.
        touch(pan, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5);
        touch(pan, MotionEvent.ACTION_UP, at[0] + 5, at[1] + 5);
        assertFalse(shortcuts.isAttachedToWindow());
        // The new toolbar is the panel's last child; its 3 items match FloatButton's count above.
        SubBarGridView extractor = (SubBarGridView) pan.getChildAt(pan.getChildCount() - 1).findViewById(R.id.FloatBarGride);
        assertEquals(3, extractor.getAdapter().getCount());
        assertTrue(shown(pan));
    }

    @Test
    public void accessibilityItemsOpenTheSystemAndTheAppScreens() {
        SubBarGridView bar = openBar(AccessibilityButton.class);
        assertEquals(service.getString(R.string.accessibility_manager_system), label(bar, 0));
        tapItem(bar, 0);
        // Item 0 opens the system accessibility settings and hides the panel; item 1 opens the
        // app's own screen.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, startedActivity().getAction());
        assertFalse(shown(GridePan.getInstance(service)));

        tapItem(openBar(AccessibilityButton.class), 1);
        assertEquals(ServiceSettingsActivity.class.getName(), startedActivity().getComponent().getClassName());
    }

    @Test
    public void clipboardItemShowsTheClipboardDialog() {
        tapItem(openBar(ClipboardButton.class), 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ClipBoardDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(shown(GridePan.getInstance(service)));
    }

    @Test
    public void extractorItemsPickTheModeAndShowThePointerButton() throws Exception {
        // Reads the manager singleton's private field by reflection.
        Field mode = SegmentDialogManager.class.getDeclaredField("startTab");
        mode.setAccessible(true);
        // Tapping 2 then 1 makes the second tap overwrite the first value, so a mode that did not
        // change would fail.
        for (int position : new int[] {2, 1}) {
            tapItem(openBar(FloatButton.class), position);
            assertEquals(position, mode.get(SegmentDialogManager.getInstance()));
            assertTrue(shown(FloatButton.getInstance(service)));
            assertFalse(shown(GridePan.getInstance(service)));
        }
    }

    @Test
    public void noticeItemOpensTheNoticeManagerAndBroadcasts() {
        tapItem(openBar(NotificationButton.class), 0);
        assertEquals(NoticeManagerPreferenceActivity.class.getName(), startedActivity().getComponent().getClassName());
        Intent sent = lastBroadcast();
        assertEquals("com.example.xumijie.action.ACCESSIBILITY_ACTION", sent.getAction());
        // The extra defaults to -1 here, so a missing global_action fails the test.
        assertEquals(0, sent.getIntExtra("global_action", -1));
        assertFalse(shown(GridePan.getInstance(service)));
    }

    @Test
    public void systemSettingsItemsOpenTheirPageOrSayItIsMissing() {
        SubBarGridView bar = openBar(SettingButton.class);
        int position = 0;
        // Walks the labels until a match; with no match the adapter lookup eventually fails.
        while (!"系统设置".equals(label(bar, position))) {
            position++;
        }
        tapItem(bar, position);
        Intent page = startedActivity();
        assertEquals(new ComponentName("com.android.settings", "com.android.settings.Settings"), page.getComponent());
        assertEquals(Intent.ACTION_VIEW, page.getAction());

        // From here an intent that no activity resolves makes startActivity fail, so item 0 starts
        // nothing and shows the not-found toast.
        shadowOf(app).checkActivities(true);
        tapItem(openBar(SettingButton.class), 0);
        assertNull(startedActivity());
        assertEquals(service.getString(R.string.mainpan_setting_intent_not_exists), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void screenToolItemsStartTheCutsOrShowEyeProtection() {
        // Indexed by position: item 0 posts the box cut message, item 1 the free cut, each as the
        // sticky event.
        String[] modes = {"message_shotscreen_box_cut", "message_shotscreen_free_cut"};
        for (int position = 0; position < 2; position++) {
            tapItem(openBar(ScreenToolButton.class), position);
            Intent cut = startedActivity();
            assertEquals(ShotStartUpActivity.class.getName(), cut.getComponent().getClassName());
            assertEquals(modes[position], EventBus.getDefault().getStickyEvent(EventMessage.class).getMessage());
            assertFalse(shown(GridePan.getInstance(service)));
        }
        // Item 2 shows the protector dialog instead of starting an activity.
        tapItem(openBar(ScreenToolButton.class), 2);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProtectorDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void translatorItemShowsTheTranslator() {
        tapItem(openBar(TranslatorButton.class), 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof Translator);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(shown(GridePan.getInstance(service)));
    }

    @Test
    public void toolItemsShowTheSplashToggleAndTheActivityWindow() {
        tapItem(openBar(ToolButton.class), 0);
        assertTrue(ShadowDialog.getLatestDialog() instanceof SplashDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        tapItem(openBar(ToolButton.class), 1);
        assertTrue(shown(CurrentActivityWindow.getInstance(service)));
        assertFalse(shown(GridePan.getInstance(service)));
    }

    // ---- pulling a tool or a toolbar item out of the panel ----

    private FloatButtonView pullOut(Class<?> tool) {
        GridePan pan = openPanel();
        longPress(pan, cell(pan, tool));
        assertFalse(shown(pan));
        FloatButtonView button = (FloatButtonView) ButtonFactory.getSingleton(service, tool.getName());
        assertTrue(shown(button));
        return button;
    }

    @Test
    public void longPressedToolStaysOnScreenAsAFloatingButton() {
        FloatButtonView button = pullOut(ShortcutButton.class);
        // A pull-out vibrates for 200 ms, while the main button's long press vibrates for 100 ms.
        assertEquals(200, vibrated());
        ImageView icon = (ImageView) button.getChildAt(button.getChildCount() - 1);
        assertNotNull(icon.getDrawable());
        // Width is a seventh of the real width in the current orientation.
        assertEquals(ScreenUtils.getOrientedRealSize(service)[0] / 7, params(button).width);

        // The panel, opened again, still takes a sideways swipe as a fling.
        GridePan pan = openPanel();
        touch(pan, MotionEvent.ACTION_DOWN, 250, 300);
        touch(pan, MotionEvent.ACTION_UP, 100, 310);
        // String.valueOf keeps a null toast text from failing before the assert.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("方向：2"));

        // A press the system cancels pulls nothing out.
        int[] at = new int[2];
        cell(pan, ScreenToolButton.class).getLocationInWindow(at);
        touch(pan, MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 5);
        // The cancel comes before the 1000 ms long-press wait, so the timer must not fire.
        touch(pan, MotionEvent.ACTION_CANCEL, at[0] + 5, at[1] + 5);
        wait(1000);
        assertTrue(shown(pan));
        assertFalse(shown((View) ButtonFactory.getSingleton(service, ScreenToolButton.class.getName())));
    }

    /** The window of a toolbar shown on its own, or null. */
    private static View toolbarWindow() {
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.findViewById(R.id.FloatBarGride) != null) {
                return root;
            }
        }
        return null;
    }

    private static void tap(View view) {
        // Down then up at the same point with no time between, so it reads as a tap and never a
        // long press.
        tap(view, 5, 5);
    }

    private static void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
    }

    @Test
    public void tappedPulledOutToolOpensItsToolbarBesideIt() {
        FloatButtonView button = pullOut(ShortcutButton.class);
        tap(button);
        View window = toolbarWindow();
        assertNotNull(window);
        // The button sits in the right half: the toolbar, a window of its own, ends where the button begins.
        assertEquals(params(button).x, params(window).x + window.getWidth());
        tapItem((SubBarGridView) window.findViewById(R.id.FloatBarGride), 1);
        // Item 1 broadcasts global action 3, and the tap also removes the toolbar window.
        assertEquals(3, lastBroadcast().getIntExtra("global_action", -1));
        assertNull(toolbarWindow());

        // Opened again, a touch outside closes it.
        tap(button);
        touch(toolbarWindow(), MotionEvent.ACTION_OUTSIDE, 0, 0);
        assertNull(toolbarWindow());
        // The extractor pointer, pulled out, keeps its own touch: no toolbar.
        tap(pullOut(FloatButton.class));
        assertNull(toolbarWindow());
    }

    @Test
    public void longPressedToolbarItemStaysOnScreenWithItsImage() {
        GridePan pan = openPanel();
        SubBarGridView bar = openBar(pan, ShortcutButton.class);
        // The first visible row; longPress works through pan because the bar lives inside it.
        View item = bar.getChildAt(0);
        View itemIcon = item.findViewById(R.id.floatBarItemView);
        longPress(pan, itemIcon);
        assertFalse(shown(pan));
        FloatButtonView button = null;
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            // Keeps the last NotificationButton window, which is what the long-pressed shortcut
            // item turns into.
            button = window instanceof NotificationButton ? (NotificationButton) window : button;
        }
        assertNotNull(button);
        Bitmap image = ((BitmapDrawable) ((ImageView) button.getChildAt(0)).getDrawable()).getBitmap();
        // The image is drawn at twice the icon's width: a 48 px icon gives 96.
        assertEquals(itemIcon.getWidth() * 2, image.getWidth());
    }

    // ---- drag, stick to an edge, trash ----

    @Test
    public void floatingButtonDragsAndSticksToTheNearestEdge() {
        FloatButtonView button = pullOut(ScreenToolButton.class);
        int x = params(button).x;
        int y = params(button).y;
        touch(button, MotionEvent.ACTION_DOWN, 100, 300);
        touch(button, MotionEvent.ACTION_MOVE, 90, 320);
        // A move of (-10, +20) shifts the window by the same amounts.
        assertEquals(x - 10, params(button).x);
        assertEquals(y + 20, params(button).y);
        touch(button, MotionEvent.ACTION_UP, 90, 320);
        // Without the stick preference, lifting leaves x where the drag left it.
        assertEquals(x - 10, params(button).x);

        setPref(R.string.float_button_stick_on_key, true);
        touch(button, MotionEvent.ACTION_DOWN, 90, 320);
        touch(button, MotionEvent.ACTION_MOVE, 80, 320);
        touch(button, MotionEvent.ACTION_UP, 80, 320);
        // With stick on, lifting near the left snaps x to 0.
        assertEquals(0, params(button).x);

        setPref(R.string.float_button_stick_on_half_key, true);
        int screenWidth = ScreenUtils.getScreenWidth(service);
        touch(button, MotionEvent.ACTION_DOWN, 80, 320);
        touch(button, MotionEvent.ACTION_MOVE, screenWidth - 20, 320);
        touch(button, MotionEvent.ACTION_UP, screenWidth - 20, 320);
        // Half-stick leaves half the button off the right edge: screen 480 and width 60 give x
        // 450.
        assertEquals(screenWidth - button.getWidth() / 2, params(button).x);

        touch(button, MotionEvent.ACTION_DOWN, 100, 320);
        touch(button, MotionEvent.ACTION_MOVE, 100, 50);
        touch(button, MotionEvent.ACTION_UP, 100, 50);
        // Dragged near the top, it sticks with half its height above the screen.
        assertEquals(-button.getHeight() / 2, params(button).y);
    }

    @Test
    public void floatingButtonHeldOverTheTrashIsRemoved() {
        FloatButtonView button = pullOut(SettingButton.class);
        // 5 px above the real bottom, inside the trash area.
        int bottom = ScreenUtils.getRealHeight(service) - 5;
        int windows = WindowManagerGlobal.getInstance().getWindowViews().size();
        touch(button, MotionEvent.ACTION_DOWN, 100, 300);
        touch(button, MotionEvent.ACTION_MOVE, 100, bottom);
        // Moving into the trash area adds one window, the trash.
        assertEquals(windows + 1, WindowManagerGlobal.getInstance().getWindowViews().size());
        // Dropped at once, it stays, also when tapped there after the dwell time.
        touch(button, MotionEvent.ACTION_UP, 100, bottom);
        assertTrue(shown(button));
        assertEquals(windows, WindowManagerGlobal.getInstance().getWindowViews().size());
        wait(700);
        // A tap there is not a drag, so nothing is removed; it opens the toolbar, which the
        // outside touch then closes.
        tap(button, 100, bottom);
        assertTrue(shown(button));
        touch(toolbarWindow(), MotionEvent.ACTION_OUTSIDE, 0, 0);

        touch(button, MotionEvent.ACTION_DOWN, 100, 300);
        touch(button, MotionEvent.ACTION_MOVE, 100, bottom);
        // Holding 700 ms in the trash area arms removal.
        wait(700);
        // Turned red, the trash stays red while the finger jitters in it.
        touch(button, MotionEvent.ACTION_MOVE, 101, bottom);
        View trash = null;
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            // The trash is found as the last window with a ColorDrawable foreground.
            trash = window.getForeground() instanceof ColorDrawable ? window : trash;
        }
        // ORing with Color.BLACK forces full alpha, so a translucent red such as 0x80FF0000
        // becomes 0xFFFF0000 and equals Color.RED.
        assertEquals(Color.RED, ((ColorDrawable) trash.getForeground()).getColor() | Color.BLACK);
        touch(button, MotionEvent.ACTION_UP, 100, bottom);
        assertFalse(shown(button));
        // The button's window is gone and the count is one below what it was before the drag.
        assertEquals(windows - 1, WindowManagerGlobal.getInstance().getWindowViews().size());
    }
}
