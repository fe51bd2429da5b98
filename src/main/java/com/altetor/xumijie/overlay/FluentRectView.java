/*
 * Shows a single green-outlined overlay rectangle over the smallest accessibility node that
 * contains a click point. updateRects collects the screen bounds of the given nodes, picks the
 * smallest-area rectangle containing the click, and compares it with the previous pick to set
 * matchState. updateState then shows the overlay over that rectangle or removes it. The view
 * registers for EventMessage events while it is attached, so the delayed delete message from
 * hideWithDelay can reach removeSelf. rects and matchedRects are filled and cleared within each
 * update, while lastRect carries the previous pick to the next call.
 */
package com.altetor.xumijie.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.window.OverlayParams;
import com.altetor.gglibrary.window.SafeWindowManager;
import com.altetor.xumijie.service.accessibility.selector.NodeSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/*矩形框*/
public class FluentRectView extends DraggableView
{
	/**
	 * Holds the shared instance; getInstance creates it once with the first context passed in and
	 * ignores any later context.
	 */
	private static FluentRectView sInstance;
	
	private Rect currentRect;
	private Rect lastRect;
	private ArrayList<Rect> rects = new ArrayList<Rect>();
	private Paint paint;
	private WindowManager.LayoutParams layoutParams;
	
	private static final String TAG = FluentRectView.class.getSimpleName();
	
	/**目标所处矩形的位置*/
	private int rectPosition = -1;
	
	/**当前矩形与上次矩形、点击位置的匹配状态: 0 / 17 / 34 / 51 / 68*/
	private int matchState = 0;
	
	/**刚好包含坐标点的所有矩形*/
	private ArrayList<Rect> matchedRects = new ArrayList<Rect>();
	
	private FluentRectView(Context context) {
		super(context);
		
		initPaint();
		
	}

	public static synchronized FluentRectView getInstance(Context context)
	{
		if (sInstance == null)
		{
			sInstance = new FluentRectView(context);
		}
		return sInstance;
	}
	
	/**
	 * Sorts ascending by width times height, so index 0 is the smallest; for example, 100x50
	 * (5000) comes before 80x80 (6400).
	 */
	private void sortByArea(ArrayList<Rect> rects)
	{
		Collections.sort(rects, new Comparator<Rect>(){
				@Override
				public int compare(Rect p1, Rect p2)
				{
					return p1.width() * p1.height() - p2.width() * p2.height();
				}
			});
	}
	
	private void initPaint()
	{
		paint = new Paint();
		paint.setColor(Color.GREEN);
		paint.setStyle(Paint.Style.STROKE);

		paint.setStrokeWidth(8);
		// The overlay params are created once and reused by every showAt call.
		layoutParams = OverlayParams.createOverlayParams();
	}
	
	/**
	 * A found rectangle is shown and its index in rects is stored. With no rectangle, the overlay
	 * is removed unless matchState is 17, and in that case it is removed only while the selector
	 * is active.
	 */
	private void updateState(NodeSelector mNodeSelector)
	{
		if (currentRect != null)
		{
			this.showAt(currentRect);
			// indexOf relies on Rect.equals, so the stored position is that of the first rectangle
			// in rects with the same bounds.
			if(rects.size() != 0)
				setRectPosition(rectPosition = rects.indexOf(currentRect));
		}
		else if (matchState != 17)
		{
			removeSelf();
		}
		else if (mNodeSelector.isActive())
		{
			removeSelf();
		}
		
		// The current pick, possibly null, becomes the reference that the next update compares
		// against.
		lastRect = currentRect;
		
		rects.clear();
		matchedRects.clear();
	}
	
	public void removeSelf()
	{
		// rectPosition is reset to -1 so that callers see no target once the overlay is gone.
		SafeWindowManager.getDefaultInstance().removeViewImmediate(this);
		rectPosition = -1;
	}
	
	
	public void showAt(Rect mrect)
	{
		if (mrect == null) return;
		// mrect is re-based to 0,0 with the node's width and height because drawing is in view
		// coordinates; the screen position goes into layoutParams instead.
		this.setMrect(new Rect(0,	0, mrect.right -	mrect.left, mrect.bottom -	mrect.top));
		layoutParams.flags = (WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
							  WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
							  WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
							  WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
							  WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		// centerX minus half the width comes out equal to left; for example, left 100 and right
		// 301 give centerX 200 and width 201, so x = 200 - 100 = 100.
		layoutParams.x = mrect.centerX() - mrect.width() / 2;
		layoutParams.y = mrect.centerY() - mrect.height() / 2;
		// The handler runs on the main looper and, whenever it gets a message, re-applies the same
		// layoutParams to this view.
		SafeWindowManager.getDefaultInstance().addViewWithHandler(this, layoutParams, new Handler(Looper.getMainLooper(), new Handler.Callback(){
			@Override
			public boolean handleMessage(Message msg)
			{
				SafeWindowManager.getDefaultInstance().updateViewLayout(FluentRectView.this, layoutParams);
				return false;
			}
		}));
	}
	
	public Rect getCurrentRect()
	{
		return currentRect;
	}

	/**目标所处矩形的位置*/
	public int getRectPosition()
	{
		return rectPosition;
	}


	/**
	 * Removes the view at once and also posts a delete message 250 ms later. Because registration
	 * ends on detach, that message reaches onReceiveMsg only if the view has been attached again
	 * by then.
	 */
	public void hideWithDelay()
	{
		SafeWindowManager.getDefaultInstance().removeViewImmediate(this);

		EventMessage.postDelayed("delete_fluent_rect_itself", 250L);

		rectPosition = -1;
	}
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// Registration is tied to attachment, so messages are received only while the overlay is
		// in a window.
		EventMessage.register(this);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		EventMessage.unregister(this);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// mrect must already have been set by showAt before the first draw.
		canvas.drawRect(mrect, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/* 创建一个订阅者方法 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onReceiveMsg(EventMessage msg)
	{
		String msgstring = msg.getMessage();

		// Only the delete message is acted on, and every other EventMessage string is ignored.
		if ("delete_fluent_rect_itself".equals(msgstring))
		{
			removeSelf();

			LogUtils.log(TAG, "onReceiveMsg 运行了");
		}

	}
	
	public void setRectPosition(int rectPosition)
	{
		this.rectPosition = rectPosition;
	}
	
	/**
	 * Only the colour really changes here: style and width are set back to the initPaint values,
	 * and invalidate redraws the outline in the new colour.
	 */
	public void setStrokeColor(int color)
	{
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(8);
		invalidate();
	}
	
	/**
	 * Synchronized so that concurrent calls do not interleave on the shared lists and rectangle
	 * fields. When nodeInfos is non-null, clickPosition must be non-null and hold x at index 0 and
	 * y at index 1.
	 */
	public synchronized void updateRects(NodeSelector mNodeSelector, CopyOnWriteArrayList<AccessibilityNodeInfo> nodeInfos, int[] clickPosition)
	{
		if (rects == null)
			rects = new ArrayList<Rect>();
		if (matchedRects == null)
			matchedRects = new ArrayList<Rect>();
		
		rects.clear();
		matchedRects.clear();
		
		if (nodeInfos != null)
		{
			for (AccessibilityNodeInfo nodeInfo : nodeInfos)
			{
				Rect rect = new Rect();
				nodeInfo.getBoundsInScreen(rect);
				// Rect.contains includes left and top but excludes right and bottom, so a click
				// exactly on a node's right or bottom edge does not match it.
				boolean contains = rect.contains(clickPosition[0], clickPosition[1]);
				if (contains)
				{
					matchedRects.add(rect);
				}
				rects.add(rect);
				
			}
		}
		
		//排序后, 开头那个矩形的面积是最小的啦~
		currentRect = null;
		if(matchedRects.size() > 0)
		{
			sortByArea(matchedRects);
			// Collections.sort is stable, so when two rectangles have equal area the node listed
			// first wins.
			currentRect = matchedRects.get(0);
		}
		
		//更新状态
		matchState = 0;
		// Rectangles are compared by bounds through Rect.equals; for example, tapping twice inside
		// the same button gives 51 on the first tap and 17 on the second.
		if (currentRect != null && currentRect.equals(lastRect) && currentRect.contains(clickPosition[0], clickPosition[1]))
		{
			//与上次矩形相同且包含点击位置
			matchState = 17;
		}
		else if (currentRect != null && currentRect.equals(lastRect) && !currentRect.contains(clickPosition[0], clickPosition[1]))
		{
			//与上次矩形相同但不包含点击位置
			matchState = 34;
		}
		else if (currentRect != null && !currentRect.equals(lastRect) && currentRect.contains(clickPosition[0], clickPosition[1]))
		{
			//与上次矩形不同且包含点击位置
			matchState = 51;
		}
		else if (currentRect != null && ! currentRect.equals(lastRect) && !currentRect.contains(clickPosition[0], clickPosition[1]))
		{
			//与上次矩形不同且不包含点击位置
			matchState = 68;
		}
		
		
		// updateState ends by clearing rects and matchedRects, so neither list keeps data between
		// calls.
		updateState(mNodeSelector);
	}

}
