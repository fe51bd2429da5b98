/*
 * Styles the support action bar, or a plain Toolbar when there is none, for either an activity or
 * a dialog, switching between a default look and a selection look that shows a count. Each
 * constructor resolves two theme colours up front. updateToolbar picks the path: a count of zero
 * or more goes through applyToolbarWithCount into styleToolbar, and a negative count goes to
 * applyDefaultToolbar. When an activity is set it takes precedence over the dialog. Failures from
 * a missing action bar, window or context are caught and logged, never rethrown.
 */
package com.altetor.clipboardapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.altetor.clipboardapp.ClipBoardAttrs;
import com.altetor.clipboardapp.ClipBoardDrawables;
import com.altetor.gglibrary.base.BaseActivity;
import com.altetor.gglibrary.system.LogUtils;

public class ToolbarStyler {

    private String title;
    private String subtitle;
    /**
     * Null when the dialog constructor is used; the apply methods test this field to choose
     * between activity and dialog.
     */
    private BaseActivity activity;
    private final Toolbar toolbar;
    private AppCompatDialog dialog;
    private final TaoRecyclerView recyclerView;
    /**
     * Both colours are read from the theme in the constructor and used only by
     * applyDefaultToolbar.
     */
    private int actionBarColor = 0, statusBarColor = 0;
    /**
     * Colour resource ids; zero means unset, and styleToolbar then leaves the background and
     * status bar colour as they are.
     */
    private int backgroundColorRes = 0, statusBarColorRes = 0;

    private static final String logTag = "e";
    
    public ToolbarStyler(BaseActivity activity,
                         TaoRecyclerView recyclerView,
                         Toolbar toolbar,
                         String title, String subtitle) {
        this.activity = activity;
        this.toolbar = toolbar;
        this.recyclerView = recyclerView;
        // title and subtitle must be non-null because trim is called on them directly.
        this.title = title.trim();
        this.subtitle = subtitle.trim();
        actionBarColor = resolveThemeColor(activity, new int[] {
                ClipBoardAttrs.primaryAttr });
        statusBarColor = resolveThemeColor(activity, new int[] {
                ClipBoardAttrs.secondaryAttr });
    }

    public ToolbarStyler(AppCompatDialog dialog,
                         TaoRecyclerView recyclerView,
                         Toolbar toolbar,
                         String title, String subtitle) {
        this.dialog = dialog;
        this.toolbar = toolbar;
        this.recyclerView = recyclerView;
        this.title = title.trim();
        this.subtitle = subtitle.trim();

        this.actionBarColor = resolveThemeColor(dialog.getContext(), new int[] {
                ClipBoardAttrs.primaryAttr });
        this.statusBarColor = resolveThemeColor(dialog.getContext(), new int[] {
                ClipBoardAttrs.secondaryAttr });

    }

    /**
     * Returns the colour of the first attribute in attrs, or 0 when the theme does not define it;
     * the TypedArray is recycled before returning so it is not leaked.
     */
    private int resolveThemeColor(Context context, int[] attrs) {
        TypedValue typedValue = new TypedValue();
        TypedArray a = context.obtainStyledAttributes(typedValue.data, attrs);
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    private void applyDefaultToolbar() throws Exception {
        ActionBar actionBar = null;
        Window window = null;
        Context context = null;
        String originalTitle = "";

        // If both activity and dialog are null, all three locals stay null and the check below
        // throws.
        if (activity == null) {
            // 处理对话框情况
            if(dialog != null) {
                actionBar = dialog.getSupportActionBar();
                window = dialog.getWindow();
                context = dialog.getContext();
                originalTitle = this.title;
            }
        } else {
            // 处理Activity情况
            actionBar = activity.getSupportActionBar();
            window = activity.getWindow();
            context = activity;
            originalTitle = activity.getTitle().toString();
        }
        if(actionBar == null || window == null || context == null) {
            throw new Exception("Toolbar not implemented via getSupportActionBar method");
        }
        // Default mode hides the up arrow that the selection mode shows as a close icon.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setBackgroundDrawable(new ColorDrawable(this.actionBarColor));
        // setStatusBarColor exists only from API 21, and the window must draw system bar
        // backgrounds for the colour to appear.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(statusBarColor);
        }
        if (this.title != null) {
            actionBar.setTitle(this.title);
        } else {
            actionBar.setTitle(originalTitle);
        }
        // Set after the colour drawable, so this drawable is the background that finally shows.
        actionBar.setBackgroundDrawable(context.getDrawable(ClipBoardDrawables.topBarBackground));


    }

    /**
     * Unlike the default path, a null action bar is allowed here; styleToolbar then styles the
     * Toolbar field instead.
     */
    private void applyToolbarWithCount(int count) throws Exception {
        Context context = null;
        Window window = null;
        ActionBar actionBar = null;

        if (activity == null) {
            // 处理对话框情况
            if(dialog != null) {
                actionBar = dialog.getSupportActionBar();
                window = dialog.getWindow();
                context = dialog.getContext();
            }
        } else {
            actionBar = activity.getSupportActionBar();
            window = activity.getWindow();
            context = activity;
        }
        if(window == null || context == null) {
            throw new Exception("Toolbar not implemented via getSupportActionBar method");
        }
        styleToolbar(context, window, actionBar, toolbar, count);
    }

    // 初始化工具栏
    public void styleToolbar(Context context, Window window, ActionBar actionBar, Toolbar s_toolbar,
                              int count) {
        // Action bar branch: shows the close icon as the up indicator and sets only the title,
        // never the Toolbar.
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(ClipBoardDrawables.selectionCloseIcon);
            actionBar.setDisplayHomeAsUpEnabled(true);
            if(backgroundColorRes != 0) {
                actionBar.setBackgroundDrawable(new ColorDrawable(
                        ContextCompat.getColor(context, backgroundColorRes)));

            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                if(statusBarColorRes != 0) {
                    window.setStatusBarColor(
                            ContextCompat.getColor(context, statusBarColorRes));
                }
            }
            // 设置选中项数量和标题
            if (count > 0) {
                if (subtitle != null) {
                    actionBar.setTitle(count + " " + subtitle);
                } else {
                    actionBar.setTitle(count + " selected");
                }
            }
        } else if(toolbar != null) {
            if(backgroundColorRes != 0) {
                toolbar.setBackground(new ColorDrawable(
                        ContextCompat.getColor(context, backgroundColorRes)));

            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                if(statusBarColorRes != 0) {
                    window.setStatusBarColor(ContextCompat.getColor(
                                    context, statusBarColorRes));
                }
            }
            // 设置选中项数量和标题
            if (count >= 0) {
                if (subtitle != null) {
                    toolbar.setTitle(count + " " + subtitle);
                } else {
                    toolbar.setTitle(count + " selected");
                }
            }
        }
    }

    /**
     * Pass 0 or more to enter selection mode with that count, or a negative value such as -1 to
     * restore the default bar.
     */
    public void updateToolbar(int count) {
        try {
            if (count >= 0) {
                applyToolbarWithCount(count);
            } else {
                applyDefaultToolbar();
            }
        } catch (Exception e) {
            LogUtils.error(logTag, LogUtils.getStackTrace(e));
        }
    }

}
