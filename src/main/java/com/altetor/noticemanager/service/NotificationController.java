/*
 * Holds the timers that remove notifications for the listener service: either a delay after
 * posting, or the nearest of a list of clock times. Each timer is a DelayedRemovalTask posted on a
 * Handler bound to the service's main looper. It is stored under the notification key in one of
 * two maps, one for delays and one for clock times, so each key has at most one task of each kind.
 * The mode comes from SharedPreferences: global on with per-app off uses shared settings, while
 * the reverse uses per-app LitePal rows and per-package time files; any other combination
 * schedules nothing. Cancel methods remove the callback and the map entry together, and a task
 * removes its own entry when it runs.
 */
package com.altetor.noticemanager.service;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.Html;
import android.text.SpannableString;
import android.util.Log;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.altetor.gglibrary.file.FileUtil;
import com.altetor.gglibrary.storage.ListStorage;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.system.TimeUtils;
import com.altetor.noticemanager.NotificationFlagData;
import com.altetor.noticemanager.NotificationInfo;

import app.common.PrefKeys;

import com.google.common.collect.Lists;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadFactory;

import org.litepal.LitePal;

/**
 * Also serves as the uncaught-exception handler set on threads from its thread factory; that
 * handler's body is empty.
 */
public class NotificationController implements Thread.UncaughtExceptionHandler {

    /**
     * Per-app settings rows, read in ensureInitialized and reloadFlags; null after release.
     */
    private ArrayList<NotificationFlagData> notificationFlags;
    /**
     * Both maps are keyed by StatusBarNotification.getKey(); delayedTasks holds type 0 tasks and
     * scheduledTasks holds type 1 tasks.
     */
    private HashMap<String, DelayedRemovalTask> delayedTasks, scheduledTasks;
    /**
     * Bound to the service's main looper, so every task runs on the main thread; it stays null if
     * that looper is null.
     */
    private Handler handler;
    private NotificationListenerService listenerService;

    private static final String logTag = "NoticeTAG:" + NotificationController.class.getSimpleName();
    private ThreadFactory threadFactory;

    public NotificationController(NotificationListenerService service) {
        this.listenerService = service;
        ensureInitialized();
    }

    /**
     * Scans the whole list and returns the last matching index, or -1 when no row has the package.
     */
    private int indexOfPackage(String pkgName) {
        int pos = -1;
        for (int i = 0; i < notificationFlags.size(); i++) {
            if (notificationFlags.get(i).getPackageName().contentEquals(pkgName)) {
                pos = i;
            }
        }
        return pos;
    }

    /**
     * Title and text extras that are SpannableString are converted to HTML strings, using
     * per-paragraph line mode on N and later, and flagged as not plain. Any other object,
     * including a plain String, passes through unchanged with its flag left true.
     */
    private NotificationInfo buildRecord(StatusBarNotification sbn) {

        Object titleObj = sbn.getNotification().extras.get(Notification.EXTRA_TITLE);
        Object contentObj = sbn.getNotification().extras.get(Notification.EXTRA_TEXT);
        boolean titleIsNormalTextStr = true, contentIsNormalTextStr = true;
        if (titleObj instanceof SpannableString) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                titleObj = Html.toHtml((SpannableString) titleObj, Html.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL);
            } else {
                titleObj = Html.toHtml((SpannableString) titleObj);
            }
            titleIsNormalTextStr = false;
        }

        if (contentObj instanceof SpannableString) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                contentObj = Html.toHtml((SpannableString) contentObj, Html.TO_HTML_PARAGRAPH_LINES_INDIVIDUAL);
            } else {
                contentObj = Html.toHtml((SpannableString) contentObj);
            }
            contentIsNormalTextStr = false;
        }

        return new NotificationInfo(sbn.getPackageName(), sbn.getKey(), sbn.getTag(), sbn.getGroupKey(),
                sbn.getId(), sbn.getPostTime(), sbn.isClearable(), titleObj, contentObj,
                titleIsNormalTextStr, contentIsNormalTextStr);

    }

    /**
     * Returns {delay in ms, index into timeList} for the next entry after now, wrapping to the
     * earliest entry's next-day time when all have passed, or null when the list is empty. Entries
     * must split on ":" into two integers, or parsing throws. Example: entries converted to 8:00
     * and 20:30 of the current day with the clock at 12:00 give {30600000, 1}; at 21:00 none lies
     * ahead, so the next-day 8:00 gives {39600000, 0}.
     */
    private long[] nearestScheduledTime(ArrayList<String> timeList) {
        ArrayList<Long> milliSecs = new ArrayList<>(timeList.size());
        String[] splited;
        for (String timestr : timeList) {
            splited = timestr.split(":");
            milliSecs.add(TimeUtils.getTodayTimeMillis(Integer.parseInt(splited[0]), Integer.parseInt(splited[1])));
        }
        // 将集合中的时间戳按照从小到大排序
        ArrayList<Long> sortedList = TimeUtils.sortAscending(milliSecs);
        // 如果数组里面有数据的话才进行设定
        if (sortedList.size() <= 0 && milliSecs.size() <= 0) {
            return null;
        }
        // Looks up the earliest value in the unsorted list so the index also fits timeList; with
        // duplicate times, indexOf gives the first.
        int oldesPos = milliSecs.indexOf(sortedList.get(0));
        // 当前系统时间戳
        long currentTimeMilis = Calendar.getInstance().getTimeInMillis();
        int position = -1;
        for (int i = 0; i < sortedList.size(); i++) {
            if (sortedList.get(i) > currentTimeMilis) {
                position = i;
                break;
            }
        }
        long initialDelay = 0;
        int scheduledPos = -1;
        if (position > -1) {
            initialDelay = sortedList.get(position);
            scheduledPos = milliSecs.indexOf(sortedList.get(position));
        } else {
            splited = timeList.get(oldesPos).split(":");
            initialDelay = TimeUtils.getNextDayTimeMillis(Integer.parseInt(splited[0]),
                    Integer.parseInt(splited[1]));
            scheduledPos = milliSecs.indexOf(sortedList.get(0));
        }
        // Turns the absolute target into a delay; a target at or before now gives 0, so the task
        // runs at once.
        initialDelay = (initialDelay > currentTimeMilis) ? (initialDelay - currentTimeMilis) : 0;
        return new long[]{initialDelay, scheduledPos};
    }

    /**
     * Creates only the members that are still null, so repeated calls keep existing maps and
     * tasks. The thread factory makes daemon threads named noticeManagerMonitor-pool-N that use
     * this object as their uncaught-exception handler.
     */
    private void ensureInitialized() {
        if (notificationFlags == null) {
            // 查询数据库
            notificationFlags = (ArrayList<NotificationFlagData>) LitePal
                    .findAll(NotificationFlagData.class);
        }
        if (delayedTasks == null) {
            delayedTasks = new HashMap<>();
        }
        if (scheduledTasks == null) {
            scheduledTasks = new HashMap<>();
        }

        if (handler == null) {
            // 获取服务所在线程的Looper
            Looper mainLooper = listenerService.getMainLooper();
            if (mainLooper != null) {
                handler = new Handler(mainLooper);
            }
        }
        if (threadFactory == null) {
            threadFactory = new ThreadFactoryBuilder()
                    .setDaemon(true)
                    .setNameFormat("noticeManagerMonitor-pool-%d")
                    .setUncaughtExceptionHandler(this)
                    .build();
        }
    }

    /**
     * 由于多个地方执行定时任务，所以将这段代码抽出来
     */
    private void scheduleTimeTask(ArrayList<String> timeArray,
                                  StatusBarNotification sbn,
                                  String pkgName,
                                  boolean isGlobal) {
        // Posts a single type 1 task for the nearest time only. The task carries the chosen list
        // entry as timeStr so removeScheduledForPackage can match it later. Once the task has run,
        // its map entry is gone, so a later scheduledTimedRemoval for the same key can pick the
        // next time.
        LogUtils.log(logTag, "scheduled packageName:" + sbn.getPackageName());
        // 获取数组中离当前最近的时间已经到时间差(应用启动时长)
        long[] recentTimeInTimeList = nearestScheduledTime(timeArray);
        if (recentTimeInTimeList == null) {
            LogUtils.log(logTag, "Scheduled RecentTimeInTimeList result is null");
            return;
        }
        long initialDelay = recentTimeInTimeList[0];
        int scheduledPos = (int) recentTimeInTimeList[1];
        LogUtils.log(logTag, "scheduled position:" + scheduledPos);
        LogUtils.log(logTag, "initialDelay:" + initialDelay);
        // Checks the position before it is used as an index into timeArray.
        if ((scheduledPos < 0) | (scheduledPos >= timeArray.size())) {
            return;
        }
        String scheduledTimeStr = timeArray.get(scheduledPos);
        LogUtils.log(logTag, "scheduledTimeStr:" + scheduledTimeStr);
        DelayedRemovalTask scheduledDeletionRunnable = new DelayedRemovalTask(sbn, sbn.getKey(),
                scheduledTimeStr,
                pkgName, 1, isGlobal);
        // The delay is relative to now; storing by notification key lets cancelScheduledRemoval
        // find the task.
        handler.postDelayed(scheduledDeletionRunnable, initialDelay);
        scheduledTasks.put(sbn.getKey(), scheduledDeletionRunnable);
    }

    /**
     * Returns true only when a delay task was posted. Global mode uses the shared delay in ms and
     * stores its decimal string as timeStr (5000 gives "5000"). Per-app mode uses the package's
     * row and stores TimeUtils.formatTime of the delay, the form removeCustomDelay compares
     * against. These cases give false: a key already tracked, a null map after release, both modes
     * on or both off, or a package with no row.
     */
    public boolean postDelayedRemoval(final StatusBarNotification sbn) {
        if (delayedTasks != null && !delayedTasks.containsKey(sbn.getKey())) {
            SharedPreferences sharedPref = listenerService.getSharedPreferences(
                    "NoticeManager_SharedPreferences", Context.MODE_PRIVATE);
            boolean isGlobalOpen = sharedPref.getBoolean(
                    listenerService.getString(PrefKeys.globalKey), false);
            boolean isCustomOpen = sharedPref.getBoolean(
                    listenerService.getString(PrefKeys.customKey), false);
            if (isGlobalOpen && !isCustomOpen) {
                long delayTime = sharedPref.getLong(
                        listenerService.getString(PrefKeys.delayTimeKey), 0);
                // 延迟时间
                String delayTimeStr = String.valueOf(delayTime);
                LogUtils.log(logTag, "delayTimeStr:" + delayTimeStr);
                // A stored global delay of 0, which is also the default when the key is absent,
                // means no delay task.
                if (!"0".contentEquals(delayTimeStr)) {
                    DelayedRemovalTask delayedRemovalRunnable = new DelayedRemovalTask(sbn, sbn.getKey(),
                            delayTimeStr, "all_app", 0, true);
                    handler.postDelayed(delayedRemovalRunnable, delayTime);
                    LogUtils.log(logTag, "postDelayed:" + delayTime);
                    delayedTasks.put(sbn.getKey(), delayedRemovalRunnable);
                    return true;
                }

            }
            if (!isGlobalOpen && isCustomOpen) {
                String pkgName = sbn.getPackageName();
                int pkgPos = indexOfPackage(pkgName);
                LogUtils.log(logTag, "custom packageName position:" + pkgPos);
                // 说明数据库中有这个应用
                if (pkgPos != -1) {
                    long delayTime = notificationFlags.get(pkgPos).getDelayClearTime();
                    String delayTimeStr = TimeUtils.formatTime(delayTime);
                    LogUtils.log(logTag, "custom delayTimeStr:" + delayTimeStr);
                    DelayedRemovalTask delayedRemovalRunnable = new DelayedRemovalTask(sbn, sbn.getKey(),
                            delayTimeStr, pkgName, 0, false);
                    handler.postDelayed(delayedRemovalRunnable, delayTime);
                    delayedTasks.put(sbn.getKey(), delayedRemovalRunnable);
                    return true;
                }
            }
            // 没有开启延迟删除
            return false;
        } else {
            return false;
        }
    }

    /**
     * Used when one package's settings change; notifications of other packages are skipped.
     */
    public void delayRemovalForPackage(StatusBarNotification sbn, String pkgName) {
        if (sbn.getPackageName().contentEquals(pkgName)) {
            postDelayedRemoval(sbn);
            LogUtils.log(logTag, "delaytime sbn.getPackageName():" + sbn.getPackageName());
        }
    }

    /**
     * 释放资源
     */
    public void release() {
        // removeCallbacksAndMessages(null) removes every callback this handler posted, covering
        // tasks from both maps. delayedTasks, handler and notificationFlags become null, while
        // scheduledTasks keeps its entries.
        if (delayedTasks != null) {
            delayedTasks.clear();
            delayedTasks = null;
        }
        if (handler != null) handler.removeCallbacksAndMessages(null);
        handler = null;
        notificationFlags = null;
    }

    public void cancelDelayedRemoval(final StatusBarNotification sbn) {
        // 获取任务
        final String taskKey = sbn.getKey();
        // A key with no task is a no-op; delayedTasks must be non-null when this is called.
        if (delayedTasks.containsKey(taskKey)) {
            final DelayedRemovalTask task = delayedTasks.get(taskKey);
            if (handler != null && task != null) {
                handler.removeCallbacks(task);
            }
            delayedTasks.remove(taskKey);
        }
    }

    /**
     * 根据包名，移除未执行的任务
     */
    public void removeCustomDelay(String pkgName, String timeStr) {
        // A null timeStr drops every delay task of the package. Otherwise only tasks whose timeStr
        // equals TimeUtils.formatTime of the parsed value match, which is the form per-app tasks
        // get in postDelayedRemoval. Global tasks carry the package "all_app", so only that name
        // matches them.
        if (delayedTasks == null) {
            return;
        }
        // 复制一份键集合，这样才能同时遍历和移除
        List<String> keys = Lists.newArrayList(delayedTasks.keySet());
        DelayedRemovalTask removalTask;
        for (String key : keys) {
            removalTask = delayedTasks.get(key);
            if (removalTask != null && pkgName.contentEquals(removalTask.getPackageName())) {
                LogUtils.log(logTag, "custom 移除延迟 timeStr:" + pkgName + "/" + timeStr);
                LogUtils.log(logTag, "custom 移除延迟 getmTimeStr:" + pkgName + "/" + removalTask.getTimeStr());
                if (null == timeStr) {
                    handler.removeCallbacks(removalTask);
                    delayedTasks.remove(key);
                    LogUtils.log(logTag, "custom 移除延迟timeStr is null:" + pkgName + "/" + timeStr);
                    continue;
                }
                // A non-numeric timeStr makes Long.valueOf throw NumberFormatException out of the
                // loop.
                if (TimeUtils.formatTime(Long.valueOf(timeStr)).contentEquals(removalTask.getTimeStr())) {
                    handler.removeCallbacks(removalTask);
                    delayedTasks.remove(key);
                    LogUtils.log(logTag, "custom 移除延迟 timeStr not null:" + pkgName + "/" + timeStr);
                }
            }
        }
    }


    /**
     * Tasks are split by the isGlobal flag they were created with: true matches global-mode tasks,
     * false matches per-app ones.
     */
    public void removeDelayedTasks(boolean isGlobal) {
        if (delayedTasks == null) {
            return;
        }
        // 复制一份键集合，这样才能同时遍历和移除
        List<String> keys = Lists.newArrayList(delayedTasks.keySet());
        DelayedRemovalTask removalTask;
        for (String key : keys) {
            removalTask = delayedTasks.get(key);
            if (removalTask != null && removalTask.isGlobal() == isGlobal) {
                handler.removeCallbacks(removalTask);
                delayedTasks.remove(key);
            }
        }
    }

    /**
     * 取消该通知的定时删除任务
     */
    public void cancelScheduledRemoval(final StatusBarNotification mSBN) {
        // 获取任务
        final String mtaskKey = mSBN.getKey();
        // Mirrors cancelDelayedRemoval for the scheduled map; scheduledTasks must be non-null.
        if (scheduledTasks.containsKey(mtaskKey)) {
            final DelayedRemovalTask task = scheduledTasks.get(mtaskKey);
            if (handler != null && task != null) {
                handler.removeCallbacks(task);
            }
            scheduledTasks.remove(mtaskKey);
        }
    }

    /**
     * 根据包名，为当前期待删除的包名取消Schedule设置的延迟取消
     *
     * @param pkgname 包名
     */
    public void removeScheduledForPackage(String pkgname, String timeStr) {
        // A given timeStr is read as epoch ms and formatted as "H:mm" in the default time zone,
        // without a leading zero on the hour, then compared with the task's list entry. For
        // example, a value at 8:05 gives "8:05", which matches an entry "8:05" but not "08:05". A
        // null timeStr removes every scheduled task of the package.
        if (scheduledTasks == null) {
            return;
        }
        // 复制一份键集合，这样才能同时遍历和移除
        List<String> keys = Lists.newArrayList(scheduledTasks.keySet());
        DelayedRemovalTask schedluedDeletionRunnable;
        for (String key : keys) {
            schedluedDeletionRunnable = scheduledTasks.get(key);
            if (schedluedDeletionRunnable != null &&
                    pkgname.contentEquals(schedluedDeletionRunnable.getPackageName())) {
                LogUtils.log(logTag, "Schedule custom 移除定时--schedluedDeletionRunnable.getmTimeStr():" +
                        schedluedDeletionRunnable.getTimeStr());
                LogUtils.log(logTag, "Schedule custom 移除定时--timeStr:" +
                        timeStr);
                if (null == timeStr) {
                    handler.removeCallbacks(schedluedDeletionRunnable);
                    scheduledTasks.remove(key);
                    LogUtils.log(logTag, "Schedule custom 移除定时  timeStr is null:" + pkgname + "/" + timeStr);
                    continue;
                }
                if (new SimpleDateFormat("H:mm", Locale.ROOT).format(Long.valueOf(timeStr)).contentEquals(schedluedDeletionRunnable.getTimeStr())) {
                    handler.removeCallbacks(schedluedDeletionRunnable);
                    scheduledTasks.remove(key);
                    LogUtils.log(logTag, "Schedule custom 移除定时 timeStr not null:" + pkgname + "/" + timeStr);
                }
            }
        }
    }

    /**
     * Applies the same isGlobal split as removeDelayedTasks to the scheduled map, and logs the id
     * and package of each cancelled task.
     */
    public void cancelScheduledTasks(boolean isGlobal) {
        if (scheduledTasks == null) {
            return;
        }
        // 复制一份键集合，这样才能同时遍历和移除
        List<String> keys = Lists.newArrayList(scheduledTasks.keySet());
        DelayedRemovalTask delayedRemovalTask;
        for (String key : keys) {
            delayedRemovalTask = scheduledTasks.get(key);
            if (delayedRemovalTask != null && delayedRemovalTask.isGlobal() == isGlobal) {
                handler.removeCallbacks(delayedRemovalTask);
                scheduledTasks.remove(key);

                LogUtils.log(logTag, "取消——id:" + delayedRemovalTask.getNotification().getId() +
                        "/" + delayedRemovalTask.getPackageName());
                LogUtils.log(logTag, "取消——isGlobal:" + isGlobal);
            }
        }
    }

    /**
     * Each package has its own file, serializePath/serializable/package_Serializable.txt. The
     * record is added, then the whole list is read back only to log its size and packages.
     */
    public void saveSerializedRecord(StatusBarNotification sbn, String serializePath) {

        serializePath = serializePath + "/serializable/" + sbn.getPackageName() + "_Serializable.txt";
        // 存储
        ListStorage.addSerializable(buildRecord(sbn), serializePath, false);

        // 读取
        ArrayList<NotificationInfo> notificationinfoList = ListStorage.loadSerializableList(
                serializePath, new ArrayList<NotificationInfo>());

        LogUtils.log(logTag, "Serializable:" + notificationinfoList.size());
        for (NotificationInfo notificationinfo : notificationinfoList) {
            LogUtils.log(logTag, "Serializable:" + notificationinfo.getPkg() + "****");
        }

    }

    /**
     * Global mode loads the time list named by globalScheduledKey and schedules only when it is
     * non-empty. Per-app mode loads package.ufo under timePickerData and depends on
     * nearestScheduledTime returning null for an empty list. Either mode returns true even when no
     * task was posted, so true means a mode is on, not that a timer exists.
     */
    public boolean scheduledTimedRemoval(final StatusBarNotification sbn) {
        if (scheduledTasks != null && !scheduledTasks.containsKey(sbn.getKey())) {
            // 获取SharedPreferences
            SharedPreferences sharedPref = listenerService.getSharedPreferences(
                    "NoticeManager_SharedPreferences", Context.MODE_PRIVATE);
            boolean isGlobalOpen = sharedPref.getBoolean(
                    listenerService.getString(PrefKeys.globalKey), false);
            boolean isCustomOpen = sharedPref.getBoolean(
                    listenerService.getString(PrefKeys.customKey), false);
            // 全局设置
            if (isGlobalOpen && !isCustomOpen) {
                ArrayList<String> scheduleTimeArrays = ListStorage.loadSerializableList(
                        FileUtil.getStorageDirectory(listenerService.getApplicationContext())
                                + "/timePickerData/" + listenerService.getString(PrefKeys.globalScheduledKey)
                                + ".ufo", new ArrayList<String>());
                LogUtils.log(logTag, "scheduleTimeArrays size:" + scheduleTimeArrays.size());
                // 将离当前时间最近的定时任务提出来
                if (scheduleTimeArrays.size() > 0) {
                    // Global tasks use the package name "all_app", so per-package removals never
                    // match them unless that name is passed.
                    scheduleTimeTask(scheduleTimeArrays, sbn, "all_app", isGlobalOpen);
                }
                return true;
            }
            if (!isGlobalOpen && isCustomOpen) {
                String pkgName = sbn.getPackageName();
                // 再从文件夹中读取该应用的定时数据
                ArrayList<String> scheduleTimeArrays = ListStorage.loadSerializableList(
                        FileUtil.getStorageDirectory(listenerService.getApplicationContext())
                                + "/timePickerData/" + pkgName + ".ufo", new ArrayList<String>());
                LogUtils.log(logTag, "Scheduled custom scheduleTimeArrays size:" + scheduleTimeArrays.size());
                scheduleTimeTask(scheduleTimeArrays, sbn, pkgName, isGlobalOpen);
                return true;
            }
            // 没有开启定时删除
            return false;
        } else {
            return false;
        }

    }

    public void scheduleForPackage(StatusBarNotification mSBN, String pkgname) {
        if (mSBN.getPackageName().contentEquals(pkgname)) {
            LogUtils.log(logTag, "Scheduled custom packageName:" + pkgname);
            scheduledTimedRemoval(mSBN);
        }
    }

    /**
     * Must run after the database rows change, because per-app delays are read from this cached
     * list.
     */
    public void reloadFlags() {
        // 重新读取数据库
        notificationFlags = (ArrayList<NotificationFlagData>)
                LitePal.findAll(NotificationFlagData.class);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
    }

    /**
     * Type 0 marks a delay task kept in delayedTasks and type 1 a clock-time task kept in
     * scheduledTasks; run uses the type to remove its own entry.
     */
    private class DelayedRemovalTask implements Runnable {

        private StatusBarNotification notification;
        private int type;
        private String key, timeStr, packageName;
        private boolean isGlobal = false;

        public DelayedRemovalTask(StatusBarNotification notification, String key, String timeStr,
                                  String packageName, int type, boolean isGlobal) {
            this.notification = notification;
            this.type = type;
            this.key = key;
            this.timeStr = timeStr;
            this.isGlobal = isGlobal;
            this.packageName = packageName;
        }

        /**
         * Matches by notification id alone, not by key or package, so an active notification of
         * another app with the same id also counts.
         */
        private boolean containsNotification(List<StatusBarNotification> statusBarNotifications,
                                             StatusBarNotification sbn) {
            for (StatusBarNotification value : statusBarNotifications) {
                if (value.getId() == sbn.getId()) {
                    return true;
                }
            }
            return false;
        }

        public String getPackageName() {
            return packageName;
        }

        public StatusBarNotification getNotification() {
            return notification;
        }

        public String getTimeStr() {
            return timeStr;
        }

        public boolean isGlobal() {
            return isGlobal;
        }

        /**
         * Runs on the main looper. It cancels by key only when a notification with the same id is
         * still active and the stored notification is clearable. In every case it then removes its
         * own map entry, so the key can be scheduled again.
         */
        @Override
        public void run() {
            List<StatusBarNotification> statusBarNotifications = Arrays.asList(listenerService.getActiveNotifications());
            LogUtils.log(logTag, "statusBarNotification ID:" + notification.getId());
            Log.d(logTag, "ActiveNotifications size:" + statusBarNotifications.size());
            Log.d(logTag, "statusBarNotification state is null:" + (notification == null));
            Log.d(logTag, "statusBarNotifications is contain statusBarNotification:" +
                    containsNotification(statusBarNotifications, notification));

            if (notification != null && containsNotification(statusBarNotifications, notification)) {
                Log.d(logTag, notification.getPackageName() + "是否可删除——" + notification.isClearable());
                if (notification.isClearable()) {
                    //执行通知的删除
                    listenerService.cancelNotification(notification.getKey());
                    Log.d(logTag, "删除——" + notification.getPackageName());
                }
            }
            // 从对应的容器中移除该任务
            if (type == 0) {
                if (key != null) {
                    delayedTasks.remove(key);
                }
            } else {
                if (key != null) {
                    scheduledTasks.remove(key);
                }
            }

        }
    }
}
