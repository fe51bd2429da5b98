/*
 * Background service that owns a single ScreenDetectionProcesser and forwards event-bus messages
 * to it. Window-state changes trigger the visibility check, and orientation messages trigger a new
 * detection followed by a direction update. Until onStartCommand has built the processer, every
 * message is ignored.
 */
package com.altetor.xumijie.service.accessibility.processer.screendetection;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.system.ContextHolder;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScreenDetectionService extends Service {
    private static final String TAG = ScreenDetectionService.class.getSimpleName();
    /**
     * Built at most once, and only when a context is available at start time.
     */
    private ScreenDetectionProcesser screenDetectionProcesser;

    //初始化监听器
    private void init() {

        Context context = ContextHolder.getInstance().getActivityContext();
        // A null context leaves the processer unset; a later start command tries again.
        if (context != null && screenDetectionProcesser == null) {
            screenDetectionProcesser = new ScreenDetectionProcesser(context);
        }
    }


    @Override
    public void onCreate() {
        super.onCreate();
        EventMessage.register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventMessage.unregister(this);
    }

    /**
     * 接收通知消息
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onReceiveMsg(EventMessage msg) {

        //窗口变动的消息
        if (msg.getCode() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED && screenDetectionProcesser != null) {
            // Runs on the event bus's background delivery thread, so the window scan stays off the
            // main thread.
            screenDetectionProcesser.isNavigationBarShowing();

            Log.d(TAG, "窗口变动");
        }

        if ("orientationChanged_Landscape".equals(msg.getMessage())) {
            if (screenDetectionProcesser != null) {
                Log.d(TAG, "横向");
                // Detection runs before the direction is stored, so it uses the explicit 1 while
                // later visibility checks pick up the stored value.
                screenDetectionProcesser.detecteNavigationBar(1);
                screenDetectionProcesser.setScreenDerection(1);

            }
        }

        if ("orientationChanged_Portrait".equals(msg.getMessage())) {
            if (screenDetectionProcesser != null) {
                Log.d(TAG, "纵向");
                screenDetectionProcesser.detecteNavigationBar(0);
                screenDetectionProcesser.setScreenDerection(0);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command retries creation, but an existing processer is kept.
        init();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it is only started.
        return null;
    }

}
