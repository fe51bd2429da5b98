/*
 * Builds the app's main settings screen in code as four coloured categories (start-up, window,
 * float button, other), and routes every stored-preference change to a FragmentSettings helper.
 * onAttach stores the host context before onCreate creates the helper, a main-thread Handler and
 * an activity-result launcher; onCreatePreferences then builds the screen and the start-up
 * summary. While the fragment is resumed it listens for preference changes and dispatches them by
 * key. Messages arriving on the handler either show an accessibility prompt dialog or, once the
 * service is on, reapply the stored start-up way. Picker results and permission answers are
 * forwarded to an ImagePicker once one exists.
 */
package com.altetor.xumijie.Fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ImageSpan;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.RecyclerView;

import com.altetor.gglibrary.imagepick.ImagePicker;
import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.gglibrary.system.AccessibilityUtils;
import com.altetor.gglibrary.system.ContextHolder;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.system.PackageUtils;
import com.altetor.gglibrary.system.PreferenceUtils;
import com.altetor.gglibrary.view.preference.XpreferenceCategory;
import com.altetor.gglibrary.toast.ProgressToast;
import com.altetor.xumijie.R;
import com.altetor.xumijie.activity.MainActivity;
import com.altetor.xumijie.privacy.PrivacyDialog;
import com.altetor.xumijie.service.accessibility.BangAccessibilityService;

import c.a.a.a.b_2;
import d.b.a.a.a;

public class MainSettingsFragment extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG=MainSettingsFragment.class.getSimpleName();
    /**
     * Stays null until the user turns on the custom float-button picture option; until then
     * activity and permission results are not forwarded anywhere.
     */
    private ImagePicker imagePicker;
    /**
     * Created in onCreate and used by nearly every later callback, so nothing that touches it can
     * run before onCreate.
     */
    private FragmentSettings fragmentSettings;
    /**
     * Bound to the looper of the thread running onCreate; it is the channel through which
     * FragmentSettings reports accessibility events back to handleAppMessage.
     */
    private Handler handler;
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreate, so builders and dialogs
     * below can rely on it.
     */
    private Context context;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //运行必要的初始化
        initHandler();
        //注册Activity结果回调
        ActivityResultLauncher<Intent> launcher = (fragmentSettings = new FragmentSettings()).registerActivityResult(this,handler);
        fragmentSettings.initAccessibilityOpener(this,launcher);
        fragmentSettings.checkStartUpWays(getContext());
    }
    private void initHandler(){
        // If the current thread has no looper, handler stays null and that null is what
        // registerActivityResult receives.
        Looper looper = Looper.myLooper();
        if(looper==null)
            return;
        handler = new Handler(looper,new Handler.Callback(){
            @Override
            public boolean handleMessage(@NonNull Message message) {
                try{
                    handleAppMessage(message);
                }catch(Exception e){
                    LogUtils.e(TAG,LogUtils.getStackTrace(e));
                }
                // Returning false lets Handler fall through to its own handleMessage; the
                // try/catch keeps a failing dialog or toast from propagating into the looper.
                return false;
            }
        });
    }
    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String s) {
        //设置preference
        LogUtils.d(TAG,"MainFragment启动了");
        // Must run first: updateStartUpWaysSummary looks the list preference up in the screen this
        // builds.
        buildPreferences();
        //更新启动项概述
        updateStartUpWaysSummary();
    }
    private void buildPreferences(){
        final Context context = getPreferenceManager().getContext();
        // Sections are added in display order; each helper attaches its category to the screen
        // before filling it.
        final PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);

        //设置开机启动
        addStartupSettings(context, screen);

        //设置窗口样式
        addWindowSettings(context,screen);

        //设置悬浮窗
        addFloatButtonSettings(context,screen);

        //其它设置
        addOtherSettings(context,screen);

        //显示设置
        setPreferenceScreen(screen);

        // Only works after setPreferenceScreen, since findPreference searches the screen that is
        // set; with the dependency, the half-stick switch is disabled while the stick-on switch is
        // off.
        findPreference(getString(R.string.float_button_stick_on_half_key)).setDependency(getString(R.string.float_button_stick_on_key));

    }
    /**
     * Each section follows one pattern: a category header using the top layout, its items using
     * the middle layout, and the last item using the bottom layout; keep the bottom layout on
     * whichever item ends up last.
     */
    private void addStartupSettings(Context context, PreferenceScreen screen) {

        XpreferenceCategory xpreferenceCategory1 = new XpreferenceCategory(context,R.color.lavender);
        xpreferenceCategory1.setLayoutResource(R.layout.mainfragment_preference_top_item_layout);
        xpreferenceCategory1.setTitle(this.context.getString(R.string.mainfragment_startup_setting_text));
        // One eighth of the window width, with integer division: a 1080 px window gives 135, and
        // width / 2 below gives 67.
        int width = ScreenUtils.getWindowWidth(this.context) / 8;
        // The header icon is generated from the first character of the title and a per-section
        // colour; an empty title string would make charAt(0) throw.
        xpreferenceCategory1.setIcon(
                a.a().a()
                        .d()
                        .i(Typeface.DEFAULT)
                        .g(Color.WHITE)
                        .e(width / 2)
                        .h(width)
                        .f(width)
                .b()
                .c(String.valueOf(xpreferenceCategory1.getTitle().charAt(0)),
                        ContextCompat.getColor(this.context,R.color.peachpuff)));
        screen.addPreference(xpreferenceCategory1);

        ListPreference listPreference = new ListPreference(context);
        listPreference.setIcon(R.drawable.ic_settingactivity_startway);
        listPreference.setTitle(R.string.mainStartWaysTitle);
        listPreference.setKey(getString(R.string.mainStartUpWaysKey));
        // Entries are the labels shown, entry values are what gets stored under the key, so both
        // arrays must have the same length.
        listPreference.setEntries(R.array.mainStartWays);
        listPreference.setEntryValues(R.array.mainStartWays_value);
        listPreference.setLayoutResource(R.layout.mainfragment_preference_middle_item_layout);

        SwitchPreference sp = new SwitchPreference(context);
        sp.setIcon(R.drawable.ic_settingactivity_poweron);
        sp.setTitle(getString(R.string.mainStartWithBootingTitle));
        sp.setKey(getString(R.string.mainStartWithBootingKey));
        sp.setSummaryOff(R.string.switch_preference_summary_off);
        sp.setSummaryOn(R.string.switch_preference_summary_on);
        sp.setLayoutResource(R.layout.mainfragment_preference_bottom_item_layout);


        xpreferenceCategory1.addPreference(listPreference);
        xpreferenceCategory1.addPreference(sp);
    }
    /**
     * Single-item section, so its only switch uses the bottom layout.
     */
    private void addWindowSettings(Context context, PreferenceScreen screen){
        XpreferenceCategory xpreferenceCategory1 = new XpreferenceCategory(context,R.color.doulv);
        xpreferenceCategory1.setLayoutResource(R.layout.mainfragment_preference_top_item_layout);
        xpreferenceCategory1.setTitle(getString(R.string.mainfragment_window_float_setting_text));
        int width = ScreenUtils.getWindowWidth(this.context) / 8;
        xpreferenceCategory1.setIcon(
                a.a().a()
                        .d()
                        .i(Typeface.DEFAULT)
                        .g(Color.WHITE)
                        .e(width / 2)
                        .h(width)
                        .f(width)
                        .b()
                        .c(String.valueOf(xpreferenceCategory1.getTitle().charAt(0)),
                                ContextCompat.getColor(this.context,R.color.lawnehite)));
        screen.addPreference(xpreferenceCategory1);
        SwitchPreference sp = new SwitchPreference(context);
        sp.setIcon(R.drawable.ic_settingactivity_set_top);
        sp.setTitle(getString(R.string.eyesProtectorToTopTitle));
        sp.setKey(getString(R.string.eyesProtectorToTopKey));
        sp.setSummaryOff(R.string.switch_preference_summary_off);
        sp.setSummaryOn(R.string.switch_preference_summary_on);
        sp.setLayoutResource(R.layout.mainfragment_preference_bottom_item_layout);
        xpreferenceCategory1.addPreference(sp);
    }
    /**
     * Four items: the two stick-on switches and the picture checkbox use the middle layout, and
     * the merge checkbox closes the section with the bottom layout.
     */
    private void addFloatButtonSettings(Context context, PreferenceScreen screen){
        XpreferenceCategory xpreferenceCategory1 = new XpreferenceCategory(context,R.color.orange);
        xpreferenceCategory1.setLayoutResource(R.layout.mainfragment_preference_top_item_layout);
        xpreferenceCategory1.setTitle(getString(R.string.mainfragment_button_float_setting_text));
        int width = ScreenUtils.getWindowWidth(this.context) / 8;
        xpreferenceCategory1.setIcon(
                a.a().a()
                        .d()
                        .i(Typeface.DEFAULT)
                        .g(Color.WHITE)
                        .e(width / 2)
                        .h(width)
                        .f(width)
                        .b()
                        .c(String.valueOf(xpreferenceCategory1.getTitle().charAt(0)),
                                ContextCompat.getColor(this.context,R.color.lawnehite)));
        screen.addPreference(xpreferenceCategory1);
        SwitchPreference sp = new SwitchPreference(context);
        sp.setIcon(R.drawable.ic_settingactivity_float_button_stick_on);
        sp.setTitle(getString(R.string.float_button_stick_on_text));
        sp.setKey(getString(R.string.float_button_stick_on_key));
        sp.setSummaryOff(R.string.switch_preference_summary_off);
        sp.setSummaryOn(R.string.switch_preference_summary_on);
        sp.setLayoutResource(R.layout.mainfragment_preference_middle_item_layout);
        xpreferenceCategory1.addPreference(sp);
        SwitchPreference sph = new SwitchPreference(context);
        sph.setIcon(R.drawable.ic_settingactivity_float_button_stick_on_half);
        sph.setTitle(getString(R.string.float_button_stick_on_half_text));
        sph.setKey(getString(R.string.float_button_stick_on_half_key));
        sph.setSummaryOff(R.string.switch_preference_summary_off);
        sph.setSummaryOn(R.string.switch_preference_summary_on);
        sph.setLayoutResource(R.layout.mainfragment_preference_middle_item_layout);
        xpreferenceCategory1.addPreference(sph);
        // Turning this checkbox on is what creates the ImagePicker in applyPreferenceChange.
        CheckBoxPreference cbp = new CheckBoxPreference(context);
        cbp.setIcon(R.drawable.ic_settingactivity_custom_set_mainfloatbutton_style);
        cbp.setTitle(getString(R.string.float_button_select_drawable_text));
        cbp.setKey(getString(R.string.float_button_select_drawable_key));
        cbp.setLayoutResource(R.layout.mainfragment_preference_middle_item_layout);
        xpreferenceCategory1.addPreference(cbp);
        CheckBoxPreference cbp1 = new CheckBoxPreference(context);
        cbp1.setIcon(R.drawable.ic_settingactivity_merge_extracfun_to_main_floatbutton);
        cbp1.setTitle(getString(R.string.float_button_merge_fluent_function_to_main_control_button_text));
        cbp1.setKey(getString(R.string.float_button_merge_fluent_function_to_main_control_button_key));
        cbp1.setSummary(getString(R.string.float_button_merge_fluent_function_to_main_control_button_summay));
        cbp1.setLayoutResource(R.layout.mainfragment_preference_bottom_item_layout);
        xpreferenceCategory1.addPreference(cbp1);
    }
    /**
     * Holds only the exit entry, a plain Preference whose click is handled in
     * onPreferenceTreeClick.
     */
    private void addOtherSettings(Context context,PreferenceScreen screen) {
        XpreferenceCategory xpreferenceCategory1 = new XpreferenceCategory(context,R.color.yangfei);
        xpreferenceCategory1.setLayoutResource(R.layout.mainfragment_preference_top_item_layout);
        xpreferenceCategory1.setTitle(getString(R.string.mainfragment_othersetting_text));
        int width = ScreenUtils.getWindowWidth(this.context) / 8;
        xpreferenceCategory1.setIcon(
                a.a().a()
                        .d()
                        .i(Typeface.DEFAULT)
                        .g(Color.WHITE)
                        .e(width / 2)
                        .h(width)
                        .f(width)
                        .b()
                        .c(String.valueOf(xpreferenceCategory1.getTitle().charAt(0)),
                                ContextCompat.getColor(this.context,R.color.middlesteelblue)));
        screen.addPreference(xpreferenceCategory1);
        Preference p = new Preference(context);
        p.setIcon(R.drawable.ic_settingactivity_exit);
        p.setTitle(getString(R.string.closeAppTitle));
        p.setKey(getString(R.string.closeAppKey));
        p.setLayoutResource(R.layout.mainfragment_preference_bottom_item_layout);
        xpreferenceCategory1.addPreference(p);
    }
    @Override
    public void onNavigateToScreen(@NonNull PreferenceScreen preferenceScreen) {
        super.onNavigateToScreen(preferenceScreen);
    }
    @Override
    public void onResume() {
        super.onResume();
        // Paired with the unregister in onPause. Both calls go through the same manager, so the
        // listener never outlives the visible state.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // imagePicker is only created when the picture option is switched on, so results arriving
        // before that are just passed to super.
        if(imagePicker!=null)
            imagePicker.onActivityResult(this,requestCode,resultCode,data);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The picker asks for storage read access itself; its answer goes back to it.
        if(imagePicker!=null)
            imagePicker.onRequestPermissionsResult(this,requestCode,permissions,grantResults);
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        RecyclerView rv = getListView();
        LogUtils.d(TAG,"recyclerView is null:"+(rv==null));
        if(rv!=null) {
            DividerItemDecoration divider =
                    new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
            // A transparent drawable keeps any visible line out between rows.
            divider.setDrawable(new ColorDrawable(Color.TRANSPARENT));
            rv.addItemDecoration(divider);
        }
        // Runs on every view creation, but showPrivacyDialog only shows the dialog while the
        // stored flag is false.
        showPrivacyDialog();
    }
    private void showPrivacyDialog(){
        // The flag defaults to FALSE, so a fresh install shows the dialog.
        boolean checked = (Boolean) PreferenceUtils.get(context,"privacy_boolean_key",Boolean.FALSE);
        if(!checked){
            new PrivacyDialog().show(context);
            // Written right after show() is called, not from a dialog callback, so the dialog
            // appears once regardless of how the user closes it.
            PreferenceUtils.put(context,"privacy_boolean_key",Boolean.TRUE);
        }
    }
    /**
     * Summary is the wayState prefix followed by the stored start-up way, or by noneSelectWays
     * when nothing is stored yet; for a stored value X it reads wayState + X.
     */
    private void updateStartUpWaysSummary(){
        Preference mainStartUpWays = findPreference(getString(R.string.mainStartUpWaysKey));
        String wayState = getString(R.string.wayState);
        if(mainStartUpWays != null){
            String sum =  mainStartUpWays.getSharedPreferences().getString(getString(R.string.mainStartUpWaysKey),getString(R.string.noneSelectWays));
            mainStartUpWays.setSummary(wayState+sum);
        }
    }
    /**
     * Both overrides ignore their argument, so neither the theme nor any caller can bring back
     * visible dividers or give them height.
     */
    @Override
    public void setDivider(Drawable divider) {
        super.setDivider(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void setDividerHeight(int dividerHeight) {
        super.setDividerHeight(0);
    }

    @Override
    public boolean onPreferenceTreeClick(@NonNull Preference preference) {
        try{
            // If getKey() is null, this throws; the catch below logs it and default handling continues.
            if(preference.getKey().equals(getString(R.string.closeAppKey))){
                // The exit path: if the held context is the accessibility service it disables
                // itself first, then System.exit ends the process, so super is never reached for
                // this key.
                Context actContext = ContextHolder.getInstance().getActivityContext();
                if(actContext instanceof BangAccessibilityService)
                    ((BangAccessibilityService) actContext).disableSelfx();
                System.exit(0);
            }
        }catch(Exception e){
            LogUtils.d(TAG,LogUtils.getStackTrace(e));
        }
        // Every other key falls through to the default handling.
        return super.onPreferenceTreeClick(preference);
    }
    //处理无障碍服务相关消息
    protected void handleAppMessage(Message message) {
    // These what codes have to match the messages sent to the handler given to
    // FragmentSettings.registerActivityResult.
    switch (message.what){
              // Code 17 asks for the accessibility prompt; the dialog method returns on its own if
              // the service is already enabled.
              case 17:
                  showAccessibilityDialog();
                  break;
              // Code 34 means the service is now on: show a toast, then reapply the stored
              // start-up way.
              case 34:
                  //提示无障碍服务开启
                  Context context = ContextHolder.getInstance().getActivityContext();
                  // Without an activity context there is no toast and the start-up way is not
                  // reapplied.
                  if (context == null) {
                      LogUtils.d(TAG, "AccessibilityService Context Is Null!");
                      return;
                  }
                  ProgressToast.create(context,"无障碍已开启")
                              .showDelayed(2000L,1);
                    // The local variable context above shadows the field, which is why runChanged
                    // below uses this.context.
                    Preference mainStartUpWays = findPreference(getString(R.string.mainStartUpWaysKey));
                  if(mainStartUpWays != null){
                      String sum =  mainStartUpWays.getSharedPreferences().getString(getString(R.string.mainStartUpWaysKey),getString(R.string.noneSelectWays));
                      LogUtils.d(TAG, "registerForActivityResult_value:"+sum);
                      // Passes the same stored value the summary shows, defaulting to
                      // noneSelectWays.
                      fragmentSettings.runChanged(this.context,sum);
                  }
              break;
          }

    }
    /**
     * Builds a prompt asking the user to restart either the app or the accessibility service; it
     * is skipped when the service is already enabled.
     */
    private void showAccessibilityDialog() {
        //检查无障碍服务是否开启，为true返回
        boolean isEnable = AccessibilityUtils.isServiceEnabled(getContext(), "com.altetor.xumijie/.service.accessibility.BangAccessibilityService");
        // The service is identified by its component name in package/.class form.
        if (isEnable)
            return;
        b_2 builder = new b_2(context);
        Drawable titleDrawable = ContextCompat.getDrawable(context, R.drawable.ic_dialog_sad);
        if (titleDrawable != null) {
            // ImageSpan needs bounds set to draw; if the drawable cannot be loaded no title is set
            // at all.
            titleDrawable.setBounds(0, 0, titleDrawable.getIntrinsicWidth(), titleDrawable.getIntrinsicHeight());
            //设置标题
            SpannableString spannableTitle = new SpannableString("title");
            // The five characters of "title" are only a carrier: the ImageSpan over the whole
            // range draws the icon instead of the text, and the 75 size span is in pixels.
            int t_l = spannableTitle.length();
            AbsoluteSizeSpan titleSize = new AbsoluteSizeSpan(75);
            spannableTitle.setSpan(titleSize, 0, t_l, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableTitle.setSpan(new ImageSpan(titleDrawable), 0, t_l, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.setTitle(spannableTitle);
        }
        //设置内容
        String message = "\n\n" + "\t\t\t\t" + getString(R.string.tip_mssage_content) + "\n\n";
        // Two leading and trailing newlines plus four tabs pad the message inside the dialog; the
        // size span of 50 pixels covers the whole string.
        SpannableString spannableString = new SpannableString(message);
        int l = spannableString.length();
        AbsoluteSizeSpan sizeSpan = new AbsoluteSizeSpan(50);
        spannableString.setSpan(sizeSpan, 0, l, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.j(spannableString);
        builder.g(true);
        //确定
        builder.l(getString(R.string.restart_app), new b_2.c_2() {
            // Both buttons dismiss and reset AccessibilityUtils first; this one then restarts the
            // app into MainActivity.
            @Override
            public void a(b_2 dialog) {
                dialog.dismiss();
                AccessibilityUtils.reset();
                PackageUtils.restartApp(getActivity(),MainActivity.class);
            }
        });
        // The second button, after the same reset, reopens the accessibility service through the
        // opener set up in onCreate.
        builder.k(getString(R.string.restart_accessibility_service), new b_2.b_3() {
            @Override
            public void a(b_2 dialog) {
                dialog.dismiss();
                AccessibilityUtils.reset();
                fragmentSettings.openAccessibilityService();
            }
        });
        builder.show();
    }
    /**
     * Dispatches a changed key to its handler; the casts rely on buildPreferences having created a
     * ListPreference and a SwitchPreference under these keys.
     */
    private void applyPreferenceChange(SharedPreferences sp, String changedKey) {
        // A null key can arrive when the preference file is cleared; it is ignored.
        if(changedKey==null)
            return;
        if(changedKey.equals(getString(R.string.mainStartUpWaysKey)))
            fragmentSettings.onMainStartWaysChanged(context, (ListPreference) findPreference(changedKey), sp,changedKey);
        if(changedKey.equals(getString(R.string.mainStartWithBootingKey)))
            fragmentSettings.onSwitchPreferenceChanged(context,(SwitchPreference) findPreference(changedKey), sp,changedKey);
        // A new ImagePicker is made only when the option turns on, and kept in the field so later
        // results reach it; the start-up way is restored whether it turned on or off.
        if(changedKey.equals(getString(R.string.float_button_select_drawable_key))){
            LogUtils.d(TAG,"open picture");
            if(sp.getBoolean(changedKey,false))
             fragmentSettings.pickImage(this,imagePicker = new ImagePicker());
            fragmentSettings.restoreStartUpWay(getContext());
        }
    }
    /**
     * Only called between onResume and onPause, so changes made while paused are not acted on;
     * exceptions are logged, not rethrown.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String changedKey) {
        try{
            applyPreferenceChange(sp,changedKey);
        }catch(Exception e){
           LogUtils.e(TAG,LogUtils.getStackTrace(e));
        }
    }
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for use by the builders, dialogs and FragmentSettings calls above.
        this.context = context;
    }
}
