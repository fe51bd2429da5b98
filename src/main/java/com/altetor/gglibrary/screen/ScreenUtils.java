/*
 * Static helpers for display geometry: dp-to-pixel conversion, system-bar heights read from
 * framework dimension resources, the current orientation taken from display rotation, and screen
 * sizes measured in two ways. The screen* methods use DisplayMetrics from getMetrics, while the
 * real* methods use Display.getRealSize, which includes the soft keys. The window* and oriented*
 * methods swap width and height when getOrientation reports landscape. hasNavigationBar and
 * getDisplayHeight combine both measures to infer whether a navigation bar takes up space.
 */
package com.altetor.gglibrary.screen;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.altetor.gglibrary.system.LogUtils;

public class ScreenUtils
{
    private static final String TAG = "ScreenUtils";

    public static int dpToPx(Context context, float dp)
    {
        // applyDimension returns a float and the cast truncates it. For example, 10 dp at density
        // 2.625 gives 26.25, which is returned as 26.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Below Android R the deprecated WindowManager.getDefaultDisplay is used; from R on, the
     * default display comes from DisplayManager.
     */
    private static Display getDisplay(Context context)
    {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayManager dm = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE));
        Display display;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
        {
            display = windowManager.getDefaultDisplay();
        }
        else
        {
            display = dm.getDisplay(Display.DEFAULT_DISPLAY);
        }
        return display;
    }

    /**
     * 只使用资源来获取状态栏高度。
     * */
    public static int getStatusBarHeightRaw(Context context)
    {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the resource is missing, and getDimensionPixelSize then
        // throws Resources.NotFoundException. getStatusBarHeight guards against this and returns 0
        // instead.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        int height = resources.getDimensionPixelSize(resourceId);
        return height;
    }

    /**
     * Uses the same kind of resource lookup as getStatusBarHeightRaw, and throws the same
     * exception when the resource is absent.
     */
    public static int getNavigationBarHeight(Context context)
    {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        int height = resources.getDimensionPixelSize(resourceId);
        return height;
    }

    /**
     * 当用户需要知道显示真实的屏幕区域内有没有导航栏栏.
     */
    public static boolean hasNavigationBar(Context context)
    {
        // If the visible height plus the status bar is less than the real long side, the leftover
        // space is taken to be a navigation bar. For example, in portrait with a real height of
        // 2340, a metrics height of 2214 and a status bar of 63, 2277 < 2340 gives true. In
        // landscape both sides come from widths: the screen width is compared with the real width.
        int visibleScreenHeight = getWindowHeight(context);
        int realScreenHeight = getOrientedRealSize(context)[1];
        return visibleScreenHeight + getStatusBarHeightRaw(context) < realScreenHeight;
    }

    /**
     * 系统是否定义了导航栏配置资源
     */
    public static boolean hasNavigationBarResource(Context context)
    {
        // Only checks that the bool resource exists (its id is non-zero). The value is not read,
        // so a false setting still returns true.
        int id = context.getResources().getIdentifier("config_showNavigationBar", "bool", "android");
        return (id != 0);
    }

    public static int getScreenWidth(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // When there is no window service, the width returned is 0 rather than an exception.
        if (wm == null) return 0;
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;

    }

    public static int getWindowWidth(Context context)
    {
        if (getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE)
        {
            return getScreenHeight(context);
        }
        return getScreenWidth(context);
    }

    /**
     * Returns ORIENTATION_PORTRAIT (1) for rotation 0/180 and ORIENTATION_LANDSCAPE (2) for 90/270.
     * The result indexes the three-slot Point arrays below.
     */
    public static int getOrientation(Context context)
    {
        int rotation = getDisplay(context).getRotation();
        // Starts at 0, which matches neither orientation constant. It is returned only for a
        // rotation outside the four cases.
        int result = 0;
        switch (rotation)
        {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                result = Configuration.ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                result = Configuration.ORIENTATION_LANDSCAPE;
                break;
        }
        return result;
    }

    public static int getScreenHeight(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null) return 0;
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    public static int[] getScreenSize(Context context)
    {
        return new int[] {getScreenWidth(context), getScreenHeight(context)};
    }

    /**
     * Landscape yields [metrics height, metrics width]. Any other result, including 0, yields
     * getRealSize, which includes the soft keys.
     */
    public static int[] getOrientedScreenSize(Context context)
    {
        int[] ret = new int[2];
        if (getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE)
        {
            ret[0] = getScreenSize(context)[1];
            ret[1] = getScreenSize(context)[0];
        }
        else
        {
            ret = getRealSize(context);
        }

        return ret;
    }

    /** 返回显示的高
     * 当用户只关心显示的高的时候，使用这个方法。
     */
    public static int getDisplayHeight(Context context)
    {
        // With a navigation bar present it returns the screen height without it, otherwise the
        // full real height; both in the current orientation.
        if (hasNavigationBar(context))
        {
            return getScreenHeight(context);
        }
        else return getRealHeight(context);
    }

    /**
     * 获取真实的屏幕大小（包括导航栏）。
     */
    public static int[] getRealSize(Context context)
    {
        int orientation;
        // p is a new local array on every call, so p[orientation] is always null and the display
        // is queried each time. orientation only decides which slot (0, 1 or 2) the point is
        // stored in.
        Point[] p = new Point[3];

        // Display.getRealSize needs API 17 (JELLY_BEAN_MR1), so older versions get the metrics
        // size instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            return getScreenSize(context);
        }

        Display display = getDisplay(context);
        orientation = getOrientation(context);
        if (p[orientation] == null)
        {
            // display.getRealSize will include the soft keys
            Point point = new Point();
            display.getRealSize(point);
            p[orientation] = point;
        }
        return new int[]{p[orientation].x, p[orientation].y};
    }

    public static int getWindowHeight(Context context)
    {
        if (getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE)
        {
            return getScreenWidth(context);
        }
        return getScreenHeight(context);
    }

    public static int getRealHeight(Context context)
    {
        int orientation;
        Point[] p = new Point[3];

        // Before API 17 the fallback is getWindowHeight, which returns the metrics width in
        // landscape.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            return getWindowHeight(context);
        }

        Display display = getDisplay(context);
        orientation = getOrientation(context);
        if (p[orientation] == null)
        {
            // display.getRealSize will include the soft keys
            Point point = new Point();
            display.getRealSize(point);
            p[orientation] = point;
        }
        return p[orientation].y;
    }

    /**
     * In landscape the pair is swapped, so index 1 holds the real width; hasNavigationBar reads
     * that index.
     */
    public static int[] getOrientedRealSize(Context context)
    {
        int[] ret = new int[2];
        if (getOrientation(context) == Configuration.ORIENTATION_LANDSCAPE)
        {
            ret[0] = getRealSize(context)[1];
            ret[1] = getRealSize(context)[0];
        }
        else
        {
            ret = getRealSize(context);
        }

        return ret;
    }

    /**
     * The slot index 2 is fixed, but the value is the real size for whatever rotation is current.
     * Display.getRealSize is called directly, without the SDK check used in getRealHeight.
     */
    public static int getRealHeightLandscape(Context context)
    {
        Point[] p = new Point[3];
        Display display = getDisplay(context);
        if (p[2] == null)
        {
            // display.getRealSize will include the soft keys
            Point point = new Point();
            display.getRealSize(point);
            p[2] = point;
        }
        return p[2].y;
    }

    /**
     * Works like getRealHeightLandscape but uses slot 1, so it returns the current real height
     * whatever the rotation.
     */
    public static int getRealHeightPortrait(Context context)
    {
        Point[] p = new Point[3];
        Display display = getDisplay(context);
        if (p[1] == null)
        {
            // display.getRealSize will include the soft keys
            Point point = new Point();
            display.getRealSize(point);
            p[1] = point;
        }
        return p[1].y;
    }

    /**
     * Follows the same pattern as getRealHeight but returns x. Before API 17 it falls back to
     * getWindowWidth.
     */
    public static int getRealWidth(Context context)
    {
        int orientation;
        Point[] p = new Point[3];

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            return getWindowWidth(context);
        }

        Display display = getDisplay(context);
        orientation = getOrientation(context);
        if (p[orientation] == null)
        {
            // display.getRealSize will include the soft keys
            Point point = new Point();
            display.getRealSize(point);
            p[orientation] = point;
        }
        return p[orientation].x;
    }

    /**
     * Works like getRealHeightLandscape but returns the current real width.
     */
    public static int getRealWidthLandscape(Context context)
    {
        Point[] p = new Point[3];
        Display display = getDisplay(context);
        if (p[2] == null)
        {
            // display.getRealSize will include the soft keys
            Point point = new Point();
            display.getRealSize(point);
            p[2] = point;
        }
        return p[2].x;
    }

    public static int getRealWidthPortrait(Context context)
    {
        Point[] p = new Point[3];
        Display display = getDisplay(context);
        if (p[1] == null)
        {
            // display.getRealSize will include the soft keys
            Point point = new Point();
            display.getRealSize(point);
            p[1] = point;
        }
        return p[1].x;
    }

    /**
     * 获取状态栏高度，找不到资源时返回0。
     * */
    public static int getStatusBarHeight(Context context)
    {
        int resId = context.getResources()
                .getIdentifier("status_bar_height", "dimen", "android");
        // A resId of 0 means the resource is absent, so the lookup is skipped. A NotFoundException
        // is logged through LogUtils.e, which also shows a toast, and 0 is returned.
        if (resId > 0)
        {
            try
            {
                return context.getResources()
                        .getDimensionPixelSize(resId);
            }
            catch (Resources.NotFoundException e)
            {
                LogUtils.e(TAG,LogUtils.getStackTrace(e));
            }
        }

        return 0;
    }

    /**
     * The smaller of the real width and height, whatever the orientation.
     */
    public static int getShortestSide(Context context)
    {
        // Relies on getRealSize, including its pre-API-17 fallback to metrics.
        int[] realSize = getRealSize(context);
        return Math.min(realSize[0], realSize[1]);
    }

}
