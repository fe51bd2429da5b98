/*
 * Builds the notice manager's settings screen from a preference resource stored under its own
 * shared preferences name, and reacts to its switches and clickable entries. The service switch
 * starts the monitor service or posts a stop message. The global and custom switches post open or
 * close messages and, through a Handler, disable the opposite switch so that the two modes exclude
 * each other. Clicking entries opens an app selector, which syncs flag records in the database.
 * Other entries open time pickers: the global delay is stored in shared preferences, and global
 * schedule times are stored in list files.
 */
package com.altetor.noticemanager.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import androidx.preference.Preference;
import androidx.preference.PreferenceCategory;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.altetor.gglibrary.app.appmanager.AppManagerApplicationInfo;
import com.altetor.gglibrary.app.appmanager.AppSelectDialog;
import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.file.FileUtil;
import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.gglibrary.storage.ListStorage;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.system.TimeUtils;
import com.altetor.gglibrary.ui.picker.SchedulePickerDialog;
import com.altetor.gglibrary.ui.picker.TimePickerDialog;
import com.altetor.noticemanager.NotificationFlagData;
import com.altetor.noticemanager.service.NoticeManagerMonitor;

import app.common.ColorIds;
import app.common.PrefKeys;
import app.common.ThemeIds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

import org.litepal.LitePal;

public class SettingsFragment extends PreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, AppSelectDialog.OnSelectionListener 
{
	private static final String TAG = SettingsFragment.class.getSimpleName();
	private SwitchPreference serviceSwitch, globalSwitch, customSwitch;
	/**
	 * Created in initPreferences on the calling thread's looper. Message codes 0 and 1 disable or
	 * enable the custom switch, and codes 2 and 3 do the same for the global switch.
	 */
	private Handler stateHandler;

	private String getStringById(int resId) 
	{
		return getContext().getString(resId);
	}

	/**
	 * Collects the package name of every flag record in query order. The list is given to the app
	 * selector and is the baseline for syncing its result.
	 */
	private ArrayList<String> getFlaggedPackageNames() 
	{
		ArrayList<NotificationFlagData> records = (ArrayList<NotificationFlagData>) LitePal.findAll(NotificationFlagData.class);
		ArrayList<String> names = new ArrayList<>();
		for (NotificationFlagData rec : records) names.add(rec.getPackageName());
		return names;
	}

	/**
	 * The padding is a seventh of the screen width; for example, 1080 pixels gives 154, and half
	 * of that, 77, is passed as the first padding value. The result is used as a category icon.
	 */
	private d.b.a.a.a createSectionTitle(String title, int colorResId) 
	{
		int padding = ScreenUtils.getScreenWidth(getContext()) / 7;
		return d.b.a.a.a.a()
			.a().d().i(Typeface.DEFAULT)
			.g(Color.WHITE).e(padding / 2).h(padding).f(padding).b()
			.c(title, getResources().getColor(colorResId));
	}

	@Override
	public void onCreatePreferences(Bundle arg, String root) 
	{
		// Must run before addPreferencesFromResource so the inflated preferences read and write
		// this named file.
		getPreferenceManager().setSharedPreferencesName("NoticeManager_SharedPreferences");
		addPreferencesFromResource(ThemeIds.noticePreferences);
		initPreferences();
		bindSwitchListeners();
	}

	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) 
	{
		Context ctx = getContext();
		if (ctx == null) return false;
		// Every change to the three switches shows the preference title as a long toast before any
		// key is checked.
		Toast.makeText(ctx, pref.getTitle(), Toast.LENGTH_LONG).show();
		// 服务开关
		if (getStringById(PrefKeys.serviceKey).equals(pref.getKey())) 
		{
			// newValue is the switch's proposed boolean, cast here because the listener passes an
			// Object.
			if ((Boolean) newValue) 
			{
				Intent srv = new Intent();
				srv.setClass(ctx, NoticeManagerMonitor.class);
				ctx.startService(srv);
			} 
			else 
			{
				EventMessage.post("message_noticemanager_stop_service");
			}
		}
		// 全局开关逻辑
		if (getStringById(PrefKeys.globalKey).equals(pref.getKey())) 
		{
			if ((Boolean) newValue) 
			{
				// Code 0 disables the custom switch while global mode is turned on; code 1 below
				// re-enables it.
				stateHandler.sendEmptyMessage(0);
				// Posted from the main looper once the switch has stored its new value, which the
				// listener reads on its own thread.
				EventMessage.postDelayed("message_noticemanager_global_state_open", 0);
			} 
			else 
			{
				stateHandler.sendEmptyMessage(1);
				// Closing posts at once, while opening uses postDelayed with no delay.
				EventMessage.post("message_noticemanager_global_state_close");
			}
		}
		// 自定义开关逻辑
		if (getStringById(PrefKeys.customKey).equals(pref.getKey())) 
		{
			if ((Boolean) newValue) 
			{
				stateHandler.sendEmptyMessage(2);
				// Posted from the main looper once the switch has stored its new value, which the
				// listener reads on its own thread.
				EventMessage.postDelayed("message_noticemanager_custom_state_open", 0);
			} 
			else 
			{
				stateHandler.sendEmptyMessage(3);
				EventMessage.post("message_noticemanager_custom_state_close");
			}
		}
		// Returning true lets the preference store the new value. The earlier false, returned when
		// there is no context, rejects the change, so the switch keeps its old state.
		return true;
	}

	@Override
	public boolean onPreferenceTreeClick(Preference pref) 
	{
		String key = pref.getKey();
		if (getStringById(PrefKeys.appsKey).equals(key)) 
		{
			try 
			{
				// The selector is given the currently flagged package names and reports back
				// through onApplicationsSelected. Any exception while building or showing it is
				// only logged.
				AppSelectDialog dialog = new AppSelectDialog(getContext(), getFlaggedPackageNames());
				dialog.show();
				dialog.setOnSelectionListener(this);
			} 
			catch (Exception e) 
			{
				LogUtils.error(TAG, LogUtils.getStackTrace(e));
			}
		}
		if (getStringById(PrefKeys.switchFragmentKey).equals(key)) 
		{
			EventMessage.post("message_noticemanager_switch_fragment");
		}
		// 全局延迟清除时间
		if (getStringById(PrefKeys.globalDelayKey).equals(key)) 
		{
			openGlobalDelayPicker(pref);
		}
		// 全局定时清除
		if (getStringById(PrefKeys.globalScheduledKey).equals(key)) 
		{
			openGlobalScheduledPicker(pref);
		}
		// The superclass handling still runs for every click, after any of the actions above.
		return super.onPreferenceTreeClick(pref);
	}

	// 初始化所有偏好设置
	public void initPreferences() 
	{
		PreferenceCategory globalCategory = getPreferenceManager().findPreference(getString(PrefKeys.globalCategoryKey));
		PreferenceCategory secondCategory = getPreferenceManager().findPreference(getString(PrefKeys.secondCategoryKey));
		PreferenceCategory thirdCategory = getPreferenceManager().findPreference(getString(PrefKeys.thirdCategoryKey));
		if (globalCategory != null) globalCategory.setIcon(createSectionTitle(getString(PrefKeys.globalTitleKey), ColorIds.firstCategory));
		if (secondCategory != null) secondCategory.setIcon(createSectionTitle(getString(PrefKeys.secondTitleKey), ColorIds.secondCategory));
		if (thirdCategory != null) thirdCategory.setIcon(createSectionTitle(getString(PrefKeys.thirdTitleKey), ColorIds.thirdCategory));
		serviceSwitch = getPreferenceManager().findPreference(getStringById(PrefKeys.serviceKey));
		globalSwitch = getPreferenceManager().findPreference(getStringById(PrefKeys.globalKey));
		customSwitch = getPreferenceManager().findPreference(getStringById(PrefKeys.customKey));
		// 全局开关与自定义开关互斥
		if (globalSwitch.isChecked()) customSwitch.setEnabled(false);
		if (customSwitch.isChecked()) globalSwitch.setEnabled(false);
		// 加载全局延迟设置
		Preference globalDelay = getPreferenceManager().findPreference(getStringById(PrefKeys.globalDelayKey));
		if (globalDelay != null) 
		{
			// The delay is a long stored under delayTimeKey. It defaults to 0 when never set and
			// is shown through TimeUtils.formatTime.
			String timeStr = TimeUtils.formatTime(globalDelay.getSharedPreferences().getLong(getString(PrefKeys.delayTimeKey), 0));
			globalDelay.setSummary(getString(PrefKeys.timeLabel) + timeStr);
		}
		// 加载定时清除设置
		Preference globalScheduled = getPreferenceManager().findPreference(getStringById(PrefKeys.globalScheduledKey));
		// Reads the list file named after the global delay key, which the schedule picker's
		// callbacks fill alongside the picker's own file. The first entry, if any, becomes the
		// summary.
		ArrayList<String> timePick = ListStorage.loadSerializableList(
			FileUtil.getStorageDirectory(getContext()) + "/timePickerData/" + getString(PrefKeys.globalDelayKey) + ".ufo", new ArrayList<String>());
		if (globalScheduled != null && timePick.size() > 0) 
		{
			globalScheduled.setSummary(timePick.get(0));
		}
		// Looper.myLooper() returns the calling thread's looper; stateHandler is created only when
		// that thread has one.
		Looper looper = Looper.myLooper();
		if (looper != null) 
		{
			stateHandler = new Handler(looper, new Handler.Callback() 
			{
					@Override
					public boolean handleMessage(Message msg) 
					{
						if (msg.what == 0) 
						{
							customSwitch.setEnabled(false);
						}
						if (msg.what == 1) 
						{
							customSwitch.setEnabled(true);
						}
						if (msg.what == 2) 
						{
							globalSwitch.setEnabled(false);
						}
						if (msg.what == 3) 
						{
							globalSwitch.setEnabled(true);
						}
						// Returning false lets the Handler's own handleMessage run as well, after
						// the switch is updated.
						return false;
					}
				});
		}
	}

	// 绑定主开关监听
	private void bindSwitchListeners() 
	{
		// All three switches share this fragment as their listener, so onPreferenceChange tells
		// them apart by key.
		serviceSwitch.setOnPreferenceChangeListener(this);
		globalSwitch.setOnPreferenceChangeListener(this);
		customSwitch.setOnPreferenceChangeListener(this);
	}

	// 打开全局延迟清除时间选择器
	private void openGlobalDelayPicker(final Preference pref) 
	{
		TimePickerDialog tpd = new TimePickerDialog(getContext(), pref.getKey());
		tpd.setChangedMessage("message_noticemanager_global_delaytime_changed");
		tpd.setOnTimeChangedListener(new TimePickerDialog.OnTimeChangedListener() 
			{
				@Override
				public void OnTimeChanged(int hour, int min, int sec, long timeLong) 
				{
					String display = getString(PrefKeys.timeLabel) + hour + getString(PrefKeys.hourLabel) + min + getString(PrefKeys.minuteLabel) + sec + getString(PrefKeys.secondLabel);
					pref.setSummary(display);
					SharedPreferences.Editor ed = pref.getSharedPreferences().edit();
					// The total delay as a long is what initPreferences reads back under
					// delayTimeKey. The summary here is built from the separate hour, minute and
					// second parts rather than through TimeUtils.formatTime.
					ed.putLong(getString(PrefKeys.delayTimeKey), timeLong);
					ed.apply();
				}
			});
		tpd.showPicker();
	}

	// 打开全局定时清除时间选择器
	private void openGlobalScheduledPicker(final Preference pref) 
	{
		// This picker's list file is named after the preference's key, as
		// .../timePickerData/<key>.ufo, and the path is handed to the picker.
		final String dataPath = FileUtil.getStorageDirectory(getContext()) + "/timePickerData/" + pref.getKey() + ".ufo";
		SchedulePickerDialog spd = new SchedulePickerDialog(getContext(), pref.getKey(), dataPath);
		spd.setChangedMessage("message_noticemanager_global_scheduledtime_changed");
		spd.setOnScheduleChangedListener(new SchedulePickerDialog.OnScheduleChangedListener() 
			{
				@Override
				public void onScheduleChanged(int hour, int min, String timeStr) 
				{
					ListStorage.addSerializable(timeStr, dataPath, false);
					String display = getString(PrefKeys.timeLabel) + timeStr;
					// Each new time is written to two files: this preference's own list, and the
					// file named after the global delay key, which initPreferences reads for the
					// summary.
					ListStorage.addSerializable(timeStr,
						FileUtil.getStorageDirectory(getContext()) + "/timePickerData/" + getString(PrefKeys.globalDelayKey) + ".ufo", false);
					pref.setSummary(display);
				}
				@Override
				public void onScheduleCleared(int hour, String timeStr) 
				{
					// Clearing removes the time from the same two files but leaves the summary as
					// it was.
					ListStorage.removeSerializable(timeStr, dataPath);
					ListStorage.removeSerializable(timeStr,
						FileUtil.getStorageDirectory(getContext()) + "/timePickerData/" + getString(PrefKeys.globalDelayKey) + ".ufo");
				}
			});
		spd.showPicker();
	}

	// 应用选择回调
	@Override
	public void onApplicationsSelected(ArrayList<AppManagerApplicationInfo> selected) 
	{
		LogUtils.i(TAG, Arrays.deepToString(selected.toArray()));
		ArrayList<String> existing = getFlaggedPackageNames();
		// Starts as every flagged package and loses each one the user kept, so what remains was
		// deselected. For example, with existing [a, b] and selected [b, c], c is saved as a new
		// record, b is kept and a is deleted.
		CopyOnWriteArrayList<String> toDelete = new CopyOnWriteArrayList<>(existing);
		for (int i = 0; i < selected.size(); i++) 
		{
			AppManagerApplicationInfo appInfo = selected.get(i);
			// Membership is checked against the list as read before the loop; records saved inside
			// the loop are not added to it.
			if (existing.contains(appInfo.getPackageName())) 
			{
				toDelete.remove(appInfo.getPackageName());
			} 
			else 
			{
				NotificationFlagData flag = new NotificationFlagData();
				flag.setPackageName(appInfo.getPackageName());
				flag.save();
			}
		}
		if (toDelete.size() > 0) 
		{
			for (String pkg : toDelete) 
			{
				// Deletes every row whose packageName matches, with the name bound as a query
				// argument.
				LitePal.deleteAll(NotificationFlagData.class, "packageName=?", pkg);
			}
		}
	}
}
