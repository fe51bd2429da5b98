/*
 * Inflates a sheet layout into itself and wires three chips to act on the package name in the app
 * map: open app details, uninstall, or export the APK. The show and set methods copy label,
 * package name, icon and a list of detail lines from the map into the bound views. Touch
 * interception is adjusted so a parent view cannot take over a gesture until the finger lifts.
 */
package com.altetor.extractoruiapp.jieba;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import com.altetor.extractoruiapp.StringIds;
import com.altetor.extractoruiapp.binding.SheetLayoutBinding;
import com.altetor.gglibrary.app.appmanager.ApkExporter;
import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.system.PackageUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Card showing one app's details from a string map keyed "app_label", "app_packagename" and so on.
 * Call setAppInfo before the show and set methods, which do nothing while the map is null.
 */
public class AppCard extends LinearLayout {

    private final static String logTag = AppCard.class.getSimpleName();

    private SheetLayoutBinding binding;
    private HashMap<String, String> appInfo;

    public AppCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private String resolveString(int resId) {
        return getContext().getString(resId);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Attaching to this view makes the inflated layout a child of the card itself.
        binding = SheetLayoutBinding.inflate(inflater, this, true);
        // Listeners are set once at construction but read appInfo at click time, so a map supplied
        // later still takes effect.
        bindListeners();
    }

    private void bindListeners() {
        if(binding == null) {
            return;
        }
        binding.secondChip.setText(StringIds.appDetails);
        binding.thirdChip.setText(StringIds.uninstall);
        binding.firstChip.setText(StringIds.exportApk);

        binding.secondChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(appInfo == null) {
                    return;
                }
                PackageUtils.openAppDetails(getContext(),
                        appInfo.get("app_packagename"));
                // Posts the hide message so the bottom sheet closes once the details screen opens;
                // the uninstall chip does the same.
                EventMessage.post("hideBottomsheetDialog ");
            }
        });
        binding.thirdChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(appInfo == null) {
                    return;
                }
                PackageUtils.uninstallApp(getContext(),
                        appInfo.get("app_packagename"));
                EventMessage.post("hideBottomsheetDialog ");
            }
        });
        binding.firstChip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Export does not post the hide message, so the sheet stays open; an unknown
                // package is only logged at debug level.
                try {
                    if(appInfo == null) {
                        return;
                    }
                    ApkExporter exporter = new ApkExporter(getContext());
                    exporter.exportApk(appInfo.get("app_packagename"));
                } catch (PackageManager.NameNotFoundException e) {
                    LogUtils.debug(logTag,
                            LogUtils.getStackTrace(e));
                }
            }
        });
    }

    public void showDetailList() {
        if(binding == null | appInfo == null) {
            return;
        }
        // Builds five "label: value" lines, with labels from string resources; a key missing from
        // the map formats as the text "null".
        ArrayList<String> detailList = new ArrayList<>();
        detailList.add(String.format("%s: %s",
                resolveString(StringIds.appVersion), appInfo.get("app_version")));
        detailList.add(String.format("%s: %s",
                resolveString(StringIds.appSize), appInfo.get("app_size")));
        detailList.add(String.format("%s: %s",
                resolveString(StringIds.targetSdk), appInfo.get("app_target_sdk")));
        detailList.add(String.format("%s: %s",
                resolveString(StringIds.minSdk), appInfo.get("app_min_sdk")));
        detailList.add(String.format("%s: %s",
                resolveString(StringIds.appUid), appInfo.get("app_uid")));

        // Uses the platform's single-text-row layout for each detail line.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this.getContext(),
                android.R.layout.simple_expandable_list_item_1, detailList);

        binding.listView.setAdapter(adapter);
    }

    public void showAppLabel() {
        if(binding == null | appInfo == null) {
            return;
        }
        binding.titleView.setText(appInfo.get("app_label"));
    }

    public void showPackageName() {
        if(binding == null | appInfo == null) {
            return;
        }
        binding.messageView.setText(appInfo.get("app_packagename"));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 根据动作类型决定是否拦截
        if (ev.getAction() != MotionEvent.ACTION_UP) {
            // 手势进行中，禁止父视图拦截
            requestDisallowInterceptTouchEvent(true);
        } else {
            // 抬起时，允许父视图拦截
            requestDisallowInterceptTouchEvent(false);
        }
        // Only adjusts the parent's permission to intercept; whether the card intercepts is left
        // to LinearLayout.
        return super.onInterceptTouchEvent(ev);
    }

    public void setAppIcon(Drawable drawable) {
        if(binding == null | appInfo == null) {
            return;
        }
        binding.imageView.setImageDrawable(drawable);
    }

    /**
     * Keeps the caller's map itself rather than a copy, so later changes to it show up at the next
     * click or show call.
     */
    public void setAppInfo(HashMap<String, String> appInfo) {
        this.appInfo = appInfo;
    }


}
