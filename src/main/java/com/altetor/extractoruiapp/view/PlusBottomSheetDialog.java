package com.altetor.extractoruiapp.view;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialog;

import com.altetor.xumijie.R;

/**
 * AppCompat dialog for a bottom sheet that a PlusBottomSheetBehavior moves. Its window spans the
 * screen, so a touch that no view of the sheet takes is a touch outside the sheet, and cancels
 * the dialog when setCanceledOnTouchOutside(true) was asked for.
 */
public class PlusBottomSheetDialog extends AppCompatDialog {
    private PlusBottomSheetBehavior behavior;
    private boolean canceledOnTouchOutside = true;

    public PlusBottomSheetDialog(Context context) {
        super(context, R.style.ExtractorSheetDialog);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    /** The behaviour of the sheet shown in this dialog. */
    public void setBehavior(PlusBottomSheetBehavior behavior) {
        this.behavior = behavior;
    }

    @Override
    public void setCanceledOnTouchOutside(boolean cancel) {
        super.setCanceledOnTouchOutside(cancel);
        canceledOnTouchOutside = cancel;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (canceledOnTouchOutside && isShowing() && event.getAction() == MotionEvent.ACTION_DOWN) {
            cancel();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
