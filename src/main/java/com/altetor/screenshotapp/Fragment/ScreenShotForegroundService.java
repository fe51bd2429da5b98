/*
 * Runs as a foreground service that holds a MediaProjection made from the permission result the
 * fragment passes in its start intent. After onStartCommand it listens for sticky EventMessages
 * that pick a capture mode. Modes 0 and 1 show a full-screen overlay plus a draggable control
 * panel, and mode 10 shoots at once. A capture goes through ScreenCapture, and its bitmap goes to
 * the callbacks kept in ServiceIntermediator: whole for mode 10, cropped by the overlay for modes
 * 0 and 1. Orientation messages resize the overlay and the capture size. onStartCommand must have
 * run before events matter, since it creates the projection, sets the intermediator and registers
 * for messages.
 */
package com.altetor.screenshotapp.Fragment;

import android.app.Notification;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.projection.MediaProjection;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.gglibrary.system.ContextHolder;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.window.SafeWindowManager;
import com.altetor.screenshotapp.capture.LayoutHolder;
import com.altetor.screenshotapp.capture.ScreenCapture;
import com.altetor.screenshotapp.overlay.FreeCutView;
import com.altetor.screenshotapp.overlay.ScreenshotView;
import com.altetor.screenshotapp.overlay.SelectionView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScreenShotForegroundService extends Service
{
	
	public static final String TAG = ScreenShotForegroundService.class.getSimpleName();
	private ScreenshotView cutoutView = null;
	private ControlPanelView controlPanel = null;
	private MediaProjection mMediaProjection;
	/**
	 * Capture mode from the last mode message: 0 box selection, 1 free cut, 10 full shot with no
	 * overlay; -1 until a message arrives.
	 */
	private int bitmapDealWays=-1;
	private ScreenCapture mScreenShotUtil;
	private ServiceIntermediator mIntermediator;
	/**
	 * Static so the fragment can check it without binding; set at the end of a non-null start
	 * command and cleared in onDestroy.
	 */
	private static boolean isRunning =false;


	public static boolean isRunning()
	{
		return isRunning;
	}

	private static void setRunning(boolean isRunning)
	{
		ScreenShotForegroundService.isRunning = isRunning;
	}




	@Override
	public IBinder onBind(Intent intent)
	{
		 return null;
	}

	//True Screen Shot:
	public void createShotBitmap(Context context)
	{
		LogUtils.log(TAG , "creatShotBitmap");
		LogUtils.log(TAG , "mediaProjection1__" + mMediaProjection);
		if(mMediaProjection!=null)
		{
			LogUtils.log(TAG , "mediaProjection2__" + mMediaProjection);
			mScreenShotUtil.setCapturing(true);
			mScreenShotUtil.setListener(new ScreenCapture.CaptureListener() {
					@Override
					public boolean onCaptured(Bitmap bitmap)
					{
						boolean show;
						// Mode 10 hands the whole uncropped frame to the shot callback.
						if (bitmapDealWays == 10)
						{

							ShotCallback callback = mIntermediator.getShotCallback();
							if (callback != null)
							{
								callback.onBitmap(bitmap);
							}
						}
						// Modes 0 and 1 crop the frame to the overlay's selection. The field still
						// points at the overlay after the panel buttons detach it, because
						// removeViews does not null it.
						show = (bitmapDealWays == 0) | (bitmapDealWays == 1);
						if (show && cutoutView != null)
						{
							Bitmap cropped = cutoutView.crop(bitmap);
							LogUtils.log(TAG, "bitmap__" + bitmap);
							LogUtils.log(TAG, "bitmap1_" + cropped.getByteCount());

							CutoutCallback callback = mIntermediator.getCutoutCallback();
							if (callback != null)
							{
								callback.onBitmap(cropped);
							}

						}

						// Capturing is switched off and the capture released after the first
						// frame, so each call yields a single bitmap.
						mScreenShotUtil.setCapturing(false);
						mScreenShotUtil.release();

						return false;
					}

				});
			mScreenShotUtil.start(context, mMediaProjection);
		}

	}
	
	/**
	 * For mode 0 or 1 this shows the overlay in a full-screen window built from the shared holder
	 * params, then the control panel in a second window. Mode 10 skips both.
	 */
	private void setFloatingScreenShotView(final Context context, WindowManager.LayoutParams params, int bitmapDealWays)
	{

		// Clears the previous overlay and its panel first, so repeated mode messages don't stack
		// cutout windows or panels.
		SafeWindowManager.getDefaultInstance().removeViewImmediate(cutoutView);
		SafeWindowManager.getDefaultInstance().removeViewImmediate(controlPanel);
		cutoutView = null;

		if (bitmapDealWays == 0)
		{
			cutoutView = new SelectionView(context);
			sendOpenMainPanelBroadcast(context);
		}else if (bitmapDealWays == 1){
			cutoutView = new FreeCutView(context);
			sendOpenMainPanelBroadcast(context);
		}else if (bitmapDealWays == 10){
			// Mode 10 draws no overlay: it runs the pending cutout handler and shoots at once.
			mIntermediator.runCutoutHandler();
			createShotBitmap(context);
			return;
		}
		
		// The holder params are changed in place. The flags are only OR'd in, so repeating this
		// leaves them the same.
		params.x = 0;
		params.y = 0;

		controlPanel = new ControlPanelView(context);
		params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		params.flags = params.flags | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
		params.flags = params.flags | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
		params.flags = params.flags | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		params.flags = params.flags | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		// The overlay covers the full physical screen: on a 1080 by 2400 display the window is
		// 1080 by 2400 from (0, 0).
		params.width = ScreenUtils.getRealSize(context)[0];
		params.height = ScreenUtils.getRealSize(context)[1];
		params.setTitle(ScreenshotView.class.getSimpleName());

		// The panel window copies type, flags and gravity from the overlay, but wraps its content
		// and starts 50 pixels in on each axis.
		WindowManager.LayoutParams paramsControlPanel = new WindowManager.LayoutParams();
		paramsControlPanel.x = 50;
		paramsControlPanel.y = 50;
		paramsControlPanel.type = params.type;
		paramsControlPanel.flags = params.flags;
		paramsControlPanel.gravity = params.gravity;
		paramsControlPanel.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		paramsControlPanel.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		paramsControlPanel.setTitle(ControlPanelView.class.getSimpleName());
		
		setControlPanelClickEvent(controlPanel);
		SafeWindowManager.getDefaultInstance().addView(cutoutView, params);
		SafeWindowManager.getDefaultInstance().addView(controlPanel,paramsControlPanel);
		EventMessage.moveLayoutParamsToTop(paramsControlPanel);
		LogUtils.log(TAG , "setFloatingScreenShotView");

	}
	
	private void setControlPanelClickEvent(final ControlPanelView controlPanel)
	{

		// Index 0 detaches both windows. Index 1 starts a capture with the button's context, then
		// detaches them. Index -1 does nothing.
		controlPanel.setOnChildClickListener(new ControlPanelView.ChildClickListener() {
				private void removeViews()
				{
					SafeWindowManager.getDefaultInstance().removeViewImmediate(cutoutView);
					SafeWindowManager.getDefaultInstance().removeViewImmediate(controlPanel);
				}
				@Override
				public void onChildClick(int which, View v)
				{
					if (which == 0)
					{//close
						removeViews();
					}
					if (which == 1)
					{//savebitmap

						createShotBitmap(v.getContext());
						removeViews();
					}
				}
			});
	}

	/**
	 * Sends an explicit broadcast to a receiver in another package, fixed by component name, when
	 * a box or free cut begins.
	 */
	private void sendOpenMainPanelBroadcast(Context context)
	{
		Intent intent = new Intent("com.altetor.xumijie.action.OPEN_MAIN_PANEL");
		intent.setComponent(new ComponentName("com.altetor.xumijie", "com.altetor.xumijie.broadcast.OpenMainPanelReceiver"));
		context.sendBroadcast(intent);
	}
	@Override
	public void onCreate()
	{
		super.onCreate();
		// ScreenCapture is made once here and measures the screen before any command or message
		// arrives.
		if(mScreenShotUtil == null)
		{
			mScreenShotUtil = new ScreenCapture() ;
		}
		mScreenShotUtil.measureScreen(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		LogUtils.log(TAG,"onStartCommand:服务启动");
		// A null intent means the system restarted the service. Returning early skips the
		// foreground start, the projection and message registration.
		if (intent == null)
		{
			return Service.START_REDELIVER_INTENT;
		}
		// Must be set before any message is handled, since both the capture listener and mode 10
		// read it.
		mIntermediator = ServiceIntermediator.getInstance();
		Notification notification = NotificationHelper.createNotification(this);
		// Going foreground right away keeps a service launched through startForegroundService
		// within the time the system allows.
		startForeground(110, notification);
		int resultCode = intent.getIntExtra("code", -1);
		Intent data = intent.getParcelableExtra("data");
		// The projection is made only once per service, so later starts with new data keep the
		// first one. This relies on the fragment having registered itself with the intermediator.
		if(data!=null && mMediaProjection==null)
		{
			mMediaProjection = mIntermediator.getFragment().getMediaProjectionManager().getMediaProjection(resultCode,data);
		}
		// Because the subscriber below is sticky, registering delivers the latest pending mode
		// message at once.
		EventMessage.register(this);
		setRunning(true);
		return super.onStartCommand(intent, flags, startId);

	}

	/**
	 * Runs on the main thread because it adds and updates windows. The three mode messages act
	 * alike: the extra int becomes the mode and the overlay is rebuilt.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
	public void onReceiveMsg(EventMessage msg)
	{
		//cut box mode
		if ("message_shotscreen_box_cut".equals(msg.getMessage()))
		{
			bitmapDealWays = msg.getExtraInt();
			addView();
		}
		//cut free mode
		if ("message_shotscreen_free_cut".equals(msg.getMessage()))
		{
			bitmapDealWays = msg.getExtraInt();
			addView();
		}
		//cut extract ui mode
		if ("message_shotscreen_extrac_ui_cut".equals(msg.getMessage()))
		{
			bitmapDealWays = msg.getExtraInt();
			addView();
		}
		//适配横竖屏显示
		if ("orientationChanged_Portrait".equals(msg.getMessage()) | 
			 ("orientationChanged_LandscapeLeft".equals(msg.getMessage())) | 
			 ("orientationChanged_LandscapeRight".equals(msg.getMessage())))
		{
			// Orientation messages only resize an overlay that exists and has window params;
			// otherwise they are ignored.
			WindowManager.LayoutParams layoutParams= null;
			if(cutoutView!=null)
			{
				layoutParams = (WindowManager.LayoutParams) cutoutView.getLayoutParams();
			}
			if(layoutParams==null)
			{
				LogUtils.log("pingmu" , "mLayoutParams is null");
				return;
			}
			LogUtils.log("pingmu", msg.getMessage());

			if ("orientationChanged_Portrait".equals(msg.getMessage()))
			{
				layoutParams.width = ScreenUtils.getRealWidthPortrait(this);
				layoutParams.height = ScreenUtils.getRealHeightPortrait(this);
				layoutParams.x = 0;
				layoutParams.y = 0;
			}
			else if ("orientationChanged_LandscapeRight".equals(msg.getMessage()))
			{
				layoutParams.width = ScreenUtils.getRealWidthLandscape(this);
				layoutParams.height = ScreenUtils.getRealHeightLandscape(this);
				// Landscape-right shifts the overlay left by the navigation bar height: with a
				// 126-pixel bar, x becomes -126.
				layoutParams.x = -ScreenUtils.getNavigationBarHeight(this);
				layoutParams.y = 0;
			}
			else if ("orientationChanged_LandscapeLeft".equals(msg.getMessage()))
			{
				layoutParams.width = ScreenUtils.getRealWidthLandscape(this);
				layoutParams.height = ScreenUtils.getRealHeightLandscape(this);
				layoutParams.x = 0;
				layoutParams.y = 0;
			}

			// ScreenCapture takes the new size, so later captures match the rotated overlay.
			mScreenShotUtil.setScreenWidth(layoutParams.width);
			mScreenShotUtil.setScreenHeight(layoutParams.height);
			cutoutView.applyLayout(layoutParams);
			SafeWindowManager.getDefaultInstance().updateViewLayout(cutoutView, layoutParams);
		}


	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		EventMessage.unregister(this);
		// The overlay, its panel and the projection end with the service.
		SafeWindowManager.getDefaultInstance().removeViewImmediate(cutoutView);
		SafeWindowManager.getDefaultInstance().removeViewImmediate(controlPanel);
		if (mMediaProjection != null)
		{
			mMediaProjection.stop();
		}
		// Drops only the fragment and service links; callbacks and the cutout handler stay set.
		// mIntermediator is unset when the only start had a null intent.
		ServiceIntermediator.getInstance().clear();
		setRunning(false);
	}
	
	/**
	 * Uses the activity context from ContextHolder and the shared holder params. With no context,
	 * nothing is shown.
	 */
	protected void addView()
	{
		LayoutHolder holder = LayoutHolder.getInstance();
		Context context = ContextHolder.getInstance().getActivityContext();
		if(context!=null)
		{
			setFloatingScreenShotView(context , holder.getParams() , bitmapDealWays);
		}
		LogUtils.log(TAG,"addView");

	}
}
