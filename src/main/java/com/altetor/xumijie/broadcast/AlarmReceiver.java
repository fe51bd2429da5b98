/*
 * Runs the per-service accessibility rules each time its broadcast arrives. It walks every
 * installed accessibility service and turns on each one whose protection preference is set and
 * that is off. It turns off each one whose disable preference is set and that is on. It then shows
 * a short toast and starts AlarmService. Preference keys are built from the service id plus a
 * resource string, so each service has its own flags.
 */
package com.altetor.xumijie.broadcast;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.altetor.gglibrary.system.AccessibilityUtils;
import com.altetor.xumijie.R;
import com.altetor.xumijie.android.accessibility.util.PrefsHelper;
import com.altetor.xumijie.service.other.AlarmService;

import java.util.List;

public class AlarmReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Get installed services
		final List<AccessibilityServiceInfo> installedServices =
			AccessibilityUtils.getInstalledServices(context);

		// Enable protected services and disable services marked for disabling
		for (AccessibilityServiceInfo item : installedServices) {

			// The protection flag is read per service, and the enabled check keeps enableService
			// from being called for a service that is already running.
			boolean isProtected = PrefsHelper.getBoolean(
					PrefsHelper.buildKey(item.getId(),
				context.getString(R.string.accessibility_manager_protection_sharedpreferce)));
			if (isProtected && !AccessibilityUtils.isServiceEnabled(context, item.getId()))
			{
				AccessibilityUtils.enableService(context, item);
			}

			// The disable flag is checked independently of the protection flag, so a service with
			// both set is checked for both, with the enable step first.
			boolean disable = PrefsHelper.getBoolean(
					PrefsHelper.buildKey(item.getId(), context.getString(R.string.accessibility_manager_disable_sharedpreferce)));
			if (disable && AccessibilityUtils.isServiceEnabled(context, item.getId())) {
				AccessibilityUtils.disableService(context, item);
			}
		}
		Toast.makeText(context,"定时任务启动了！", Toast.LENGTH_SHORT).show();
		// AlarmService is started after every pass, whether or not any service changed state.
		context.startService(new Intent(context, AlarmService.class));
	}
}
