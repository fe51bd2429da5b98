/*
 * A single overlay image that marks a spot next to the FloatButton being dragged.
 * updateFloatPosition either creates the window, sized to one fifth of the button and placed off
 * its corner, or hands the new touch point to calculateWindowPosition on a worker thread. That
 * method pushes the star outward from the button by an amount that grows as the button's centre
 * passes three fifths of the screen width or height, clamps the result, and posts the window
 * update to the main thread. The button size fields must be set by a phase-2 call before any
 * position is computed.
 */
package com.altetor.xumijie.view.contracts;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.window.OverlayParams;
import com.altetor.gglibrary.window.SafeWindowManager;
import com.altetor.xumijie.BangApplication;
import com.altetor.xumijie.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FloatingStarView extends AppCompatImageView {
    /**
     * Size of the button being dragged, recorded on the phase-2 call and used for the star's size
     * and offset; 0 until then.
     */
    int denpencyButtonHeight = 0;
    int denpencyButtonWidth = 0;
    /**
     * Centre of the star window in screen pixels, rewritten on the worker thread by each
     * calculateWindowPosition; getStarPosition hands out this same array.
     */
    private int[] starPosition = new int[2];
    private static final String tag = FloatingStarView.class.getSimpleName();
    private final Context context;

    private FloatingStarView(Context context) {
        super(context);
        this.context = context;
    }

    private void updateLayout(WindowManager.LayoutParams params) {
        SafeWindowManager.getDefaultInstance().updateViewLayout(this,params);
        LogUtils.log(tag, "this 已更新");
    } 
    
     private static  FloatingStarView instance;
    /**
     * Not synchronized; the star keeps the first context given, and calculateWindowPosition reads
     * the screen size from it.
     */
    public static  FloatingStarView getInstance(Context context){
        if(instance==null){
            instance= new FloatingStarView(context);
        }
        return instance;
    }
     private void computeInBackground(int initialX, int initialY, int boundsX, int boundsY) {
           calculateWindowPosition(initialX, initialY, boundsX, boundsY);
    } 

    private void showStarAt(int initialX, int initialY,int boundsX, int boundsY){
        setImageResource(R.drawable.ic_floatbutton_star); 
        setBackgroundColor(0); 
        // A 200 x 150 px button gives a 40 x 30 px star.
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(denpencyButtonWidth / 5, denpencyButtonHeight / 5);
        setLayoutParams(layoutParams);
        WindowManager.LayoutParams params = OverlayParams.createOverlayParams();
        // Not focusable and not touchable, so touches reach the windows beneath the star; layout
        // may also extend past the screen bounds.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        // rawX - x is the button's left edge on screen, and 80 more moves the star up and to the
        // left of it: rawX 500 with x 40 puts the star at 380.
        params.x = initialX - boundsX - 80;
        params.y = initialY - boundsY - 80;
        params.width = denpencyButtonWidth / 5;
        params.height = denpencyButtonHeight / 5;
        // The handler passed here re-applies the same params through updateViewLayout on the main
        // looper each time it receives a message.
        SafeWindowManager.getDefaultInstance().addViewWithHandler(this,params,new Handler(Looper.getMainLooper(),new Handler.Callback(){
            @Override
            public boolean handleMessage(Message msg) {
                SafeWindowManager.getDefaultInstance().updateViewLayout(FloatingStarView.this,params);
                return false;
            }
        }));
    }

    public int getDenpencyButtonHeight() {
        return denpencyButtonHeight;
    }

    public int getDenpencyButtonWidth() {
        return denpencyButtonWidth;
    }

    public int[] getStarPosition() {
        return starPosition;
    }

    protected void removeFromWindow() {
        SafeWindowManager.getDefaultInstance().removeViewImmediate(this);
    }

    public void sendTouchStartEvent(View view){
        // Each of these four methods sends an accessibility event of a fixed type from the given
        // view; the unchecked call sends it even when accessibility is off.
        view.sendAccessibilityEventUnchecked(AccessibilityEvent.obtain(136));
    }
    public void sendTouchEndEvent(View  view){
        view.sendAccessibilityEventUnchecked(AccessibilityEvent.obtain(546));
    }
    public void sendMoveEvent(View  view){
        view.sendAccessibilityEventUnchecked(AccessibilityEvent.obtain(153));
    }
    public void sendClickEvent(View view){
        view.sendAccessibilityEventUnchecked(AccessibilityEvent.obtain(273));
    }

    public void updateFloatPosition( View view,int touchPhase,int rawX, int rawY, int x, int y) {
        // Phase 2 is the first move of a gesture in FloatButton, so the star window is created
        // here; every other phase only recomputes its position.
        if (touchPhase == 2) {
            setDenpencyButtonHeight( view.getHeight());
            setDenpencyButtonWidth( view.getWidth());
            showStarAt(rawX,rawY,x,y);
        } else{
             computeAsync(rawX,rawY,x,y);
        } 
    }

    protected void setWindowPosition(int finalX, int finalY) {
        LogUtils.log(tag, "x的坐标" + finalX);
        LogUtils.log(tag, "y的坐标" + finalY); 
        LogUtils.log(tag, "\n\n#####################################\n\n");
        // calculateWindowPosition runs on a worker thread, so the params are changed and the
        // window updated on the main thread.
        BangApplication.runOnMainThread(() -> {
            // The cast relies on showStarAt having added the star with WindowManager params; a
            // negative coordinate leaves the old value in place.
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();
            if (finalX >= 0) {
                layoutParams.x = finalX;
            }
            if (finalY >= 0) {
                layoutParams.y = finalY;
            }
            updateLayout(layoutParams);
        });
    }

    public void computeAsync(final int initialX,final int initialY ,final int boundsX,final int boundsY){
        // Creates a new single-thread executor on every call; shutdown lets the submitted task
        // finish and then ends that thread, so calls made one after another run on separate
        // threads.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            computeInBackground(initialX,initialY,boundsX,boundsY);
        });
        executor.shutdown();
    }
    public void calculateWindowPosition(int initialX, int initialY, int boundsX, int boundsY) {
        // The bounds are the touch offsets inside the button, so safeX and safeY give the button's
        // top-left corner on screen.
        int safeX = initialX - boundsX;
        int safeY = initialY - boundsY;
        int centerXdianorigin = safeX + denpencyButtonWidth / 2;
        int centerYdianorigin = safeY + denpencyButtonHeight / 2;
        final int screenWidth = ScreenUtils.getRealSize(context)[0];
        final int screenHeight = ScreenUtils.getRealSize(context)[1];
        // These lines split the screen at three fifths of each axis. The scales below measure how
        // far past them the button's centre lies, relative to the remaining span minus 80 px and
        // half the button.
        final int rightRangeWidth =  3 *  (screenWidth / 5) ;
        final int topRangeHeight =  3 * (screenHeight / 5) ;
        final int bottomRangeHeight =  2 * (screenHeight / 5) - 80;
        int x = 0;
        int y = 0;
        final int halfDenpencyButtonWidth = denpencyButtonWidth / 2;
        final int halfDenpencyButtonHeight = denpencyButtonHeight / 2;
        final int maxX = screenWidth - 80;
        final int maxY = screenHeight - 80;
        double rightRangeWidthScanle;
        double rightRangeHeightScale;
        
        // Beyond maxX minus half the button, the centre is treated as sitting at that limit, so
        // the scale stops growing near the right edge.
        if (centerXdianorigin <= maxX - halfDenpencyButtonWidth) {
            LogUtils.log("xingxing","(buttonCenterX - leftRange) :"+(centerXdianorigin - rightRangeWidth));
            LogUtils.log("xingxing","www :"+(double) (2 * (screenWidth / 5) - 80 - halfDenpencyButtonWidth));
            rightRangeWidthScanle = (double) (centerXdianorigin - rightRangeWidth) / (double) (2 * (screenWidth / 5) - 80 - halfDenpencyButtonWidth);
        } else {
            rightRangeWidthScanle = (double) (maxX - halfDenpencyButtonWidth - rightRangeWidth) / (double) (2 * (screenWidth / 5) - 80 - halfDenpencyButtonWidth);
        }
        if (centerYdianorigin <= maxY - halfDenpencyButtonHeight) {
            LogUtils.log("xingxing","(buttonCenterY - topRange) :"+(centerYdianorigin - topRangeHeight));
            LogUtils.log("xingxing","hhh :"+(double) (bottomRangeHeight - halfDenpencyButtonHeight));
            rightRangeHeightScale = (double) (centerYdianorigin - topRangeHeight) / (double) (bottomRangeHeight - halfDenpencyButtonHeight);
        } else {
            rightRangeHeightScale = (double) (maxY - halfDenpencyButtonHeight - topRangeHeight) / (double) (bottomRangeHeight - halfDenpencyButtonHeight);
        }
        LogUtils.log("xingxing","rightRangeWidthScanle:"+rightRangeWidthScanle);
        LogUtils.log("xingxing"," bottomRangeHeightScanle:"+rightRangeHeightScale);

        // Left and upper keeps the star 80 px up and to the left of the corner; past a threshold,
        // the star shifts by (160 + button size) times that axis's scale. On a 1080 px wide screen
        // with a 200 px button, safeX 700 gives centre 800 and scale 152 / 252, so x = 620 + 217 =
        // 837.
        if (centerXdianorigin <= rightRangeWidth && centerYdianorigin <= topRangeHeight) {
            x = safeX - 80;
            y = safeY - 80;
        }
        if (centerXdianorigin <= rightRangeWidth && centerYdianorigin > topRangeHeight) {
            int a = 160 + denpencyButtonHeight;
            double b = rightRangeHeightScale;
            y = safeY - 80 + (int) (a * b);
            x = safeX - 80;
        }
        if (centerXdianorigin > rightRangeWidth && centerYdianorigin <= topRangeHeight) {
            int a = 160 + denpencyButtonWidth;
            double b = rightRangeWidthScanle;
            x = safeX - 80 + (int) (a * b);
            y = safeY - 80;
        }
        if (centerXdianorigin > rightRangeWidth && centerYdianorigin > topRangeHeight) {
            int a = 160 + denpencyButtonWidth;
            double b = rightRangeWidthScanle;
            x = safeX - 80 + (int) (a * b);
            int f = 160 + denpencyButtonHeight;
            double g = rightRangeHeightScale;
            y = safeY - 80 + (int) (f * g);
        }
        int aq = getWidth();
        int tt = getHeight();
        // Negative values go to 0; an x or y beyond the screen size is pulled back by the star's
        // own width or height.
        if (x < 0) {
            x = 0;
        }
        if (x > screenWidth) {
            x = screenWidth - aq;
        }
        if (y < 0) {
            y = 0;
        }
        if (y > screenHeight) {
            y = screenHeight - tt;
        }
        setWindowPosition(x, y);
        LogUtils.log("xingxing","X:" + x + "///Y:" + y);
        starPosition[0] = x + getWidth() / 2;
        starPosition[1] = y + getHeight() / 2;
    }

    public void setDenpencyButtonHeight(int denpencyButtonHeight) {
        this.denpencyButtonHeight = denpencyButtonHeight;
    }

    public void setDenpencyButtonWidth(int denpencyButtonWidth) {
        this.denpencyButtonWidth = denpencyButtonWidth;
    }

    public void setStarPosition(int[] starPosition) {
        this.starPosition = starPosition;
    }
}
