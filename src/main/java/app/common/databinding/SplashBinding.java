/*
 * Inflates the splash layout and looks up its switch, status text, hint text and close button
 * once. It keeps them as public fields beside the root view.
 */
package app.common.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

import com.altetor.xumijie.R;

/**
 * View binding of layout splash.xml (written by hand: the Maven build generates no bindings).
 */
public final class SplashBinding
{

	private final View rootView;
	public final SwitchCompat enableSwitch;
	public final AppCompatTextView statusText;
	public final AppCompatTextView hintText;
	public final View closeButton;

	/**
	 * Fields are set only here. A lookup whose id is missing from the layout leaves its field
	 * null.
	 */
	private SplashBinding(View rootView)
	{
		this.rootView = rootView;
		enableSwitch = rootView.findViewById(R.id.enable_switch);
		statusText = rootView.findViewById(R.id.status_text);
		hintText = rootView.findViewById(R.id.hint_text);
		closeButton = rootView.findViewById(R.id.close_button);
	}

	public static SplashBinding inflate(LayoutInflater inflater)
	{
		// Inflated with no parent and not attached, so the caller must add getRoot() to a window
		// or view itself.
		return new SplashBinding(inflater.inflate(R.layout.splash, null, false));
	}

	public View getRoot()
	{
		return rootView;
	}

}
