/*
 * Runs as the notification listener that removes status-bar notifications after a delay or at set
 * clock times, and hands all timing to a NotificationController it creates when the listener
 * connects. On connect it resolves the storage path, registers for EventMessage events, and
 * replays every active notification through the same path as a newly posted one: save a serialized
 * record, then try a delayed removal and a timed removal. Settings changes arrive as EventMessage
 * strings in onReceiveMsg, which cancel the matching tasks in the controller and rebuild them from
 * the active notifications. Disconnect unregisters, releases the controller and resets the path,
 * so connect must run before any event handler uses the controller.
 */
package com.altetor.noticemanager.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.file.FileUtil;
import com.altetor.gglibrary.system.LogUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class NoticeManagerMonitor extends NotificationListenerService {
    private static final String TAG = "NoticeTAG:" + NoticeManagerMonitor.class.getSimpleName();
    private boolean isConnected = false;
    /**
     * Holds a controller only between connect and disconnect; every event handler dereferences it.
     */
    private NotificationController mControler;
    private String mDataPath = "*/*";

    /**
     * Arg1 is the package and arg2 its previous delay. Tasks for that package created with that
     * delay are dropped first, because postDelayedRemoval skips any key already in its map. Flags
     * are then reloaded from the database so the repost uses the new per-app delay.
     */
    private void customDelayTimeChanged(EventMessage eventMessage) {
        LogUtils.log(TAG, "custom包名:" + eventMessage.getStringArg1());
        LogUtils.log(TAG, "custom当前延迟时间:" + eventMessage.getStringArg2());
        LogUtils.log(TAG, "custom修改后延迟时间:" + eventMessage.getStringArg3());
        // 移除该应用对应的延迟删除记录，重新设置延迟删除
        mControler.removeCustomDelay(eventMessage.getStringArg1(), eventMessage.getStringArg2());
        mControler.reloadFlags();
        StatusBarNotification[] statusBarNotifications = getActiveNotifications();
        LogUtils.log(TAG, "custom statusBarNotifications length:" + statusBarNotifications.length);
        // Only notifications whose package equals arg1 are reposted; delayRemovalForPackage passes
        // over the rest.
        for (StatusBarNotification sbn : statusBarNotifications) {
            // 延迟删除
            mControler.delayRemovalForPackage(sbn, eventMessage.getStringArg1());
        }

    }

    /**
     * Arg3 selects the mode: "add" drops every scheduled task of the package, and "reduce" drops
     * only tasks whose time string matches arg2 formatted as H:mm. Any other value drops nothing.
     * The package's active notifications are then rescheduled, and only keys with no remaining
     * task get a new one.
     */
    private void customScheduledTimeChanged(EventMessage eventMessage) {
        LogUtils.log(TAG, "Scheduled custom 包名:" + eventMessage.getStringArg1());
        LogUtils.log(TAG, "Scheduled cusrom 定时时间:" + eventMessage.getStringArg2());

        String pkgName = eventMessage.getStringArg1();

        // 如果是增加定时，则取消该应用所有的定时记录
        if ("add".contentEquals(eventMessage.getStringArg3())) {
            LogUtils.log(TAG, "Scheduled删除或增加标志:" + eventMessage.getStringArg3());
            mControler.removeScheduledForPackage(pkgName, null);
        }
        // 如果是减少定时，则根据其中的定时删除记录
        else if ("reduce".contentEquals(eventMessage.getStringArg3())) {
            LogUtils.log(TAG, "Scheduled删除或增加标志:" + eventMessage.getStringArg3());
            mControler.removeScheduledForPackage(pkgName, eventMessage.getStringArg2());
        }

        // 重置定时删除
        StatusBarNotification[] statusBarNotifications = getActiveNotifications();
        for (StatusBarNotification mSBN : statusBarNotifications) {
            mControler.scheduleForPackage(mSBN, eventMessage.getStringArg1());
        }
    }

    /**
     * Closing per-app mode cancels only tasks created with isGlobal false, in both the delay map
     * and the schedule map; global tasks stay pending.
     */
    private void customStateClose(EventMessage eventMessage) {
        try {
            mControler.removeDelayedTasks(false);
            mControler.cancelScheduledTasks(false);
        } catch (Exception e) {
            LogUtils.log(TAG,LogUtils.getStackTrace(e));
        }
    }

    /**
     * Replays all active notifications so tasks are built from the per-app settings now stored.
     */
    private void customStateOpen(EventMessage eventMessage) {
        doWhenListenerConnected();

    }

    /**
     * Feeds every active notification through the posted path. The controller does not add a
     * second task for a key it already tracks, but the record is saved again on each call.
     */
    private void doWhenListenerConnected() {
        StatusBarNotification[] statusBarNoticeArray = getActiveNotifications();
        for (StatusBarNotification hisSbn : statusBarNoticeArray) {
            doWhenStatusBarNotificationPosted(hisSbn);
        }
    }

    /**
     * The record is written before the removal tasks are set up. Both removal attempts run
     * independently of each other, and each returns false when its mode is off or a task already
     * exists for the key.
     */
    private void doWhenStatusBarNotificationPosted(final StatusBarNotification sbn) {
        mControler.saveSerializedRecord(sbn,mDataPath);

        LogUtils.log(TAG, "包名：" + sbn.getPackageName());
        // 延迟删除
        boolean result = mControler.postDelayedRemoval(sbn);
        LogUtils.log(TAG, "设置延迟删除结果：" + result);
        // 定时删除
        boolean timedRemovalResult = mControler.scheduledTimedRemoval(sbn);
        LogUtils.log(TAG, "设置定时删除结果：" + timedRemovalResult);
    }

    /**
     * The platform calls this for every removal reason. Dropping both tasks for the key lets a
     * later posting with the same key get fresh tasks.
     */
    private void doWhenStatusBarNotificationRemoved(final StatusBarNotification sbn) {
        // 延迟删除
        mControler.cancelDelayedRemoval(sbn);
        // 定时删除
        mControler.cancelScheduledRemoval(sbn);
    }

    /**
     * Only global delay tasks are cancelled; per-app ones remain and are not duplicated, since
     * postDelayedRemoval skips tracked keys. New tasks read the delay again from
     * SharedPreferences.
     */
    private void globalDelayTimeChanged(EventMessage eventMessage) {
        try {
            // 全局时间改变后由当前的所有记录集重新创建异步任务等待删除通知
            mControler.removeDelayedTasks(true);
            StatusBarNotification[] statusBarNoticesArray = getActiveNotifications();
            for (StatusBarNotification hisSbn : statusBarNoticesArray) {
                // 序列化对象
                mControler.saveSerializedRecord(hisSbn,mDataPath);
                mControler.postDelayedRemoval(hisSbn);
            }
        } catch (Exception e) {
            LogUtils.log(TAG,LogUtils.getStackTrace(e));
        }
    }

    /**
     * Same rebuild as the delay case, for timed removal; each notification causes the global
     * time-list file to be read again.
     */
    private void globalScheduledTimeChanged(EventMessage eventMessage) {
        // 全局的定时时间改变后由当前的所有记录集重新创建异步任务等待删除通知
        mControler.cancelScheduledTasks(true);
        StatusBarNotification[] statusBarNoticesArray = getActiveNotifications();
        for (StatusBarNotification hisSbn : statusBarNoticesArray) {
            // 序列化对象
            mControler.saveSerializedRecord(hisSbn,mDataPath);
            mControler.scheduledTimedRemoval(hisSbn);
        }
    }

    /**
     * Closing global mode cancels only tasks created with isGlobal true, in both maps.
     */
    private void globalStateClose(EventMessage eventMessage) {
        try {
            mControler.removeDelayedTasks(true);
            mControler.cancelScheduledTasks(true);
        } catch (Exception e) {
            LogUtils.log(TAG,LogUtils.getStackTrace(e));
        }
    }

    /**
     * Works only while connected, since the replay needs the controller and the active
     * notifications.
     */
    private void globalStateOpen(EventMessage eventMessage) {
        // 全局设置打开 模拟开关监听服务，获取最新时间申请删除
        doWhenListenerConnected();
    }

    // 初始化服务
    private void initWhenListenerConnected() {
        // 设置存储路径
        setPath();
        // 订阅事件
        EventMessage.register(this);
        // The null check keeps an existing controller if init runs again; registration here pairs
        // with the unregister in recyleWhenListenerDisconnected.
        if (mControler == null) {
            mControler = new NotificationController(this);
        }
        LogUtils.log(TAG, "initWhenListenerConnected");
    }

    private void setPath() {
        // Called from both onStartCommand and connect; the sentinel check keeps an already
        // resolved path unchanged.
        if (mDataPath.equals("*/*")) {
            mDataPath = FileUtil.combinePath(FileUtil.getStorageDirectory(this),"tongzhidata");
        }
    }

    /**
     * Before Android N there is no rebind request, so the listener component is disabled and
     * re-enabled to make the system bind it again; DONT_KILL_APP keeps the process running. On N
     * and later it does nothing.
     */
    public static void toggleNotificationListenerService(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            PackageManager pm = context.getPackageManager();
            ComponentName cn = new ComponentName(context, NoticeManagerMonitor.class);
            // It will disable the component and then reenable it immediately
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                    PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * On N and later this asks the system to rebind this listener by component; earlier versions
     * need toggleNotificationListenerService instead.
     */
    public static void tryReconnectService(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ComponentName thisComponent = new ComponentName(context, NoticeManagerMonitor.class);
            requestRebind(thisComponent);
        }
    }

    @Override
    public StatusBarNotification[] getActiveNotifications() {
        return super.getActiveNotifications();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        LogUtils.log(TAG, "onListenerConnected");
        // Initialization must come before the replay, because the replay uses the controller and
        // the data path.
        isConnected = true;
        // 初始化操作
        initWhenListenerConnected();
        // 获取当前存在系统中的所有的通知记录，并设置定时任务
        doWhenListenerConnected();
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        isConnected = false;
        // 释放资源
        recyleWhenListenerDisconnected();
    }


    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        // Each new or updated notification gets its record saved and both removal kinds attempted.
        doWhenStatusBarNotificationPosted(sbn);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn, RankingMap rankingMap) {
        super.onNotificationRemoved(sbn, rankingMap);

        LogUtils.log(TAG, sbn.getPackageName() + "的通知在面板上被手动清除");
        doWhenStatusBarNotificationRemoved(sbn);
    }

    /**
     * EventBus delivers this on a background thread, while controller tasks run on the main
     * looper. The message strings are distinct, so at most one handler runs per event, and unknown
     * messages are ignored.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onReceiveMsg(EventMessage event) {
        // stop service
        if ("message_noticemanager_stop_service".equals(event.getMessage())) {
            stopSelf();
        }
        // 全局设置 打开
        if ("message_noticemanager_global_state_open".equals(event.getMessage())) {
            LogUtils.log(TAG, "thread:" + Thread.currentThread().getName());
            globalStateOpen(event);
        }
        // 全局设置 关闭
        if ("message_noticemanager_global_state_close".equals(event.getMessage())) {
            globalStateClose(event);
            LogUtils.log(TAG, "thread:" + Thread.currentThread().getName());
        }
        // 全局设置中 延迟时间改变
        if ("message_noticemanager_global_delaytime_changed".equals(event.getMessage())) {
            globalDelayTimeChanged(event);
        }
        // 全局设置中 定时时间改变
        if ("message_noticemanager_global_scheduledtime_changed".equals(event.getMessage())) {
            globalScheduledTimeChanged(event);
        }
        // 独立设置开
        if ("message_noticemanager_custom_state_open".equals(event.getMessage())) {
            customStateOpen(event);
        }
        // 独立设置关
        if ("message_noticemanager_custom_state_close".equals(event.getMessage())) {
            customStateClose(event);
        }
        // 独立设置中某个的延迟时间改变
        if ("message_noticemanager_app_delaytime_changed".equals(event.getMessage())) {
            customDelayTimeChanged(event);
        }

        // 独立设置中某个的定时时间改变
        if ("message_noticemanager_app_scheduledtime_changed".equals(event.getMessage())) {
            customScheduledTimeChanged(event);
        }

    }

    /**
     * Resolves the path if it is not yet set; the start mode returned is the base class's.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 设置存储路径
        setPath();
        LogUtils.log(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Undoes initWhenListenerConnected. The controller's pending delay tasks and posted callbacks
     * are released before the reference is dropped, and the path returns to the sentinel so the
     * next connect resolves it again.
     */
    public void recyleWhenListenerDisconnected() {
        EventMessage.unregister(this);
        // 释放控制类资源
        if (mControler != null) {
            mControler.release();
            mControler = null;
        }
        mDataPath = "*/*";
    }
}
