/*
 * Acts on boot completion by reading two default preferences: whether to start at boot, and which
 * start-up way to apply. If starting at boot is wanted, it makes sure the app's own accessibility
 * service is on, enabling it by id when needed, and then calls run. run applies the start-up way
 * to the main control button. It then enables each installed accessibility service whose
 * per-service boot preference is set. run needs an activity context from ContextHolder and does
 * nothing without one.
 */
package com.altetor.xumijie.broadcast;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.altetor.gglibrary.system.AccessibilityUtils;
import com.altetor.gglibrary.system.ContextHolder;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.xumijie.R;
import com.altetor.xumijie.android.accessibility.util.PrefsHelper;
import com.altetor.xumijie.view.contracts.MainControlButton;

import java.util.List;

public class XBootBroadcastReceiver extends BroadcastReceiver
{	
	private static final String TAG = XBootBroadcastReceiver.class.getSimpleName();
	
	private void initWhenBooted(Context mContext)
	{
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Starting at boot defaults to off, and the start-up way defaults to the noneSelectWays
		// resource string.
		boolean startWithBooting = sharedPreferences.getBoolean(mContext.getString(R.string.mainStartWithBootingKey), false);
		String startUpWays = sharedPreferences
			.getString(mContext.getString(R.string.mainStartUpWaysKey),
					   mContext.getString(R.string.noneSelectWays));
		
		if(startWithBooting)
		{
			// When the app's service is already on, run proceeds directly. When it is off, run
			// only happens if enableServiceById reports success, so a failed enable skips both the
			// start-up way and the per-service boot step.
			if (!AccessibilityUtils.isServiceEnabled(mContext, "com.altetor.xumijie/.service.accessibility.BangAccessibilityService"))
			{
				if (AccessibilityUtils.enableServiceById(mContext, "com.altetor.xumijie/.service.accessibility.BangAccessibilityService")) {
					run(startUpWays);
				}
			}
			else
			{
				run(startUpWays);
			}
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();

		// Any other action is ignored.
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			initWhenBooted(context);
		}
	}
	
	public void run(String startUpWays)
	{
		// The context comes from ContextHolder, not from the receiver, so this step only proceeds
		// if the holder already has one at boot time.
		Context mContext = ContextHolder.getInstance().getActivityContext();
		if(mContext == null)
		{
			LogUtils.log(TAG, "AccessibilityService Context Is Null!");
			return;
		}
		
		// The start-up way is applied before any other service is enabled.
		MainControlButton.getInstance2(mContext).applyStartWay(startUpWays);
		
		// Get installed services
		final List<AccessibilityServiceInfo> installedServices =
			AccessibilityUtils.getInstalledServices(mContext);

		// Auto enable services
		for (AccessibilityServiceInfo item : installedServices) {

			String itemId = item.getId();
			boolean enableOnBooting = PrefsHelper.getBoolean(
					(PrefsHelper.buildKey(itemId,
						mContext.getString(R.string.accessibility_manager_booting_sharedpreferce))));

			// Only services that have the boot flag and are currently off are enabled, and the
			// return value of enableServiceById is ignored here.
			if (enableOnBooting && !AccessibilityUtils.isServiceEnabled(mContext, itemId)) {
				AccessibilityUtils.enableServiceById(mContext, itemId);
			}
		}
	}

}
