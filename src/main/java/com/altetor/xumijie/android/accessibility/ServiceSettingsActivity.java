/*
 * Lists the installed accessibility services and, on a tap, builds a detail page for that service
 * and stacks it as a ServiceInfoFragment over the list. The click handler fills a bundle with the
 * service id, the id without slashes and an ordered list of CharSequence sections. The list starts
 * with an icon-and-label span, followed by numbered sections for description, monitored apps,
 * events, event interval, capabilities, flags, feedback types and settings activity, plus two UI
 * timeouts on Android R and later. Bit fields become text by testing each known mask against the
 * value, and a missing or empty value is replaced by a fallback sentence.
 */
package com.altetor.xumijie.android.accessibility;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altetor.gglibrary.base.BaseActivity;
import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.system.AccessibilityUtils;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.xumijie.R;
import com.altetor.xumijie.android.accessibility.ui.ServiceInfoFragment;
import com.altetor.xumijie.android.accessibility.ui.ServiceListAdapter;
import com.altetor.xumijie.android.accessibility.util.DelimitedJoiner;
import com.altetor.xumijie.android.accessibility.util.PrefsHelper;

import java.util.ArrayList;
import java.util.List;

public class ServiceSettingsActivity extends BaseActivity{
    private static final String TAG = ServiceSettingsActivity.class.getSimpleName();
    /**
     * Compared with String.valueOf of a numeric field, so a value of 0 counts as unset.
     */
    public static final String NULL_INT = "0";
    /**
     * String.valueOf(null) gives "null", so this matches a null description or settings name; a
     * text that literally reads null is treated as unset too.
     */
    public static final String NULL_STR = "null";
    /**
     * Bundle keys for the id, the slash-free name and the section list handed to
     * ServiceInfoFragment.
     */
    public static final String SERVICE_ID_KEY = "serviceIdKey";
    public static final String SERVICE_NAME_KEY = "serviceNameKey";
    public static final String SERVICE_CONTENT_KEY = "serviceContentKey";
    private RecyclerView mManagerRecyclerview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.accessibility_manager_layout);

        androidx.appcompat.app.ActionBar actionBar = this.getSupportActionBar();
        // The action bar is null when the theme provides none.
        if(actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_back_two);
        }

        initView();
    }

    private void initView() {
        // The RecyclerView needs a layout manager before it can lay out rows.
        mManagerRecyclerview = this.findViewById(R.id.accessibility_manager_recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mManagerRecyclerview.setLayoutManager(layoutManager);
        // The click handler later checks the tapped item against the adapter's list at the same
        // position.
        List<AccessibilityServiceInfo> lists = AccessibilityUtils.getInstalledServices(this);
        ServiceListAdapter serviceListAdapter = new ServiceListAdapter(this, lists);
        setClickEvent(serviceListAdapter);
        mManagerRecyclerview.setAdapter(serviceListAdapter);
    }

    private void setClickEvent(ServiceListAdapter serviceListAdapter) {
        serviceListAdapter.setItemListener(new ServiceListAdapter.ServiceItemListener() {
            @Override
            public void onItemClick(RecyclerView parent, View itemView,
                                    int position, AccessibilityServiceInfo serviceInfo) {
                // A page is built only when the reported info equals the adapter's entry at that
                // position; otherwise the tap does nothing.
                if (serviceInfo.equals(serviceListAdapter.getServiceInfos().get(position))) {
                    PackageManager pm = ServiceSettingsActivity.this.getApplicationContext().getPackageManager();
                    Bundle bundle = new Bundle();
                    String serviceId = serviceInfo.getId();
                    // Example: an id "pkg/.Svc" becomes "pkg.Svc".
                    String serviceName = serviceId.replace("/", "");
                    bundle.putString(SERVICE_ID_KEY, serviceId);
                    bundle.putString(SERVICE_NAME_KEY, serviceName);
                    Drawable icon = serviceInfo.getResolveInfo().loadIcon(pm);
                    // An ImageSpan needs bounds to draw; the intrinsic size keeps the icon
                    // unscaled.
                    icon.setBounds(0, 0,
                            icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
                    String serviceSimpleName = serviceInfo.getResolveInfo().loadLabel(pm) + "\n";
                    // The four characters "icon" are placeholders covered by the ImageSpan below,
                    // with the label on the next line.
                    String serviceIconShowText = "icon\n" + serviceSimpleName;
                    SpannableString spannableString = new SpannableString(serviceIconShowText);
                    spannableString.setSpan(new ImageSpan(icon), 0, "icon".length(),
                                            Spannable.SPAN_INCLUSIVE_INCLUSIVE);

                    String description;
                    String monitoredPackages;
                    String capabilities;
                    String eventTypes;
                    String flags;
                    String feedbackTypes;
                    String notificationTimeout;
                    String settingsActivityName;

                    // loadDescription can return null, which String.valueOf turns into the
                    // NULL_STR text.
                    if (NULL_STR.equals(String.valueOf(serviceInfo.loadDescription(pm)))) {
                        description = "未提供说明；";
                    } else {
                        description = serviceInfo.loadDescription(pm);
                    }

                    // A null package array gets a fallback sentence instead of a list.
                    if (serviceInfo.packageNames == null) {
                        monitoredPackages = "该服务未设定监控应用包；";
                    } else {
                        monitoredPackages = getMonitoredPackagesText(serviceInfo.packageNames, pm);
                    }

                    // Each text builder runs twice when its result is used: once for the emptiness
                    // test and once for the value. An empty string selects the fallback.
                    if (getCapabilitiesText(serviceInfo).isEmpty()) {
                        capabilities = "该服务未设定功能；";
                    } else {
                        capabilities = getCapabilitiesText(serviceInfo);
                    }

                    if (getEventTypesText(serviceInfo).isEmpty()) {
                        eventTypes = "该服务未设定事件；";
                    } else {
                        eventTypes = getEventTypesText(serviceInfo);
                    }

                    if (getFlagsText(serviceInfo).isEmpty()) {
                        flags = "该服务未设定标志；";
                    } else {
                        flags = getFlagsText(serviceInfo);
                    }

                    if (getFeedbackTypesText(serviceInfo).isEmpty()) {
                        feedbackTypes = "该服务未设定反馈类型；";
                    } else {
                        feedbackTypes = getFeedbackTypesText(serviceInfo);
                    }

                    // notificationTimeout is a long, so its text is "0" exactly when no interval
                    // is set.
                    if (NULL_INT.equals(String.valueOf(serviceInfo.notificationTimeout))) {
                        notificationTimeout = "该服务未设定相同事件接收间隔时间；";
                    } else {
                        // Example: a timeout of 100 shows as 100 followed by the millisecond
                        // suffix.
                        notificationTimeout = serviceInfo.notificationTimeout + "毫秒";
                    }

                    // getSettingsActivityName may be null, which the NULL_STR comparison catches
                    // before the name is shown.
                    if (NULL_STR.equals(String.valueOf(serviceInfo.getSettingsActivityName()))) {
                        settingsActivityName = "该服务未设定设置界面；";
                    } else {
                        settingsActivityName = String.valueOf(serviceInfo.getSettingsActivityName());
                    }

                    // Insertion order fixes the section order: the icon span first, then the
                    // circled numbers in sequence.
                    ArrayList<CharSequence> serviceContents = new ArrayList<>();
                    serviceContents.add(spannableString);
                    serviceContents.add(String.format("\u2460无障碍说明：\n%s\n", description));
                    serviceContents.add(String.format("\u2461受监控应用：\n%s\n", monitoredPackages));
                    serviceContents.add(String.format("\u2462受监控事件：\n%s\n", eventTypes));
                    serviceContents.add(String.format("\u2463同类事件接收间隔时间：\n%s\n", notificationTimeout));
                    serviceContents.add(String.format("\u2464障碍功能：\n%s\n", capabilities));
                    serviceContents.add(String.format("\u2465无障碍标志：\n%s\n", flags));
                    serviceContents.add(String.format("\u2466无障碍反馈类型：\n%s\n", feedbackTypes));
                    serviceContents.add(String.format("\u2467服务设置界面：\n%s\n", settingsActivityName));

                    // Both UI timeout sections are added only from Android R on.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        String interactiveUiTimeoutMillis;
                        String nonInteractiveUiTimeoutMillis;

                        // Same rule as the event interval: a timeout of 0 selects the fallback.
                        if (NULL_INT.equals(String.valueOf(serviceInfo.getInteractiveUiTimeoutMillis()))) {
                            interactiveUiTimeoutMillis = "该服务未设定交互控制超时；";
                        } else {
                            interactiveUiTimeoutMillis = serviceInfo.getInteractiveUiTimeoutMillis() + "毫秒";
                        }
                        serviceContents.add(String.format("\u2468交互控制超时设置：\n%s\n", interactiveUiTimeoutMillis));

                        if (NULL_INT.equals(String.valueOf(serviceInfo.getNonInteractiveUiTimeoutMillis()))) {
                            nonInteractiveUiTimeoutMillis = "该服务未设定非交互控制超时；";
                        } else {
                            nonInteractiveUiTimeoutMillis = serviceInfo.getNonInteractiveUiTimeoutMillis() + "毫秒";
                        }
                        serviceContents.add(String.format("\u2469非交互控制超时设置：\n%s\n", nonInteractiveUiTimeoutMillis));
                    }

                    // The whole list travels as the fragment's arguments.
                    bundle.putCharSequenceArrayList(SERVICE_CONTENT_KEY, serviceContents);
                    createFragment(bundle);
                }
            }

            // Tests six capability bits one by one and appends one newline-terminated line per set
            // bit; with no bit set the result is empty. Example: window content plus gestures
            // gives two lines.
            private String getCapabilitiesText(AccessibilityServiceInfo info) {
                int capabilities = info.getCapabilities();
                String capabilitiesText = "";

                if (((capabilities & AccessibilityServiceInfo.CAPABILITY_CAN_RETRIEVE_WINDOW_CONTENT)
                        != 0)) {
                    capabilitiesText += "--CAPABILITY_CAN_RETRIEVE_WINDOW_CONTENT: " +
                            "该无障碍服务可以检索活动窗口的内容；\n";
                }

                if (((capabilities & AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_TOUCH_EXPLORATION)
                        != 0)) {
                    capabilitiesText += "--CCAPABILITY_CAN_REQUEST_TOUCH_EXPLORATION: " +
                            "该无障碍服务可进入触摸浏览模式，通过手势操作界面和语音反馈触控区域的文本和内容；\n";
                }

                if (((capabilities & AccessibilityServiceInfo.CAPABILITY_CAN_REQUEST_FILTER_KEY_EVENTS)
                        != 0)) {
                    capabilitiesText += "--CAPABILITY_CAN_REQUEST_FILTER_KEY_EVENTS: " +
                            "该无障碍服务可以请求过滤按键的事件流；\n";
                }

                if (((capabilities & AccessibilityServiceInfo.CAPABILITY_CAN_CONTROL_MAGNIFICATION)
                        != 0)) {
                    capabilitiesText += "--CAPABILITY_CAN_CONTROL_MAGNIFICATION: " +
                            "该无障碍服务可控制放大屏幕上的内容；\n";
                }

                if (((capabilities & AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES)
                        != 0)) {
                    capabilitiesText += "--CAPABILITY_CAN_PERFORM_GESTURES: " +
                            "该无障碍服务可执行手势；\n";
                }

                if (((capabilities & AccessibilityServiceInfo.CAPABILITY_CAN_TAKE_SCREENSHOT)
                        != 0)) {
                    capabilitiesText += "--CAPABILITY_CAN_TAKE_SCREENSHOT: " +
                            "该无障碍服务可执行截图；\n";
                }

                return capabilitiesText;
            }

            // Reads each row of ACCESSIBILITY_EVENT_TYPES as name, mask text and description. The
            // mask text is parsed with Integer.parseInt on every call, so text that is not a
            // decimal integer would throw. Matching rows are joined by newlines; for example, two
            // matches give two "--name: text" lines.
            private String getEventTypesText(AccessibilityServiceInfo info) {
                int eventTypes = info.eventTypes;
                DelimitedJoiner delimitedJoiner = new DelimitedJoiner("\n");

                for (int i = 0; i < AccessibilityUtils.ACCESSIBILITY_EVENT_TYPES.length; i++) {
                    if (((Integer.parseInt(AccessibilityUtils.ACCESSIBILITY_EVENT_TYPES[i][1])
                            & eventTypes) != 0)) {
                        delimitedJoiner.add("--" + AccessibilityUtils.ACCESSIBILITY_EVENT_TYPES[i][0] +
                                ": " + AccessibilityUtils.ACCESSIBILITY_EVENT_TYPES[i][2]);
                    }
                }
                return delimitedJoiner.toString();
            }

            // Same table walk as the event types, over ACCESSIBILITY_FLAGS against info.flags.
            private String getFlagsText(AccessibilityServiceInfo info) {
                int flags = info.flags;
                DelimitedJoiner delimitedJoiner = new DelimitedJoiner("\n");

                for (int i = 0; i < AccessibilityUtils.ACCESSIBILITY_FLAGS.length; i++) {
                    if (((Integer.parseInt(AccessibilityUtils.ACCESSIBILITY_FLAGS[i][1]) & flags) != 0)) {
                        delimitedJoiner.add("--" + AccessibilityUtils.ACCESSIBILITY_FLAGS[i][0] +
                                ": " + AccessibilityUtils.ACCESSIBILITY_FLAGS[i][2]);
                    }
                }
                return delimitedJoiner.toString();
            }

            // Same table walk over FEEDBACK_TYPES against info.feedbackType; a row whose mask is 0
            // can never match.
            private String getFeedbackTypesText(AccessibilityServiceInfo info) {
                int feedbackType = info.feedbackType;
                DelimitedJoiner delimitedJoiner = new DelimitedJoiner("\n");

                for (int i = 0; i < AccessibilityUtils.FEEDBACK_TYPES.length; i++) {
                    if (((Integer.parseInt(AccessibilityUtils.FEEDBACK_TYPES[i][1]) & feedbackType) != 0)) {
                        delimitedJoiner.add("--" + AccessibilityUtils.FEEDBACK_TYPES[i][0] +
                                ": " + AccessibilityUtils.FEEDBACK_TYPES[i][2]);
                    }
                }
                return delimitedJoiner.toString();
            }

            private String getMonitoredPackagesText(String[] packageNames, PackageManager pm) {
                // Entries are separated by a semicolon and newline and wrapped in brackets.
                DelimitedJoiner delimitedJoiner = new DelimitedJoiner(";\n", "[", "]");

                for (int i = 0; i < packageNames.length; i++) {
                    try {
                        ApplicationInfo appInfo =
                                pm.getApplicationInfo(packageNames[i], PackageManager.MATCH_UNINSTALLED_PACKAGES);
                        CharSequence appName = appInfo.loadLabel(pm);
                        delimitedJoiner.add(PrefsHelper.join("--",
                                packageNames[i], String.valueOf(appName)));
                    } catch (PackageManager.NameNotFoundException e) {
                        // A package that cannot be resolved is logged and left out, while the rest
                        // are still listed.
                        LogUtils.log(TAG, LogUtils.getStackTrace(e));
                    }
                }
                return delimitedJoiner.toString();
            }

            // Long presses are ignored.
            @Override
            public void onItemLongClick(RecyclerView parent, View itemView,
                                        int position, AccessibilityServiceInfo serviceInfo) {
            }
        });
    }

    private void createFragment(Bundle bundle) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        ServiceInfoFragment serviceInfoFragment = new ServiceInfoFragment();
        serviceInfoFragment.setArguments(bundle);
        // add rather than replace keeps the list under the page, and the back stack entry lets
        // Back pop the page to show the list again. Each tap stacks another page.
        transaction.add(R.id.accessibility_manager_layout, serviceInfoFragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    @Override
    public void onReceiveMsg1(EventMessage eventMessage) {
        // Only defers to the base class.
        super.onReceiveMsg1(eventMessage);
    }
}
