package com.altetor.xumijie.broadcast;

import android.accessibilityservice.AccessibilityService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.altetor.gglibrary.system.ContextHolder;

/**
 * Registered at runtime by the accessibility service for com.example.xumijie.action.ACCESSIBILITY_ACTION.
 * Performs the global action given in the int extra "global_action" on the running service; 0 does
 * nothing, and so does a broadcast while no service is connected.
 */
public class AccessibilityReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		int action = intent.getIntExtra("global_action", 0);
		// The receiver sits on the application context, so the service comes from ContextHolder.
		Context service = ContextHolder.getInstance().getActivityContext();
		if (action != 0 && service instanceof AccessibilityService) {
			((AccessibilityService) service).performGlobalAction(action);
		}
	}
}
