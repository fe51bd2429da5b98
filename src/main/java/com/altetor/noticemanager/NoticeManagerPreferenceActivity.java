/*
 * Settings screen that hosts `SettingsFragment` and `NoticeListFragment` in one container and
 * tracks the top fragment in the static `sLabel`. `onCreate` sets the overlay window type,
 * inflates the layout, shows the settings fragment and the toolbar, and registers for event
 * messages. It then checks notification listener access. With access granted,
 * `NoticeManagerMonitor` is started at once. Otherwise a result launcher is registered,
 * `PermissionAspect` runs its prompt, the system listener settings are opened, and the service
 * starts on `RESULT_OK`. An event message swaps in the notice list. The back button and toolbar
 * navigation both read `sLabel` to decide whether to finish or return to settings.
 */
package com.altetor.noticemanager;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Keep;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.common.DrawableIds;
import app.common.PrefKeys;
import app.common.ProtectorLayoutIds;
import app.common.ViewIds;

import com.altetor.gglibrary.base.BaseActivity;
import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.permission.AndroidPermission;
import com.altetor.gglibrary.permission.PermissionAspect;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.window.WindowUtils;
import com.altetor.noticemanager.fragment.NoticeListFragment;
import com.altetor.noticemanager.fragment.SettingsFragment;
import com.altetor.noticemanager.service.NoticeManagerMonitor;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.internal.AroundClosure;
import org.aspectj.runtime.reflect.Factory;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.Iterator;
import java.util.Set;

@Keep
public class NoticeManagerPreferenceActivity extends BaseActivity {

    private static final String TAG = NoticeManagerPreferenceActivity.class.getSimpleName();
    /**
     * Static, so it outlives one activity instance. It holds the simple class name of the last
     * fragment added. The initial "label" matches neither fragment, but `initView` overwrites it
     * straight away.
     */
    private static String sLabel = "label";
    private Toolbar mToolbar;
    private RelativeLayout mRelativeLayout;
    private ActivityResultLauncher<Intent> mLauncher;

    /**
     * Every fragment goes onto the back stack, including the first `SettingsFragment`. A back
     * press from settings therefore pops it before `onBackPressed` finishes the activity.
     */
    private void addFragment(Fragment fragment) {
        if (fragment instanceof SettingsFragment) {
            sLabel = SettingsFragment.class.getSimpleName();
        } else if (fragment instanceof NoticeListFragment) {
            sLabel = NoticeListFragment.class.getSimpleName();
        }

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        fragmentTransaction.replace(ViewIds.container, fragment);
        fragmentTransaction.commit();
    }

    @Keep
    private void getNotificationAccessPermission() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        ComponentName componentName = new ComponentName(getPackageName(), NoticeManagerMonitor.class.getName());
        boolean enabled = false;

        // From API 27 the exact `NoticeManagerMonitor` component is checked. Older releases list
        // the packages that have an enabled listener, so any listener in this package counts as
        // access.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            enabled = notificationManager.isNotificationListenerAccessGranted(componentName);
        } else {
            Set<String> permissions = NotificationManagerCompat.getEnabledListenerPackages(this);
            Iterator<String> iterator = permissions.iterator();

            // The loop does not stop at a match, but the result is the same.
            while (iterator.hasNext()) {
                String it = iterator.next();
                if (it.equals(getPackageName())) {
                    enabled = true;
                }
            }
        }

        if (enabled) {
            Intent noticemanager = new Intent(this, NoticeManagerMonitor.class);
            startService(noticemanager);
        } else {
            // Registration happens during `onCreate`, and AndroidX requires launchers to be
            // registered before the activity is started. The launcher is registered only when
            // access is missing, so `mLauncher` stays null otherwise.
            mLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    LogUtils.debug("NoticeManagerMonitor", "ok0");
                    LogUtils.debug("NoticeManagerMonitor", "RESULT:" + result.getResultCode());
                    // Any other result code is only logged; the service is not started.
                    if (result.getResultCode() == RESULT_OK) {
                        LogUtils.debug("NoticeManagerMonitor", "ok1");
                        Intent noticemanager = new Intent(NoticeManagerPreferenceActivity.this, NoticeManagerMonitor.class);
                        startService(noticemanager);
                    }
                }
            });
            getNotificationAccessPermissionShowTipDialog();
        }

    }

    @AndroidPermission(permission = "android.permission.NOTIFICATION_MANAGER_ENABLE")
    @Keep
    public void getNotificationAccessPermissionShowTipDialog() {
        // Woven by hand, as PermissionUtil is: PermissionAspect prompts first and runs the body
        // only when the user confirms. The join point must be the closure state's last entry.
        JoinPoint joinPoint = Factory.makeJP(showTipDialogPart, this, this);
        PermissionAspect.aspectOf().handlePermission(new AroundClosure(new Object[]{this, joinPoint}) {
            @Override
            public Object run(Object[] state) {
                showTipDialogBody();
                return null;
            }
        }.linkClosureAndJoinPoint(69648));
    }

    private static final Factory ajcFactory = new Factory("NoticeManagerPreferenceActivity.java", NoticeManagerPreferenceActivity.class);
    /**
     * Describes this method's execution signature. The join point built from it is what
     * `PermissionAspect` receives in `getNotificationAccessPermissionShowTipDialog`.
     */
    private static final JoinPoint.StaticPart showTipDialogPart = ajcFactory.makeSJP("method-execution",
            ajcFactory.makeMethodSig("1", "getNotificationAccessPermissionShowTipDialog",
                    "com.altetor.noticemanager.NoticeManagerPreferenceActivity", "", "", "", "void"), 124);

    /**
     * Needs `mLauncher`, which is set only on the no-access branch of
     * `getNotificationAccessPermission`. The settings action is given as a literal string.
     */
    private void showTipDialogBody() {
        Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
        mLauncher.launch(intent);
    }

    private void initView() {
        // The same container id is the one `addFragment` replaces.
        mRelativeLayout = findViewById(ViewIds.container);
        addFragment(new SettingsFragment());
        setToolBar();
    }

    /**
     * Navigation mirrors back: on settings it finishes; on the notice list it resets `sLabel` and
     * pops the list.
     */
    private void setToolBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();//隐藏自带的ActionBar
        }

        mToolbar = findViewById(ViewIds.toolbar);
        mToolbar.setTitle(getString(PrefKeys.toolbarTitle));
        mToolbar.setNavigationIcon(DrawableIds.navigationIcon);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sLabel.equals(SettingsFragment.class.getSimpleName())) {
                    finish();
                } else if (sLabel.equals(NoticeListFragment.class.getSimpleName())) {
                    sLabel = SettingsFragment.class.getSimpleName();
                    getSupportFragmentManager().popBackStack();
                }
            }
        });
    }

    /**
     * Does nothing beyond the base class's handling.
     */
    @Override
    public void onReceiveMsg1(EventMessage eventMessage) {
        super.onReceiveMsg1(eventMessage);

    }

    /**
     * Runs on the main thread because it commits a fragment transaction. Messages other than the
     * switch message are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(EventMessage eventMessage) {
        if ("message_noticemanager_switch_fragment".equals(eventMessage.getMessage())) {
            addFragment(new NoticeListFragment());
        }
    }

    @Override
    public void onBackPressed() {
        // The base call runs first and pops the back stack. From the list, that pops the list
        // fragment, and `sLabel` is then reset to settings.
        super.onBackPressed();
        if (sLabel.equals(SettingsFragment.class.getSimpleName())) {
            finish();
        } else if (sLabel.equals(NoticeListFragment.class.getSimpleName())) {
            sLabel = SettingsFragment.class.getSimpleName();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window type is set before the content view is attached.
        WindowUtils.setOverlayWindowType(getWindow());
        setContentView(ProtectorLayoutIds.activityLayout);
        initView();
        // Registered after the fragments exist, so a switch message can always reach a container.
        // It is unregistered in `onDestroy`.
        EventMessage.register(this);
        getNotificationAccessPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventMessage.unregister(this);
        mLauncher = null;
    }
}
