/*
 * Shows a full-screen overlay with an app's icon when accessibility events report a switch from
 * one app to another, and takes it down again. onEvent filters each event by the setting, event
 * type and package, and compares the package with the one it saw last. On a real switch it calls
 * showSplash, which adds the overlay through SafeWindowManager. removeContainerDelayed removes the
 * overlay later: on a tap, when the same app reports a window state change, or from the window
 * handler. mLastPackageName, mContainer and mContainerAdded carry state between these steps, and
 * removals run on the main looper.
 */
package com.altetor.xumijie.service.accessibility.processer.splashscreen;

import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.system.PackageUtils;
import com.altetor.gglibrary.system.PreferenceUtils;
import com.altetor.gglibrary.window.OverlayParams;
import com.altetor.gglibrary.window.SafeWindowManager;
import com.altetor.gglibrary.window.WindowUtils;
import com.altetor.xumijie.R;
import com.altetor.xumijie.service.accessibility.AccessibilityEventData;
import com.altetor.xumijie.view.activitywindow.CurrentActivityWindow;

public class SplashProcesser {
	private static final String TAG="a";
	/**
	 * Substrings matched against the lower-cased package name. A package containing any of them
	 * anywhere gets no splash.
	 */
	public static final String[] IGNORED_PACKAGES={
			"xumijie",
			"launcher",
			"null"
	};
	/**
	 * Used for preferences, the package manager, and the window and UI mode services.
	 * SplashScreenService passes an activity context here.
	 */
	private final Context context;

	public SplashProcesser(Context context) {
		this.context = context;
	}
	
	//SplashScreen设置是否开
	private boolean isSplashEnabled(){
		// Off unless the preference has been stored as true. The stored value must be a Boolean,
		// or the cast fails.
		return (Boolean) PreferenceUtils.get(
				context,
				"splash_Screen_enable_key",
				false);
	}

	/**
	 * Each call makes a new main-looper handler with one message after the delay. When the message
	 * runs, it acts on whatever container mContainer holds at that moment.
	 */
	private void removeContainerDelayed(final String reason,long delayed){
		new Handler(Looper.getMainLooper(), new Handler.Callback() {
			@Override
			public boolean handleMessage(@NonNull Message msg) {
				LogUtils.debug(TAG, "移除：" + "mContainer != null:" + (mContainer != null));
				if (mContainer != null) {
					mContainer.requestLayout();
					// A detached container is left alone, so a second scheduled removal after a
					// tap or an earlier timer only logs.
					if(WindowUtils.isViewAttached(mContainer)) {
						windowManager.removeViewImmediate(mContainer);
						// Clearing the flag lets onEvent start a splash for the next app switch.
						mContainerAdded = false;
						LogUtils.debug(TAG, "已移除："+reason);
					}
					LogUtils.debug(TAG, "移除： mContainer.isAttachedToWindow():" + WindowUtils.isViewAttached(mContainer));
				}
				// Returning false lets the Handler's own handleMessage run as well, which does
				// nothing for a plain Handler.
				return false;
			}
		}).sendEmptyMessageDelayed(0, delayed);
	}
	
	/**
	 * Package of the last event that got past the filters. It starts empty, so the first such
	 * event only records its package.
	 */
	private String mLastPackageName="";
	/**
	 * Only a window state change from the app the splash belongs to starts the removal, 1500 ms
	 * later. Content changes and windows changes leave the overlay in place.
	 */
	private void removeIfSamePackage(int eventType,String packageName){
		if(packageName.contentEquals(mLastPackageName))
			if(eventType==AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) 
				removeContainerDelayed(packageName,1500);
	}

	private boolean isIgnoredPackage(String packageName){
		for (String ignoredPkg:IGNORED_PACKAGES) {
			// Example: "com.android.Launcher3" lower-cases to a name containing "launcher", so it
			// is ignored.
			if(packageName.toLowerCase().contains(ignoredPkg))
				return true;
		}
		return false;
	}
	
	/**
	 * Both fields are set by each showSplash and read by the delayed removal. mContainer stays
	 * null until the first splash.
	 */
	private WindowManager windowManager;
	private LinearLayout mContainer;
	/**
	 * True from the moment onEvent decides to show a splash until the splash is removed or fails
	 * to show. While it is true, no second splash starts.
	 */
	private boolean mContainerAdded=false;
	private void showSplash(Drawable icon){
		// Without an icon nothing is shown, and the flag that onEvent raised is cleared.
		if(icon==null){
			mContainerAdded=false;
			return;
		}


		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		final WindowManager.LayoutParams params = OverlayParams.createOverlayParams();

		// Fills the screen. FLAG_NOT_TOUCH_MODAL is added to whatever flags OverlayParams
		// supplies.
		params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		params.setTitle(SplashProcesser.class.getSimpleName());

		final AppCompatImageView mIconView = new AppCompatImageView(context);
		// The icon is a square a fifth of the window width, e.g. 216 px on a 1080 px wide window.
		int iconSize = ScreenUtils.getWindowWidth(context) / 5;
		mIconView.setLayoutParams(new ViewGroup.LayoutParams(
				iconSize,
				iconSize));
		mIconView.setImageDrawable(icon);

		UiModeManager uiModeManager = (UiModeManager) context
				.getSystemService(Context.UI_MODE_SERVICE);
		mContainer=new LinearLayout(context);
		// Only MODE_NIGHT_YES picks the dark colour; auto, custom or no all give white. The icon
		// view gets the same colour, so the transparent parts of the icon match the page.
		if(uiModeManager.getNightMode()==UiModeManager.MODE_NIGHT_YES){
			mContainer.setBackgroundColor(context.getResources().getColor(R.color.dark_black));
			mIconView.setBackgroundColor(context.getResources().getColor(R.color.dark_black));
		}else{
			mContainer.setBackgroundColor(Color.WHITE);
			mIconView.setBackgroundColor(Color.WHITE);
		}
		mContainer.setGravity(Gravity.CENTER);
		mContainer.addView(mIconView);
		mContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap removes the splash at once.
				removeContainerDelayed("click remove",0);
			}
		});
		// When SafeWindowManager delivers a message to this handler, the params move to the top
		// and the splash is removed 3000 ms later.
		SafeWindowManager.getDefaultInstance()
				.addViewWithHandlers(mContainer, params, new Handler(Looper.getMainLooper(), new Handler.Callback() {
					@Override
					public boolean handleMessage(@NonNull Message msg) {
						EventMessage.moveLayoutParamsToTop(params);
						removeContainerDelayed("handler remove",3000);
						return false;
					}
				}), null);
		// A failed add leaves the container without a parent; the flag then drops so a later switch
		// can show a splash again.
		mContainerAdded = mContainer.getParent() != null;

	}
	
	/**
	 * Called for each forwarded event. A splash starts only when no overlay is attached and both
	 * this package and the previous one are real names that differ.
	 */
	public void onEvent(AccessibilityEventData eventData){
		int eventType = eventData.getEventType();

		// Window state changes go to CurrentActivityWindow before any filter, so it is updated
		// even when the splash is off.
		if(eventType==AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED){
			showEventData(eventData);
		}

		if(!isSplashEnabled())return;
		if(PackageUtils.isSystemApp(context,eventData.getPackageName()))return;
		// Only content, windows and state changes from non-system apps go on.
		if(
				eventType!=AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED&&
				eventType!=AccessibilityEvent.TYPE_WINDOWS_CHANGED&&
				eventType!=AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED)return;
		String packageName = eventData.getPackageName();
        if(isIgnoredPackage(packageName)) return;
		
		String TAG_PRE ="after";
		LogUtils.debug(TAG,"before packageName:"+eventData.getPackageName());
		LogUtils.debug(TAG,"before lastPackageName:"+mLastPackageName);
		LogUtils.debug(TAG,"before:"+AccessibilityEvent.eventTypeToString(eventType));
		
		// While a splash is attached, no new one starts. The event can only end the current
		// splash, and mLastPackageName stays as it was.
		if(WindowUtils.isViewAttached(mContainer)){
			removeIfSamePackage(eventType,packageName);
			return;
		}

		LogUtils.debug(TAG,TAG_PRE+":"+eventData.getPackageName());
		LogUtils.debug(TAG,TAG_PRE+":"+AccessibilityEvent.eventTypeToString(eventType));
		// Example: last "com.a", now "com.b", nothing attached → splash for com.b, and last
		// becomes "com.b". On the first event, or after an empty or "null" name, the package is
		// only recorded.
		if (!packageName.contentEquals("null")
				&& !packageName.isEmpty()
				&&!mLastPackageName.contentEquals("null")
				&& !mLastPackageName.isEmpty()) {
			
			if(!packageName.contentEquals(mLastPackageName)){
				try {
					// A switch to this app shows no splash. This return and the next one both
					// leave mLastPackageName unchanged.
					if (context.getPackageName().contentEquals(packageName))
						return;
					if(mContainerAdded)return;
					// The flag is raised before the icon lookup; showSplash then sets it from
					// whether the window was really added.
					mContainerAdded=true;
					Drawable icon = context.getPackageManager().getApplicationIcon(packageName);
					showSplash(icon);
					LogUtils.debug(TAG, "已设置：" + packageName);
				} catch (PackageManager.NameNotFoundException e) {
					mContainerAdded=false;
					LogUtils.error(TAG, LogUtils.getStackTrace(e));
				}
				
			}
		}
		mLastPackageName = packageName;
		LogUtils.debug(TAG,TAG_PRE+":_____________________________________________________________________________\n\n");
	}

	/**
	 * Hands the raw event data to the CurrentActivityWindow singleton.
	 */
	protected void showEventData(AccessibilityEventData eventData){
		CurrentActivityWindow.getInstance(context)
					.setDatas(eventData);
	}
}
