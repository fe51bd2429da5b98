/*
 * Draws a small floating bar with a close and a save button and reports taps to one
 * ChildClickListener as an index: 0 for close, 1 for save. The bar is meant to sit in its own
 * window. Dragging either button moves that window with the finger through the shared window
 * manager. A drag that passes the touch slop swallows the release, so it is not taken as a tap.
 */
package com.altetor.screenshotapp.Fragment;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageButton;

import com.altetor.gglibrary.window.SafeWindowManager;

public class ControlPanelView extends LinearLayout implements View.OnClickListener, View.OnTouchListener
{
	
	private ChildClickListener childClickListener;
	private AppCompatImageButton closeButton;
	private AppCompatImageButton saveButton;
	/**
	 * Reset to false on ACTION_DOWN and set to true once a move passes the touch slop; read on
	 * ACTION_UP.
	 */
	private boolean dragged;
	/**
	 * Raw screen coordinates of the last ACTION_DOWN, the origin for the slop distance.
	 */
	private int downX;
	private int downY;

	public void setOnChildClickListener(ChildClickListener listener)
	{
		this.childClickListener = listener;
	}

	public interface ChildClickListener
	{
		void onChildClick(int which, View v);
	}

	public ControlPanelView(Context context)
	{
		super(context);
		initViews(context);
	}

	private void initViews(Context context)
	{
		closeButton = new AppCompatImageButton(context);
		saveButton = new AppCompatImageButton(context);
		setOrientation(HORIZONTAL);

		// Alpha 225 of 255 leaves the grey bar slightly see-through.
		setBackgroundColor(Color.argb(225, 112, 112, 112));
		
		// One wrap-content params object sizes the bar and both buttons.
		LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT , ViewGroup.LayoutParams.WRAP_CONTENT);
		this.setLayoutParams(params);
		this.addView(closeButton, params);
		this.addView(saveButton, params);
		closeButton.setImageDrawable(context.getDrawable(android.R.drawable.ic_menu_close_clear_cancel));
		saveButton.setImageDrawable(context.getDrawable(android.R.drawable.ic_menu_save));
		// Each button gets both listeners: onTouch sees the events first, and returning false
		// there lets the click still fire.
		closeButton.setOnTouchListener(this);
		saveButton.setOnTouchListener(this);
		closeButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
	}

	@Override
	public void onClick(View v)
	{
		// Stays -1 when v is neither button, and the listener is still called with it.
		int flag = -1;
		if (closeButton.equals(v))
		{
			flag = 0;
		}
		if (saveButton.equals(v))
		{
			flag = 1;
		}
		if (this.childClickListener != null)
		{
			childClickListener.onChildClick(flag, v);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		//拖动控制面板窗口：

		int actionChoose = event.getAction();
		int rawX = (int) event.getRawX();
		int rawY = (int) event.getRawY();
		switch (actionChoose)
		{
			case MotionEvent.ACTION_DOWN:
				downX = rawX;
				downY = rawY;
				dragged = false;
				break;

			case MotionEvent.ACTION_MOVE:
				// The button's parent is this bar, which is attached as a window, so its layout
				// params are window params.
				View parent = (View) v.getParent();
				WindowManager.LayoutParams params = (WindowManager.LayoutParams) parent.getLayoutParams();
				// The window's top-left corner jumps to the raw finger position rather than
				// keeping the offset from the down point.
				params.x = rawX;
				params.y = rawY;
				SafeWindowManager.getDefaultInstance().updateViewLayout(parent, params);
				// Past the touch slop the gesture is a drag, not a tap.
				if (Math.hypot(rawX - downX, rawY - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop())
				{
					dragged = true;
				}
				break;

			case MotionEvent.ACTION_UP:
				// A release that ends a drag is taken here, so it does not click the button.
				if (dragged)
				{
					v.setPressed(false);
					return true;
				}
				break;

			default:
				break;
		}
		// Returning false leaves the button's own pressed state and click handling running.
		return false;
	}
}
