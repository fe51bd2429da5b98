/*
 * Runs an accessibility service that receives every accessibility event and key event, copies each
 * event into one reused AccessibilityEventHolder, and hands that holder to the fluent and splash
 * processers. On connection it sets the service info, registers a broadcast receiver, starts
 * clipboard monitoring that saves each copied text to history and may show a translation, builds
 * the processers and subscribes to event-bus messages about screen orientation. Volume-up presses
 * drive a click-counting runnable through a Handler, with a second runnable that clears the count
 * two seconds after the last press. A polling loop can compare the window list against remembered
 * ids and post a message when an outside overlay appears. onInterrupt clears the running flag,
 * disables the service and then releases processers, the receiver and subscriptions in
 * closeService.
 */
package com.altetor.xumijie.service;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;
import android.widget.Toast;

import androidx.annotation.Keep;
import androidx.preference.PreferenceManager;

import com.altetor.clipboardapp.db.ClipData;
import com.altetor.clipboardapp.view.ClipboardListenerView;
import com.altetor.ftranslateapp.translator.Translator;
import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.util.AppUtil;
import com.altetor.gglibrary.util.ClipboardHelper;
import com.altetor.gglibrary.util.LogUtil;
import com.altetor.gglibrary.util.ReceiverUtil;
import com.altetor.gglibrary.util.ServiceMonitor;
import com.altetor.gglibrary.window.WindowTypeUtil;
import com.altetor.utilapp.logger.HandlerMessageThread;
import com.altetor.xumijie.R;
import com.altetor.xumijie.activity.MainActivity;
import com.altetor.xumijie.broadcast.AccessibilityReceiver;
import com.altetor.xumijie.service.processer.ScreenDetectionProcesser;
import com.altetor.xumijie.service.processer.FluentProcesser;
import com.altetor.xumijie.service.processer.SplashProcesser;
import com.altetor.xumijie.service.processer.TranslateProcesser;
import com.altetor.xumijie.util.common.OptionalValue;
import com.altetor.xumijie.view.GridePan;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BangAccessibilityService extends AccessibilityService implements Thread.UncaughtExceptionHandler {
    private final static String TAG = "Bang无障碍";
    private static WindowManager windowManager;
    private final static String UN_RUN_ARRAYS = "androidx.recyclerview.widget.RecyclerView";
    /**
     * 窗口ID
     */
    private List<Integer> windowIds=new ArrayList<>();
    /**
     * Set true at the end of connection setup and false in onInterrupt; the background window loop
     * in sendWindowChangeEventInThread keeps running only while this is true.
     */
    private boolean isServiceRunning = false;
    private AccessibilityReceiver mAccessibilityReceiver;
    /**
     * Posted 2000 ms after each volume-up press and removed on the next press, so the click count
     * is cleared only after two seconds with no further press.
     */
    private ResetClickRunnable resetClickRunnable;
    /**
     * Bound to the looper of the thread that ran onServiceConnectedAction; onKeyEvent uses it
     * without a null check, so it must exist before any key event arrives.
     */
    private Handler mHandler;
    private FluentProcesser fluentProcesser;
    private TranslateProcesser translateProcesser;
    private SplashProcesser splashProcesser;
    private ScreenDetectionProcesser screenDetectionProcesser;
    /**
     * Single holder reused for every event: initEvent clears and refills it, so processers must
     * not keep it expecting the old values to stay.
     */
    private AccessibilityEventHolder mEvent;
    private static AccessibilityService bangAccessibilityService;
    /**
     * Counts volume-up clicks; onKeyEvent reads its state and interval to decide whether to post
     * it or cancel it.
     */
    private GridePan.VolumeUpDoubleClickRunnable mVolumeUpDoubleClickRunnable;
    private boolean isStart = false;
    /**
     * 剪切板监听
     */
    private ClipboardMonitor clipboardMonitor;

    /**
     * Forwards the shared holder to the fluent processer only for the four listed event types;
     * other types are dropped here.
     */
    private void addFluentProcesser(int eventType) {
        // Uses the non-short-circuit | so every comparison is evaluated; the leading false does
        // not change the result. For example, eventType 136 makes isAdd true and the holder is
        // processed.
        boolean isAdd = false|
                eventType==153|
                eventType==136|
                eventType==546|
                eventType==273;
        if(isAdd) fluentProcesser.process(mEvent);
    }
    /**
     * Takes the type separately from the holder so the processer can branch on it.
     */
    private void addTranslateProcesser(AccessibilityEventHolder eventHolder,int eventType) {
        translateProcesser.process(eventHolder,eventType);
    }
    private void addSplashProcesser(AccessibilityEventHolder eventHolder) {
        splashProcesser.process(eventHolder);
    }

    public boolean isServiceRunning() {
        return isServiceRunning;
    }

    public void setServiceRunning(boolean serviceRunning) {
        isServiceRunning = serviceRunning;
    }

    /**
     * 停止无障碍服务，API24以下需要手动停止，API24以上已经提供了接口
     */
    public void disableSelfx() {
        // disableSelf exists only from API 24, so older versions fall back to stopping the service
        // as a plain Service.
        if(Build.VERSION.SDK_INT>=24)
            disableSelf();
        else
            stopSelf();
    }

    /**
     * Releases the holder and processers in turn and nulls each, so a second call skips the parts
     * already released.
     */
    private void closeService() {
        if(mEvent!=null) {
            // The last event may have had no source node.
            if(mEvent.getSource()!=null) mEvent.getSource().recycle();
            // Clears the holder after recycling its source node so no later code reads the
            // recycled node through it.
            mEvent.clear();
            mEvent = null;
        }

        if(fluentProcesser!=null) {
            fluentProcesser.release();
            fluentProcesser = null;
        }

        if(translateProcesser!=null) {
            translateProcesser.release();
            translateProcesser =null;
        }

        if(screenDetectionProcesser!=null) {
            screenDetectionProcesser.onInterrupt();
            screenDetectionProcesser =null;
        }

        // The receiver field stays null when ReceiverUtil reported the action already registered,
        // and then nothing is unregistered here.
        if(mAccessibilityReceiver != null) {
            unregisterReceiver(mAccessibilityReceiver);
        }

        // Unsubscribing stops onReceiveMsg from running after the screen processer has been nulled
        // above.
        EventMessage.unregister(this);
        ServiceMonitor.getInstance().detach();
    }

    /**
     * Runs the navigation-bar check of the screen processer; it needs init to have created that
     * processer first.
     */
    @Keep
    private void doInThreading() {
        screenDetectionProcesser.isNavigationBarShowingInThread();
    }

    /**
     * The handler is installed on the thread that creates the service, so uncaught exceptions
     * there reach uncaughtException below.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        //设置未捕获异常的处理
        Thread.currentThread().setUncaughtExceptionHandler(this);
    }

    /**
     * 服务开启
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Any exception during setup is logged and swallowed, so the service stays connected even
        // if a later setup step did not run.
        try {
            onServiceConnectedAction();
        } catch (Exception e) {
            LogUtil.e(TAG,LogUtil.getStackTrace(e));
        }
    }
    /**
     * 服务开启时要执行的业务
     */
    private void onServiceConnectedAction() {
        // A fresh info object replaces the configuration from the service's XML metadata once
        // setServiceInfo is called.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // The system delivers events of the same type to this service at most once per 15 ms.
        info.notificationTimeout = 15;
        info.eventTypes |= 0x88;
        info.eventTypes |= 0x111;
        info.eventTypes |= 0x222;
        info.eventTypes |= 0x99;
        info.eventTypes |= 0x77;
        info.eventTypes |= 0x445;
        // TYPES_ALL_MASK already has every bit set, so after this OR the service receives every
        // event type whatever the earlier ORs added.
        info.eventTypes |= AccessibilityEvent.TYPES_ALL_MASK;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_GENERIC;
        info.flags |= AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
        // Key filtering is what makes the system deliver volume keys to onKeyEvent, and
        // interactive-window retrieval is what lets getWindows return the window list used in
        // sendWindowChangeEvent.
        info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_FILTER_KEY_EVENTS;
        info.flags |= AccessibilityServiceInfo.FLAG_RETRIEVE_INTERACTIVE_WINDOWS;
        info.flags |= AccessibilityServiceInfo.FLAG_INCLUDE_NOT_IMPORTANT_VIEWS;
        info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_ENHANCED_WEB_ACCESSIBILITY;
        setServiceInfo(info);
        //广播接受者
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.xumijie.action.ACCESSIBILITY_ACTION");
        // Registers only when no receiver for this action is already known, so reconnecting does
        // not register a second one.
        if(!ReceiverUtil.isRegistered(this,"com.example.xumijie.action.ACCESSIBILITY_ACTION")) {
            //注册广播
            mAccessibilityReceiver = new AccessibilityReceiver();
            registerReceiver(mAccessibilityReceiver, intentFilter);
        }
        //剪切板监控
        if(clipboardMonitor==null) {
            clipboardMonitor = new ClipboardMonitor();
        }
        // Called on every connection, while the monitor object itself is created only once.
        clipboardMonitor.startMonitoring();
        //用当前线程的looper创建handler
        resetClickRunnable = new ResetClickRunnable();
        // The handler is created only when the current thread has a looper; otherwise mHandler
        // keeps its previous value.
        OptionalValue.of(Looper.myLooper())
                .ifPresent(looper -> mHandler = new Handler(looper));
        //音量上键双击处理
        mVolumeUpDoubleClickRunnable = GridePan.getInstance(this).new VolumeUpDoubleClickRunnable();
        EventMessage.register(this);
        ServiceMonitor.getInstance().attach(this);
        // 服务启动
        setServiceRunning(true);
        // Must run before doInThreading, which calls into the screen processer that init creates.
        init();
        doInThreading();
    }

    /**
     * 初始化
     */
    private void init() {
        // Each processer is created only if missing, so repeated connections keep the instances
        // still held.
        if(fluentProcesser==null)
            fluentProcesser = new FluentProcesser(this);
        if(translateProcesser==null)
            translateProcesser = new TranslateProcesser(this);
        if(splashProcesser ==null)
            splashProcesser = new SplashProcesser(this);
        if(screenDetectionProcesser ==null)
            screenDetectionProcesser = new ScreenDetectionProcesser(this);
        if(mEvent ==null)
            mEvent = new AccessibilityEventHolder();
    }

    /**
     * 音量键事件
     */
    @Override
    protected boolean onKeyEvent(KeyEvent event) {
        LogUtil.d(TAG, "onKeyEvent");
        // Always returns false below, so volume keys still reach the system and change the volume
        // while being counted here.
        switch (event.getKeyCode()) {
            // 音量加
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Reads the chosen start-up method from default preferences; if none is stored,
                // the noneSelectWays string is used and never matches.
                String startWays = PreferenceManager
                        .getDefaultSharedPreferences(this)
                        .getString(
                                getString(R.string.mainStartUpWaysKey),
                                getString(R.string.noneSelectWays));
                String[] gestureValueStrings = getResources().getStringArray(R.array.mainStartWays_value);
                // The volume-up double-click option is the fourth entry of the start-ways value
                // array; the count logic runs only when the stored choice equals it.
                String gestureSoftKeyString = gestureValueStrings[3];
                // 音量上键双击
                if (gestureSoftKeyString.equals(startWays)) {
                    // 移除之前的重置任务
                    mHandler.removeCallbacks(resetClickRunnable);
                    // Restarting the reset timer on each press means presses spaced under two
                    // seconds keep counting.
                    mHandler.postDelayed(resetClickRunnable, 2000);
                    mVolumeUpDoubleClickRunnable.recordClick();
                    // When the runnable reports state 4 and its measured interval is below 1500
                    // ms, it is posted to run one second later; a later state 6 removes that
                    // pending run before it fires.
                    if (mVolumeUpDoubleClickRunnable.getClickState() == 4) {
                        if (mVolumeUpDoubleClickRunnable.getClickInterval() < 1500L) {
                            mHandler.postDelayed(mVolumeUpDoubleClickRunnable, 1000);
                        }
                    }
                    else if (mVolumeUpDoubleClickRunnable.getClickState() == 6) {
                        mHandler.removeCallbacks(mVolumeUpDoubleClickRunnable);
                    }
                }
                break;
            // 音量减
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                LogUtil.d(TAG, "onKeyEvent:KEYCODE_VOLUME_DOWN");
                break;
        }
        return false;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // A null event is ignored before the try block.
        if(event==null) return;
        try {
            final int eventType = event.getEventType();
            // Logs package and class only for events that carry a source node.
            if(event.getSource()!=null){
                LogUtil.d(TAG,"onAccessibilityEvent: "+event.getPackageName()+":"+event.getClassName());
            }
            // Uses | on the two boolean comparisons, so either a scroll event or type 119 is
            // logged by name.
            if (eventType == AccessibilityEvent.TYPE_VIEW_SCROLLED|eventType == 119) {
                LogUtil.d(TAG, "onAccessibilityEvent: " + AccessibilityEvent.eventTypeToString(event.getEventType()));
            }
            // The holder must be refilled before the processers run, since both read the shared
            // holder rather than the raw event.
            initEvent(event);
            addFluentProcesser(eventType);
            // Exceptions from either processer are caught below and logged at debug level, so one
            // bad event does not stop later events.
            addSplashProcesser(mEvent);
        } catch (Exception e) {LogUtil.d(TAG,LogUtil.getStackTrace(e));}
    }

    /**
     * 将无障碍事件的信息写入事件载体
     * @param event
     */
    private void initEvent(AccessibilityEvent event) {
        // Clearing first ensures an event without a source does not keep the previous event's
        // source and source class.
        mEvent.clear();
        mEvent.setEventType(event.getEventType());
        // String.valueOf turns a null package or class name into the text "null" instead of
        // throwing.
        mEvent.setPackageName(String.valueOf(event.getPackageName()));
        mEvent.setClassName(String.valueOf(event.getClassName()));
        mEvent.setEventTime(event.getEventTime());
        // getSource is called separately for the check, the class name and the stored node, so the
        // holder keeps the last node returned.
        if(event.getSource()!=null){
            mEvent.setSourceClassName(event.getSource().getClassName().toString());
            mEvent.setSource(event.getSource());
        }
    }

    /**
     * 当系统操作发生更改时调用。
     */
    @Override
    public void onSystemActionsChanged() {
        super.onSystemActionsChanged();
        // Logs each action the system now offers to this service.
        List<AccessibilityNodeInfo.AccessibilityAction> actionList = getSystemActions();
        for(AccessibilityNodeInfo.AccessibilityAction actionItem : actionList){
            LogUtil.d(TAG,"accessibility action:"+actionItem.toString());
        }
    }

    @Override
    public void onInterrupt() {
        // The flag is cleared first so the background window loop stops on its next check.
        setServiceRunning(false);
        disableSelfx();
        closeService();
    }

    /**
     * 查看异常
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Logs the stack trace, disables the service, shows a toast and restarts the app at
        // MainActivity.
        LogUtil.e(TAG,LogUtil.getStackTrace(e));
        disableSelfx();
        Toast.makeText(this,"error!restart!",Toast.LENGTH_LONG).show();
        AppUtil.restartApp(this, MainActivity.class);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(final EventMessage msg) {
        // Posted on the main thread by EventBus; the null check covers messages arriving after
        // closeService has released the processer.
        if("orientationChanged_Landscape".equals(msg.getMessage()) && screenDetectionProcesser!=null){
            Log.d(TAG,"横向");
            // Landscape passes 1 and portrait passes 0 to both the navigation-bar check and the
            // stored direction.
            screenDetectionProcesser.detecteNavigationBar(1);
            screenDetectionProcesser.setScreenDerection(1);
        }
        if("orientationChanged_Portrait".equals(msg.getMessage()) && screenDetectionProcesser!=null){
            Log.d(TAG,"纵向");
            screenDetectionProcesser.detecteNavigationBar(0);
            screenDetectionProcesser.setScreenDerection(0);
        }
    }

    /**
     * 释放nodeInfo内存
     * @param nodeInfos
     */
    public static void nodeInfoListToNull(List<AccessibilityNodeInfo> nodeInfos){
        // Loops only when the list has at least one element, recycling in place.
        if(OptionalValue.of(nodeInfos).map(List::size).get() > 0) {
            for(int i=0,j= nodeInfos.size() ; i < j ; i++){
                AccessibilityNodeInfo info = nodeInfos.get(i);
                // Only non-null nodes with a package name are recycled; the list keeps its
                // entries, which must not be used afterwards.
                if(info!=null && info.getPackageName()!=null) {
                    info.recycle();
                }
            }
        }
    }

    public  static String typeToString(int type) {
        // Maps an AccessibilityWindowInfo type to its constant name for logs, returning
        // "<UNKNOWN>" for any other value.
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
        }
        return "<UNKNOWN>";
    }

    /**
     * Synchronized so concurrent calls do not update windowIds at the same time.
     */
    private synchronized void sendWindowChangeEvent(){
        LogUtil.d(TAG,"sendWindowChangeEvent is run");
        // Each call rebuilds the set of ids currently on screen in integers and compares it with
        // windowIds, the ids seen on the previous call.
        List<AccessibilityWindowInfo> windowInfoList = getWindows();
        List<Integer> integers = new ArrayList<>();
        //检测失效窗口
        for (AccessibilityWindowInfo windowInfo :windowInfoList){
            // A window is reported only the first time its id is seen and only if it is an
            // accessibility overlay whose title does not match any of the listed class names.
            int id = windowInfo.getId();
            // 只处理新出现的无障碍浮层窗口
            if(!windowIds.contains(id) &&
                    windowInfo.getType()==AccessibilityWindowInfo.TYPE_ACCESSIBILITY_OVERLAY){
                // 过滤本应用自己的窗口
                if(!overlay.menu.panel.view.MenuOverlay.class.getSimpleName().equals(String.valueOf(windowInfo.getTitle())) &&
                        !com.altetor.extractoruiapp.jieba.JiebaExtractorWindow.class.getSimpleName().equals(String.valueOf(windowInfo.getTitle())) &&
                        !GridePan.class.getSimpleName().equals(String.valueOf(windowInfo.getTitle())) &&
                        !floating.dialog.base.view.DialogOverlay.class.getSimpleName().equals(String.valueOf(windowInfo.getTitle())) &&
                        !com.altetor.clipboardapp.ClipboardWindow.class.getSimpleName().equals(String.valueOf(windowInfo.getTitle())) &&
                        !overlay.bar.panel.view.BarOverlay.class.getSimpleName().equals(String.valueOf(windowInfo.getTitle())) &&
                        !com.altetor.utilapp.logger.view.LoggerWindow.class.getSimpleName().equals(String.valueOf(windowInfo.getTitle())) &&
                        !com.altetor.xumijie.view.floating.FloatingWindow.class.getSimpleName().equals(String.valueOf(windowInfo.getTitle())) &&
                        !Translator.class.getSimpleName().equals(String.valueOf(windowInfo.getTitle())) &&
                        !com.altetor.xumijie.view.floating.FloatingWindow.class.getSimpleName().equals(String.valueOf(windowInfo.getTitle())) &&
                        !com.altetor.screenshotapp.view.ScreenshotWindow.class.getSimpleName().equals(String.valueOf(windowInfo.getTitle())) &&
                        !com.altetor.xumijie.view.floating.FloatingWindow.class.getSimpleName().equals(String.valueOf(windowInfo.getTitle())) &&
                        !com.altetor.screenshotapp.Fragment.ScreenshotPanelFragment.class.getSimpleName().equals(String.valueOf(windowInfo.getTitle())) &&
                        !SplashProcesser.class.getSimpleName().equals(String.valueOf(windowInfo.getTitle()))) {
                    LogUtil.d(TAG, "windowxx title:" + windowInfo.getTitle());
                    LogUtil.d(TAG, "windowxx id:" + String.valueOf(windowInfo.getId()));
                    LogUtil.d(TAG, "windowxx type:" + typeToString(windowInfo.getType()));
                    // Other components listen for this message to bring their own layers back on
                    // top.
                    EventMessage.post("message_window_layer_to_top");
                }
            }
            // Every current id is recorded, reported or not, so the same window does not trigger
            // again on the next poll.
            integers.add(id);
            if(!windowIds.contains(id)) windowIds.add(id);
        }

        //移除无用id
        List<Integer> failId = new ArrayList<>();
        // Ids that no longer appear are dropped, so a window that closes and later returns with
        // the same id is reported again. For example, windowIds [3, 7] with current windows 7 and
        // 9 (an outside overlay) posts once and leaves [7, 9].
        for(Integer idItem :windowIds){
            if(!integers.contains(idItem)) failId.add(idItem);
        }
        windowIds.removeAll(failId);

        //回收集合
        windowInfoList.clear();
        // Empties the local lists once the comparison is finished.
        failId.clear();
        integers.clear();
    }

    private void sendWindowChangeEventInThread(){
        // A single-thread executor runs the polling loop off the main thread.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.execute(()->{
            while (isServiceRunning()){
                try {
                    // Preferences are re-read on every pass, so turning both eye-protection
                    // options off ends the loop at the next check.
                    SharedPreferences sharedPreferences = getSharedPreferences(getString(R.string.eyesprotector_shared_preference), Context.MODE_PRIVATE);
                    boolean hasBlueLight = sharedPreferences.getBoolean(getString(R.string.eyesprotector_bulefliter_boolean), false);
                    boolean hasGoggles = sharedPreferences.getBoolean(getString(R.string.eyesprotector_goggles_boolean), false);
                    // Returning leaves the lambda and ends polling; it restarts only if this
                    // method is called again.
                    if(!hasGoggles&!hasBlueLight) return;
                    sendWindowChangeEvent();
                    // A 10 ms pause between polls; an interrupt is logged and the loop continues
                    // while the service is running.
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    LogUtil.d(TAG,LogUtil.getStackTrace(e));
                }
            }
        });
        // shutdown lets the submitted loop finish and then ends the executor's thread; it accepts
        // no new tasks.
        executorService.shutdown();
    }

    /**
     * 重置音量键双击点击次数
     */
    private class ResetClickRunnable implements Runnable {
        @Override
        public void run() {
            // Clears the recorded clicks if the click runnable has been created.
            if (mVolumeUpDoubleClickRunnable != null) {
                mVolumeUpDoubleClickRunnable.reset();
            }
        }
    }

    /**
     * Chooses a clipboard listener by API level and routes each new text to history and, when
     * enabled, to the translator.
     */
    private class ClipboardMonitor {
        public ClipboardMonitor() {}

        /**
         * 监控剪切板
         */
        public void startMonitoring() {
            // On API 29 and above background clipboard reads are restricted, so a special listener
            // view is used instead of ClipboardHelper.
            if (Build.VERSION.SDK_INT > 28) {
                //API 28以上通过特殊view监听剪切板
                ClipboardListenerView clipboardView
                        = ClipboardListenerView.create(BangAccessibilityService.this,WindowTypeUtil.getWindowType());
                clipboardView.setClipBoardChangedListener(mClipboardChangedListener);
                Looper looper = Looper.myLooper();
                if (looper != null) {
                    // Message 86 on this handler removes the listener view, ending clipboard
                    // listening through it.
                    Handler handler = new Handler(looper, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if (msg.what == 86) {
                                LogUtil.d("剪切板-AccessibilityServiceUtils","剪切板 == >也无风雨也无晴");
                                clipboardView.remove();
                            }
                            return false;
                        }
                    });
                    // The handler is given to a HandlerMessageThread, which is started right away.
                    HandlerMessageThread mHandlerThread = new HandlerMessageThread(handler);
                    mHandlerThread.start();
                }
            }
            else {
                // Below API 29 the helper's listener reads the primary clip directly each time it
                // changes.
                ClipboardHelper.init(BangAccessibilityService.this);
                ClipboardHelper.getInstance()
                        .addClipChangedListener(cbm -> {
                            android.content.ClipData clip = cbm.getPrimaryClip();
                            if (clip != null) {
                                // Only the first item of the clip is used, coerced to text.
                                String text = String.valueOf(clip.getItemAt(0).coerceToText(BangAccessibilityService.this));
                                saveToHistory(text);
                                showTranslation(text);
                            }
                        });
            }
        }

        /**
         * Both paths save first and then translate, in the same order.
         */
        private ClipboardListenerView.OnClipBoardChangedListener mClipboardChangedListener = new ClipboardListenerView.OnClipBoardChangedListener() {
            @Override
            public void onClipBoardChanged(String content) {
                saveToHistory(content);
                showTranslation(content);
            }
        };

        /**
         * 展示翻译
         * @param content
         */
        private void showTranslation(String content){
            //翻译
            SharedPreferences sp = getSharedPreferences(getString(R.string.translator_backgroundservice_switch_sharedpreferences), Context.MODE_PRIVATE);
            // Translation runs only when the background-service switch is on; it defaults to off
            // when never set.
            boolean clipboardTranslator = sp.getBoolean(
                    getString(R.string.translator_backgroundservice_switch_sharedpreferences_value), false);
            if (clipboardTranslator) {
                // Uses the first Translator in the single-instance list; if its stop flag is set,
                // nothing is shown.
                Translator t = Translator.getSingleInstance(BangAccessibilityService.this).get(0);
                if (t.isStopClipBoardMonitorsFlag())
                    return;
                t.show();
                t.setSourceEditTextChanged(content);
            }
        }

        /**
         * 保存剪切板记录
         * @param content
         */
        private void saveToHistory(String content){
            // Each copied text is stored as a new record with a save timestamp.
            ClipData data = new ClipData();
            data.setContent(content);
            // New records start at position 0, unselected and with no button shown.
            data.setPosition(0);
            data.setSelected(false);
            data.setShowButton(false);
            data.setSaveTime(System.currentTimeMillis());
            // Persists the record.
            data.save();
        }
    }
}
