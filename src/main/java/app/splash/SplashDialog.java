/*
 * Shows a floating, undimmed panel with a switch that reads and writes a boolean preference under
 * the key splash_Screen_enable_key, plus a status text that mirrors it. onCreate inflates the
 * binding, sizes and configures the window, restores the switch and then sets the text, in that
 * order, because each step uses views bound by the step before. show raises the window to the top
 * once it exists.
 */
package app.splash;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SwitchCompat;

import app.common.PrefKeys;
import app.common.StyleIds;
import app.common.databinding.SplashBinding;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.gglibrary.system.PreferenceUtils;
import com.altetor.gglibrary.window.WindowUtils;

public class SplashDialog extends AlertDialog {
	SwitchCompat enableSwitch;
	AppCompatTextView statusText;
	AppCompatTextView hintText;

	public SplashDialog(Context context) {
		super(context, StyleIds.splashTheme);
	}

	private void bindViews(SplashBinding binding) {
		enableSwitch = binding.enableSwitch;
		statusText = binding.statusText;
		hintText = binding.hintText;
		Window window = getWindow();
		if (window != null) {
			// Integer division runs before the multiply, so odd sizes truncate: a 1920 px height
			// gives 1920/5*2 = 768, and a 1080 px width gives 1080/10*9 = 972.
			int height = (ScreenUtils.getScreenHeight(getContext()) / 5) * 2;
			int width = (ScreenUtils.getScreenWidth(getContext()) / 10) * 9;
			// Touches outside the panel go to the windows behind it, and with zero dim nothing
			// behind it is darkened.
			window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
			window.setDimAmount(0.0f);
			window.setLayout(width, height);
			WindowUtils.setOverlayWindowType(window);
			window.setTitle(SplashDialog.class.getSimpleName());
			binding.closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					SplashDialog.this.dismiss();
				}
			});
		}
	}

	private void saveSplashEnabled(boolean enabled) {
		PreferenceUtils.put(getContext(), "splash_Screen_enable_key", enabled);
	}

	private void updateStatusText() {
		// With nothing stored, the default of false selects the off text.
		if (((Boolean) PreferenceUtils.get(getContext(), "splash_Screen_enable_key", false)).booleanValue()) {
			this.statusText.setText(PrefKeys.textSplashOn);
		} else {
			this.statusText.setText(PrefKeys.textSplashOff);
		}
	}

	private void setupSwitch() {
		// The stored value is applied before the listener is attached, so restoring it writes
		// nothing back to preferences and leaves the text untouched.
		boolean enabled = ((Boolean) PreferenceUtils.get(getContext(), "splash_Screen_enable_key", false)).booleanValue();
		this.enableSwitch.setChecked(enabled);
		this.enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				// The preference is saved first, so the stored value always matches the switch
				// before the text changes.
				SplashDialog.this.saveSplashEnabled(isChecked);
				if (isChecked) {
					SplashDialog.this.statusText.setText(PrefKeys.textSplashOn);
				} else {
					SplashDialog.this.statusText.setText(PrefKeys.textSplashOff);
				}
			}
		});
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		SplashBinding binding = SplashBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());
		bindViews(binding);
		setupSwitch();
		// Needed after setupSwitch because the initial setChecked ran with no listener, so the
		// status text would otherwise stay at its layout default.
		updateStatusText();
		// Back and outside touches both dismiss the panel, besides the close button.
		setCancelable(true);
		setCanceledOnTouchOutside(true);
	}

	@Override
	public void show() {
		super.show();
		// Raised only after super.show, once the window has been added.
		EventMessage.moveWindowToTop(getWindow());
	}
}
