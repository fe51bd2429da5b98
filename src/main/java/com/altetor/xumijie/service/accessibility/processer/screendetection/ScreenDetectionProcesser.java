/*
 * Finds the system navigation bar among the windows an accessibility service can see, records
 * where its buttons sit, and tracks whether it is showing. detecteNavigationBar checks each
 * TYPE_SYSTEM window by title, bounds and node ids, then reads the bounds of the recent-apps, home
 * and back buttons. It hands them to the portrait or landscape routine, which computes two shifted
 * rects and saves them to a data file under the storage directory. isNavigationBarShowing uses the
 * same window tests and keeps a shared preference flag, posting an event only when that flag
 * flips. mScreenDerection (0 portrait, 1 landscape) is set from outside and is only used by the
 * visibility check.
 */
package com.altetor.xumijie.service.accessibility.processer.screendetection;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.view.accessibility.AccessibilityWindowInfo;

import androidx.annotation.Keep;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.file.FileUtil;
import com.altetor.gglibrary.storage.ListStorage;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.system.PreferenceUtils;
import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.xumijie.R;
import com.altetor.xumijie.service.accessibility.BangAccessibilityService;
import com.altetor.xumijie.service.accessibility.AccessibilityEventData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

//窗口监听
@Keep
public class ScreenDetectionProcesser  {
    private static final String TAG = ScreenDetectionProcesser.class.getSimpleName();
    //当前系统窗口显示的方向，是竖着的0，还是横着的1，默认是竖着的
    private int mScreenDerection = 0;
    /**
     * The same object as mContext, cast once so the window list can be read through the
     * accessibility API.
     */
    private final AccessibilityService mService;
    private final Context mContext;

    /**
     * The context must be an AccessibilityService, because it is cast to one here. Construction
     * also runs a portrait detection straight away.
     */
    public ScreenDetectionProcesser(Context context) {
        mContext = context;
        mService = (AccessibilityService) mContext;
        detecteNavigationBar(0);

        // Seeds the shown flag as true, so the first visibility check that finds no bar posts the
        // hidden event.
        PreferenceUtils.put(mContext, mContext.getString(R.string.navigationbar_showing_state_boolean), true);
    }

    public void onInterrupt() {
    }

    public void onAccessibilityEvent(final AccessibilityEventData eventData) {
    }

    /**
     * 如果是TYPE_SYSTEM,不能直接判断类名来确定是否是NavigationBar
     * 根据NavigationBar的特性来判断:
     * a.Title是否包含nav?
     * b.window的宽高是否与导航栏一致?
     * c.节点数不超过30时，是否有节点的名称包含nav?
     */
    private boolean checkWindowNodeInfo(AccessibilityWindowInfo windowInfo) {
        // The systemui package test and the 30-node cap apply only when unwrap() is non-null;
        // otherwise the result is false.
        AccessibilityNodeInfoCompat nodeInfo = AccessibilityNodeInfoCompat.wrap(windowInfo.getRoot());
        if (nodeInfo.unwrap() != null && "com.android.systemui".contentEquals(nodeInfo.getPackageName())) {
            List<AccessibilityNodeInfoCompat> allNodeList = new ArrayList<>();
            getAllAccessibilityNodeInfo(nodeInfo, allNodeList);

            int listSize;
            // Entries are counted after collection, and a parent is added once per child. A root
            // with 3 leaf children therefore gives 6 entries. Anything over 30 rejects the window.
            if ((listSize = allNodeList.size()) > 30) {
                return false;
            }
            for (int i = 0; i < listSize; i++) {
                // String.valueOf turns a missing id into the text "null", so contains() never sees
                // a null.
                if (String.valueOf(allNodeList.get(i).getViewIdResourceName()).contains("nav")) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * 通过宽高比较来判断
     */
    private boolean checkWindowRect(AccessibilityWindowInfo windowInfo, int derection) {
        Rect rect = new Rect();
        windowInfo.getBoundsInScreen(rect);

        int realWidth = ScreenUtils.getRealWidth(mContext);
        int realHeight = ScreenUtils.getRealHeight(mContext);

        //如果窗口在底部
        if (derection == 0) {
            // Portrait test: the window spans the full real width, ends at the bottom edge, and is
            // exactly one navigation-bar height tall. Example: a 1080x2340 screen with a 126 px
            // bar needs bounds (0,2214)-(1080,2340).
            return rect.width() == realWidth && rect.bottom == realHeight &&
                    realHeight - rect.top == ScreenUtils.getNavigationBarHeight(mContext);
        }

        //如果窗口在右侧
        return rect.right - rect.left == ScreenUtils.getNavigationBarHeight(mContext);
    }

    /**
     * 是否是导航栏,通过标题判断
     */
    private boolean checkWindowTitle(AccessibilityWindowInfo windowInfo) {
        // Window titles are read only from API 24 on; older systems always fail this test.
        if (Build.VERSION.SDK_INT >= 24) {
            String title = String.valueOf(windowInfo.getTitle());
            // String.valueOf(null) yields "null", which is the marker for a window with no title.
            if (!title.equals("null")) {
                return "导航栏".contentEquals(title) | title.toLowerCase().contains("nav");
            }
            return false;
        }
        return false;
    }

    /**
     * 横向,把三个rect的top值进行排序
     * 因为取到的Rect不一定是按照从上到下的顺序
     */
    private void detecteNavigationBarWhenLandscape(Rect[] rect3) {
        // Sorting by top makes index 0 the highest button and index 2 the lowest, whatever order
        // the three rects came in.
        Arrays.sort(rect3, new Comparator<Rect>() {
            @Override
            public int compare(Rect rect01, Rect rect02) {
                return rect01.top - rect02.top;
            }
        });
        //最左侧的方块
        LogUtils.d(TAG, "l Rect0:" + rect3[0].top);
        //中间的圆形
        LogUtils.d(TAG, "l Rect1:" + rect3[1].top);
        //最右侧的方块
        LogUtils.d(TAG, "l Rect2:" + rect3[2].top);
        //最左侧的方块到中间的圆形
        int firstToCenter = rect3[1].top - rect3[0].top;

        //获取真实的高度
        int realHeight = ScreenUtils.getRealHeight(mContext);

        //通过top值，根据规律计算出rect的位置
        //如果当前最左侧的方块的top非超极限状态，就正常产生向左上方移动一个距离中央圆形的偏差
        //否则就在不超极限的状态下，移到边界最近的位置
        Rect topRect;
        // Normal case moves the top button up by the spacing between buttons. Example: tops 200,
        // 500 and 800 give a spacing of 300. Since 200-300 is not above 0, the else branch runs
        // instead.
        if (rect3[0].top - firstToCenter > 0) {
            topRect = new Rect(rect3[0].left, rect3[0].top - firstToCenter,
                    rect3[0].right, rect3[0].bottom - firstToCenter);
        } else {
            // Fallback puts the rect half-way toward the top edge, keeping its height. With top
            // 200 and height 100 the new top is (200-100)/2 = 50, giving 50..150. Anything below 0
            // is clamped to 0.
            int top = (rect3[0].top - rect3[0].height()) / 2;
            LogUtils.d(TAG, "Rect0.height():" + rect3[0].height());

            top = top > 0 ? top : 0;
            //bottom = top + height可以确保大小不变
            topRect = new Rect(rect3[0].left, top,
                    rect3[0].right, top + rect3[0].height());
        }
        //如果当前最右侧的方块的bottom非超极限状态，就正常产生向左下方移动一个距离中央圆形的偏差
        //否则就在不超极限的状态下，移到边界最近的位置
        Rect bottomRect;
        // Moves the bottom button down by the spacing unless that would reach the real height.
        // Example: bottom 900 plus 300 is 1200, which is not below 1080, so the fallback runs.
        if (rect3[2].bottom + firstToCenter < realHeight) {
            bottomRect = new Rect(rect3[2].left, rect3[2].top + firstToCenter,
                    rect3[2].right, rect3[2].bottom + firstToCenter);
        } else {
            //根据rect[2]到下边界的距离，计算出不会太靠近边界的bottom
            int fixbottom = rect3[2].bottom + (realHeight - rect3[2].bottom) / 2 - rect3[2].height() / 2;
            //RECT超出屏幕
            if (fixbottom >= realHeight) {
                //最高只能是屏幕高度减去屏幕的10%
                fixbottom = realHeight - realHeight / 10;
            }
            // Continuing the example: fixbottom = 900 + (1080-900)/2 - 50 = 940, so bottomRect is
            // 840..940 and keeps its height of 100.
            int top = fixbottom - rect3[2].height();
            //fixbottom - top可以确保大小不变
            bottomRect = new Rect(rect3[2].left, top, rect3[2].right, fixbottom);

        }
        // Portrait and landscape share this file, so whichever orientation ran last owns its
        // contents.
        String rectFilePath = FileUtil.getStorageDirectory(mContext) + "/other/navigation_rect.data";
        ArrayList<Rect> list = ListStorage.loadParcelableList(rectFilePath, topRect);
        if (list.size() > 0) {
            //如果不是同一个位置
            if (!topRect.equals(list.get(0)) || !topRect.equals(list.get(1))) {
                list.clear();
                list.add(topRect);
                list.add(bottomRect);
            }
        } else {
            list.add(topRect);
            list.add(bottomRect);
        }
        // The list is written back every time, whether or not it was replaced.
        ListStorage.saveParcelableList(rectFilePath, list, 0);

        LogUtils.d(TAG, "l topRect:" + topRect.flattenToString());
        LogUtils.d(TAG, "l botttomRect:" + bottomRect.flattenToString());
        // Reads the file back to log its first entry; this needs the list just saved to be
        // non-empty.
        LogUtils.d(TAG, "l topRect array test:" + ListStorage.loadParcelableList(rectFilePath, topRect).get(0).toString());

    }

    /**
     * 竖向,把三个rect的left值进行排序
     * 因为取到的Rect不一定是按照从左到右的顺序
     */
    private void detecteNavigationBarWhenPrtrait(Rect[] rect) {
        // Sorting by left makes index 0 the leftmost button and index 2 the rightmost.
        Arrays.sort(rect, new Comparator<Rect>() {
            @Override
            public int compare(Rect rect01, Rect rect02) {
                return rect01.left - rect02.left;
            }
        });
        //最左侧的方块
        LogUtils.d(TAG, "p Rect0:" + rect[0].left);
        //中间的圆形
        LogUtils.d(TAG, "p Rect1:" + rect[1].left);
        //最右侧的方块
        LogUtils.d(TAG, "p Rect2:" + rect[2].left);
        //最左侧的方块到中间的圆形
        int firstToCenter = rect[1].left - rect[0].left;

        //获取真实的宽度
        int realWidth = ScreenUtils.getRealWidth(mContext);

        //通过left值，根据规律计算出rect的位置
        //如果当前最左侧的方块的left非超极限状态，就正常产生向左上方移动一个距离中央圆形的偏差
        //否则就在不超极限的状态下，移到边界最近的位置
        Rect leftRect;
        // Normal case moves the left button further left by the spacing. Example: lefts 300, 500
        // and 700 give a spacing of 200. 300-200 = 100 > 0, so leftRect spans 100..200 for a width
        // of 100.
        if (rect[0].left - firstToCenter > 0) {
            leftRect = new Rect(rect[0].left - firstToCenter, rect[0].top,
                    rect[0].right - firstToCenter, rect[0].bottom);
        } else {
            // Fallback halves the distance to the left edge. Example: lefts 100, 400 and 700 with
            // width 100 give (100-100)/2 = 0, which is not > 0, so on a 1080-wide screen left
            // becomes 108 and leftRect spans 108..208.
            int left = (rect[0].left - rect[0].width()) / 2;
            left = left > 0 ? left : realWidth / 10;

            //right = left + width可以确保大小不变
            leftRect = new Rect(left, rect[0].top, left + rect[0].width(), rect[0].bottom);
        }
        //如果当前最右侧的方块的right非超极限状态，就正常产生向右侧移动一个距离中央圆形的偏差
        //否则就在不超极限的状态下，移到边界最近的位置
        Rect rightRect;
        // Same example: right 800 plus 300 is 1100, which is not below 1080, so the fallback is
        // taken.
        if (rect[2].right + firstToCenter < realWidth) {
            rightRect = new Rect(rect[2].left + firstToCenter, rect[2].top,
                    rect[2].right + firstToCenter, rect[2].bottom);
        } else {
            //根据rect[2]到右边界的距离，计算出不会太靠近边界的right
            int fixright = rect[2].right + (realWidth - rect[2].right) / 2 - rect[2].width() / 2;
            //RECT超出屏幕
            if (fixright >= realWidth) {
                //最多只能是屏幕宽度减去屏幕的10%
                fixright = realWidth - realWidth / 10;
            }
            // fixright = 800 + (1080-800)/2 - 50 = 890, so rightRect spans 790..890 and keeps its
            // width.
            int left = fixright - rect[2].width();

            rightRect = new Rect(left, rect[2].top, fixright, rect[2].bottom);

        }

        String rectFilePath = FileUtil.getStorageDirectory(mContext) + "/other/navigation_rect.data";
        ArrayList<Rect> list = ListStorage.loadParcelableList(rectFilePath, leftRect);
        if (list.size() > 0) {
            //如果不是同一个位置
            if (!leftRect.equals(list.get(0)) || !rightRect.equals(list.get(1))) {
                list.clear();
                list.add(leftRect);
                list.add(rightRect);
            }
        } else {
            list.add(leftRect);
            list.add(rightRect);
        }
        ListStorage.saveParcelableList(rectFilePath, list, 0);

        LogUtils.d(TAG, "p leftRect:" + leftRect.flattenToString());
        LogUtils.d(TAG, "p rightRect:" + rightRect.flattenToString());
        LogUtils.d(TAG, "p leftRect array test:" + ListStorage.loadParcelableList(rectFilePath, leftRect).get(0).toString());
    }

    /**
     * 使用递归获取所有节点
     */
    private void getAllAccessibilityNodeInfo(AccessibilityNodeInfoCompat nodeInfo, List<AccessibilityNodeInfoCompat> list) {
        // Null children are skipped, so a child that cannot be fetched ends that branch without an
        // error.
        if (nodeInfo == null)
            return;
        int count = nodeInfo.getChildCount();
        if (count == 0) {
            // Leaves are added once each; the 30-entry cap in checkWindowNodeInfo counts these
            // entries.
            list.add(nodeInfo);
        } else {
            for (int i = 0; i < count; i++) {
                list.add(nodeInfo);
                getAllAccessibilityNodeInfo(nodeInfo.getChild(i), list);
            }
        }
    }

    /**
     * 检测导航栏并记录导航栏的rect
     */
    public void detecteNavigationBar(int derection) {
        // Only windows the service is allowed to retrieve are listed; the loop handles every
        // TYPE_SYSTEM window it finds.
        List<AccessibilityWindowInfo> windowInfos = mService.getWindows();

        for (AccessibilityWindowInfo windowInfo : windowInfos) {
            if ("TYPE_SYSTEM".contentEquals(BangAccessibilityService.typeToString(windowInfo.getType()))) {
                //3个特征都没检查到则不处理，接下来去处理其它的type
                LogUtils.d(TAG + "derection", "checkWindowTitle(windowInfo)" + checkWindowTitle(windowInfo));
                LogUtils.d(TAG + "derection", "checkWindowRect(windowInfo)" + checkWindowRect(windowInfo, derection));
                LogUtils.d(TAG + "derection", "checkWindowNodeInfo(windowInfo)" + checkWindowNodeInfo(windowInfo));
                // A window whose content is not handed out has no root and is passed over.
                if ((checkWindowTitle(windowInfo) || checkWindowRect(windowInfo, derection) || checkWindowNodeInfo(windowInfo))
                        && windowInfo.getRoot() != null) {
                    AccessibilityNodeInfoCompat nodeInfo = AccessibilityNodeInfoCompat.wrap(windowInfo.getRoot());

                    AccessibilityNodeInfoCompat recentAppsNode = null;
                    AccessibilityNodeInfoCompat homeNode = null;
                    AccessibilityNodeInfoCompat backNode = null;

                    // The button ids are searched from the root of the accepted window, so buttons
                    // in other windows are never matched.
                    List<AccessibilityNodeInfoCompat> recentAppsNodes = nodeInfo.findAccessibilityNodeInfosByViewId("com.android.systemui:id/recent_apps");
                    List<AccessibilityNodeInfoCompat> homeNodes = nodeInfo.findAccessibilityNodeInfosByViewId("com.android.systemui:id/home");
                    List<AccessibilityNodeInfoCompat> backNodes = nodeInfo.findAccessibilityNodeInfosByViewId("com.android.systemui:id/back");

                    // A button counts only when its id matches exactly one node; zero or several
                    // matches leave it null.
                    if (recentAppsNodes.size() == 1) {
                        recentAppsNode = recentAppsNodes.get(0);//get(0)防空
                    }

                    if (homeNodes.size() == 1) {
                        homeNode = homeNodes.get(0);//get(0)防空
                    }

                    if (backNodes.size() == 1) {
                        backNode = backNodes.get(0);//get(0)防空
                    }

                    //所有视图都非空才存起来
                    if (recentAppsNode == null | homeNode == null | backNode == null) {
                        // Returns from the whole method, so no later window is examined and
                        // nothing is saved or posted.
                        return;
                    }
                    {
                        Rect recentAppsNodeRect = new Rect();
                        Rect homeNodeRect = new Rect();
                        Rect backNodeRect = new Rect();


                        recentAppsNode.getBoundsInScreen(recentAppsNodeRect);

                        homeNode.getBoundsInScreen(homeNodeRect);

                        backNode.getBoundsInScreen(backNodeRect);

                        Rect[] rectArray = {recentAppsNodeRect, homeNodeRect, backNodeRect};
                        // Direction 0 sorts and shifts the buttons horizontally; any other value
                        // treats them as a vertical stack.
                        if (derection == 0) {
                            LogUtils.d(TAG + "derection", "prt");
                            detecteNavigationBarWhenPrtrait(rectArray);
                        } else {
                            LogUtils.d(TAG + "derection", "land");
                            detecteNavigationBarWhenLandscape(rectArray);
                        }

                        // Sent only after the rect file has been written, so listeners can read
                        // the new positions.
                        EventMessage.post("orientation_changed_from_accessibility_service");
                        recentAppsNode.recycle();
                        homeNode.recycle();
                        backNode.recycle();
                        nodeInfo.recycle();
                        recentAppsNodes.clear();
                        homeNodes.clear();
                        backNodes.clear();
                    }
                }
            }
            windowInfo.recycle();
        }
        windowInfos.clear();
    }

    /**
     * Holds 0 for portrait and 1 for landscape, as set by setScreenDerection.
     */
    public int getScreenDerection() {
        return mScreenDerection;
    }

    /**
     * detecteNavigationBar takes its direction as an argument, so this value only steers the rect
     * test in isNavigationBarShowing.
     */
    public void setScreenDerection(int screenDerection) {
        mScreenDerection = screenDerection;
    }

    /**
     * 检测导航栏是否显示，状态改变时保存状态并发送通知
     */
    @Keep
    protected void isNavigationBarShowing() {

        // True if any accepted system window has a root for which unwrap() is non-null and
        // isVisibleToUser() is true.
        boolean state = false;

        List<AccessibilityWindowInfo> windowInfos = mService.getWindows();
        LogUtils.d(TAG, "NavigationBarShowing：" + windowInfos.size());

        for (AccessibilityWindowInfo windowInfo : windowInfos) {
            if ("TYPE_SYSTEM".contentEquals(BangAccessibilityService.typeToString(windowInfo.getType()))) {
                LogUtils.d(TAG, "NavigationBarShowing type：" + BangAccessibilityService.typeToString(windowInfo.getType()));
                //3个特征都没检查到则不处理，接下来去处理其它的type
                if (checkWindowTitle(windowInfo) || checkWindowRect(windowInfo, mScreenDerection) || checkWindowNodeInfo(windowInfo)) {

                    if (windowInfo.getRoot() != null) {
                        AccessibilityNodeInfoCompat rootNode = AccessibilityNodeInfoCompat.wrap(windowInfo.getRoot());

                        LogUtils.d(TAG, "NavigationBarShowing：nodeInfoCompat.unwrap() != null" + (rootNode.unwrap() != null));
                        LogUtils.d(TAG, "NavigationBarShowing：isVisibleToUser" + rootNode.isVisibleToUser());

                        // The root must both wrap a real node and be visible to the user; one such
                        // window is enough to set state.
                        if (rootNode.unwrap() != null && rootNode.isVisibleToUser()) {
                            state = true;
                        }
                    }

                }

            }

            windowInfo.recycle();
        }

        // Events fire only on a change. A stored false, or no stored value (read as false), with a
        // visible bar gives one shown event; later calls stay silent until the bar disappears.
        if (state) {
            if (!(Boolean) PreferenceUtils.get(mContext, mContext.getString(R.string.navigationbar_showing_state_boolean), false)) {
                PreferenceUtils.put(mContext, mContext.getString(R.string.navigationbar_showing_state_boolean), true);
                EventMessage.post("message_novigationbar_is_shown");
                LogUtils.d(TAG, "NavigationBarShowing：" + true);
            }
        }

        // Mirrors the shown branch: a stored true with no visible bar writes false and posts the
        // hidden event once.
        if (!state) {
            if ((Boolean) PreferenceUtils.get(mContext, mContext.getString(R.string.navigationbar_showing_state_boolean), false)) {
                PreferenceUtils.put(mContext, mContext.getString(R.string.navigationbar_showing_state_boolean), false);
                EventMessage.post("message_novigationbar_is_hiden");
                LogUtils.d(TAG, "NavigationBarShowing：" + false);
            }
        }

        LogUtils.d(TAG, "\nNavigationBarShowing________________________________________________________\n");

    }

    /**
     * 在子线程中检测导航栏是否显示
     */
    @Keep
    protected void isNavigationBarShowingInThread() {
        //通过此对象来创建一个ExecuorService
        ExecutorService singleExecuorService = Executors.newSingleThreadExecutor();
        //调用ExecuorService对象执行任务。execute方法用于在未来某个时间执行给
        //定命令
        singleExecuorService.execute(this::isNavigationBarShowing);
        //不再接收新任务，已提交的任务仍会执行
        singleExecuorService.shutdown();
    }

    /*
     * 判断导航键是否显示
     * */
    protected void isNavigationBarShowingX() {
        // Decides from the navigation-bar resource alone rather than from the live windows, yet
        // updates the same flag and posts the same events as isNavigationBarShowing.
        final boolean lastState = ScreenUtils.hasNavigationBarResource(mContext);

        if (lastState && !(Boolean) PreferenceUtils.get(mContext, mContext.getString(R.string.navigationbar_showing_state_boolean), false)) {
            PreferenceUtils.put(mContext, mContext.getString(R.string.navigationbar_showing_state_boolean), true);
            EventMessage.post("message_novigationbar_is_shown");
            LogUtils.d(TAG, "NavigationBarShowing：" + true);
        }

        if (!lastState && (Boolean) PreferenceUtils.get(mContext, mContext.getString(R.string.navigationbar_showing_state_boolean), false)) {
            PreferenceUtils.put(mContext, mContext.getString(R.string.navigationbar_showing_state_boolean), false);
            EventMessage.post("message_novigationbar_is_hiden");
            LogUtils.d(TAG, "NavigationBarShowing：" + false);
        }

        LogUtils.d(TAG, "\nNavigationBarShowing________________________________________________________\n");

    }

}
