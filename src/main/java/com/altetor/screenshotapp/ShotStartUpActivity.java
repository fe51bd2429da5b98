/*
 * Hosts the shared ScreenShotFragment in the content container, replacing whatever is there under
 * a fixed tag on each onCreate. The lifecycle overrides only log, and message handling is passed
 * on to the base activity.
 */
package com.altetor.screenshotapp;

import android.os.Bundle;

import androidx.fragment.app.FragmentTransaction;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.base.BaseActivity;
import com.altetor.screenshotapp.Fragment.ScreenShotFragment;

public class ShotStartUpActivity extends BaseActivity
{
	
	private static final String TAG = "MainActivity111" ;
	private static final String SCREEN_SHOT_FRAGMENT_TAG = "mScreenShotFragment" ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutRes.layoutId);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		
		// Returns the same fragment across activity instances until a refused permission resets
		// it.
		ScreenShotFragment screenShotFragment = ScreenShotFragment.getInstance();
		ft.replace(ContainerRes.containerId , screenShotFragment , SCREEN_SHOT_FRAGMENT_TAG);
		ft.commit();
		LogUtils.log(TAG, "onCreate");
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		LogUtils.log(TAG ,"onStart");
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		LogUtils.log(TAG , "onResume");
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		LogUtils.log(TAG , "onPause");
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
		LogUtils.log(TAG ,"onRestart");
	}
	
	@Override
	public void onReceiveMsg1(EventMessage msg)
	{
		super.onReceiveMsg1(msg);
	}
}
