/*
 * Shows a small edit text in its own overlay window, takes input focus, reads the clipboard text
 * once focus arrives, passes any new text to a listener and then hides itself. show() sets up the
 * window parameters, adds the view, and posts the focus request so it runs after the add.
 * onFocusChanged does the reading and compares against lastText, so the same clipboard text is
 * reported only once in a row. getInstance keeps one shared instance built from the first context
 * and layout params it receives.
 */
package com.altetor.clipboardapp.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import com.altetor.gglibrary.system.ClipboardHelper;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.window.SafeWindowManager;
import com.altetor.gglibrary.window.WindowUtils;

public class ClipEditText extends AppCompatEditText {
    /**
     * Created on the first getInstance call; later calls return it and ignore their arguments.
     */
    private static ClipEditText instance;

    private static final String TAG = ClipEditText.class.getSimpleName();
    private ClipChangedListener clipChangedListener;
    public interface ClipChangedListener {
        void onClipboardChanged(String text);
    }
    /**
     * The last text sent to the listener; new clipboard text equal to it is not reported again.
     */
    private String lastText = "*/*";

    private final Context context;
// 窗口属性
    WindowManager.LayoutParams layoutParams;

    public static ClipEditText getInstance(Context context,WindowManager.LayoutParams clipViewLayoutParams){
        if (instance == null){
            instance = new ClipEditText(context, clipViewLayoutParams);
        }
        return instance;
    }

    // 配置窗口参数
    private void configureWindowBounds(int x, int y, int width, int height, boolean notFocusable) {

        if (notFocusable){
            layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_SECURE;
        layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;

        layoutParams.width = width;
        layoutParams.height = height;
        layoutParams.x = x;
        layoutParams.y =y;
        WindowUtils.setOverlayLayoutType(layoutParams);
    }
    public ClipEditText(Context context, WindowManager.LayoutParams clipViewLayoutParams) {
        super(context);
        this.context = context;
        this.layoutParams = clipViewLayoutParams;

    }

    /**
     * A view that is already attached but was hidden by onFocusChanged is made visible again
     * before the add is tried. Any exception from the add is logged and not rethrown.
     */
    private void addToWindow(View view) {
        try {
            if (view != null && view.isAttachedToWindow() && (view.getVisibility() != View.VISIBLE)) {
                view.setVisibility(View.VISIBLE);
            }
            if (context == null)
                return;
            SafeWindowManager.getDefaultInstance().addView(view, layoutParams);
        }catch (Exception e){
            LogUtils.error(TAG, LogUtils.getStackTrace(e));
        }
    }
    // 申请获得焦点
    private void requestInputFocus() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }
    public void show() {
        // 设置窗口参数
        configureWindowBounds(5,5, 500, 200,false);

        // 添加到窗口
        addToWindow(this);

        // 延迟请求焦点（确保视图已附着）
        this.post(new Runnable() {
            @Override
            public void run() {
                requestInputFocus();
            }
        });
    }
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        // 如果没有获得焦点，不做任何处理
        if (!focused) {
            return;
        }
        ClipboardHelper clipboardHelper = new ClipboardHelper(context);
        // 获取剪贴板内容
        String newText = clipboardHelper.getTextAsString();

        if (newText != null  && lastText != null){
            if ("".equals(newText) || newText.equals(lastText)){
            }
            else {

                // 剪贴板中有内容时才通知

                if (clipboardHelper.getItemCount() > 0 ) {

                    clipChangedListener.onClipboardChanged(newText);
                    lastText = newText;
                }else {
                    Toast.makeText(context,"空空如也",Toast.LENGTH_SHORT).show();
                }

            }
        }
        // Runs after every gain of focus, whether or not anything was reported, so the view always
        // shows the current clipboard text.
        setText(newText);
        setTextColor(getResources().getColor(android.R.color.holo_purple));
        setFocusable(false);
        setFocusableInTouchMode(false);
        clearFocus();
        // 隐藏自己
        setVisibility(View.GONE);
        if (getWindowId().isFocused()){ }

    }

    public void setClipBoardChangedListener(ClipChangedListener clipChangedListener) {
        this.clipChangedListener = clipChangedListener;
    }
}
