/*
 * Provides a draggable overlay view whose subclasses draw inside mrect. Touch moves become offsets
 * of its WindowManager layout params, which are applied through SafeWindowManager. Measuring sizes
 * the view from mrect when the parent gives an AT_MOST bound. Two helpers return the status bar
 * height: one reads a reflected internal dimension and the other asks ScreenUtils.
 */
package com.altetor.xumijie.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.gglibrary.window.SafeWindowManager;

import java.lang.reflect.Field;

public class DraggableView extends View
{
	
	private static final String TAG = DraggableView.class.getSimpleName();
	
	/**
	 * Holds the drawing rectangle in the view's own coordinates. onMeasure reads its right and
	 * bottom, so it must be set before any AT_MOST measure pass.
	 */
	public Rect mrect;
	
	
	private int lastY = 0;
	private int lastX;
	private final Context context;
	
	public DraggableView(Context context) {
		super(context);
		
		this.context = context;
		
	}

	
	/**
	 * Looks up the platform's internal status_bar_height resource id by reflection and converts it
	 * to pixels. Any failure is logged and 0 is returned.
	 */
	private int getStatusBarHeightByReflection()
	{
		
		int statusBarHeight = 0;
		try
		{
			Class<?> cl = Class.forName("com.android.internal.R$dimen");
			Object obj = cl.newInstance();
			Field field =  cl.getField("status_bar_height");
			// The reflected field holds a resource id, and parsing its string form turns the boxed
			// value into an int for getDimensionPixelSize.
			int x = Integer.parseInt(String.valueOf(field.get(obj)));
			statusBarHeight = getResources().getDimensionPixelSize(x);
			
		}
		catch (Exception e)
		{
			LogUtils.error(TAG, LogUtils.getStackTrace(e));
		}
		
		return statusBarHeight;
	}
	
	protected int getStatusBarHeightByResource()
	{
		int statusBarHeight = ScreenUtils.getStatusBarHeight(context);
		return statusBarHeight;
	}

	public Rect getMrect()
	{
		return mrect;
	}
	
	
	

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The default measurement from super stays in effect when no branch below matches, for
		// example an UNSPECIFIED width with an EXACTLY height.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		/*测量模式*/
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		/*测量长度*/
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);


		// An EXACTLY width keeps both given sizes whatever the height mode. In the AT_MOST
		// branches below, the view asks for mrect's right and bottom plus 2 px; for example, an
		// mrect of 0,0,200,100 with both modes AT_MOST measures 202 by 102.
		if (widthMode == MeasureSpec.EXACTLY)
		{
			//宽度是确定的值
			setMeasuredDimension(widthSize, heightSize);
		}
		else if ((widthMode == MeasureSpec.AT_MOST) && (heightMode == MeasureSpec.AT_MOST))
		{
			// 宽高都是At Most时,将控件的宽高设为自己需要的宽高(mRect的宽高)
			setMeasuredDimension(mrect.right + 2, mrect.bottom + 2);
		}
		else if (widthMode == MeasureSpec.AT_MOST)
		{
			// 宽度为At Most,将控件的宽高设为自己需要的宽(mRect的宽)
			setMeasuredDimension(mrect.right + 2, heightSize);
		}
		else if (heightMode == MeasureSpec.AT_MOST)
		{
			// 高度为At Most,将控件的宽高设为自己需要的高(mRect的高)
			setMeasuredDimension(widthSize, mrect.bottom + 2);
		}


	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Raw screen coordinates are used because the view itself moves while dragging, so
		// view-relative coordinates would shift under the finger.
		final int x = (int)event.getRawX();
		final int y = (int)event.getRawY();
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				lastX = x;
				lastY = y;
				performClick();
				break;

			case MotionEvent.ACTION_MOVE:
				// Each move adds only the delta since the last event; for example, a pointer going
				// from x 100 to 115 shifts layoutParams.x by 15, and 115 becomes the new base.
				int dx = x - lastX;
				int dy = y - lastY;
				// This cast requires that the view was added as a window through a window manager;
				// inside an ordinary layout the params are a different type.
				WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams)getLayoutParams();
				layoutParams.x = layoutParams.x + dx;
				layoutParams.y = layoutParams.y + dy;
				SafeWindowManager.getDefaultInstance().updateViewLayout(this, layoutParams);
				lastX = x;
				lastY = y;
				break;

		}
		// The event still goes to super after the position change, so default handling such as
		// clicks keeps working.
		return super.onTouchEvent(event);
	}

	@Override
	public boolean performClick()
	{
		return super.performClick();  
	}

	public void setMrect(Rect mrect)
	{
		this.mrect = mrect;
	}
	
	
}
