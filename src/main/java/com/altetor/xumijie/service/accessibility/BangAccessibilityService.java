package com.altetor.xumijie.service.accessibility;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.altetor.clipboardapp.ClipBoardDialog;
import com.altetor.clipboardapp.db.ClipData;
import com.altetor.clipboardapp.view.ClipEditText;
import com.altetor.extractoruiapp.SegmentDialogManager;
import com.altetor.extractoruiapp.jieba.TabbedBottomSheetDialog;
import com.altetor.ftranslateapp.translator.Translator;
import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.system.ClipboardHelper;
import com.altetor.gglibrary.system.ContextHolder;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.system.PackageUtils;
import com.altetor.gglibrary.system.PreferenceUtils;
import com.altetor.gglibrary.system.ReceiverUtils;
import com.altetor.gglibrary.window.OverlayParams;
import com.altetor.screenshotapp.Fragment.ControlPanelView;
import com.altetor.screenshotapp.overlay.ScreenshotView;
import com.altetor.utilapp.logger.ClipboardMonitorThread;
import com.altetor.xumijie.R;
import com.altetor.xumijie.activity.MainActivity;
import com.altetor.xumijie.broadcast.AccessibilityReceiver;
import com.altetor.xumijie.service.accessibility.processer.screendetection.ScreenDetectionService;
import com.altetor.xumijie.service.accessibility.processer.splashscreen.SplashProcesser;
import com.altetor.xumijie.service.accessibility.processer.splashscreen.SplashScreenService;
import com.altetor.xumijie.service.accessibility.selector.NodeSelector;
import com.altetor.xumijie.service.accessibility.selector.ScreenTranslator;
import com.altetor.xumijie.util.functional.Optional;
import com.altetor.xumijie.view.GridePan;
import com.altetor.xumijie.view.activitywindow.CurrentActivityWindow;

import app.splash.SplashDialog;
import app.talvadex.ProtectorDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BangAccessibilityService extends AccessibilityService implements Thread.UncaughtExceptionHandler {
    private static final String UN_RUN_ARRAYS="androidx.recyclerview.widget.RecyclerView";
    private static final String TAG = BangAccessibilityService.class.getSimpleName();
    private boolean isStart = false;
    private boolean isServiceRunning = false;
    private List<Integer> windowIds = new ArrayList<>();
    private static WindowManager windowManager = null;
    private static AccessibilityService bangAccessibilityService;
    /*处理器
     */
    private NodeSelector nodeSelector;
    private ScreenTranslator screenTranslator;
    /**
     * 事件
     */
    private AccessibilityEventData mEvent;

    private ClipboardWatcher clipboardWatcher;

    private AccessibilityReceiver mAccessibilityReceiver;
    private DoubleClickResetRunnable tapResetRunnable;
    private Handler mHandler;
    private GridePan.TapCounter volumeUpTapCounter;
    /**
     * Starts the window polling when one eye-protector layer is switched on while the other is
     * off; with both on, the loop already runs.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener eyesProtectorListener = (pref, key) -> {
        String goggles = getString(R.string.eyesprotector_goggles_boolean);
        String bulefliter = getString(R.string.eyesprotector_bulefliter_boolean);
        if ((goggles.equals(key) || bulefliter.equals(key)) && pref.getBoolean(key, false)
            && pref.getBoolean(goggles, false) != pref.getBoolean(bulefliter, false)) {
            sendWindowChangeEventInThread();
        }
    };
    /**
     * 按事件类型交给 nodeSelector 处理
     */
    private void passToNodeSelector(int type) {
        // Only these four event type values reach nodeSelector. Every other type is still
        // posted by onAccessibilityEvent but skipped here. mEvent must already be filled by
        // initEvent.
        if (
            type == 153
                | type == 136
                | type == 546
                | type == 273
        ) {
            nodeSelector.onAccessibilityEvent(mEvent);
        }

    }

    private void passToScreenTranslator(AccessibilityEventData event, int type) {
        screenTranslator.onAccessibilityEvent(event, type);
    }

    /**
     * 关闭服务
     */
    private void closeService() {
        // Recycle the held source node before reset(), because reset() only drops the reference
        // and would leave the node unrecycled.
        if (mEvent != null) {
            if (mEvent.getSource() != null) {
                mEvent.getSource().recycle();
            }
            mEvent.reset();
            mEvent = null;
        }
        if (nodeSelector != null) {
            nodeSelector.release();
            nodeSelector = null;
        }
        if (screenTranslator != null) {
            screenTranslator.releaseTimers();
            screenTranslator = null;
        }
        if (mAccessibilityReceiver != null) {
            // Set only when onServiceConnectedAction registered it on the application context.
            getApplicationContext().unregisterReceiver(mAccessibilityReceiver);
            mAccessibilityReceiver = null;
        }

        getSharedPreferences(getString(R.string.eyesprotector_shared_preference), Context.MODE_PRIVATE)
            .unregisterOnSharedPreferenceChangeListener(eyesProtectorListener);

        if (clipboardWatcher != null && clipboardWatcher.clipChangeListener != null) {
            ClipboardHelper.getInstance().removeListener(clipboardWatcher.clipChangeListener);
            clipboardWatcher.clipChangeListener = null;
        }

        stopService(new Intent(BangAccessibilityService.this, ScreenDetectionService.class));

        stopService(new Intent(BangAccessibilityService.this, SplashScreenService.class));

        // Undoes setActivityContext from onServiceConnectedAction.
        ContextHolder.getInstance().clearActivityContext();
    }

    /**
     * 初始化
     */
    private void init() {
        if (nodeSelector == null) {
            nodeSelector = new NodeSelector(this);
        }
        if (screenTranslator == null) {
            screenTranslator = new ScreenTranslator(this);
        }

    }

    /**
     * One AccessibilityEventData is reused for every event. reset() first so fields from the
     * previous event never carry over. A missing package or class name becomes the string "null".
     */
    private void initEvent(AccessibilityEvent event) {
        if (mEvent == null) {
            mEvent = new AccessibilityEventData();
        }
        mEvent.reset();
        mEvent.setEventType(event.getEventType());
        mEvent.setPackageName(String.valueOf(event.getPackageName()));
        mEvent.setClassName(String.valueOf(event.getClassName()));
        mEvent.setEventTime(event.getEventTime());
        // Source fields are only set when the event has a source. Otherwise they stay null from
        // reset().
        if (event.getSource() != null) {
            mEvent.setSourceClassName(event.getSource().getClassName().toString());
            mEvent.setSource(event.getSource());
        }
    }

    /**
     * Recycles every non-null node whose package name is set. Null entries and nodes without a
     * package name are left as they are. The list is not cleared, so callers must not touch the
     * recycled nodes afterwards.
     */
    public static void nodeInfoListToNull(List<AccessibilityNodeInfo> list) {
        int size = Optional.ofNullable(list).map(List::size).get();
        if (size > 0) {
            size = list.size();
            for (int i = 0; i < size; i++) {
                AccessibilityNodeInfo info = list.get(i);
                if (info != null) {
                    if (info.getPackageName() == null) {
                        continue;
                    }
                    info.recycle();
                }
            }
        }

    }

    private void onServiceConnectedAction() {

        AccessibilityServiceInfo serviceInfo = new AccessibilityServiceInfo();
        // The platform delivers events of the same type at most once per 15 ms.
        serviceInfo.notificationTimeout = 15L;
        serviceInfo.eventTypes = AccessibilityEvent.TYPE_VIEW_FOCUSED;
        serviceInfo.eventTypes |= AccessibilityEvent.TYPE_VIEW_TEXT_CHANGED;
        serviceInfo.eventTypes |= AccessibilityEvent.TYPE_VIEW_SELECTED;
        serviceInfo.eventTypes |= AccessibilityEvent.TYPE_VIEW_CLICKED;
        serviceInfo.eventTypes |= AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED;
        serviceInfo.eventTypes |= AccessibilityEvent.TYPE_VIEW_SCROLLED;
        serviceInfo.eventTypes |= AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_START;

        serviceInfo.eventTypes |= AccessibilityEvent.TYPE_VIEW_SCROLLED;
        serviceInfo.eventTypes |= AccessibilityEvent.TYPE_VIEW_HOVER_ENTER;
        serviceInfo.eventTypes |= AccessibilityEvent.TYPE_VIEW_HOVER_EXIT;

        serviceInfo.eventTypes |= AccessibilityEvent.TYPE_WINDOWS_CHANGED;
        serviceInfo.eventTypes |= (AccessibilityEvent.TYPE_GESTURE_DETECTION_START);
        serviceInfo.eventTypes |= (AccessibilityEvent.TYPE_TOUCH_INTERACTION_END);

        serviceInfo.eventTypes |= (AccessibilityEvent.TYPE_ASSIST_READING_CONTEXT);
        serviceInfo.eventTypes |= (AccessibilityEvent.TYPE_ANNOUNCEMENT);
        serviceInfo.eventTypes |= (AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
        serviceInfo.eventTypes |= (AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        serviceInfo.eventTypes |= (AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
        serviceInfo.eventTypes |= (AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED);
        serviceInfo.eventTypes |= (AccessibilityEvent.TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY);
        // TYPES_ALL_MASK sets every event bit, so the individual types ORed above change nothing.
        // Removing this line narrows delivery to that list.
        serviceInfo.eventTypes |= (AccessibilityEvent.TYPES_ALL_MASK);

        serviceInfo.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        serviceInfo.flags |= AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;//报告视图 id
        serviceInfo.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;//查询包含非重要信息内容
        // Needed for getWindows() in sendWindowChangeEvent to return the interactive windows.
        serviceInfo.flags |= AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;//报告窗口
        // Needed for onKeyEvent to receive key presses at all.
        serviceInfo.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS; //请求过滤按键
        serviceInfo.flags |= AccessibilityServiceInfo.FLAG_REQUEST_ENHANCED_WEB_ACCESSIBILITY;//请求使用WebView增强可访问性

        this.setServiceInfo(serviceInfo);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.example.xumijie.action.ACCESSIBILITY_ACTION");
        // Registers a receiver only when the manifest declares none for this action. closeService
        // unregisters it.
        if (!ReceiverUtils.hasBroadcastReceiver(this, "com.example.xumijie.action.ACCESSIBILITY_ACTION")) {
            mAccessibilityReceiver = new AccessibilityReceiver();
            getApplicationContext().registerReceiver(this.mAccessibilityReceiver, filter);
        }
        // 剪切板监听

        if (clipboardWatcher == null) {
            clipboardWatcher = new ClipboardWatcher();
        }
        clipboardWatcher.startMonitoring();

        tapResetRunnable = new DoubleClickResetRunnable();
        // The handler is bound to the calling thread's looper. onKeyEvent needs mHandler, which is
        // only set when such a looper exists.
        Optional.ofNullable(Looper.myLooper()).ifPresent((looper) -> mHandler = new Handler(looper));

        volumeUpTapCounter = GridePan.getInstance(this).new TapCounter();

        init();
        SegmentDialogManager.initSegmenter(this);
        ContextHolder.getInstance().setActivityContext(this);

        startService(new Intent(BangAccessibilityService.this, ScreenDetectionService.class));

        startService(new Intent(BangAccessibilityService.this, SplashScreenService.class));

        // Set last, so isServiceRunning() turns true only after every step above has run.
        setServiceRunning(true);

        getSharedPreferences(getString(R.string.eyesprotector_shared_preference), Context.MODE_PRIVATE)
            .registerOnSharedPreferenceChangeListener(eyesProtectorListener);
        sendWindowChangeEventInThread();
    }

    /**
     * windowIds holds the window ids from the previous scan. A window id not seen before that is
     * an accessibility overlay, and whose title is none of this app's own overlay class names,
     * posts "message_window_layer_to_top". A null title becomes "null" and never matches, so such
     * a window counts. Synchronized because windowIds is shared state.
     */
    private synchronized void sendWindowChangeEvent() {
        LogUtils.debug(TAG, "sendWindowChangeEvent is run");
        List<AccessibilityWindowInfo> windowInfoList = BangAccessibilityService.this.getWindows();
        List<Integer> currentIds = new ArrayList<>();
        for (AccessibilityWindowInfo info : windowInfoList) {
            int id = info.getId();
            if (!windowIds.contains(id)) {
                // 本应用自己的悬浮窗不计入
                if (
                    info.getType() == AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY

                    & !SplashDialog.class.getSimpleName().equals(String.valueOf(info.getTitle()))
                    & !TabbedBottomSheetDialog.class.getSimpleName().equals(String.valueOf(info.getTitle()))

                    & !GridePan.class.getSimpleName().equals(String.valueOf(info.getTitle()))
                    & !"FloatingWindowView".equals(String.valueOf(info.getTitle()))
                    & !ClipBoardDialog.class.getSimpleName().equals(String.valueOf(info.getTitle()))
                    & !ProtectorDialog.class.getSimpleName().equals(String.valueOf(info.getTitle()))
                    & !"LogDialog".equals(String.valueOf(info.getTitle()))
                    & !CurrentActivityWindow.class.getSimpleName().equals(String.valueOf(info.getTitle()))

                    & !Translator.class.getSimpleName().equals(String.valueOf(info.getTitle()))
                    & !CurrentActivityWindow.class.getSimpleName().equals(String.valueOf(info.getTitle()))

                    & !ScreenshotView.class.getSimpleName().equals(String.valueOf(info.getTitle()))
                    & !CurrentActivityWindow.class.getSimpleName().equals(String.valueOf(info.getTitle()))
                    & !ControlPanelView.class.getSimpleName().equals(String.valueOf(info.getTitle()))
                    & !SplashProcesser.class.getSimpleName().equals(String.valueOf(info.getTitle()))
                ) {
                    LogUtils.debug(TAG, "windowxx title:" + info.getTitle());
                    LogUtils.debug(TAG, "windowxx id:" + String.valueOf(info.getId()));
                    LogUtils.debug(TAG, "windowxx type:" + typeToString(info.getType()));

                    EventMessage.post("message_window_layer_to_top");
                }
            }

            currentIds.add(id);
            if (!windowIds.contains(id)) {
                windowIds.add(id);
            }
        }

        // Ids that vanished since the last scan are dropped. A window later reappearing with the
        // same id is then treated as new again.
        List<Integer> needRemoveId = new ArrayList<>();
        for (Integer windowId : windowIds) {
            if (!currentIds.contains(windowId)) {
                needRemoveId.add(windowId);
            }

        }


        windowIds.removeAll(needRemoveId);

        windowInfoList.clear();
        needRemoveId.clear();
        currentIds.clear();

    }

    /**
     * Polls windows about every 10 ms while the service runs and either eye-protector preference
     * is on. The preferences are re-read each pass, so turning both off ends the loop within one
     * cycle. An interrupt is only logged and polling continues.
     */
    private void sendWindowChangeEventInThread() {

        ExecutorService threadPool = Executors.newSingleThreadExecutor();
        threadPool.execute(
            () -> {
                while (isServiceRunning()) {
                    try {
                        SharedPreferences pref = this.getSharedPreferences(
                            this.getString(R.string.eyesprotector_shared_preference),
                            Context.MODE_PRIVATE);
                        boolean isEyesProtectorOn =
                            pref.getBoolean(this.getString(R.string.eyesprotector_goggles_boolean), false)
                                | pref.getBoolean(this.getString(R.string.eyesprotector_bulefliter_boolean), false);
                        if (!isEyesProtectorOn) {
                            break;
                        }
                        sendWindowChangeEvent();
                        Thread.sleep(10);  //毫秒
                    } catch (InterruptedException e) {
                        LogUtils.debug(TAG, LogUtils.getStackTrace(e));
                    }
                }
            }
        );

        // shutdown() lets the queued loop keep running but accepts no further tasks. The thread
        // ends when the loop exits.
        threadPool.shutdown();

    }

    /**
     * disableSelf() exists from API 24. Older versions fall back to stopSelf().
     */
    public void disableSelfx() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            this.disableSelf();
        } else {
            this.stopSelf();
        }
    }

    public boolean isServiceRunning() {
        return isServiceRunning;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        try {
            // Events without a source node are dropped entirely and not posted.
            if (event != null && event.getSource() != null) {
                initEvent(event);
                passToNodeSelector(event.getEventType());
                passToScreenTranslator(mEvent, event.getEventType());
                // The same mEvent instance is posted for every event and refilled by the next one.
                // A receiver that keeps it must copy what it needs, for example via copySource().
                EventMessage.postWithCode(event.getEventType(), mEvent);
            }

        } catch (Exception e) {
            LogUtils.debug(TAG, LogUtils.getStackTrace(e));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //register uncaught exception handler
        Thread.currentThread().setUncaughtExceptionHandler(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clear the running flag first so the window polling loop stops before teardown.
        setServiceRunning(false);
        disableSelfx();
        closeService();
    }

    @Override
    public void onInterrupt() {
        setServiceRunning(false);
        disableSelfx();
        closeService();
    }

    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        LogUtils.debug(TAG, "onKeyEvent");
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP: {
                String startUpWays = androidx.preference.PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(this.getString(R.string.mainStartUpWaysKey),
                        this.getString(R.string.noneSelectWays));
                // Entry 3 of mainStartWays_value is the double-volume-up start option. The array
                // needs at least four entries.
                String doubleVolumeWays =
                    this.getResources().getStringArray(R.array.mainStartWays_value)[3];

                //如果是 双击音量加键启动方式
                if (doubleVolumeWays.equals(startUpWays)) {
                    // Each press pushes the reset 2000 ms past the latest press. The tap count
                    // therefore clears after a 2 s pause.
                    mHandler.removeCallbacks(tapResetRunnable);
                    //设置定时 runnable，到时重置计数
                    mHandler.postDelayed(tapResetRunnable, 2000);

                    volumeUpTapCounter.tap();
                    //点击音量加四次
                    if (volumeUpTapCounter.getCount() == 4) {
                        if (volumeUpTapCounter.getDuration() < 1500) {
                            mHandler.postDelayed(volumeUpTapCounter, 1000);
                        }
                    } else if (volumeUpTapCounter.getCount() == 6) {
                        //点击音量加六次
                        mHandler.removeCallbacks(volumeUpTapCounter);
                    }
                }


                break;
            }
            case KeyEvent.KEYCODE_VOLUME_DOWN: {
                LogUtils.debug(TAG, "onKeyEvent:KEYCODE_VOLUME_DOWN");
                break;
            }

        }

        // Returning false never consumes the key, so volume changes still reach the system and
        // other listeners.
        return false;
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        try {
            onServiceConnectedAction();
        } catch (Exception e) {
            LogUtils.error(TAG, LogUtils.getStackTrace(e));
        }
    }

    @Override
    public void onSystemActionsChanged() {
        super.onSystemActionsChanged();
        for (AccessibilityNodeInfo.AccessibilityAction action : this.getSystemActions()) {
            LogUtils.debug(TAG, "accessibility action:" + action.toString());
        }
    }

    public void setServiceRunning(boolean serviceRunning) {
        isServiceRunning = serviceRunning;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        LogUtils.error(TAG, LogUtils.getStackTrace(e));
        disableSelfx();
        PackageUtils.restartApp(this, MainActivity.class);
    }

    /**
     * Only used for log text. Window types not listed here become "<UNKNOWN>".
     */
    public static String typeToString(int type) {
        switch (type) {
            case AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY:
                return "TYPE_ACCESSIBILITY_OVERLAY";
            case AccessibilityWindowInfo.TYPE_APPLICATION:
                return "TYPE_APPLICATION";
            case AccessibilityWindowInfo.TYPE_INPUT_METHOD:
                return "TYPE_INPUT_METHOD";
            case AccessibilityWindowInfo.TYPE_SPLIT_SCREEN_DIVIDER:
                return "TYPE_SPLIT_SCREEN_DIVIDER";
            case AccessibilityWindowInfo.TYPE_SYSTEM:
                return "TYPE_SYSTEM";
            default:
                return "<UNKNOWN>";
        }
    }

    private class ClipboardWatcher {

        /**
         * Added to the process-wide ClipboardHelper up to API 28; closeService removes it.
         */
        private ClipboardHelper.ClipChangeListener clipChangeListener;

        public ClipboardWatcher() {

        }

        /**
         * Stores the text only when the background-clipboard preference is on, which defaults to
         * false. New entries go in at position 0.
         */
        private void saveClipboardText(String text) {
            boolean ifSave = (Boolean) PreferenceUtils.get(getApplicationContext(),
                getApplicationContext().getString(R.string.clipboard_background_state_boolean_key),
                Boolean.FALSE);
            if (ifSave) {
                ClipData clipData = new ClipData();
                clipData.setContent(text);
                clipData.setPosition(0);
                clipData.setSelected(false);
                clipData.setShowButton(false);
                clipData.setSaveTime(System.currentTimeMillis());
                clipData.save();
            }
        }

        /**
         * Shows the first Translator instance with the text only when the background translator
         * switch is on and that translator is not flagged to stop clipboard monitoring.
         */
        private void translateClipboardText(String text) {
            SharedPreferences sharedPreferences = getSharedPreferences(
                getString(R.string.translator_backgroundservice_switch_sharedpreferences),
                Context.MODE_PRIVATE);
            boolean isStartTranslator = sharedPreferences.getBoolean(
                BangAccessibilityService.this.getString(
                    R.string.translator_backgroundservice_switch_sharedpreferences_value),
                false);
            if (isStartTranslator) {

                Translator translator = Translator.getSingleInstance(BangAccessibilityService.this)
                    .get(0);
                if (!translator.isStopClipBoardMonitorsFlag()) {
                    translator.show();
                    translator.setSourceEditTextChanged(text);
                }
            }
        }

        public void startMonitoring() {
            // From API 29, apps not in focus cannot read the clipboard. An overlay edit text is
            // used there instead of a ClipboardManager listener.
            if (Build.VERSION.SDK_INT > 28) {
                /**
                 * 悬浮窗方式实现剪切板服务
                 */
                final ClipEditText clipEditText = ClipEditText
                    .getInstance(BangAccessibilityService.this, OverlayParams.createOverlayParams());
                clipEditText.setClipBoardChangedListener(new ClipEditText.ClipChangedListener() {
                    @Override
                    public void onClipboardChanged(String clipTextData) {
                        saveClipboardText(clipTextData);
                        translateClipboardText(clipTextData);
                    }
                });
                Looper looper = Looper.myLooper();
                // Without a looper on this thread, no monitor thread is started and show() is
                // never triggered.
                if (looper != null) {
                    Handler mainHandler = new Handler(looper, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // Only messages with what 0x56 call show(). Returning false leaves
                            // every message unconsumed by this callback.
                            if (msg.what == 0x56) {
                                LogUtils.debug("剪切板-AccessibilityServiceUtils",
                                    "剪切板 == >也无风雨也无晴");
                                clipEditText.show();
                            }
                            return false;
                        }
                    });
                    new ClipboardMonitorThread(mainHandler).start();
                }

            } else {
                ClipboardHelper.init(BangAccessibilityService.this);
                ClipboardHelper.getInstance()
                    .addListener(clipChangeListener = new ClipboardHelper.ClipChangeListener() {
                        @Override
                        public void onClipboardChanged(ClipboardManager clipboardManager) {
                            android.content.ClipData clipData = clipboardManager
                                .getPrimaryClip();
                            // Only the first clip item is read. coerceToText turns non-text items
                            // into text.
                            if (clipData != null) {
                                String clipsourceText = String
                                    .valueOf(clipData.getItemAt(0).coerceToText(
                                        BangAccessibilityService.this));
                                //保存剪帖板中的数据
                                saveClipboardText(clipsourceText);
                                translateClipboardText(clipsourceText);
                            }
                        }
                    });
            }

        }
    }

    /**
     * 重置双击的定时任务
     */
    private class DoubleClickResetRunnable implements Runnable {

        @Override
        public void run() {
            //重置双击音量加键计数
            if (volumeUpTapCounter != null) {
                // Clears the volume-up tap count once 2 s pass without a press.
                volumeUpTapCounter.reset();
            }
        }
    }


}
