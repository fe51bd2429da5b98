/*
 * Lets the user pick an on-screen element through the accessibility service and sends its bounds
 * off to be captured. Accessibility events drive a small state machine. One event type starts a
 * scan that fills the shared node list from every window. Another moves the floating star and lets
 * FluentRectView choose the rectangle under it, a third arms capture by turning the stroke red,
 * and a fourth confirms. On a confirm with ready set, NodeCaptureTask reads the chosen node, hands
 * a ScreenshotRequest to ServiceIntermediator, clears the list and opens ShotStartUpActivity.
 */
package com.altetor.xumijie.service.accessibility.selector;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityWindowInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.altetor.extractoruiapp.SegmentDialogManager;
import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.window.OverlayParams;
import com.altetor.screenshotapp.Fragment.ServiceIntermediator;
import com.altetor.screenshotapp.ShotStartUpActivity;
import com.altetor.screenshotapp.capture.Action;
import com.altetor.screenshotapp.capture.LayoutHolder;
import com.altetor.xumijie.overlay.FluentRectView;
import com.altetor.xumijie.service.accessibility.AccessibilityEventData;
import com.altetor.xumijie.service.accessibility.BangAccessibilityService;
import com.altetor.xumijie.util.ExecutorFactory;
import com.altetor.xumijie.util.functional.Optional;
import com.altetor.xumijie.view.contracts.FloatingStarView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

public class NodeSelector {

    private final static String TAG = NodeSelector.class.getSimpleName();

    private final CharSequence placeholder = "初始";// 占位字符
    Context context;// 全局上下文
    SegmentDialogManager extractor;// 屏幕截取和提取对话框显示管理

    /**
     * Visible nodes gathered by the scan, which many executor threads add to at the same time,
     * hence the copy-on-write list. The overlay indexes into it through getRectPosition.
     */
    private volatile CopyOnWriteArrayList<AccessibilityNodeInfo> nodes;// 建立好的数据
    /**
     * Rectangle the overlay chose on the last touch update; a later star position outside it
     * clears ready.
     */
    private Rect currentRect;// 当前矩形

    /**
     * Set to true only by markSelected; confirmSelection captures only while it is true, and
     * start, reset and a move off the rectangle clear it.
     */
    private boolean ready = false;// 预先判断
    private boolean active = true;
    private FluentRectView overlay;

    /**
     * Bound to the constructing thread's looper; it stays null if that thread has none, and then
     * confirmSelection never posts a capture.
     */
    private Handler handler;




    public NodeSelector(@NonNull Context context) {

        this.context = context;
        this.nodes = new CopyOnWriteArrayList<>();
        Looper looper = Looper.myLooper();
        if (looper != null) {
            handler = new Handler(looper);
        }

        if (extractor == null) {
            extractor = SegmentDialogManager.getInstance();
        }

    }

    private void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * The capture itself happens later, when ServiceIntermediator calls ScreenshotRequest.perform;
     * here the bounds, label and package are only registered as the cutout handler.
     */
    private void dispatchCapture(Rect rect, String label, String packageName) {
        Action action = new ScreenshotRequest(NodeSelector.this, rect, label, packageName);
        ServiceIntermediator.getInstance().setCutoutHandler(action);
    }

    /**
     * Posted to the handler after a confirm; it reads the selected node, starts the capture, then
     * launches the shot activity on a separate thread.
     */
    private class NodeCaptureTask implements Runnable {
        private final String tag = NodeCaptureTask.class.getSimpleName();

        private void launchShotActivity() {
            try {
                // The 500 ms pause runs on the executor thread, not on the handler thread that ran
                // the capture task.
                Thread.sleep(500);
                Intent intent = new Intent(context, ShotStartUpActivity.class);
                // NEW_TASK is required when starting an activity from a non-activity context such
                // as a service.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                context.startActivity(intent);
                EventMessage.post("hide_fluent_button");
                LogUtils.debug(tag, "startActivity intent");
                EventMessage.postSticky("message_shotscreen_extrac_ui_cut", 10);
            }catch (InterruptedException e) {
                LogUtils.error(tag, LogUtils.getStackTrace(e));
            }finally {
                // Clears any interrupted status left on the worker thread.
                Thread.interrupted();
            }
        }

        private void captureSelectedNode() {

            // Nothing to capture if the scan found no nodes or the overlay has no selected
            // rectangle (-1).
            if (nodes.size() == 0)
                return;

            int position = overlay.getRectPosition();
            if (position == -1)
                return;

            AccessibilityNodeInfo node = nodes.get(position);

            // String.valueOf turns a null CharSequence into "null", so both "null" and empty fall
            // through: text first, then content description, then view id. For example, null text
            // and description "Send" give the label "Send".
            String text = String.valueOf(node.getText());
            if ("null".equals(text) | "".equals(text))
                text = String.valueOf(node.getContentDescription());
            if ("null".equals(text) | "".equals(text))
                text = String.valueOf(node.getViewIdResourceName());

            String packageName = String.valueOf(node.getPackageName());

            Rect rect = new Rect();
            node.getBoundsInScreen(rect);

            LayoutHolder.getInstance().setParams(OverlayParams.createOverlayParams());

            dispatchCapture(rect, text, packageName);

            // The node's data is already copied into locals, so the list can be cleared and its
            // nodes released here.
            reset();

            // A fresh single-thread executor per capture, so the sleep in launchShotActivity does
            // not hold up this task.
            ExecutorService executor = ExecutorFactory.createSingleExecutor();
            executor.submit(() -> {
                launchShotActivity();
            });
        }

        @Override
        public void run() {
            try {
                captureSelectedNode();
            }catch (Exception e) {
                LogUtils.error(tag, LogUtils.getStackTrace(e));
            }
        }
    }

    /**
     * Adds only nodes the framework reports as visible to the user; null is ignored.
     */
    private void collectIfVisible(@Nullable AccessibilityNodeInfo node) {
        if (node == null)
            return;

        if (node.isVisibleToUser())
            nodes.add(node);
    }

    /**
     * Clears ready and marks the selector inactive before rescanning. The overlay is created on
     * first use and reset to a green stroke.
     */
    private void startSelection() {
        setReady(false);
        setActive(false);
        scanWindowsAsync();
        if (overlay == null) {
            overlay = FluentRectView.getInstance(context);
        }
        overlay.setStrokeColor(Color.GREEN);
    }

    /**
     * Arms capture only when the overlay has a rectangle (position above -1) and the list is
     * non-empty.
     */
    private void markSelected() {
        if (overlay == null)    return;
        int position = overlay.getRectPosition();
        if (position > -1 && nodes.size() > 0) {
            overlay.setStrokeColor(Color.RED);
            setReady(true);
        }
    }

    /**
     * Drops ready if the star left the previously chosen rectangle. It then lets the overlay pick
     * a new rectangle from the current nodes and keeps it for the next check.
     */
    private void updateFromTouch() {
        int[] position = FloatingStarView.getInstance(context).getStarPosition();
        LogUtils.debug("悬浮按钮位置0","无障碍中:x" + position[0]);
        LogUtils.debug("悬浮按钮位置0","无障碍中:y" + position[1]);
        LogUtils.debug("悬浮按钮位置0","list的大小:" + nodes.size());
        // On the first update no rectangle has been chosen yet, so ready is left as it is.
        if (currentRect != null) {
            if (currentRect.contains(position[0], position[1]))
                LogUtils.debug("悬浮按钮位置0","包含");
            else {
                setReady(false);
                LogUtils.debug("悬浮按钮位置0","不包含");
            }

        }

        if (overlay != null) {
            overlay.setStrokeColor(Color.GREEN);
            overlay.updateRects(this, nodes, position);
            currentRect = overlay.getCurrentRect();
        }

    }

    /**
     * Marks the selector active again, then either abandons the selection (not ready: reset hides
     * the overlay and clears the nodes) or posts NodeCaptureTask 10 ms later.
     */
    private void confirmSelection() {
        setActive(true);

        if (!isReady()) {
            reset();
            return;
        }

        int position = overlay.getRectPosition();
        if (position > -1 && nodes.size() > 0) {
            if (handler != null)
                handler.postDelayed(new NodeCaptureTask(), 10);
        }
    }

    /**
     * Expects the overlay to exist already, because hideWithDelay is called on it directly; the
     * nodes go to nodeInfoListToNull before the list is emptied.
     */
    private void reset() {
        setReady(false);
        overlay.hideWithDelay();
        BangAccessibilityService.nodeInfoListToNull(nodes);
        Optional.ofNullable(nodes).ifPresent(CopyOnWriteArrayList::clear);
    }

    /**
     * Empties the list synchronously, then runs the scan on a one-task executor. shutdown lets
     * that task finish but accepts no new work, so the executor ends on its own; this call returns
     * before any node is collected.
     */
    private void scanWindowsAsync() {

        ExecutorService sExecutor = ExecutorFactory.createSingleExecutor();

        try {
            BangAccessibilityService.nodeInfoListToNull(nodes);
            Optional.ofNullable(nodes).ifPresent(CopyOnWriteArrayList::clear);

            sExecutor.execute(this::scanDefaultWindows);
            sExecutor.shutdown();

        } catch (Exception e) {
            sExecutor.shutdownNow();
            LogUtils.debug(TAG, LogUtils.getStackTrace(e));
        }

    }

    private void scanDefaultWindows() {
        scanWindows(placeholder);
    }

    /**
     * The lock only covers dispatch: each window is collected on its own executor, so the method
     * returns while collection may still be running. The context must be the AccessibilityService,
     * and a null window list means nothing is scanned.
     */
    private synchronized void scanWindows(@NonNull CharSequence packageName) {
        List<AccessibilityWindowInfo> windows = ((AccessibilityService) this.context).getWindows();
        if (windows == null)
            return;

        try {
            for (AccessibilityWindowInfo info : windows) {
                collectWindowAsync(info);
            }
        } catch (Exception e) {
            LogUtils.error(TAG, LogUtils.getStackTrace(e));
        }
    }

    /**
     * Depth-first walk that adds only visible leaf nodes (no children); parents are traversed but
     * not added. Errors are caught per call, so one failing branch leaves nodes already collected
     * from its siblings in place.
     */
    private void collectNodes(@NonNull CopyOnWriteArrayList<AccessibilityNodeInfo> nodes, @Nullable AccessibilityNodeInfo nodeInfo) {
        if (nodeInfo == null)
            return;

        try {
            int size = nodeInfo.getChildCount();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    collectNodes(nodes, nodeInfo.getChild(i));
                }
            } else {
                collectIfVisible(nodeInfo);
            }

        } catch (Exception e) {
            LogUtils.error(TAG, LogUtils.getStackTrace(e));
        }
    }

    /**
     * One executor per subtree, so each top-level child of a window root is walked on its own
     * thread, all adding to the same list.
     */
    private void collectNodesAsync(@NonNull CopyOnWriteArrayList<AccessibilityNodeInfo> nodes, @Nullable AccessibilityNodeInfo nodeInfo) {

        ExecutorService sExecutor = ExecutorFactory.createSingleExecutor();

        try {

            sExecutor.execute(() -> collectNodesTask(nodes, nodeInfo));
            sExecutor.shutdown();

        } catch (Exception e) {
            sExecutor.shutdownNow();
            LogUtils.error(TAG, LogUtils.getStackTrace(e));
        }
    }

    private void collectNodesTask(@NonNull CopyOnWriteArrayList<AccessibilityNodeInfo> nodes, @Nullable AccessibilityNodeInfo nodeInfo) {
        collectNodes(nodes, nodeInfo);
    }

    /**
     * Child windows are followed recursively, and only a window with no child windows has its root
     * read. That root is refreshed and added if visible, even though it has children, and each of
     * its children goes to collectNodesAsync.
     */
    private void collectWindow(@Nullable AccessibilityWindowInfo window) {
        if (window == null)
            return;

        try {
            int size = window.getChildCount();
            if (size > 0) {
                // 有子窗口时递归遍历子窗口
                for (int i = 0; i < size; i++) {
                    collectWindow(window.getChild(i));
                }
            } else {
                AccessibilityNodeInfo nodeInfo = window.getRoot();
                if (nodeInfo == null)
                    return;

                nodeInfo.refresh();
                collectIfVisible(nodeInfo);

                size = nodeInfo.getChildCount();
                for (int i = 0; i < size; i++) {
                    collectNodesAsync(nodes, nodeInfo.getChild(i));
                }
            }

        } catch (Exception e) {
            LogUtils.error(TAG, LogUtils.getStackTrace(e));
        }

    }

    private void collectWindowAsync(@Nullable AccessibilityWindowInfo window) {

        ExecutorService sExecutor = ExecutorFactory.createSingleExecutor();

        try {
            sExecutor.execute(() -> collectWindowTask(window));
            sExecutor.shutdown();
        } catch (Exception e) {
            sExecutor.shutdownNow();
            LogUtils.error(TAG, LogUtils.getStackTrace(e));
        }
    }

    private void collectWindowTask(@Nullable AccessibilityWindowInfo window) {
        collectWindow(window);
    }

    private boolean isReady() {
        return ready;
    }

    /**
     * Events with a null copySource are ignored. The four handled type codes map to start, mark,
     * confirm and touch update, and any other type does nothing; exceptions from a step are logged
     * and swallowed.
     */
    public void onAccessibilityEvent(AccessibilityEventData data) {
        try {
            if (data.copySource() == null)
                return;

            switch (data.getEventType()) {
                case 136: startSelection();break;
                case 546: markSelected();break;
                case 273: confirmSelection();break;
                case 153: updateFromTouch();break;
            }

        }catch (Exception e) {
            LogUtils.error(TAG, LogUtils.getStackTrace(e));
        }
    }

    /**
     释放资源
     */
    public void release() {
        // After release the nodes list and context are null, so this instance is not meant to be
        // used again.
        if (extractor != null) {
            extractor.dismissDialog();
            extractor = null;
        }
        nodes.clear();
        nodes = null;
        context = null;
        overlay = null;
        currentRect = null;
    }

    /**
     * Cleared when a selection starts and set again on confirm; exposed for callers outside this
     * class.
     */
    public void setActive(boolean active) {
        this.active = active;
    }
    public boolean isActive() {
        return active;
    }

}
