/*
 * Shows a privacy-policy dialog with a fixed title and a body built from an HTML string resource.
 * It inflates the layout, fills in the two text views and wires the two buttons. It then shows a
 * non-cancelable AlertDialog and resizes its window to a share of the real screen size. Cancel
 * ends the whole process, and agree only dismisses the dialog.
 */
package com.altetor.xumijie.privacy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.widget.AppCompatTextView;

import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.xumijie.R;

public class PrivacyDialog {
    public void show(Context context){
        Resources resources = context.getResources();
        // Html.fromHtml turns the tags in the resource string into spans, so the content view
        // shows formatting rather than raw markup.
        Spanned str = Html.fromHtml(resources.getString(R.string.privacy_policy));

        View view = LayoutInflater.from(context).inflate(R.layout.privacy_agreement_layout, null);
        AppCompatTextView privacy_policies_title = view.findViewById(R.id.privacy_tv_title);
        privacy_policies_title.setText("隐私政策");
        AppCompatTextView privacy_policies_content = view.findViewById(R.id.privacy_tv_content);
        privacy_policies_content.setText(str);

        Button privacy_policies_cancle = view.findViewById(R.id.privacy_tv_cancle);
        Button privacy_policies_agree = view.findViewById(R.id.privacy_tv_agree);

        privacy_policies_cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.exit(0);
            }
        });

        // Not cancelable: back or a tap outside must not close it without an answer.
        Dialog dialog = new AlertDialog.Builder(context).setView(view).setCancelable(false).show();
        // The window attributes are read and changed on the dialog that show() has already
        // returned, so the new size applies to the displayed window.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        // Division runs before multiplication, so a real width of 1080 gives 1080/10=108, then 864
        // px. A real height of 2340 gives 2340/18=130, then 1560 px, about two thirds of the
        // screen.
        int width = ScreenUtils.getRealWidth(context) / 10 * 8;
        int height = ScreenUtils.getRealHeight(context) / 18 * 12;
        lp.width = width;//宽高可设置具体大小
        lp.height = height;
        dialog.getWindow().setAttributes(lp);
        // A transparent window background lets the inflated layout's own background show in place
        // of the default dialog background.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);


        privacy_policies_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Because the dialog is not cancelable, this button and the exit on cancel are the
                // only ways to close it.
                dialog.cancel();
            }
        });
    }
}
