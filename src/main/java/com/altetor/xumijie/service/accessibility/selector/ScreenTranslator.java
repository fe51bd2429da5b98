/*
 * Watches accessibility events, collects the screen's text-bearing nodes, translates each text
 * into Simplified Chinese with GoogleTranslator and draws each result on a TranslateTextView
 * overlay at that node's screen bounds. onAccessibilityEvent sorts events into three paths: clicks
 * go to onNavigationKey, scrolls in one package go to the timer logic in handleSlide and
 * handleTapCount, and application-window events start translateScreen on a fresh single executor.
 * translateScreen gathers nodes on a cached pool and waits up to 5 seconds, then translateNodes
 * submits one task per node. Every executor is registered in the shared ExecutorCache, so
 * shutdownExecutors can stop all in-flight work and clear the overlay. The fields pendingTap,
 * tapCount, lastTapTime and windowChanged are read and written by both the event thread and the
 * timer threads.
 */
package com.altetor.xumijie.service.accessibility.selector;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import com.altetor.gglibrary.system.LogUtils;
import com.altetor.xumijie.overlay.TranslateTextView;
import com.altetor.xumijie.util.ExecutorCache;
import com.altetor.xumijie.util.ExecutorFactory;
import com.altetor.xumijie.util.ViewHolder;
import com.altetor.xumijie.service.accessibility.AccessibilityEventData;

import translator.google.api.GoogleTranslator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ScreenTranslator {
    /**
     * Static counter shared by all instances; translateNodes raises it once per node and uses it
     * as the suffix of the names it registers.
     */
    private static int poolIndex = 0;

    private static final String TAG = ScreenTranslator.class.getSimpleName();

    /**
     * 0 collects under the event source; any other value collects from the active window root.
     * onAccessibilityEvent sets it to 1 before each automatic translation.
     */
    private int mode = 0;
    private final Context context;
    //执行器异步工具类
    private final ExecutorCache executorManager;
    //存放悬浮窗的引用
    private TranslateTextView overlay;
    /**
     * Static suffix for the names of the single executors, giving names like "translator-pool-1",
     * "translator-pool-2".
     */
    private static int poolCount = 0;
    private ExecutorService executor;
    private Timer longPressTimer;
    /**
     * Time in ms of the last scroll handled by handleSlide; 0 means no scroll is pending.
     */
    private long lastTapTime = 0;
    private int lastWindowId = 0;
    private boolean pendingTap = false;//是否存在tap待处理的任务
    private boolean windowChanged = false; // 手动记录窗口切换标志
    private TimerTask longPressTask;
    private Timer tapTimer;
    private TimerTask tapCountTask;
    private int tapCount = 1;//记录是单击还是双击（奇数是单击，偶数是双击）

    //双击操作的翻译处理
    private void handleTapCount(AccessibilityEventData data) {
        // tapCount starts at 1. The first call is odd and only cancels any task; the second is
        // even and schedules a retranslate 800 ms later; a third call that arrives before then is
        // odd and cancels it. So the retranslate fires only if no further scroll follows within
        // 800 ms.
        if (tapTimer == null) {
            tapTimer = new Timer();
        }
        LogUtils.debug("寄生兽2", "次数计时器——" + tapCount);
        if (tapCount % 2 == 0) {
            tapCountTask = new TimerTask() {
                @Override
                public void run() {
                    sendSwipeEvent(data);//发布事件
                    // Restarting at 1 makes the next scroll odd again, so the pairing starts over.
                    tapCount = 1;
                }
            };
            // 启动计时器
            tapTimer.schedule(tapCountTask, 800);
            LogUtils.debug("寄生兽2", "次数计时器开启");
        } else {
            if (tapCountTask != null) {
                tapCountTask.cancel();
                tapCountTask = null;
                LogUtils.debug("寄生兽2", "次数计时器关闭");
            }

        }
        tapCount++;
    }

    /**
     * tapTimer is not created here; handleTapCount creates it lazily on first use.
     */
    public ScreenTranslator(Context context) {
        this.context = context;
        if (overlay == null) {
            overlay = new TranslateTextView(context);
        }
        if (longPressTimer == null) {
            longPressTimer = new Timer();
        }
        this.executorManager = ExecutorCache.getInstance();
    }

    //滑动操作的事件发布
    private void sendSwipeEvent(AccessibilityEventData data) {
        // 自定义事件类型，用于手动触发重新翻译
        AccessibilityEvent retranslateEvent = AccessibilityEvent.obtain(1093);
        // Copies the scrolled app's package onto the custom event.
        retranslateEvent.setPackageName(data.getPackageName());
        // The event is posted only when ViewHolder holds a view; otherwise it is silently dropped.
        if (ViewHolder.getInstance() != null) {
            if (ViewHolder.getInstance().getView() != null) {
                ViewHolder.getInstance().getView().sendAccessibilityEventUnchecked(retranslateEvent);

            }
        }
    }

    //滑动操作的翻译处理
    private void handleSlide(AccessibilityEventData data) {
        TimerTask task;//计时器任务
        // Example: a scroll at t=0 schedules the task for t=800. A second scroll at t=500 gives
        // 500 < 800, so it cancels the task and stops all executors. With no second scroll, the
        // task posts the retranslate event at t=800 and resets the state.
        long currentTime = System.currentTimeMillis();
        handleTapCount(data);
        if (!pendingTap) {
            task = new TimerTask() {
                @Override
                public void run() {
                    // 执行发布事件操作
                    windowChanged = true; // 触发标志位
                    // windowChanged is set before posting so that the resulting event passes the
                    // same-window check in onAccessibilityEvent.
                    sendSwipeEvent(data);

                    lastTapTime = 0;//重置点击时间戳，计时计时器到0后点击时间戳也需要重置为0
                    pendingTap = false;//重置标志位
                    tapCount = 1;//重置次数
                }
            };
            // 启动计时器
            longPressTimer.schedule(task, 800);
            longPressTask = task;
            LogUtils.debug("寄生兽2", "计时器已达开");
            // 更新状态
            pendingTap = true;
            lastTapTime = currentTime;
        } else {
            if ((lastTapTime != 0 && pendingTap) && (currentTime - lastTapTime < 800)) {
                // 取消长按操作的计时器
                longPressTask.cancel();
                longPressTask = null;
                LogUtils.debug("寄生兽2", "计时器关闭");
                // 重置状态
                pendingTap = false;
                // This also clears the overlay, because shutdownExecutors ends with
                // dismissOverlay.
                shutdownExecutors();
            }
            // Updated in both cases, so the next scroll measures its gap from this one.
            lastTapTime = currentTime;
        }
    }
    private void onNavigationKey(AccessibilityEventData data) {//导航键
        // Only the systemui back, home and recent-apps buttons act here; clicks on any other view
        // are ignored.
        if (data.getSource() == null) return;
        String viewId = data.getSource().getViewIdResourceName();
        if (viewId == null) return;
        boolean gestureDetected = "com.android.systemui:id/recent_apps".equals(viewId) |
                "com.android.systemui:id/home".equals(viewId);
        if (
                "com.android.systemui:id/back".equals(viewId) |
                        gestureDetected
        ) {
            dismissOverlay();
            shutdownExecutors();
        }
    }

    /**
     * 是否为Android 8.0(API级别26)及以上版本
     *
     */
    private boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    /**
     * 向目标列表添加满足文本条件的节点
     */
    private void addIfHasText(List<AccessibilityNodeInfo> targetList, AccessibilityNodeInfo node) {
        // Text takes precedence over hint, so a node is added at most once per call. The hint is
        // read only on API 26+, where getHintText exists.
        if (node == null) return;

        // 检查普通文本
        if (!TextUtils.isEmpty(node.getText())) {
            targetList.add(node);
            return;
        }

        // 检查Android Oreo及以上版本的hint文本
        if (isOreoOrLater() && !TextUtils.isEmpty(node.getHintText())) {
            targetList.add(node);
        }
    }

    private void shutdownExecutors() {
        LogUtils.debug(TAG, "clearExecutorArrays: size：" + executorManager);
        if (executorManager == null) return;
        LogUtils.debug(TAG, "clearExecutorArrays: size：" + executorManager.size());
        if (executorManager.size() == 0) return;
        LogUtils.debug(TAG, "clearExecutorArrays: 当前线程数：" + Thread.activeCount());
        // shutdownNow interrupts running tasks, and translateNodes checks that interrupt between
        // submissions. The same pool may appear under several names, and a repeated shutdownNow on
        // it has no further effect.
        for (int i = 0; i < executorManager.size(); i++) {
            ExecutorService executorService = executorManager.getService(i);
            LogUtils.debug(TAG, "clearExecutorArrays: 线程状态：" + executorService);
            if (executorService != null) {
                if (!executorService.isTerminated()) {
                    try {
                        executorService.shutdownNow();
                    } catch (Exception e) {
                        LogUtils.error(TAG, LogUtils.getStackTrace(e));
                    }
                    LogUtils.debug(TAG, "clearExecutorArrays: 是否shutdownNow：" + executorService.isShutdown());
                    LogUtils.debug(TAG, "clearExecutorArrays: shutdownnow的线程是否结束：" + executorService.isTerminated());
                }
            }
        }
        LogUtils.debug(TAG, "clearExecutorArrays: shutdownnow后的线程总数：" + Thread.activeCount());
        LogUtils.debug(TAG, "clearExecutorArrays: ————————————————————————————————");

        // The cache is emptied after the stop so that later registrations start from an empty
        // cache.
        executorManager.clear();
        dismissOverlay();
    }

    /**
     * 设置节点获取模式（0：事件源节点，其他：活动窗口根节点）
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * 获取当前的节点列表
     */
    private ExecutorService collectChildTextNodes(List<AccessibilityNodeInfo> targetList, ExecutorService executorService, AccessibilityNodeInfo rootNode) {
        // The root itself is not checked. Each direct child's subtree is collected in its own task
        // on the given executor, so targetList must tolerate concurrent adds; translateScreen
        // passes a synchronized list.
        if (rootNode == null) return executorService;
        if (rootNode.getChildCount() > 0) {
            for (int i = 0; i < rootNode.getChildCount(); i++) {
                AccessibilityNodeInfo child = rootNode.getChild(i);
                executorService.submit(() -> collectTextNodes(targetList, child));
            }
        }
        return executorService;
    }

    /**
     * 收集所有可处理的子节点
     */
    private void collectTextNodes(List<AccessibilityNodeInfo> targetList, AccessibilityNodeInfo rootNode) {
        // Both branches check the node itself, and inner nodes are added before their children.
        // The result is every node in the subtree that has text or hint, in depth-first order.
        if (rootNode == null) return;

        int childCount = rootNode.getChildCount();
        if (childCount > 0) {
            addIfHasText(targetList, rootNode); // 父节点自身检查

            // 子节点递归
            for (int i = 0; i < childCount; i++) {
                AccessibilityNodeInfo child = rootNode.getChild(i);
                collectTextNodes(targetList, child);
            }
        } else {
            // 节点自身检查
            addIfHasText(targetList, rootNode);
        }
    }

    private int getPoolIndex() {
        return poolIndex;
    }

    private synchronized void incrementPoolIndex() {
        poolIndex = poolIndex + 1;
    }

    private void translateNodes(List<AccessibilityNodeInfo> nodes) {
        // One cached pool serves all nodes. It is registered once per node under a new name, so
        // shutdownExecutors can reach it however far the loop has got.
        ExecutorService executorService = Executors.newCachedThreadPool();
        for (int i = 0; i < nodes.size(); i++) {
            // The thread is interrupted when shutdownExecutors calls shutdownNow on the executor
            // running translateScreen. It then stops submitting, stops this pool and clears the
            // overlay.
            if (Thread.currentThread().isInterrupted()) {
                if (!executorService.isTerminated()) {
                    executorService.shutdownNow();
                }
                dismissOverlay();
                LogUtils.debug("调试：" + toString(), "线程结束！");
                return;
            }
            incrementPoolIndex();
            ExecutorCache.getInstance().register(
                    "translator-pool2-" + getPoolIndex(),
                    executorService
            );
            AccessibilityNodeInfo node = nodes.get(i);
            executorService.execute(() -> translateNode(node));
        }
        // Translations already submitted still run and still draw their results.
        executorService.shutdown(); // 不再接收新任务，已提交的任务继续执行
    }

    private void runAutoTranslate(AccessibilityEventData data) {
        translateScreen(data);
        LogUtils.debug("ccc", "addTranslateProcesserByAuto: " + Thread.currentThread().getName());
    }

    /**
     * 完整的事件处理入口
     */
    public void onAccessibilityEvent(AccessibilityEventData data, int event) {
        // The filter tests the event argument, while the branches below test data.getEventType().
        // 1093 is the custom type that sendSwipeEvent posts.
        boolean eventWindowState = event == 1093
                | event == AccessibilityEvent.TYPE_WINDOWS_CHANGED
                | event == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                | event == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED
                | event == AccessibilityEvent.TYPE_VIEW_CLICKED
                | event == AccessibilityEvent.TYPE_VIEW_SCROLLED;

        if (!eventWindowState) {
            return;
        }
        if (data.getEventType() == AccessibilityEvent.TYPE_VIEW_CLICKED) {
            onNavigationKey(data);
            return;
        }
        if (data.getEventType() == AccessibilityEvent.TYPE_VIEW_SCROLLED
                && "com.example.reader".equals(data.getPackageName())
        ) {
            LogUtils.debug("寄生兽2", "滑动事件");
            handleSlide(data);
            return;
        }

        // Both the type and the id of the source window are needed below.
        if (data.getSource() == null
                || data.getSource().getWindow() == null
        ) return;
        int windowType = data.getSource().getWindow().getType();
        // When the source is an input-method window, the overlay is cleared and nothing is
        // translated.
        if (windowType == AccessibilityWindowInfo.TYPE_INPUT_METHOD) {
            dismissOverlay();
            return;
        }
        int windowId = data.getSource().getWindow().getId();
        boolean windowStateChanged = windowType == AccessibilityWindowInfo.TYPE_APPLICATION
                | data.getEventType() == 1093;
        if (windowStateChanged) {
            // Example: two content changes in window 42 in a row, so the second returns here.
            // After handleSlide's timer sets windowChanged, the next event from window 42 passes
            // and the flag is reset.
            if ((windowId == lastWindowId)// 同一窗口
                    && !windowChanged) { // 且非手动触发
                return;
            }
            windowChanged = false;
            // Recorded before the package test, so a rejected package still counts as the current
            // window.
            lastWindowId = windowId;
            // This is a substring test, so a package passes when it appears inside this string,
            // for example "com.example.reader".
            if (!"com.example.reader/com.example.translator".contains(data.getPackageName())) {
                return;
            }
            // 取出并销毁所有正在工作的线程缓存
            shutdownExecutors();
            LogUtils.debug("寄生兽2", AccessibilityEvent.eventTypeToString(data.getEventType()) + data.getEventType());
            // Mode 1 makes translateScreen walk the active window root instead of the event
            // source.
            setMode(1);
            // 创建新线程并加入缓存
            // shutdownExecutors has just stopped the previous executor, which may still be ending.
            if (executor == null || executor.isShutdown()) {
                // The executor is shut down right after each execute, so this branch runs on each
                // qualifying event; the task already queued still runs.
                poolCount++;
                executor = ExecutorFactory.createSingleExecutor();
                executorManager.register("translator-pool-" + poolCount, executor);
                executor.execute(() -> runAutoTranslate(data));
                executor.shutdown();
            }
        }



    }

    public int getMode() {
        return mode;
    }

    /**
     * 清除悬浮窗上的翻译内容
     */
    public void dismissOverlay() {
        if (overlay != null) {
            overlay.clearAsync();
        }
    }

    /**
     * 翻译屏幕内容（包含多线程处理）
     */
    public void translateScreen(AccessibilityEventData data) {
        // This copy of the source is used only in mode 0.
        AccessibilityNodeInfo rootNode = data.copySource();
        ExecutorService exec = Executors.newCachedThreadPool();
        List<AccessibilityNodeInfo> nodes = Collections.synchronizedList(new ArrayList<>());
        try { // 阻塞其以获取数据
            if (getMode() == 0) {
                exec = collectChildTextNodes(
                        nodes,
                        exec,
                        rootNode
                );
            } else {
                exec = collectChildTextNodes(
                        nodes,
                        exec,
                        ((AccessibilityService) context).getRootInActiveWindow()
                );
            }
            // After shutdown, isTerminated turns true once all collection tasks finish.
            exec.shutdown();
        } catch (Exception e) {
            exec.shutdownNow();
        }
        long startTime = System.currentTimeMillis();
        // Busy-waits on the calling thread. After 5000 ms it interrupts collection and goes on
        // with whatever nodes were gathered.
        while (true) {
            if (exec.isTerminated()) break;
            if ((System.currentTimeMillis() - startTime) > 5000) {
                exec.shutdownNow();
                break;
            }
        }
        LogUtils.debug("执行时间", "onAccessibilityEvent: " + (System.currentTimeMillis() - startTime));

        translateNodes(nodes);
        // Each translation task captured its own node, so clearing the list does not affect tasks
        // already submitted.
        nodes.clear();
    }

    /**
     * 单个节点翻译处理
     */
    private void translateNode(AccessibilityNodeInfo node) {
        // The hint is used only when there is no text and the API is 26+.
        CharSequence text = node.getText();
        String content = String.valueOf(text);

        // 处理Hint文本（Android Oreo+）
        if ((text == null || content.isEmpty())
                && isOreoOrLater()
        ) {
            CharSequence hint = node.getHintText();
            if (!String.valueOf(hint).isEmpty()) {
                content = String.valueOf(hint);
            }
        }
        // The window id and screen bounds are captured before the async call, so each translation
        // is drawn where its node is.
        int id = node.getWindowId();
        Rect rect = new Rect();
        node.getBoundsInScreen(rect);
        // Source language is auto-detected and the target is zh-CN. The error string and the
        // result string both go to the overlay.
        new GoogleTranslator("auto", "zh-CN", content).translate(new GoogleTranslator.TranslateListener() {
            @Override
            public void onError(String trans) {
                // releaseTimers may have dropped the overlay while the request was underway.
                if (overlay != null) overlay.createTranslateView(rect, trans, id);
            }

            @Override
            public void onResult(String trans) {
                if (overlay != null) overlay.createTranslateView(rect, trans, id);
            }
        });
    }

    /**
     * The timers are cancelled and the overlay is released and set to null; the translation
     * callbacks check for null, and dismissOverlay then does nothing.
     */
    public void releaseTimers() {
        if (tapTimer != null) {
            tapTimer.cancel();
            tapTimer.purge();
        }
        if (overlay != null) {
            overlay.release();
            overlay = null;
        }

        if (longPressTimer != null) {
            longPressTimer.cancel();
            longPressTimer.purge();
        }
    }
}
