/*
 * Lazily created singleton that keeps at most one TabbedBottomSheetDialog and the tab it should
 * open on. initSegmenter initialises the Jieba segmenter whose singleton showSegmentDialog uses to
 * split text into words. showExistingDialog brings back a hidden dialog, while dismissDialog drops
 * the stored dialog and resets the start tab.
 */
package com.altetor.extractoruiapp;

import android.content.Context;
import android.graphics.Bitmap;

import com.altetor.extractoruiapp.jieba.TabbedBottomSheetDialog;

import jackmego.com.jieba_android.JiebaSegmenter;

import java.util.ArrayList;

public class SegmentDialogManager {
    private static SegmentDialogManager instance;
    private TabbedBottomSheetDialog dialog;
    private int startTab = 0;

    /**
     * Double-checked locking: the lock is taken only while no instance exists yet.
     */
    public static SegmentDialogManager getInstance() {
        if (instance == null) {
            synchronized (SegmentDialogManager.class) {
                if (instance == null) {
                    instance = new SegmentDialogManager();
                }
            }
        }
        return instance;
    }



    public static void initSegmenter(Context context) {
        JiebaSegmenter.init(context);
    }

    public void dismissDialog() {
        // Dismisses only a dialog that is hidden or showing; startTab resets to 0 in every case.
        if(dialog != null && (dialog.isHidden() | dialog.isShowing())) {
            dialog.dismiss();
            dialog = null;
        }
        startTab = 0;
    }

    public void setStartTab(int startTab) {
        this.startTab = startTab;
    }

    /**
     * Returns true only when a stored dialog was hidden and is shown again; returns false when
     * there is none or it is already visible.
     */
    public boolean showExistingDialog() {
        if(dialog != null) {
            if(dialog.isHidden()) {
                dialog.show();
                return true;
            }

        } else {
            return false;
        }
        return false;
    }

    /**
     * Splits the text into words and opens a new dialog on tab startTab, replacing the stored
     * reference.
     */
    public TabbedBottomSheetDialog showSegmentDialog(Context context, String text, Bitmap bitmap, String packageName) {
        JiebaSegmenter segmenter = JiebaSegmenter.getJiebaSegmenterSingleton();
        ArrayList<String> list = segmenter.getDividedString(text);

        dialog = new TabbedBottomSheetDialog(context, list, bitmap, packageName);
        dialog.setCancelable(true);
        // startTab carries over between calls until setStartTab changes it or dismissDialog resets
        // it to 0.
        dialog.selectTab(startTab);
        dialog.show();
        return dialog;
    }


}
