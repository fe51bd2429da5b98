/*
 * Hosts one fragment at a time in R.id.mainLayout: the main settings screen, or a
 * permission-details screen when the intent carries a bundle under
 * PERMISSION_DETAILS_FRAGMENT_FLAG. The choice is made at creation and again on each new intent.
 * Startup runs in this order: splash screen, layout, registering in ContextHolder, showing a
 * fragment, then checking and requesting permissions through PermissionManager, whose denials come
 * back to onRequestPermissionsResult as a toast. On the settings screen, Back must be pressed
 * twice within three seconds to leave. Event messages can show or hide the window, which is made
 * full-size and non-touch-modal once attached.
 */
package com.altetor.xumijie.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.splashscreen.SplashScreen;
import androidx.fragment.app.FragmentTransaction;

import com.altetor.gglibrary.base.BaseActivity;
import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.permission.PermissionManager;
import com.altetor.gglibrary.system.ContextHolder;
import com.altetor.xumijie.Fragment.MainSettingsFragment;
import com.altetor.xumijie.Fragment.PermissionDetailsFragment;
import com.altetor.xumijie.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MainActivity extends BaseActivity{
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Extra key whose bundle, when present, selects the details fragment and becomes its
     * arguments.
     */
    private static final String PERMISSION_DETAILS_FRAGMENT_FLAG = "Permission_Details_FRAGMENT_FLAG";
    /**
     * Either zero or one: set to one by a first Back press on the settings screen, and reset after
     * three seconds or once Back goes through.
     */
    private int mBackTimes = 0;
    /**
     * Simple class name of the fragment shown last; onBackPressed compares against it.
     */
    private String mCurrentFragMent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before setContentView, as the splash screen library expects.
        SplashScreen.installSplashScreen(this);
        setContentView(R.layout.main);
        // PermissionAspect falls back to this context for its prompts while no accessibility
        // service has put itself into ContextHolder.
        ContextHolder.getInstance().setServiceContext(this);

        goToFragment();
        // Runs after the first fragment is committed; the results arrive in
        // onRequestPermissionsResult.
        requestPermissions();
    }

    private void requestPermissions() {
        PermissionManager permissionManager = PermissionManager.getInstance();
        permissionManager.checkAllPermissions(this);
        permissionManager.getAllPermissions(this);
    }

    private void goToFragment() {
        Bundle bundle = this.getIntent().getBundleExtra(PERMISSION_DETAILS_FRAGMENT_FLAG);
        if (bundle == null) {
            goToMainFragment();
            mCurrentFragMent = MainSettingsFragment.class.getSimpleName();
        } else {
            goPermissionDetailsFragment(bundle);
            mCurrentFragMent = PermissionDetailsFragment.class.getSimpleName();
        }
    }

    private void goToMainFragment() {
        FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
        MainSettingsFragment mainSettingsFragment = new MainSettingsFragment();
        // replace removes whatever fragments the container held, so only the new one is shown
        // there.
        fragmentManager.replace(R.id.mainLayout, mainSettingsFragment);
        fragmentManager.commit();
    }

    @Override
    public void onReceiveMsg1(EventMessage eventMessage) {
        super.onReceiveMsg1(eventMessage);
        // Only these two exact strings act; any other message is left to the base class.
        if ("message-show-activity".equals(eventMessage.getMessage())) this.setVisible(true);
        if ("message-hide-activity".equals(eventMessage.getMessage())) this.setVisible(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Reads the new intent, because getIntent still returns the one that created the activity.
        Bundle bundle = intent.getBundleExtra(PERMISSION_DETAILS_FRAGMENT_FLAG);
        if (bundle == null) {
            goToMainFragment();
            mCurrentFragMent = MainSettingsFragment.class.getSimpleName();
        } else {
            goPermissionDetailsFragment(bundle);
            mCurrentFragMent = PermissionDetailsFragment.class.getSimpleName();
        }
    }

    @Override
    public void onBackPressed() {
        // Example: Back at 0 s shows the toast and sets the counter to 1. Back at 2 s leaves. A
        // Back at 4 s instead finds the counter reset and shows the toast again.
        if (mCurrentFragMent != null &&
                mCurrentFragMent.equals(MainSettingsFragment.class.getSimpleName()) &&
                mBackTimes == 0) {
            Toast.makeText(this, R.string.main_activity_back_double_click_toast, Toast.LENGTH_SHORT).show();
            ++mBackTimes;

            ScheduledExecutorService service = Executors.newSingleThreadScheduledExecutor();
            service.schedule(new Runnable() {
                @Override
                public void run() {
                    // Runs on the executor thread, not the UI thread.
                    mBackTimes = 0;
                }
            }, 3000, TimeUnit.MILLISECONDS);
            // Shutting down still lets the already scheduled reset run, since delayed tasks are
            // kept by default; after that the thread ends.
            service.shutdown();
        } else {
            super.onBackPressed();
            mBackTimes = 0;
        }
    }

    private void goPermissionDetailsFragment(Bundle bundle) {
        FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
        PermissionDetailsFragment permissionDetailsFragment = new PermissionDetailsFragment();
        permissionDetailsFragment.setArguments(bundle);
        fragmentManager.replace(R.id.mainLayout, permissionDetailsFragment);
        fragmentManager.commit();
    }

    /**
     * A condition that always answers true keeps the splash screen up until another condition
     * replaces it.
     */
    private void keepSplashScreen(SplashScreen splashScreen) {
        splashScreen.setKeepOnScreenCondition(new SplashScreen.KeepOnScreenCondition() {
            @Override
            public boolean shouldKeepOnScreen() {
                return true;
            }
        });
    }

    private void delayCancleSplashScreen(SplashScreen splashScreen) {
        // After 3000 ms on the main looper, this swaps in a condition that returns false, letting
        // the splash screen go.
        Handler handler = new Handler(getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                splashScreen.setKeepOnScreenCondition(new SplashScreen.KeepOnScreenCondition() {
                    @Override
                    public boolean shouldKeepOnScreen() {
                        return false;
                    }
                });
            }
        }, 3000);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PermissionManager.GET_ALL_PERMISSIONS_REQUEST_CODE) {
            List<String> list = new ArrayList<>();
            // permissions and grantResults are parallel arrays, so index i names the permission
            // whose result is tested.
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    list.add(permissions[i]);
                }
            }

            if (!list.isEmpty()) {
                String info = "未获取到权限：";
                // The check runs on the joined text. If WRITE_EXTERNAL_STORAGE is among the
                // denials, the toast appears only below Q. For example, denying it together with
                // CAMERA on Android 11 shows nothing.
                if (Arrays.toString(list.toArray()).contains("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        Toast.makeText(this, info + Arrays.toString(list.toArray()), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, info + Arrays.toString(list.toArray()), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        View v = getWindow().getDecorView();
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) v.getLayoutParams();
        // Lets touches outside this window pass to the windows behind it.
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP|Gravity.START;
        params.x = 0;
        params.y = 0;
        // Pushes the changed params so the attached window takes them.
        getWindowManager().updateViewLayout(v, params);
    }
}
