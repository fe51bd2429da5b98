package com.altetor.gglibrary.system;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * 无障碍服务工具类
 */
@SuppressWarnings("unused")
public class AccessibilityUtils {

    /**
     * Each row is {constant name, its integer value as a decimal string, Chinese description}.
     * Values come from the platform constants at compile time.
     */
    public static final String[][] ACCESSIBILITY_FLAGS = {
            new String[]{"DEFAULT", String.valueOf(AccessibilityServiceInfo.DEFAULT), "默认"},
            new String[]{"FLAG_INCLUDE_NOT_IMPORTANT_VIEWS", String.valueOf(AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS), "可访问对无障碍服务设置了非重要性标志的控件"},
            new String[]{"FLAG_REQUEST_TOUCH_EXPLORATION_MODE", String.valueOf(AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE), "请求系统进入触摸浏览模式的标志"},
            new String[]{"FLAG_REQUEST_ENHANCED_WEB_ACCESSIBILITY", String.valueOf(AccessibilityServiceInfo.FLAG_REQUEST_ENHANCED_WEB_ACCESSIBILITY), "增强web无障碍功能的标志"},
            new String[]{"FLAG_REQUEST_FILTER_KEY_EVENTS", String.valueOf(AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS), "请求系统获取全局按键事件的标志"},
            new String[]{"FLAG_REPORT_VIEW_IDS", String.valueOf(AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS), "无障碍服务可获取视图资源id的标志"},
            new String[]{"FLAG_RETRIEVE_INTERACTIVE_WINDOWS", String.valueOf(AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS), "无障碍服务可访问互动窗口内容的标志"},
            new String[]{"FLAG_ENABLE_ACCESSIBILITY_VOLUME", String.valueOf(AccessibilityServiceInfo.FLAG_ENABLE_ACCESSIBILITY_VOLUME), "请求控制系统无障碍服务音量的标志"},
            new String[]{"FLAG_REQUEST_ACCESSIBILITY_BUTTON", String.valueOf(AccessibilityServiceInfo.FLAG_REQUEST_ACCESSIBILITY_BUTTON), "在底部导航栏使用辅助按钮的标志"},
            new String[]{"FLAG_REQUEST_SHORTCUT_WARNING_DIALOG_SPOKEN_FEEDBACK", String.valueOf(AccessibilityServiceInfo.FLAG_REQUEST_SHORTCUT_WARNING_DIALOG_SPOKEN_FEEDBACK), "无障碍快捷方式警告弹窗显示时语音反馈的标志"},
    };

    /**
     * Same three-column layout as ACCESSIBILITY_FLAGS. The FEEDBACK_ALL_MASK row combines every
     * single type, so a bitwise test against it matches any of the rows above it.
     */
    public static final String[][] FEEDBACK_TYPES = {
            new String[]{"FEEDBACK_AUDIBLE", String.valueOf(AccessibilityServiceInfo.FEEDBACK_AUDIBLE), "听觉反馈"},
            new String[]{"FEEDBACK_GENERIC", String.valueOf(AccessibilityServiceInfo.FEEDBACK_GENERIC), "一般反馈"},
            new String[]{"FEEDBACK_HAPTIC", String.valueOf(AccessibilityServiceInfo.FEEDBACK_HAPTIC), "触觉反馈"},
            new String[]{"FEEDBACK_SPOKEN", String.valueOf(AccessibilityServiceInfo.FEEDBACK_SPOKEN), "朗读反馈"},
            new String[]{"FEEDBACK_VISUAL", String.valueOf(AccessibilityServiceInfo.FEEDBACK_VISUAL), "视觉反馈"},
            new String[]{"FEEDBACK_BRAILLE", String.valueOf(AccessibilityServiceInfo.FEEDBACK_BRAILLE), "盲文反馈"},
            new String[]{"FEEDBACK_ALL_MASK", String.valueOf(AccessibilityServiceInfo.FEEDBACK_ALL_MASK), "全部反馈-[一般反馈/听觉反馈/触觉反馈/朗读反馈/视觉反馈/盲文反馈]"},
    };

    /**
     * Same three-column layout. Each event type is its own bit, so several types can be OR-ed into
     * one mask.
     */
    public static final String[][] ACCESSIBILITY_EVENT_TYPES = {
            new String[]{"TYPE_VIEW_CLICKED", String.valueOf(AccessibilityEvent.TYPE_VIEW_CLICKED), "控件点击事件"},
            new String[]{"TYPE_VIEW_LONG_CLICKED", String.valueOf(AccessibilityEvent.TYPE_VIEW_LONG_CLICKED), "控件长按事件"},
            new String[]{"TYPE_VIEW_FOCUSED", String.valueOf(AccessibilityEvent.TYPE_VIEW_FOCUSED), "控件获得焦点事件"},
            new String[]{"TYPE_VIEW_SELECTED", String.valueOf(AccessibilityEvent.TYPE_VIEW_SELECTED), "控件被选中事件"},
            new String[]{"TYPE_VIEW_TEXT_CHANGED", String.valueOf(AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED), "控件文本变化事件"},
            new String[]{"TYPE_WINDOW_STATE_CHANGED", String.valueOf(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED), "窗口状态变化事件"},
            new String[]{"TYPE_NOTIFICATION_STATE_CHANGED", String.valueOf(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED), "通知状态变化事件"},
            new String[]{"TYPE_TOUCH_EXPLORATION_GESTURE_START", String.valueOf(AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_START), "开始触摸浏览事件"},
            new String[]{"TYPE_TOUCH_EXPLORATION_GESTURE_END", String.valueOf(AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_END), "结束触摸浏览事件"},
            new String[]{"TYPE_VIEW_HOVER_ENTER", String.valueOf(AccessibilityEvent.TYPE_VIEW_HOVER_ENTER), "进入控件悬停事件"},
            new String[]{"TYPE_VIEW_HOVER_EXIT", String.valueOf(AccessibilityEvent.TYPE_VIEW_HOVER_EXIT), "退出控件悬停事件"},
            new String[]{"TYPE_VIEW_SCROLLED", String.valueOf(AccessibilityEvent.TYPE_VIEW_SCROLLED), "控件滚动事件"},
            new String[]{"TYPE_VIEW_TEXT_SELECTION_CHANGED", String.valueOf(AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED), "编辑框文字选中变更事件"},
            new String[]{"TYPE_WINDOW_CONTENT_CHANGED", String.valueOf(AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED), "窗口内容变化事件"},
            new String[]{"TYPE_TOUCH_INTERACTION_START", String.valueOf(AccessibilityEvent.TYPE_TOUCH_INTERACTION_START), "开始触摸屏幕事件"},
            new String[]{"TYPE_TOUCH_INTERACTION_END", String.valueOf(AccessibilityEvent.TYPE_TOUCH_INTERACTION_END), "结束触摸屏幕事件"},
            new String[]{"TYPE_ANNOUNCEMENT", String.valueOf(AccessibilityEvent.TYPE_ANNOUNCEMENT), "应用通知产生事件"},
            new String[]{"TYPE_GESTURE_DETECTION_START", String.valueOf(AccessibilityEvent.TYPE_GESTURE_DETECTION_START), "开始手势监测事件"},
            new String[]{"TYPE_GESTURE_DETECTION_END", String.valueOf(AccessibilityEvent.TYPE_GESTURE_DETECTION_END), "结束手势监测事件"},
            new String[]{"TYPE_VIEW_ACCESSIBILITY_FOCUSED", String.valueOf(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED), "获得无障碍焦点事件"},
            new String[]{"TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED", String.valueOf(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED), "清除无障碍焦点事件"},
            new String[]{"TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY", String.valueOf(AccessibilityEvent.TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY), "在给定的移动粒度下遍历视图的事件"},
            new String[]{"TYPE_WINDOWS_CHANGED", String.valueOf(AccessibilityEvent.TYPE_WINDOWS_CHANGED), "窗口变化事件"},
            new String[]{"TYPE_ASSIST_READING_CONTEXT", String.valueOf(AccessibilityEvent.TYPE_ASSIST_READING_CONTEXT), "辅助应用读取当前屏幕事件"},
    };

    /**
     * Lists every installed accessibility service, whether enabled or not. Unlike
     * isServiceEnabled, there is no null check, so a null context or manager throws
     * NullPointerException.
     */
    public static List<AccessibilityServiceInfo> getInstalledServices(Context context) {
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        return accessibilityManager.getInstalledAccessibilityServiceList();
    }

    /**
     * Matches only a service whose getId() returns exactly this string.
     */
    public static boolean isAppServiceEnabled(Context context) {
        return isServiceEnabled(context, "com.altetor.xumijie/.service.accessibility.BangAccessibilityService");
    }

    /**
     * Returns false for a null context, a missing AccessibilityManager, or no matching enabled
     * service.
     */
    public static boolean isServiceEnabled(Context context, String serviceId) {
        boolean enable = false;
        if (context == null) {
            return false;
        }
        AccessibilityManager accessibilityManager = (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (accessibilityManager == null) {
            return false;
        }
        // FEEDBACK_ALL_MASK has every bit set, so services of all feedback types are returned.
        List<AccessibilityServiceInfo> accessibilityServices = accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
        for (AccessibilityServiceInfo info : accessibilityServices) {
            // Logs each enabled id up to the match, which shows the exact id string that must be
            // passed in.
            LogUtils.log("accessibility id:", info.getId());
            // The comparison is exact and case-sensitive. A null serviceId throws
            // NullPointerException once any service is enabled.
            if (serviceId.equals(info.getId())) {
                enable = true;
                break;
            }
        }
        return enable;
    }

    public static boolean enableService(Context context, AccessibilityServiceInfo accessibilityServiceInfo) {
        return enableServiceById(context, accessibilityServiceInfo.getId());
    }

    /**
     * Writes Settings.Secure, so the caller needs WRITE_SECURE_SETTINGS or the platform throws
     * SecurityException. ENABLED_ACCESSIBILITY_SERVICES is a colon-separated list of service ids.
     */
    public static boolean enableServiceById(Context context, String serviceId) {
        ContentResolver resolver = context.getContentResolver();
        String enabledServices = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // With no list yet, the id becomes the whole value.
        if (null == enabledServices || enabledServices.isEmpty()) {
            Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, serviceId);
        } else {
            // The id is appended only when no entry is that id, so repeated calls don't duplicate
            // it. For example, "a:b" plus "c" becomes "a:b:c".
            if (!Arrays.asList(enabledServices.split(":")).contains(serviceId)) {
                String webDebugService = enabledServices + ":" + serviceId;
                Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, webDebugService);
            }
        }
        // The global switch is written on every call, even when the list was left unchanged. The
        // return value reflects only this write.
        return Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
    }

    public static boolean disableService(Context context, AccessibilityServiceInfo accessibilityServiceInfo) {
        return disableServiceById(context, accessibilityServiceInfo.getId());
    }

    /**
     * Returns false without writing anything when the list is null, empty, or lacks the id.
     */
    public static boolean disableServiceById(Context context, String serviceId) {
        ContentResolver resolver = context.getContentResolver();
        String enabledServices = Settings.Secure.getString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        boolean res = false;
        if (null != enabledServices && !enabledServices.isEmpty()) {
            List<String> entries = new ArrayList<>(Arrays.asList(enabledServices.split(":")));
            if (entries.removeAll(Collections.singleton(serviceId))) {
                // Whole entries are dropped and the others keep their order: a sole entry leaves
                // "", and removing "b" from "a:b:c" gives "a:c".
                enabledServices = TextUtils.join(":", entries);
                Settings.Secure.putString(resolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, enabledServices);
                res = Settings.Secure.putInt(resolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1);
            }
        }
        return res;
    }

    /**
     * Turns off the app's own service if it still runs and forgets its context, so the next
     * connection starts from a clean state.
     */
    public static void reset() {
        stopCurrentService();
        ContextHolder.getInstance().clearActivityContext();
    }

    /**
     * Acts only when the stored activity context is itself an AccessibilityService. Otherwise,
     * including when the weak reference has been cleared, it does nothing.
     */
    public static void stopCurrentService() {
        Context context = ContextHolder.getInstance().getActivityContext();
        if (!(context instanceof AccessibilityService)) {
            return;
        }
        // disableSelf exists from API 24 and also turns the service off in settings. Below that,
        // stopSelf only stops the running Service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ((AccessibilityService) context).disableSelf();
        } else {
            ((AccessibilityService) context).stopSelf();
        }
    }

}
