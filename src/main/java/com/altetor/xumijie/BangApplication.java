package com.altetor.xumijie;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.altetor.gglibrary.crash.CrashHandler;
import com.altetor.gglibrary.system.ContextHolder;
import com.altetor.xumijie.android.accessibility.util.PrefsHelper;
import com.altetor.xumijie.broadcast.ConfigurationChangeReceiver;

import org.litepal.LitePal;

/**
 * Sets up at process start what the rest of the app reads: the context holder, the crash log,
 * the database, the accessibility manager's flags (read by the boot and alarm receivers) and the
 * orientation events. Also gives worker threads a way onto the main thread.
 */
public class BangApplication extends Application {
    private static Application instance;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ContextHolder.init(this);
        CrashHandler.getInstance().init(getApplicationContext(), this);
        LitePal.initialize(this);
        PrefsHelper.init(this, getString(R.string.accessibility_manager_sharedpreference_name));
        // A manifest receiver never gets this broadcast; it has to be registered at run time.
        registerReceiver(new ConfigurationChangeReceiver(), new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
    }

    /** Always queues the task on the main thread, also when called from it. */
    public static void postToMain(Runnable task) {
        mainHandler.post(task);
    }

    /** Runs the task now when on the main thread, otherwise queues it there. */
    public static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    public static void showToast(String text) {
        runOnMainThread(() -> Toast.makeText(instance, text, Toast.LENGTH_SHORT).show());
    }
}
