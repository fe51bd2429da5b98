/*
 * A draggable floating button that drives the shared FloatingStarView while it is touched and
 * listens on the event bus to hide and show itself. Touches go from onTouchEvent to handleTouch,
 * which uses a static touchPhase counter. ACTION_DOWN resets it to 0, each move adds 2 so the
 * first move creates the star and later moves reposition it, and ACTION_UP sets it to 1. Moves
 * inside the area clear of the navigation bar move the star and arm a hover timer; moves outside
 * it remove the star and post a delete message. starView is only fetched in onAttachedToWindow, so
 * touch handling depends on the view being attached first.
 */
package com.altetor.xumijie.view.contracts;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.os.HandlerCompat;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.xumijie.view.FloatButtonView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class FloatButton extends FloatButtonView implements FloatItem {
     private boolean hidden;
    private int lastRawX2;
    private int lastRawY2;
    private HoverTask hoverTask;
    private Handler handler;
    /**
     * Static, so every FloatButton instance, and any subclass, shares one phase counter.
     */
    private static int touchPhase;
    private final String className;
    /**
     * Checked by onTouchEvent; when false, touches bypass handleTouch and only reach the
     * superclass.
     */
    protected boolean touchEventEnable;
    /**
     * Gates the hide message in onReceiveMsg; show messages are not affected.
     */
    protected boolean buttonHideEnable;
    protected boolean showAfterHiding;
    private FloatingStarView starView;
    private Context context;
    
    private static FloatButton instance;
    
    /**
     * Synchronized, unlike the other buttons' getInstance; the instance keeps the context of the
     * first call.
     */
    public static synchronized FloatButton getInstance(Context context){
        if(instance==null){
            instance= new FloatButton(context);
        }
        return instance;
    }
    public FloatButton(Context context) {
        super(context);
        lastRawY2 = 0;
        hidden = false;
        // getClass() gives the runtime class, so a subclass logs under its own name.
        className = getClass().getName();
        touchEventEnable = true;
        buttonHideEnable = true;
        showAfterHiding = true;
        this.context=context;
        setContentDescription("天元");
        // The no-argument Handler binds to the Looper of the constructing thread, so hover
        // callbacks run there; the button must be built on a thread that has a Looper, normally
        // the main thread.
        handler = new Handler();
        hoverTask = new HoverTask();

    }

    @Override
    public void setSize(int size,int rate) {
         int actualSize=0;
        if(size==0){
            actualSize=ScreenUtils.getWindowWidth(getContext())/rate;
        }else{
             actualSize =size;
        }
        ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(actualSize,actualSize);
        this.setLayoutParams(params);
    }

    @Override
    public ViewParent getParentj() {
        return getParent();
    }
    
    @Override
    protected void onAttachedToWindow(){
        super.onAttachedToWindow();
        EventMessage.register(this);
         // starView is assigned only here, and both handleTouch and onDetachedFromWindow
         // dereference it.
         starView = FloatingStarView.getInstance(context);
        LogUtils.log(className, "width:" + getWidth());
        LogUtils.log(className, "heigth:" + getHeight());
       
    } 
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops bus delivery and takes the star off the window, so the star does not outlive the
        // button.
        EventMessage.unregister(this);
        this.starView.removeFromWindow();
        setFloatingState(false);
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(EventMessage eventMessage) {
        // Hides only while hiding is enabled. If showAfterHiding is set, show() runs 1500 ms later
        // on the main looper.
        if ("hide_fluent_button".equals(eventMessage.getMessage()) && isButtonHideEnabled()) {
            hide();
            if (isShowAfterHiding()) {
                new Handler(Looper.getMainLooper(),new Handler.Callback(){
                    @Override
                    public boolean handleMessage(Message msg) {
                        show();
                        return false;
                    }
                }).sendEmptyMessageDelayed(0,1500);
            }
        }
        if ("show_fluent_button".equals(eventMessage.getMessage())) {
            show();
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(!isTouchEventEnable()){
            // The superclass result is returned on both paths, so touchEventEnable only decides
            // whether the star logic runs, not whether the event is consumed.
            return super.onTouchEvent(event); 
        }
        handleTouch(event);
        return super.onTouchEvent(event);
    }
    /**
     * Runs after the finger has stayed still long enough and sends the touch-end accessibility
     * event through the star view.
     */
    private class HoverTask  implements Runnable{

        @Override
        public void run() {
            notifyHover();
        }

        private void notifyHover() {
            starView.sendTouchEndEvent(FloatButton.this);
            System.out.println(" FloatButton is Hover");
        }
    }
    private void updateHoverTask(int delta){ 
        // A move of at most 1 px counts as standing still: it arms the 1200 ms timer once, and a
        // larger move cancels it. Moves of 0, 1, 0 px keep one task pending; a 5 px move drops it.
        if (delta <= 1 && !HandlerCompat.hasCallbacks(handler, hoverTask)) {
            handler.postDelayed(hoverTask, 1200);
        } else if (delta > 1 && HandlerCompat.hasCallbacks(handler, hoverTask)) {
            handler.removeCallbacks(hoverTask);
        }
    } 
    private void cancelHoverTask(){ 
        if (handler != null && hoverTask != null && HandlerCompat.hasCallbacks(handler, hoverTask)) {
            handler.removeCallbacks(hoverTask);
        }
    }
    
    public boolean isButtonHideEnabled() {
        return buttonHideEnable;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    public boolean isShowAfterHiding() {
        return showAfterHiding;
    } 
    public boolean isTouchEventEnable() {
        return touchEventEnable;
    }  
    public void setButtonHideEnable(boolean buttonHideEnable) {
        this.buttonHideEnable = buttonHideEnable;
    }
    @Override
    public void setFloatingState(boolean isFloating) {
        super.setFloatingState(isFloating);
    } 
    @Override
    public void setImageResource(int resource) {
        AppCompatImageView  iconView = new AppCompatImageView(getContext());
        iconView.setImageResource(resource);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        addView(iconView, params);
        
    }
    public void setShowAfterHiding(boolean showAfterHiding) {
        this.showAfterHiding = showAfterHiding;
    }
    public void setTouchEventEnable(boolean touchEventEnable) {
        this.touchEventEnable = touchEventEnable;
    }

    @Override
    public void setTransitionNamej(String s) {
        setTransitionName(s);
    }
    /**
     * offsetX is the touch x inside the view, and offsetY is the touch y inside the view. Both
     * are passed to the star as offsets from the button's corner.
     */
    public void handleTouch(MotionEvent event) {
        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();
        int offsetX = (int) event.getX();
        int offsetY = (int) event.getY();
        int effectiveNavigationBarHeight = ScreenUtils.getNavigationBarHeight(getContext());
        // With no navigation bar, or one shorter than 80 px, a fixed 160 px margin is used
        // instead. A 63 px bar therefore becomes 160, while a 126 px bar is kept as is.
        final boolean applyNavigationOffset = !ScreenUtils.hasNavigationBar(getContext()) |effectiveNavigationBarHeight < 80;
        if (applyNavigationOffset) {
            effectiveNavigationBarHeight = 160;
        }
        switch (event.getAction()) {
            // ACTION_DOWN records the start point and resets touchPhase so the next move
            // shows the star.
            case MotionEvent.ACTION_DOWN:
                lastRawX2 = rawX;
                lastRawY2 = rawY;
                touchPhase = 0;
                starView.sendTouchStartEvent(this);
                break;
            case MotionEvent.ACTION_MOVE:
                // The first move after ACTION_DOWN makes touchPhase 2, which updateFloatPosition
                // takes as the signal to create the star window; later values (4, 6, ...) only
                // reposition it.
                touchPhase += 2;
                int deltaY= rawY - lastRawY2;
                int deltaX= rawX - lastRawX2;
                lastRawX2 = rawX;
                lastRawY2 = rawY;
                // distance moved since the last move event
                int delta = (int) Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                // Only the axis that matches the current orientation is tested. In portrait, with
                // a real height of 2340 px and a 126 px margin, rawY must be below 2214; in
                // landscape only rawX is checked, against the real width minus the margin.
                boolean isWithinRightBoundary = ScreenUtils.getOrientation(getContext()) == Configuration.ORIENTATION_LANDSCAPE && rawX < ScreenUtils.getRealWidth(getContext()) - effectiveNavigationBarHeight;
                boolean isAboveLowerBoundary =(ScreenUtils.getOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT && rawY < ScreenUtils.getRealHeight(getContext()) - effectiveNavigationBarHeight) ;
                if (isAboveLowerBoundary | isWithinRightBoundary) {
                   
                    LogUtils.log(className, "X:" + rawX);
                    LogUtils.log(className, "y:" + rawY);
                
                    updateHoverTask(delta);
                    // 星随指动
                    starView.updateFloatPosition(this,touchPhase,rawX,rawY,offsetX,offsetY);
                    starView.sendMoveEvent(this);
                } else {
                    // 星移除
                    starView.removeFromWindow();
                    cancelHoverTask();
                    // Goes to other bus listeners; onReceiveMsg here does not handle this message.
                    EventMessage.post("delete_fluent_rect_itself");
                }
                break;
            // On ACTION_UP the click event is sent only when the finger lifts inside the
            // allowed area, and the star is removed in either case.
            case MotionEvent.ACTION_UP:
                touchPhase = 1;
                boolean isWithinRightBoundary2 = ScreenUtils.getOrientation(getContext()) == Configuration.ORIENTATION_LANDSCAPE && rawX < ScreenUtils.getRealWidth(getContext()) - effectiveNavigationBarHeight;
                // Repeats the boundary test from ACTION_MOVE, using the position where the finger
                // lifted.
                if (isWithinRightBoundary2 | (ScreenUtils.getOrientation(getContext()) == Configuration.ORIENTATION_PORTRAIT && rawY < ScreenUtils.getRealHeight(getContext()) - effectiveNavigationBarHeight ) ) {
                    starView.sendClickEvent(this);
                }
                // A hover still pending at the lift is not sent after it.
                cancelHoverTask();
               // 星移除
                starView.removeFromWindow();
                break;
        }
    }
}
