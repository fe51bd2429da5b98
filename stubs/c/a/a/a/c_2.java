/*
 * Stand-in for the prompt dialog of a small third-party dialog library that no registry serves.
 * The app calls it by its shrunk names (class c.a.a.a.c_2, listener c_2.c_3, the one-letter
 * setters), so those names are kept and each is explained below. It is a plain dialog: a coloured
 * header with the title, the message, and one confirm button. Views are built in code, so it
 * needs no theme and also opens from a service context.
 */
package c.a.a.a;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class c_2 extends Dialog {

    /** Confirm-button listener; it decides itself whether the dialog closes. */
    public interface c_3 {
        void onClick(c_2 dialog);
    }

    /** Header colour per dialog type: 0 prompt (amber), 1 information (blue); others are grey. */
    private static final int[] TYPE_COLORS = {0xFFF0A030, 0xFF3F8FD2};

    private final TextView titleView;
    private final TextView messageView;
    private final Button confirmButton;

    public c_2(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = dp(16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setPadding(pad, pad, pad, pad);
        titleView.setBackgroundColor(TYPE_COLORS[0]);
        root.addView(titleView);
        messageView = new TextView(context);
        messageView.setTextColor(Color.DKGRAY);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messageView.setPadding(pad, pad, pad, pad);
        root.addView(messageView);
        confirmButton = new Button(context);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams.gravity = Gravity.END;
        buttonParams.setMargins(pad, 0, pad, pad / 2);
        root.addView(confirmButton, buttonParams);
        setContentView(root);
    }

    @Override
    protected void onStart() {
        super.onStart();
        fitScreenWidth(this);
    }

    /** The library's dialogs take most of the screen's width, so that title and message show whole. */
    static void fitScreenWidth(Dialog dialog) {
        dialog.getWindow().setLayout(dialog.getContext().getResources().getDisplayMetrics().widthPixels * 17 / 20,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getContext().getResources().getDisplayMetrics());
    }

    /** Dialog type: picks the header colour (see TYPE_COLORS). */
    public c_2 v(int type) {
        titleView.setBackgroundColor(type >= 0 && type < TYPE_COLORS.length ? TYPE_COLORS[type] : Color.GRAY);
        return this;
    }

    /** Whether back and a tap outside close the dialog. */
    public c_2 r(boolean cancelable) {
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
        return this;
    }

    /** The message. */
    public c_2 u(CharSequence message) {
        messageView.setText(message);
        return this;
    }

    /** The title. */
    public c_2 A(CharSequence title) {
        titleView.setText(title);
        return this;
    }

    /** The title, from a string resource. */
    public c_2 z(int titleRes) {
        return A(getContext().getText(titleRes));
    }

    /** Text and listener of the confirm button. */
    public c_2 y(CharSequence text, c_3 listener) {
        confirmButton.setText(text);
        confirmButton.setOnClickListener(v -> listener.onClick(this));
        return this;
    }

    /** Text (a string resource) and listener of the confirm button. */
    public c_2 w(int textRes, c_3 listener) {
        return y(getContext().getText(textRes), listener);
    }
}
