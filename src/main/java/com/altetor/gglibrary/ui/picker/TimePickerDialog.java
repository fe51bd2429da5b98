package com.altetor.gglibrary.ui.picker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.altetor.gglibrary.event.EventMessage;

/**
 * Picks a duration as hours, minutes and seconds. The last duration confirmed for each key is kept
 * in the "TimePickerDialog" preferences: the picker opens on it and reports it as the old value.
 * On OK the listener gets the new duration first, then changedMessage is posted with
 * (key, old milliseconds, new milliseconds), so subscribers already see what the listener stored.
 */
public class TimePickerDialog {
    private static final String PREFS_NAME = "TimePickerDialog";
    private final Context context;
    private final String key;
    private String changedMessage;
    private OnTimeChangedListener listener;

    public TimePickerDialog(Context context, String key) {
        this.context = context;
        this.key = key;
    }

    public void setChangedMessage(String changedMessage) {
        this.changedMessage = changedMessage;
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        this.listener = listener;
    }

    private NumberPicker addField(LinearLayout layout, int max, long value, String unit) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(max);
        picker.setValue((int) Math.min(value, max));
        layout.addView(picker);
        TextView label = new TextView(context);
        label.setText(unit);
        layout.addView(label);
        return picker;
    }

    public void showPicker() {
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        final long oldTime = prefs.getLong(key, 0);
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER);
        final NumberPicker hourPicker = addField(layout, 23, oldTime / 3600000, "时");
        final NumberPicker minutePicker = addField(layout, 59, oldTime / 60000 % 60, "分");
        final NumberPicker secondPicker = addField(layout, 59, oldTime / 1000 % 60, "秒");
        new AlertDialog.Builder(context)
                .setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int hour = hourPicker.getValue();
                        int min = minutePicker.getValue();
                        int sec = secondPicker.getValue();
                        long timeLong = ((hour * 60L + min) * 60 + sec) * 1000;
                        prefs.edit().putLong(key, timeLong).apply();
                        if (listener != null) {
                            listener.OnTimeChanged(hour, min, sec, timeLong);
                        }
                        if (changedMessage != null) {
                            EventMessage.postWithStrings(changedMessage, key, String.valueOf(oldTime), String.valueOf(timeLong));
                        }
                    }
                })
                .show();
    }

    public interface OnTimeChangedListener {
        void OnTimeChanged(int hour, int min, int sec, long timeLong);
    }
}
