/*
 * Keeps a thin, transparent overlay strip on screen as a Service, so that NavigationBarView can
 * detect system-bar changes through its own size. onStartCommand runs start(), which marks the
 * service as running in preferences, adds the strip (20 pixels wide and full height) and then
 * registers for events. onDestroy or an uncaught exception runs end(), which undoes these steps in
 * the same order. While the service is registered, orientation messages from the event bus flip
 * the strip between a vertical bar and a horizontal bar. Because the flag is stored in
 * preferences, other code can call isRuning to check the service without binding to it.
 */
package com.altetor.gglibrary.screen;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.WindowManager;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.system.PreferenceUtils;
import com.altetor.gglibrary.window.OverlayParams;
import com.altetor.gglibrary.window.SafeWindowManager;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NavigationBarMonitor extends Service implements Thread.UncaughtExceptionHandler
{

    private final static String TAG = NavigationBarMonitor.class.getSimpleName();
    private NavigationBarView mNavigationMonitorView;
    /**
     * Thickness in pixels of the strip's short side. It is used both when the strip is added and
     * when it is laid out again after an orientation change.
     */
    private final static int VIEWLENGTH = 20;
    private static final String	SERVICE_RUNNING_SAVE_STATE_KEY = "service_running_save_state_key";

    /**
     * The view is created once and reused by later calls. NOT_TOUCH_MODAL lets touches outside the
     * strip reach the windows behind it, and NOT_FOCUSABLE keeps key input away from the strip.
     */
    private void addMonitorViewOnScreen()
    {
        if(mNavigationMonitorView == null)
            mNavigationMonitorView = new NavigationBarView(this);
        WindowManager.LayoutParams params = OverlayParams.createOverlayParams();
        params.flags|= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.flags|= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.width=VIEWLENGTH;
        params.height=WindowManager.LayoutParams.MATCH_PARENT;
        SafeWindowManager.getDefaultInstance().addView(mNavigationMonitorView, params);
    }

    private void end()
    {
        saveRunningState(false);
        removeMonitorViewFromScreen();
        EventMessage.unregister(this);
    }

    /**
     * Reads the flag written by start() and end(), and returns false if it was never set. The cast
     * works because a Boolean default makes PreferenceUtils.get return a Boolean.
     */
    public static boolean isRuning(Context context)
    {
        return (boolean) PreferenceUtils.get(context, SERVICE_RUNNING_SAVE_STATE_KEY, false);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind, so the service is only ever started.
        return null;
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        end();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    private void removeMonitorViewFromScreen ()
    {
        SafeWindowManager.getDefaultInstance().removeViewImmediate(mNavigationMonitorView);
    }

    private void saveRunningState(boolean state)
    {
        PreferenceUtils.put(this, SERVICE_RUNNING_SAVE_STATE_KEY, state);
    }

    /**
     * Event registration comes last, after the view has been created, so onReceiveMsg never finds
     * a null view.
     */
    private void start()
    {
        saveRunningState(true);
        addMonitorViewOnScreen();
        EventMessage.register(this);	//注册事件总线
    }

    /**
     * Layout params are null while the view is not attached, and in that case nothing changes. The
     * landscape message gives a full-width bar 20 pixels tall, and any other message gives the
     * 20-pixel-wide, full-height bar.
     */
    private void updateMonitorViewFromScreen(String message)
    {
        WindowManager.LayoutParams params  = (WindowManager.LayoutParams) mNavigationMonitorView.getLayoutParams();
        if(params != null)
        {
            if("orientationChanged_Landscape".equals(message))
            {
                params.width=WindowManager.LayoutParams.MATCH_PARENT;
                params.height=VIEWLENGTH;
            }else{
                params.width=VIEWLENGTH;
                params.height=WindowManager.LayoutParams.MATCH_PARENT;
            }
            SafeWindowManager.getDefaultInstance().updateViewLayout(mNavigationMonitorView,  params);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(EventMessage message)
    {
        // Only the two orientation strings get through. The single | evaluates both equals calls,
        // which have no side effects.
        if("orientationChanged_Landscape".equals(message.getMessage()) | "orientationChanged_Portrait".equals(message.getMessage()))
        {
            updateMonitorViewFromScreen(message.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //注册事件总线
        start();
        // start() runs on every start request, not only the first. The return value is Service's
        // default start mode, taken from super.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // The stack trace goes through LogUtils.e, which also shows it as a toast. The service
        // then tears down in the same way onDestroy does.
        LogUtils.e(TAG, LogUtils.getStackTrace(e));
        end();
    }

}
