package com.altetor.gglibrary.ui.picker;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.storage.ListStorage;
import com.altetor.gglibrary.system.TimeUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Shows the clock times ("H:mm", e.g. "8:05") kept in dataPath as a serialized ArrayList of
 * String. OK adds the time shown in the 24-hour picker; tapping a listed time removes it. Each
 * change is handed to the listener, which writes it to the file, then posted as changedMessage
 * with (key, the time today in epoch milliseconds, "add" or "reduce").
 */
public class SchedulePickerDialog {
    private final Context context;
    private final String key;
    private final String dataPath;
    private String changedMessage;
    private OnScheduleChangedListener listener;

    public SchedulePickerDialog(Context context, String key, String dataPath) {
        this.context = context;
        this.key = key;
        this.dataPath = dataPath;
    }

    public void setChangedMessage(String changedMessage) {
        this.changedMessage = changedMessage;
    }

    public void setOnScheduleChangedListener(OnScheduleChangedListener listener) {
        this.listener = listener;
    }

    private void postChange(int hour, int min, String action) {
        if (changedMessage != null) {
            EventMessage.postWithStrings(changedMessage, key,
                    String.valueOf(TimeUtils.getTodayTimeMillis(hour, min)), action);
        }
    }

    public void showPicker() {
        final ArrayList<String> times = ListStorage.loadSerializableList(dataPath, new ArrayList<String>());
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, times);
        final TimePicker timePicker = new TimePicker(context);
        timePicker.setIs24HourView(true);
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String timeStr = times.remove(position);
                adapter.notifyDataSetChanged();
                String[] split = timeStr.split(":");
                int hour = Integer.parseInt(split[0]);
                if (listener != null) {
                    listener.onScheduleCleared(hour, timeStr);
                }
                postChange(hour, Integer.parseInt(split[1]), "reduce");
            }
        });
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(timePicker);
        layout.addView(listView);
        new AlertDialog.Builder(context)
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int hour = timePicker.getCurrentHour();
                        int min = timePicker.getCurrentMinute();
                        String timeStr = String.format(Locale.ROOT, "%d:%02d", hour, min);
                        if (listener != null) {
                            listener.onScheduleChanged(hour, min, timeStr);
                        }
                        postChange(hour, min, "add");
                    }
                })
                .show();
    }

    public interface OnScheduleChangedListener {
        void onScheduleChanged(int hour, int min, String timeStr);

        void onScheduleCleared(int hour, String timeStr);
    }
}
