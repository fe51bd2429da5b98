/*
 * Draws a translucent black box with green text over a screen rectangle. One instance acts as a
 * manager: createTranslateView builds a child view for a rectangle and its text. addViewIfAbsent,
 * posted to the main thread, adds each child only if no tracked child has the same screen rect,
 * keeping translateViews and translateRects in step. clearAsync removes all tracked children on
 * the main thread. After release the manager's lists are null, so it no longer adds or clears
 * children.
 */
package com.altetor.xumijie.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.WindowManager;

import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.window.OverlayParams;
import com.altetor.gglibrary.window.SafeWindowManager;
import com.altetor.xumijie.BangApplication;

import java.util.ArrayList;

public class TranslateTextView extends DraggableView
{

	/**
	 * Holds the children added by this instance; the entry at index i pairs with the entry at
	 * index i of translateRects, since both lists are added to and cleared together.
	 */
	private ArrayList<TranslateTextView> translateViews;
	private ArrayList<Rect> translateRects;

	private Paint paint;
	/**
	 * Holds the text that onDraw paints. onDraw divides by its length, so it must not be empty.
	 */
	private String drawText = "hellow";
	/**
	 * Holds this child's screen rectangle, which serves as its identity in the duplicate check;
	 * mrect holds the same size placed at 0,0.
	 */
	private Rect rect;

	private Context context;

	public TranslateTextView(Context context)
	{
		super(context);
		this.context = context;
		initPaintAndLists();
	}

	private void addViewAsync(TranslateTextView translateTextView, WindowManager.LayoutParams params)
	{
		// If the calling thread has been interrupted, nothing is posted.
		if (Thread.currentThread().isInterrupted()) return;
		BangApplication.postToMain(() -> addViewIfAbsent(translateTextView, params));

	}
	
	private void initPaintAndLists()
	{
		paint = new Paint();
		paint.setColor(Color.argb(180, 0, 0, 0));
		paint.setStyle(Paint.Style.FILL);
		translateViews = new ArrayList<>();
		translateRects = new ArrayList<>();
	}

	private void addViewIfAbsent(TranslateTextView tranView, WindowManager.LayoutParams layoutParams)
	{
		if (tranView != null)
		{
			// A child already on screen is left alone. The check below uses Rect.equals, so two
			// children with identical bounds give only one overlay.
			if (tranView.isShown()) return;
			if (translateRects == null) return;
			LogUtils.log("eeeee", "addViewInThread: " + translateRects.contains(tranView.getRect()));
			if (!translateRects.contains(tranView.getRect()))
			{
				SafeWindowManager.getDefaultInstance().addView(tranView, layoutParams);
				translateViews.add(tranView);
				translateRects.add(tranView.getRect());
			}
		}
	}

	private void clearTranslateViews()
	{
		removeTranslateViews();
	}

	private void removeTranslateViews()
	{
		if (translateViews != null && translateViews.size() > 0)
		{
			for (int i = 0; i < translateViews.size(); i++)
			{
				TranslateTextView translateTextView = translateViews.get(i);
				// Each tracked child is removed from the window, and then both lists are emptied
				// together to keep them paired.
				SafeWindowManager.getDefaultInstance().removeViewImmediate(translateTextView);
			}
			translateViews.clear();
			translateRects.clear();
		}
	}
	

	public TranslateTextView createTranslateView(Rect mrect, String text, int guid)
	{
		// The child draws in its own coordinates, so its mrect keeps only the width and height;
		// for example, a screen rect of 40,300,240,360 becomes 0,0,200,60.
		final Rect mrect1 = new Rect(0, 0, mrect.right - mrect.left, mrect.bottom - mrect.top);
		
		TranslateTextView tranView = new TranslateTextView(context);
		
		tranView.setMrect(mrect1);
		tranView.setRect(mrect);
		tranView.setDrawText(text);
		WindowManager.LayoutParams layoutParams = OverlayParams.createOverlayParams();
		layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED;
		layoutParams.x = mrect.left;
		// y is the rect's screen top minus the status bar height; for example, a top of 300 with a
		// 60 px bar places the child at y 240.
		layoutParams.y = mrect.top - getStatusBarHeightByResource();
		
		addViewAsync(tranView, layoutParams);
		
		// The child is returned before the posted add has run, so it may not yet be shown or
		// tracked.
		return tranView;
		
	}


	public String getDrawText()
	{
		return drawText;
	}

	

	
	public Rect getRect()
	{
		return rect;
	}

	public ArrayList<TranslateTextView> getTranslateViews()
	{
		return translateViews;
	}

	public void clearAsync()
	{
		BangApplication.postToMain(() -> clearTranslateViews());
	}
	
	public void release()
	{
		translateViews.clear();
		translateRects.clear();
		translateViews = null;
		translateRects = null;
		rect = null;
		// After this call paint is null, so this instance must not be drawn again.
		paint.reset();
		paint = null;
	}
	

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		paint.setColor(Color.argb(180, 0, 0, 0));
		canvas.drawRect(mrect, paint);
		paint.setColor(Color.argb(255, 100, 255, 104));
		/*测量文本和屏幕的宽度，然后初始化一个合适的字号*/
		float onepieceTextWidth = mrect.width() / drawText.length();
		// The baseline sits a quarter of the height below the centre; for example, a height of 60
		// gives centre 30 and baseline 45.
		float textPosition = mrect.centerY() + mrect.height() / 4;

		//每个字符可用的宽度过小时, 拆分成多行绘制
		if (onepieceTextWidth < 15)
		{
			LogUtils.log("lalala", "drawText: " + drawText);
			LogUtils.log("lalala", "rect: " + mrect);
			// The line count is the width the text needs at 15 px per character divided by the
			// available width, rounded up; for example, 20 characters in 100 px give 3.0, so 3
			// lines.
			float lineNumf = 15.0f * drawText.length() / mrect.width();
			LogUtils.log("lalala", "lineNumf: " + lineNumf);
			int lineNum = (int) Math.ceil(lineNumf);
			LogUtils.log("lalala", "drawText.length(): " + drawText.length());
			LogUtils.log("lalala", "lineNum: " + lineNum);
			// The text is shared out over the lineNum lines, e.g. 20 chars over 3 lines give pieces
			// of 7, 7 and 6.
			int textNum = (int)Math.ceil((float)drawText.length()/lineNum);
			LogUtils.log("lalala", "textNum: " + textNum);
			if(textNum < 0)
			{
				return;
			}
			// \G anchors each match at the end of the previous one, so the text is cut into
			// consecutive pieces of textNum characters, with the remainder in the last piece.
			String [] strings = drawText.split("(?<=\\G.{"+textNum+"})");
			LogUtils.log("lalala", " stringslength: " + strings.length);
			// Line spacing is height / lineNum in int division, e.g. height 60 over 3 lines gives
			// baselines 20, 40 and 60.
			float textYposition = mrect.top + Math.round(mrect.height() / lineNum);
			// Wrapped text always uses a fixed size of 28.5, whatever the rectangle size.
			paint.setTextSize(15 * 1.9f);
			for (int i = 0; i < strings.length; i++)
			{
				LogUtils.log("lalala", " textYposition: " + textYposition);
				canvas.drawText(strings[i],0,textYposition,paint);
				textYposition = textYposition + Math.round(mrect.height() / lineNum);
			}
			LogUtils.log("lalala", " ______________________________________________________ ");
		}
		else if (onepieceTextWidth > 30)
		{
			// Above 30 px per character, the size is capped at a fixed 47.5 instead of growing
			// with the width.
			paint.setTextSize(2.5f * 19);
			canvas.drawText(drawText, 0, textPosition, paint);
		}
		else
		{
			//其它情况直接绘制，以平均字符宽度的1.9倍作为字号
			paint.setTextSize(onepieceTextWidth * 1.9f);
			canvas.drawText(drawText, 0, textPosition, paint);
		}


	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setDrawText(String drawText)
	{
		this.drawText = drawText;
	}
	public void setRect(Rect rect)
	{
		this.rect = rect;
	}
	
	public void setTranslateViews(ArrayList<TranslateTextView> translateViews)
	{
		this.translateViews = translateViews;
	}
	
}
