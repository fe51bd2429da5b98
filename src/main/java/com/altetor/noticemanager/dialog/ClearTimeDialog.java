/*
 * Shows a bottom-anchored dialog for one notification flag record, naming its app and package and
 * showing its scheduled and delay clear times, with a button to edit each. The record comes from
 * the constructor, or is reloaded from the LitePal database by the id kept in the arguments when
 * the framework re-creates the dialog without it. Each edit opens a picker from the shared
 * library. The picker's callback writes the new value to the record, saves it by id and relabels
 * the matching text view. Scheduled times are also kept in a per-package list file, whose path is
 * held in a static field.
 */
package com.altetor.noticemanager.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;

import com.altetor.gglibrary.file.FileUtil;
import com.altetor.gglibrary.storage.ListStorage;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.system.PackageInfoUtils;
import com.altetor.gglibrary.system.TimeUtils;
import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.gglibrary.ui.picker.SchedulePickerDialog;
import com.altetor.gglibrary.ui.picker.TimePickerDialog;
import com.altetor.noticemanager.NotificationFlagData;

import app.common.PrefKeys;
import app.common.ProtectorLayoutIds;
import app.common.ViewIds;

import org.litepal.LitePal;

import java.util.ArrayList;

public class ClearTimeDialog extends DialogFragment implements View.OnClickListener
{
  private static final String TAG = ClearTimeDialog.class.getSimpleName();
  /**
   * Record being edited. It is null after framework re-creation until onCreateView reloads it, and
   * bindViews and every listener dereference it, so it must be set before the views are bound.
   */
  NotificationFlagData flagData;
  private AppCompatTextView appNameView,packageNameView,scheduledClearView,delayClearView;
  private AppCompatImageButton scheduledClearButton,delayClearButton;
  /**
   * Path of the per-package schedule list file, assigned each time the scheduled picker opens. It
   * is static, so all instances share it, and the schedule callbacks read whatever value it holds
   * when they fire.
   */
  public static String timeDataPath;
  /**
   * Used by the framework when it re-creates the dialog; the record is then read back by the id
   * kept in the arguments.
   */
  public ClearTimeDialog()
  {
  }
  /**
   * Keeps the record for immediate use and stores its id in the arguments, which the framework
   * saves and restores, so a re-created dialog can find the same row.
   */
  public ClearTimeDialog(NotificationFlagData flagData)
  {
    this.flagData=flagData;
    Bundle arguments=new Bundle();
    arguments.putLong("id",flagData.getId());
    setArguments(arguments);
  }
  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
  }
  @Override
  public void onStart()
  {
    super.onStart();
		if (getDialog() == null)
		{
			return; // 如果对话框为空,返回
		}
    Window window = getDialog().getWindow();
		if(window==null)
		{
			return; // 如果窗口为空,返回
		}
    window.setGravity(android.view.Gravity.BOTTOM | android.view.Gravity.CENTER_HORIZONTAL); // 底部居中
    
    int[] screenSize = ScreenUtils.getScreenSize(getContext()); // 获取当前屏幕尺寸
    // The width leaves 40 pixels of margin in total; for example, a 1080-pixel-wide screen gives a
    // 1040-pixel window.
    int width = screenSize[0] - 40;
    int height = ScreenUtils.getScreenSize(getContext())[0] + 40;
    // Both the window background and the decor view are made transparent, so only the inflated
    // layout is drawn.
    window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
    window.getDecorView().setBackgroundColor(Color.TRANSPARENT
      );
    window.setLayout(width,height);
    window.setDimAmount(0f); //不留白、为 0，才能看见背景
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    // The reload happens here, before bindViews reads the record. getLong yields 0 if the
    // arguments hold no id.
    if (flagData == null)
    {
      flagData=LitePal.find(NotificationFlagData.class,requireArguments().getLong("id"));
    }
    View view=getLayoutInflater().inflate(ProtectorLayoutIds.dialogClearTime,container,false);
    View rootView=(View)view.getParent();
    if (rootView != null) 
    {
      rootView.setBackgroundColor(Color.TRANSPARENT);
    }
    bindViews(view);
    return view;
  }
  private void bindViews(View view)
  {
    
    appNameView=view.findViewById(ViewIds.appNameText);
    scheduledClearView=view.findViewById(ViewIds.scheduledClearText);
    scheduledClearButton=view.findViewById(ViewIds.scheduledClearButton);
    scheduledClearButton.setOnClickListener(this);
    packageNameView=view.findViewById(ViewIds.packageNameText);
    delayClearView=view.findViewById(ViewIds.delayClearText);
    delayClearButton=view.findViewById(ViewIds.delayClearButton);
    delayClearButton.setOnClickListener(this);
    int timeLabel=PrefKeys.timeLabel;
    // The scheduled time is stored as ready-made text such as "07:30" and appended as is, while
    // the delay is stored as a long and passed through TimeUtils.formatTime first.
    String scheduledClearTime=getString(timeLabel)+flagData.getScheduledClearTime();
    scheduledClearView.setText(scheduledClearTime);
    String delayClearTime=getString(timeLabel)+TimeUtils.formatTime(flagData.getDelayClearTime());
    delayClearView.setText(delayClearTime);
    appNameView.setText(PackageInfoUtils.getAppName(getContext(),flagData.getPackageName()));
    packageNameView.setText(flagData.getPackageName());
  }
  @Override
  public void onClick(View view)
  {
    // Both buttons share this listener and are told apart by view id; at most one of the two
    // branches matches.
    int id=view.getId();
    if(id==ViewIds.scheduledClearButton)
    {
      editScheduledTime();
    }
    if(id==ViewIds.delayClearButton)
    {
      editDelayTime();
    }
  }
  private void editScheduledTime()
  {
    final String packageName=flagData.getPackageName();
    // Each package gets its own list file under timePickerData in app storage. For example,
    // package com.example.app maps to .../timePickerData/com.example.app.ufo, and the picker is
    // given the same path.
    timeDataPath=FileUtil.getStorageDirectory(getContext())+"/timePickerData/"+packageName+".ufo";
    SchedulePickerDialog schedulePickerDialog=new SchedulePickerDialog(getContext(),packageName,timeDataPath);
    schedulePickerDialog.setChangedMessage("message_noticemanager_app_scheduledtime_changed");
    schedulePickerDialog.setOnScheduleChangedListener(new SchedulePickerDialog.OnScheduleChangedListener()
      {
        @Override
        public void onScheduleChanged(int hour,int min,String timeStr)
        {
          // The record takes the newest time as its single scheduled value, while the list file
          // keeps every time added. onScheduleCleared relies on the file's last entry to pick a
          // replacement.
          flagData.setScheduledClearTime(timeStr);
          // update(id) writes the changed fields to the row with that id rather than inserting a
          // new row.
          flagData.update(flagData.getId());
          ListStorage.addSerializable(timeStr,timeDataPath,false);
          String scheduledClearTime=getString(PrefKeys.timeLabel)+timeStr;
          scheduledClearView.setText(scheduledClearTime);
        }

        @Override
        public void onScheduleCleared(int hour,String timeStr)
        {
          // The entry leaves the list file. If the record held it, the record and the label take
          // the last time left in the file, or the column's default "00:00" when none is left.
          ListStorage.removeSerializable(timeStr,timeDataPath);
          if(timeStr.equals(flagData.getScheduledClearTime()))
          {
            ArrayList<String> times=ListStorage.loadSerializableList(timeDataPath,new ArrayList<String>());
            flagData.setScheduledClearTime(times.isEmpty()?"00:00":times.get(times.size()-1));
            flagData.update(flagData.getId());
            scheduledClearView.setText(getString(PrefKeys.timeLabel)+flagData.getScheduledClearTime());
          }
        }
      });
    schedulePickerDialog.showPicker();
  }
  private void editDelayTime()
  {
    TimePickerDialog timePickerDialog=new TimePickerDialog(getContext(),flagData.getPackageName());
    timePickerDialog.setChangedMessage("message_noticemanager_app_delaytime_changed");
    timePickerDialog.setOnTimeChangedListener(new TimePickerDialog.OnTimeChangedListener()
      {
        @Override
        public void OnTimeChanged(final int hour,final int min,final int sec,final long timeLong)
        {
          // The picker supplies the total as a long, which is what the record stores and what
          // bindViews formats on the next open. The label below is instead built from the separate
          // hour, minute and second parts.
          flagData.setDelayClearTime(timeLong);
          flagData.update(flagData.getId());
          // Reads the row back from the database by id and logs its delay, which shows whether the
          // update reached storage.
          LogUtils.i(TAG,""+LitePal.find(NotificationFlagData.class,flagData.getId()).getDelayClearTime());
					String delayTime = getString(PrefKeys.timeLabel) + hour + getString(PrefKeys.hourLabel) + min + getString(PrefKeys.minuteLabel) + sec + getString(PrefKeys.secondLabel);
          delayClearView.setText(delayTime);
        }
      });

    timePickerDialog.showPicker();
  }
}
