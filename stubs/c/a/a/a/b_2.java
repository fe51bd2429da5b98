/*
 * Stand-in for the two-button message dialog of a small third-party dialog library that no
 * registry serves. The app calls it by its shrunk names (class c.a.a.a.b_2, listeners b_2.c_2 and
 * b_2.b_3, the one-letter setters), so those names are kept and each is explained below. Views are
 * built in code: a title, a message, and a row with the negative and the positive button.
 */
package c.a.a.a;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class b_2 extends Dialog {

    /** Positive-button listener; it decides itself whether the dialog closes. */
    public interface c_2 {
        void a(b_2 dialog);
    }

    /** Negative-button listener; it decides itself whether the dialog closes. */
    public interface b_3 {
        void a(b_2 dialog);
    }

    private final TextView titleView;
    private final TextView messageView;
    private final Button positiveButton;
    private final Button negativeButton;

    public b_2(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(pad, pad, pad, pad / 2);
        titleView = new TextView(context);
        titleView.setGravity(Gravity.CENTER);
        titleView.setVisibility(View.GONE);
        root.addView(titleView);
        messageView = new TextView(context);
        messageView.setTextColor(Color.DKGRAY);
        root.addView(messageView);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        negativeButton = new Button(context);
        negativeButton.setVisibility(View.GONE);
        buttons.addView(negativeButton);
        positiveButton = new Button(context);
        positiveButton.setVisibility(View.GONE);
        buttons.addView(positiveButton);
        root.addView(buttons);
        setContentView(root);
    }

    /** As wide as the prompt dialog (the class c_2, not the listener named so here). */
    @Override
    protected void onStart() {
        super.onStart();
        c.a.a.a.c_2.fitScreenWidth(this);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    /** The message. */
    public b_2 j(CharSequence message) {
        messageView.setText(message);
        return this;
    }

    /** Whether back and a tap outside close the dialog. */
    public b_2 g(boolean cancelable) {
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
        return this;
    }

    /** Text and listener of the positive button. */
    public b_2 l(CharSequence text, c_2 listener) {
        positiveButton.setText(text);
        positiveButton.setVisibility(View.VISIBLE);
        positiveButton.setOnClickListener(v -> listener.a(this));
        return this;
    }

    /** Text and listener of the negative button. */
    public b_2 k(CharSequence text, b_3 listener) {
        negativeButton.setText(text);
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setOnClickListener(v -> listener.a(this));
        return this;
    }
}
