/*
 * A started service that owns one SplashProcesser and feeds it window events from the EventMessage
 * bus. onCreate registers with the bus and onDestroy unregisters. Each start command tries to
 * create the processor; until one exists, received events are dropped.
 */
package com.altetor.xumijie.service.accessibility.processer.splashscreen;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.view.accessibility.AccessibilityEvent;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.system.ContextHolder;
import com.altetor.xumijie.service.accessibility.AccessibilityEventData;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashScreenService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private SplashProcesser mSplashProcesser;
	
	
	/**
	 * Creates the processor once, from the activity context held by ContextHolder. With no
	 * activity context yet, nothing is created, and a later start command tries again.
	 */
	private void init(){
		Context activityContext = ContextHolder.getInstance().getActivityContext();
		if(activityContext!=null)
			if(mSplashProcesser==null)
				mSplashProcesser=new SplashProcesser(activityContext);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		EventMessage.register(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventMessage.unregister(this);
	}


	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Runs on the main thread, so the processor's overlay work happens there. Only messages whose
	 * code equals one of the three window event types are passed on, with getObjectArg1 cast to
	 * AccessibilityEventData.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onReceiveMsg(EventMessage eventMessage) {
		boolean isWindowChange =false;
		isWindowChange|=eventMessage.getCode()==AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
		isWindowChange|=eventMessage.getCode()==AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED;
		isWindowChange|=eventMessage.getCode()==AccessibilityEvent.TYPE_WINDOWS_CHANGED;
		if(isWindowChange) {
			AccessibilityEventData eventData=(AccessibilityEventData)eventMessage.getObjectArg1();
			if(mSplashProcesser!=null)
				mSplashProcesser.onEvent(eventData);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		init();
		// Returns the start mode of the Service default.
		return super.onStartCommand(intent, flags, startId);
	}
}
