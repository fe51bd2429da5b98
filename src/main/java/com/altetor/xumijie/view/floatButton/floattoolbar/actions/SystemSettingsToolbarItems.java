/*
 * Builds a floating toolbar that lists screens of the system Settings app by display label and
 * launches the chosen screen by its explicit component name. The settingsActivities map is the
 * state the two callbacks share. The item processor fills the map with label-to-class entries and
 * adds one item for each key. The click callback turns the clicked position back into a class name
 * by listing the map's values. A launch failure is caught and reported with a toast, and the
 * toolbar is hidden either way.
 */
package com.altetor.xumijie.view.floatButton.floattoolbar.actions;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.ui.toast.MessageToast;
import com.altetor.xumijie.R;
import com.altetor.xumijie.view.AppItem;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarBuilder;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SystemSettingsToolbarItems implements FloatBarFactory {

    private static SystemSettingsToolbarItems instance;

    /**
     * Lazily creates the shared factory, checking for null again under the lock so that racing
     * threads create only one instance.
     */
    public static SystemSettingsToolbarItems getInstance(){
        if (instance == null){
            synchronized (SystemSettingsToolbarItems.class){
                if (instance == null){
                    instance = new SystemSettingsToolbarItems();
                }
            }
        }
        return instance;
    }

    /**
     * Maps each display label to a Settings class name. It lives on the shared singleton, so it
     * outlasts any one toolbar. Because it is a HashMap, its iteration order, and with it the
     * on-screen item order, follows hashing rather than the order of the puts below.
     */
    private final HashMap<String, String> settingsActivities = new HashMap<>();

    @Override
    public FloatBarBuilder create(Context context, int x, int y, int gravity) {
        final FloatBarBuilder builder = FloatBarBuilder.create(context);
        builder.setPosition(x, y, gravity);
        builder.configure(builder, new FloatBarBuilder.ItemListProcessor() {
            @Override
            public List<AppItem> process(List<AppItem> list) {
                // The map is refilled on every process call. All 36 labels are distinct and
                // repeated puts overwrite the same keys, so the map stays at 36 entries however
                // often this runs.
                settingsActivities.put("系统设置", "com.android.settings.Settings");
                settingsActivities.put("APN设置", "com.android.settings.ApnSettings");
                settingsActivities.put("选择活动", "com.android.settings.ActivityPicker");
                settingsActivities.put("电池信息", "com.android.settings.BatteryInfo");
                settingsActivities.put("关于手机", "com.android.settings.DeviceInfoSettings");
                settingsActivities.put("显示设置", "com.android.settings.DisplaySettings");
                settingsActivities.put("底座设置", "com.android.settings.DockSettings");
                settingsActivities.put("设置键盘", "com.android.settings.PhysicalKeyboardSettings");
                settingsActivities.put("隐私设置", "com.android.settings.PrivacySettings");
                settingsActivities.put("代理设置", "com.android.settings.ProxySelector");
                settingsActivities.put("手机信息", "com.android.settings.RadioInfo");
                settingsActivities.put("日期设置", "com.android.settings.DateTimeSettings");
                settingsActivities.put("安全信息", "com.android.settings.SettingsSafetyLegalActivity");
                settingsActivities.put("声音设置", "com.android.settings.SoundSettings");
                settingsActivities.put("测试设置", "com.android.settings.TestingSettings");
                settingsActivities.put("热点设置", "com.android.settings.TetherSettings");
                settingsActivities.put("用户词典", "com.android.settings.UserDictionarySettings");
                settingsActivities.put("应用程序", "com.android.settings.ApplicationSettings");
                settingsActivities.put("辅助功能", "com.android.settings.AccessibilitySettings");
                settingsActivities.put("安装应用", "com.android.settings.InstalledAppDetails");
                settingsActivities.put("SIM卡锁定", "com.android.settings.IccLockSettings");
                settingsActivities.put("日期和时间", "com.android.settings.DateTimeSettingsSetupWizard");
                settingsActivities.put("语言和键盘", "com.android.settings.LanguageSettings");
                settingsActivities.put("文字转语音", "com.android.settings.TextToSpeechSettings");
                settingsActivities.put("位置和安全", "com.android.settings.SecuritySettings");
                settingsActivities.put("格式化手机", "com.android.settings.MediaFormat");
                settingsActivities.put("无线和网络", "com.android.settings.WirelessSettings");
                settingsActivities.put("开发者设置", "com.android.settings.DevelopmentSettings");
                settingsActivities.put("设备管理器", "com.android.settings.DeviceAdminSettings");
                settingsActivities.put("使用情况统计", "com.android.settings.UsageStats");
                settingsActivities.put("选择手机语言", "com.android.settings.LocalePicker");
                settingsActivities.put("恢复出厂设置", "com.android.settings.MasterClear");
                settingsActivities.put("GSM/UMTS波段", "com.android.settings.BandMode");
                settingsActivities.put("正在运行程序", "com.android.settings.RunningServices");
                settingsActivities.put("语音输入与输出", "com.android.settings.VoiceInputOutputSettings");
                settingsActivities.put("已安装软件列表", "com.android.settings.ManageApplications");
                // Items are appended in keySet order, so item n shows the nth key in the map's
                // current iteration.
                for (String key : settingsActivities.keySet()) {
                    AppItem item = new AppItem();
                    item.setTitle(key);
                    list.add(item);
                }
                return list;
            }
        });
        builder.setItemClickCallback(new FloatBarBuilder.ItemClickCallback() {
            @Override
            public void onItemClick(View itemView, int position, long id) {
                try {
                    // The "/" action set here is replaced by VIEW below; the explicit component
                    // alone decides which screen opens.
                    Intent mIntent = new Intent("/");
                    // values come in the same order as the keys shown as items
                    List<String> list = new ArrayList<>(settingsActivities.values());
                    // Example: if the clicked item is the third key in iteration order,
                    // list.get(2) is that key's class name and the component becomes
                    // com.android.settings with that class. A position at or past the list size
                    // throws and lands in the catch.
                    mIntent.setComponent(new ComponentName("com.android.settings", list.get(position)));
                    mIntent.setAction("android.intent.action.VIEW");
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // Throws when the component is missing or cannot be started on this device;
                    // the catch below turns that into a toast.
                    itemView.getContext().startActivity(mIntent);
                    EventMessage.post("hide_main_Pan");
                } catch (Exception e) {
                    // Shows the not-exists message. This path skips the "hide_main_Pan" event, but
                    // the toolbar is still hidden below.
                    MessageToast.makeText(itemView.getContext(), 1, itemView.getContext().getString(R.string.mainpan_setting_intent_not_exists), MessageToast.DEFAULT_STYLE).prepare().show();
                }
                builder.hide();
            }
        });
        return builder;
    }
}
