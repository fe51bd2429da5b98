/*
 * Drives the app's main screen under Robolectric on a 360dp by 1000dp screen, opening MainActivity
 * each time through the same launcher intent and then acting on its settings fragment, dialogs and
 * started activities as a user would. setUp resets process-wide state before every test, and most
 * tests mark the app's accessibility service as enabled first; the tests that leave it off expect
 * the accessibility prompt instead. Helpers find windows through WindowManagerGlobal, search view
 * trees depth first by text or by type, and drain the main looper after each action so that posted
 * work has run before anything is checked. Permission, chooser and crop flows are answered by
 * taking the recorded start-for-result intents in order and feeding results back to the activity.
 */
package com.altetor.xumijie.Fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlendModeColorFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceManager;
import androidx.preference.PreferenceScreen;
import androidx.preference.TwoStatePreference;
import androidx.recyclerview.widget.RecyclerView;

import app.common.PrefKeys;

import com.altetor.gglibrary.ResIds;
import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.file.FileUtil;
import com.altetor.gglibrary.imagepicker.cropper.CropImageActivity;
import com.altetor.gglibrary.permission.PermissionUtil;
import com.altetor.gglibrary.storage.ListStorage;
import com.altetor.gglibrary.system.PreferenceUtils;
import com.altetor.gglibrary.toast.ProgressView;
import com.altetor.gglibrary.view.preference.XpreferenceCategory;
import com.altetor.xumijie.R;
import com.altetor.xumijie.TestSupport;
import com.altetor.xumijie.activity.MainActivity;
import com.altetor.xumijie.view.contracts.MainControlButton;

import c.a.a.a.c_2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The main screen, started from the launcher as a user starts it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class MainScreenTest {
    /**
     * Flattened component name: ComponentName.unflattenFromString expands the class part, which
     * starts with a dot, against the package before it; serviceEnabled lists it as the enabled
     * service.
     */
    private static final String SERVICE_ID = "com.altetor.xumijie/.service.accessibility.BangAccessibilityService";
    private Application app;
    /**
     * Set by every launch() to the newest activity's controller; the onNewIntent test uses it to
     * deliver an intent to that same activity.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Process-wide singletons start empty in a real process; here they outlive the previous test.
        TestSupport.freshProcess();
        // The static instance2 field is cleared as well, so a button left by an earlier test is
        // not the one the assertions see.
        ReflectionHelpers.setStaticField(MainControlButton.class, "instance2", null);
    }

    @After
    public void tearDown() {
        // JUnit runs this even when the test fails, so the exit trap set by TestSupport.trapExit
        // in the privacy and accessibility tests does not carry into the next test.
        TestSupport.releaseExit();
    }

    /**
     * Walks the start-way values: index 2 shows a movable button one seventh of the screen wide, 0
     * removes it, 1 puts an unmovable button on a stored rectangle, and 3 removes it again. Each
     * setValue is followed by idle so the change listener's posted work has run.
     */
    @Test
    public void startWayPutsTheMainButtonOnScreenAndIsReappliedAtOpen() throws Exception {
        // The service is connected before launch, so the way already stored is applied when the
        // screen opens.
        TestSupport.connectService();
        serviceEnabled();
        String[] ways = app.getResources().getStringArray(R.array.mainStartWays_value);
        // commit writes synchronously, so the value is stored before launch reads it.
        prefs().edit().putString(app.getString(R.string.mainStartUpWaysKey), ways[2]).commit();
        MainActivity activity = launch();
        MainControlButton button = MainControlButton.getInstance2(app);
        assertTrue(onScreen(button));
        ListPreference way = fragment(activity).findPreference(app.getString(R.string.mainStartUpWaysKey));
        assertEquals(app.getString(R.string.wayState) + ways[2], way.getSummary());
        // At the default density this screen is 360 pixels wide, so the side is 360 / 7 = 51 after
        // integer division.
        int side = app.getResources().getDisplayMetrics().widthPixels / 7;
        assertEquals(side, ((WindowManager.LayoutParams) button.getLayoutParams()).width);
        assertTrue(button.getCanMove());

        way.setValue(ways[0]);
        idle();
        assertFalse(onScreen(button));
        assertEquals(app.getString(R.string.wayState) + ways[0], way.getSummary());

        // The stored list holds two rectangles; on this screen the test expects the button on the
        // second one: width 400 - 100 = 300 and y = 1900.
        Rect portrait = new Rect(100, 1900, 400, 1990);
        // Written where the app reads the rectangles, under the storage directory FileUtil
        // returns.
        ListStorage.saveParcelableList(FileUtil.getStorageDirectory(app) + "/other/navigation_rect.data",
                new ArrayList<>(Arrays.asList(new Rect(1900, 100, 1990, 400), portrait)), 0);
        way.setValue(ways[1]);
        idle();
        assertTrue(onScreen(button));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) button.getLayoutParams();
        assertEquals(portrait.width(), params.width);
        assertEquals(portrait.top, params.y);
        assertFalse(button.getCanMove());

        way.setValue(ways[3]);
        idle();
        assertFalse(onScreen(button));

        // Hidden with the navigation bar it sits on, it still leaves the screen.
        way.setValue(ways[1]);
        idle();
        // Sent while way 1 shows the button, so the switch to way 0 below is tested from the
        // hidden-bar state.
        EventMessage.post("message_novigationbar_is_hiden");
        idle();
        way.setValue(ways[0]);
        idle();
        assertFalse(onScreen(button));
    }

    /**
     * The first click, without WRITE_SECURE_SETTINGS, leaves the switch off and shows a prompt
     * whose details button restarts MainActivity with the details. Once that is granted, the click
     * asks for auto start and opens the app's system settings. Only after RECEIVE_BOOT_COMPLETED
     * is granted as well does the click turn the switch on.
     */
    @Test
    public void bootSwitchAsksForSecureSettingsThenForAutoStart() {
        serviceEnabled();
        MainActivity activity = launch();
        TwoStatePreference boot = fragment(activity).findPreference(app.getString(R.string.mainStartWithBootingKey));

        boot.performClick();
        idle();
        assertFalse(boot.isChecked());
        // The default is true, so this passes only if false was actually written.
        assertFalse(prefs().getBoolean(app.getString(R.string.mainStartWithBootingKey), true));
        confirmPrompt(ResIds.writeSecureSettingsPrompt, ResIds.permissionDetailsButton);
        Intent details = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), details.getComponent().getClassName());
        // The details intent is built into its own activity, as the system would start it.
        MainActivity detailsScreen = Robolectric.buildActivity(MainActivity.class, details).setup().get();
        idle();
        assertTrue(screenShows(detailsScreen, app.getString(R.string.permission_detail_write_scure_settings_title)));
        assertTrue(screenShows(detailsScreen, app.getString(R.string.permission_detail_write_scure_settings_summary)));

        TestSupport.grant(Manifest.permission.WRITE_SECURE_SETTINGS);
        boot.performClick();
        idle();
        assertFalse(boot.isChecked());
        confirmPrompt(ResIds.autoStartPrompt, ResIds.openSettingsButton);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        TestSupport.grant(Manifest.permission.RECEIVE_BOOT_COMPLETED);
        boot.performClick();
        idle();
        assertTrue(boot.isChecked());
        // A default of false proves that true was written.
        assertTrue(prefs().getBoolean(app.getString(R.string.mainStartWithBootingKey), false));
    }

    /**
     * The stick-on-half switch starts disabled; the loop clicks stick-on before it because a
     * disabled Preference ignores performClick.
     */
    @Test
    public void switchesAreStoredUnderTheKeysTheirReadersUse() {
        serviceEnabled();
        MainSettingsFragment fragment = fragment(launch());
        TwoStatePreference half = fragment.findPreference(app.getString(R.string.float_button_stick_on_half_key));
        assertFalse(half.isEnabled());
        for (int key : new int[] {PrefKeys.keyLayersEnabled, R.string.float_button_stick_on_key,
                R.string.float_button_stick_on_half_key, R.string.float_button_merge_fluent_function_to_main_control_button_key}) {
            ((TwoStatePreference) fragment.findPreference(app.getString(key))).performClick();
            idle();
            // A default of false means that only a stored true passes.
            assertTrue(prefs().getBoolean(app.getString(key), false));
        }
        assertTrue(half.isEnabled());
    }

    /**
     * Turning the switch on opens a chooser; a 300x200 PNG is returned, the crop screen is started
     * and confirmed, and the result must be saved as a 600x600 PNG with the switch stored as on.
     */
    @Test
    public void customButtonImageIsPickedCroppedAndSavedForTheBall() throws Exception {
        serviceEnabled();
        MainActivity activity = launch();
        ShadowActivity main = shadowOf(activity);
        pickButtonImage(activity);

        ShadowActivity.IntentForResult chooser = main.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The picked image is a real file, so the crop screen can decode it.
        File picked = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returned as a file Uri in the result's data, as a gallery or file app would answer.
        main.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        idle();

        ShadowActivity.IntentForResult crop = cropStarted(main);
        CropImageActivity cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // The first Button in the crop screen's tree, depth first, is clicked; the test expects it
        // to finish with RESULT_OK.
        findView(cropScreen.getWindow().getDecorView(), Button.class).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(cropScreen).getResultCode());
        // The crop screen's own result intent is handed back to the main screen as if it had
        // returned.
        main.receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropScreen).getResultIntent());
        idle();

        File saved = new File(app.getExternalFilesDir(null), "image/floatButtonDrawable.png");
        Bitmap image;
        try (FileInputStream in = new FileInputStream(saved)) {
            image = BitmapFactory.decodeStream(in);
        }
        // 600 for a 300x200 source, so the saved size comes from the crop, not from the picked
        // picture.
        assertEquals(600, image.getWidth());
        assertEquals(600, image.getHeight());
        // What the floating ball (way 2) reads to show the picture instead of its own icon.
        assertTrue(prefs().getBoolean(app.getString(R.string.float_button_select_drawable_key), false));
    }

    @Test
    public void cameraPhotoSharedThroughTheFileProviderGoesToTheCrop() throws Exception {
        // FileProvider keeps the folders it read first for good; this test has its own ones.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection must open it before it can be cleared.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        serviceEnabled();
        MainActivity activity = launch();
        ShadowActivity main = shadowOf(activity);
        pickButtonImage(activity);

        // A camera app answers without data; its photo is in the file the picker named, which the
        // app's FileProvider serves with no file path column.
        ShadowActivity.IntentForResult chooser = main.getNextStartedActivityForResult();
        // Written before the result arrives, at the path the picker gave the camera.
        File photo = new File(app.getExternalCacheDir(), "cache/pickImageResult.jpeg");
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // An empty result Intent has no data, which is how the camera case is told apart from a
        // picked file.
        main.receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        idle();

        ShadowActivity.IntentForResult crop = cropStarted(main);
        // A content scheme shows the photo reached the crop through the FileProvider Uri rather
        // than through a file path.
        assertEquals("content", ((Uri) crop.intent.getParcelableExtra("crop_image_source")).getScheme());
    }

    /**
     * Storage access is denied at start, so picking a gallery image must ask for it again; the
     * crop starts only after that request is granted, with the gallery Uri unchanged.
     */
    @Test
    public void galleryImageNeedingStorageAccessIsCroppedOnceItIsGranted() throws Exception {
        serviceEnabled();
        MainActivity activity = launch();
        ShadowActivity main = shadowOf(activity);
        // Storage access is refused when the app starts.
        answer(main, main.getNextStartedActivityForResult(), PackageManager.PERMISSION_DENIED);
        pickButtonImage(activity);

        // The gallery's image, which the app can read only with storage access: it is asked for
        // again, and now granted.
        Uri image = Uri.parse("content://media/external/images/media/42");
        // The chooser's request, the next one recorded after the refused permission request, is
        // answered with the gallery Uri.
        main.receiveResult(main.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(image));
        idle();
        ShadowActivity.IntentForResult asked = main.getNextStartedActivityForResult();
        // Only the read permission is asked for here, in the platform's request-permissions
        // intent.
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(asked.intent.getStringArrayExtra(PERMISSION_NAMES)));
        // Grants it in the shadow too, so later checks of the permission see it granted; the
        // answer alone only delivers the result.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        answer(main, asked, PackageManager.PERMISSION_GRANTED);

        ShadowActivity.IntentForResult crop = cropStarted(main);
        // The crop receives the original content Uri, not a copy.
        assertEquals(image, crop.intent.getParcelableExtra("crop_image_source"));
    }

    /** Switches the custom button image on, which opens the image chooser. */
    private void pickButtonImage(MainActivity activity) {
        ((TwoStatePreference) fragment(activity).findPreference(app.getString(R.string.float_button_select_drawable_key))).performClick();
        // The click's posted work runs, so the chooser request is recorded before the caller reads
        // it.
        idle();
    }

    /** The crop screen that the picker started next. */
    private static ShadowActivity.IntentForResult cropStarted(ShadowActivity main) {
        // Takes the next recorded request in start order, so every earlier request must already
        // have been taken.
        ShadowActivity.IntentForResult crop = main.getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());
        return crop;
    }

    /**
     * The close item calls System.exit; a SecurityManager records the status, and the exception it
     * throws stops the test JVM from exiting.
     */
    @Test
    public void closeAppEndsTheProcess() throws Exception {
        TestSupport.connectService();
        serviceEnabled();
        Preference close = fragment(launch()).findPreference(app.getString(R.string.closeAppKey));
        // An array because the anonymous class can write only through a final reference.
        int[] status = {-1};
        // The item's own catch swallows the exception, so the status is recorded on the way out.
        System.setSecurityManager(new SecurityManager() {
            // Left empty so that installing this manager refuses nothing except exit.
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                status[0] = code;
                // Throwing is what keeps System.exit from ending the JVM.
                throw new SecurityException("exit " + code);
            }
        });
        close.performClick();
        // Stays -1 if exit was never called.
        assertEquals(0, status[0]);
    }

    /**
     * A new install shows the privacy dialog; agreeing closes it and is remembered across
     * launches, back leaves it open, and cancel ends the app with status 0.
     */
    @Test
    public void privacyDialogShowsOnceAgreeClosesItCancelEndsTheApp() {
        serviceEnabled();
        launch();
        click(R.id.privacy_tv_agree);
        idle();
        // No window holds the agree view any more, so the dialog's window is gone.
        assertNull(windowWith(R.id.privacy_tv_agree));
        launch();
        // The second launch shows no policy, because the agreement was stored.
        assertNull(windowWith(R.id.privacy_tv_agree));

        // Resets the stored agreement, so the next launch shows the policy again.
        PreferenceUtils.put(app, "privacy_boolean_key", Boolean.FALSE);
        launch();
        // Back leaves the policy open: only agreeing or cancelling closes it.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.findViewById(R.id.privacy_tv_agree) != null) {
                dialog.onBackPressed();
            }
        }
        idle();
        assertNotNull(windowWith(R.id.privacy_tv_agree));
        // Set just before cancel so the exit throws ExitTrapped instead of ending the JVM.
        TestSupport.trapExit();
        try {
            click(R.id.privacy_tv_cancle);
            fail("cancel must end the app");
        } catch (TestSupport.ExitTrapped exit) {
            assertEquals(0, exit.status);
        }
    }

    /**
     * Without the service enabled, the prompt opens accessibility settings; each cancelled return
     * offers a restart dialog. The first time, restarting the service reopens the prompt; the
     * second time, restarting the app ends the process and starts MainActivity again.
     */
    @Test
    public void accessibilityPromptOpensSettingsAndOffersRestartOnReturn() {
        MainActivity activity = launch();
        confirmPrompt(ResIds.accessibilityServicePrompt, ResIds.openSettingsButton);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.intent.getAction());

        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // Advances the looper's clock by two seconds, so work posted with delays up to then runs
        // before the latest dialog is read.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        Dialog restart = ShadowDialog.getLatestDialog();
        assertWide(restart);
        click(restart, app.getString(R.string.restart_accessibility_service));
        assertFalse(restart.isShowing());
        confirmPrompt(ResIds.accessibilityServicePrompt, ResIds.openSettingsButton);
        settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, settings.intent.getAction());

        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        TestSupport.trapExit();
        try {
            click(ShadowDialog.getLatestDialog(), app.getString(R.string.restart_app));
            fail("restart must end the process");
        } catch (TestSupport.ExitTrapped exit) {
            assertEquals(0, exit.status);
        }
        // The new MainActivity is recorded as started before the exit is trapped.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The service is turned on while settings are open; on return a ProgressView window is
     * expected, and the stored way 2 puts the button on screen.
     */
    @Test
    public void returningWithTheServiceOnShowsProgressToastAndAppliesTheWay() throws Exception {
        String[] ways = app.getResources().getStringArray(R.array.mainStartWays_value);
        prefs().edit().putString(app.getString(R.string.mainStartUpWaysKey), ways[2]).commit();
        MainActivity activity = launch();
        confirmPrompt(ResIds.accessibilityServicePrompt, ResIds.openSettingsButton);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        // The user turns the service on in the system settings.
        TestSupport.connectService();
        serviceEnabled();
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        // One second of looper time lets delayed work after the return run.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertTrue(windows().stream().anyMatch(root -> findView(root, ProgressView.class) != null));
        assertTrue(onScreen(MainControlButton.getInstance2(app)));
    }

    /**
     * The details for the read-logs prompt arrive at the running activity through onNewIntent,
     * replace the settings fragment, and one back press finishes the activity.
     */
    @Test
    public void permissionDetailsAlsoArriveThroughOnNewIntent() {
        serviceEnabled();
        MainActivity activity = launch();
        // Called before the prompt is checked; the test then expects the read-logs prompt to be
        // showing.
        PermissionUtil.getReadLogsPermission();
        confirmPrompt(ResIds.readLogsPrompt, ResIds.permissionDetailsButton);
        // Delivered to the running activity instead of building a new one, unlike the boot-switch
        // test.
        controller.newIntent(shadowOf(app).getNextStartedActivity());
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout) instanceof PermissionDetailsFragment);
        assertTrue(screenShows(activity, app.getString(R.string.permission_detail_read_logs_title)));
        assertTrue(screenShows(activity, app.getString(R.string.permission_detail_read_logs_summary)));
        activity.onBackPressed();
        // One press suffices here, unlike the two the settings screen needs.
        assertTrue(activity.isFinishing());
    }

    /**
     * The launch asks for both storage permissions with code 101; a result with both denied shows
     * no toast, while a mixed result toasts only the denied name in brackets. Back then needs a
     * second press to finish.
     */
    @Test
    public void storageDenialsAreToastedAndBackNeedsTwoPresses() {
        serviceEnabled();
        MainActivity activity = launch();
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        String read = Manifest.permission.READ_EXTERNAL_STORAGE;
        String write = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int denied = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(101, new String[] {read, write}, new int[] {denied, denied});
        // Two denials give no toast at all, not one for each permission.
        assertEquals(0, ShadowToast.shownToastCount());
        activity.onRequestPermissionsResult(101, new String[] {read, write},
                new int[] {denied, PackageManager.PERMISSION_GRANTED});
        assertEquals("未获取到权限：[" + read + "]", ShadowToast.getTextOfLatestToast());

        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.main_activity_back_double_click_toast), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Each category header has its background tinted with its first colour and a round badge of
     * its second colour with the title's first letter drawn in white.
     */
    @Test
    public void categoryHeadersAreTintedAndCarryLetterBadges() {
        serviceEnabled();
        MainSettingsFragment fragment = fragment(launch());
        RecyclerView list = fragment.getListView();
        PreferenceScreen screen = fragment.getPreferenceScreen();
        // One pair per category, in screen order: background tint, then badge colour.
        int[][] colours = {{R.color.lavender, R.color.peachpuff}, {R.color.doulv, R.color.lawnehite},
                {R.color.orange, R.color.lawnehite}, {R.color.yangfei, R.color.middlesteelblue}};
        // 360 / 8 = 45 pixels on this screen.
        int badgeSide = app.getResources().getDisplayMetrics().widthPixels / 8;
        // Each header's adapter position is the sum of 1 + child count over earlier categories;
        // with three items in the first, the second header is at 4.
        int adapterPosition = 0;
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            XpreferenceCategory category = (XpreferenceCategory) screen.getPreference(i);
            // Scrolling first makes sure a view holder exists for the header.
            list.scrollToPosition(adapterPosition);
            idle();
            View header = list.findViewHolderForAdapterPosition(adapterPosition).itemView;
            Recorder tint = new Recorder();
            // The background gets the header's size, so draw has an area to paint.
            header.getBackground().setBounds(0, 0, header.getWidth(), header.getHeight());
            header.getBackground().draw(tint);
            // The tint reaches the recorded paint as a BlendModeColorFilter whose colour is
            // compared.
            assertEquals(ContextCompat.getColor(app, colours[i][0]), ((BlendModeColorFilter) tint.paint.getColorFilter()).getColor());

            ShapeDrawable badge = (ShapeDrawable) ((ImageView) header.findViewById(android.R.id.icon)).getDrawable();
            assertEquals(badgeSide, badge.getIntrinsicWidth());
            assertTrue(badge.getShape() instanceof OvalShape);
            assertEquals(ContextCompat.getColor(app, colours[i][1]), badge.getPaint().getColor());
            // Bounded to the badge's own side before drawing, as its icon view would do.
            badge.setBounds(0, 0, badgeSide, badgeSide);
            Recorder drawn = new Recorder();
            badge.draw(drawn);
            // Only the title's first character is drawn on the badge.
            assertEquals(String.valueOf(category.getTitle().charAt(0)), drawn.text);
            assertEquals(Color.WHITE, drawn.textPaint.getColor());
            adapterPosition += 1 + category.getPreferenceCount();
        }
    }

    // ---- helpers ----

    /** Keeps the paint of the last round rectangle and the last text drawn on it. */
    private static final class Recorder extends Canvas {
        /**
         * Filled by drawRoundRect; stays null if the drawable draws no round rectangle.
         */
        Paint paint;
        Paint textPaint;
        String text;

        @Override
        public void drawRoundRect(RectF rect, float rx, float ry, Paint p) {
            // Copied because the caller may change its Paint after the call returns.
            paint = new Paint(p);
        }

        @Override
        public void drawText(String t, float x, float y, Paint p) {
            text = t;
            textPaint = new Paint(p);
        }
    }

    /**
     * The platform's extra key for permission names in a permission request; the results key in
     * answer goes with it.
     */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";

    /** The user answers the system's permission screen alike for each permission it asks. */
    private static void answer(ShadowActivity main, ShadowActivity.IntentForResult request, int result) {
        // The request's own names are sent back, so the permissions answered always match those
        // asked.
        String[] names = request.intent.getStringArrayExtra(PERMISSION_NAMES);
        int[] results = new int[names.length];
        // Every permission in the request gets the same result.
        Arrays.fill(results, result);
        main.receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(PERMISSION_NAMES, names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        // Lets the activity handle the result before the caller looks for the next request.
        idle();
    }

    private MainActivity launch() {
        // The same action, category and flag as a launcher start, so the activity sees no
        // difference.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setup takes the activity through create, start, resume and becoming visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Drains work posted during startup, such as dialogs or permission requests.
        idle();
        return controller.get();
    }

    private static MainSettingsFragment fragment(MainActivity activity) {
        // Throws ClassCastException if another fragment, such as the details one, holds the
        // layout.
        return (MainSettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The accessibility manager lists the app's service as enabled. */
    private void serviceEnabled() {
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.setComponentName(ComponentName.unflattenFromString(SERVICE_ID));
        shadowOf((AccessibilityManager) app.getSystemService(AccessibilityManager.class))
                .setEnabledAccessibilityServiceList(Collections.singletonList(info));
    }

    /** The shown permission prompt has this message; its button (of this label) is pressed. */
    private void confirmPrompt(int message, int button) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Takes the last shown dialog that is an instance of c_2; get throws if there is none.
        Dialog prompt = shown.stream().filter(d -> d instanceof c_2).reduce((a, b) -> b).get();
        assertTrue(prompt.isShowing());
        assertNotNull(findText(prompt.getWindow().getDecorView(), app.getString(message)));
        assertWide(prompt);
        click(prompt, app.getString(button));
        idle();
        // The button must close the prompt as well as act.
        assertFalse(prompt.isShowing());
    }

    /** A dialog takes most of the screen's width, so that its whole text shows. */
    private void assertWide(Dialog dialog) {
        // Idle first so the dialog is laid out and its width is no longer zero.
        idle();
        // On this screen the decor view must be wider than 360 / 2 = 180 pixels.
        assertTrue(dialog.getWindow().getDecorView().getWidth() > app.getResources().getDisplayMetrics().widthPixels / 2);
    }

    private static void click(Dialog dialog, String label) {
        // A missing label makes findText return null, and the click then fails the test with a
        // NullPointerException.
        findText(dialog.getWindow().getDecorView(), label).performClick();
    }

    private static void click(int id) {
        // Fails with a NullPointerException when no window holds the id.
        windowWith(id).findViewById(id).performClick();
    }

    private static List<View> windows() {
        // Copied so that windows added or removed later do not change the list being checked.
        return new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
    }

    private static boolean onScreen(View view) {
        // The view must be both registered with the window manager and attached.
        return windows().contains(view) && view.isAttachedToWindow();
    }

    private static View windowWith(int id) {
        // The first root holding the id in the window manager's order, or null.
        return windows().stream().filter(root -> root.findViewById(id) != null).findFirst().orElse(null);
    }

    private static boolean screenShows(Activity activity, String text) {
        return findText(activity.getWindow().getDecorView(), text) != null;
    }

    private static View findText(View view, String text) {
        // contentEquals compares the characters, so styled text still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first view of the type, depth first, with the root itself checked first, or
     * null.
     */
    private static <T extends View> T findView(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
