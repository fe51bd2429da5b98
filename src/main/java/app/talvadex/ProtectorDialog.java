/*
 * Runs a screen filter from a settings dialog: two toggles and two seek bars drive a dark overlay
 * and a yellow full-screen translucent overlay. Each overlay is backed by a pair of LinearLayouts,
 * and only one view of each pair is added to the window manager at a time. Enabled flags and
 * levels persist in the SharedPreferences file named by PrefKeys.prefsName and are restored in
 * initViews. All four views share one LayoutParams object taken from AppState, which orientation
 * events resize in place. On a layer-to-top event, each enabled layer is re-added through its
 * other view and the old view is then removed, which puts the overlay above newer windows.
 */
package app.talvadex;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.preference.PreferenceManager;

import app.common.AppState;
import app.common.PrefKeys;
import app.common.ProtectorLayoutIds;
import app.common.ViewIds;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.screen.ScreenUtils;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.window.SafeWindowManager;
import com.altetor.gglibrary.window.WindowUtils;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProtectorDialog extends Dialog implements SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
    private ToggleButton darkModeSwitch, yellowModeSwitch;
    private TextView darkLabel, yellowLabel, darkValue, yellowValue;
    private SeekBar darkSeekBar, yellowSeekBar;
    /**
     * Single shared dialog, created by getInstance.
     */
    private static ProtectorDialog instance;
    private LinearLayout darkLayout, yellowLayout, darkLayoutCopy, yellowLayoutCopy;
    /**
     * The same object that AppState holds, so the size and offset changes made here also change
     * AppState's params.
     */
    private WindowManager.LayoutParams layoutParams;
    /**
     * These record which view of each pair is on screen: true means the primary layout, false
     * means the copy. They start as true, and each toggle flips them.
     */
    private boolean darkShown = true, yellowShown = true;

    public ProtectorDialog(final Context context) {
        super(context, android.R.style.Theme_Material_Dialog_NoActionBar);
    }

    /**
     * Recolors both views of a pair but relays out only the one on screen, which primaryShown
     * selects.
     */
    private void updateLayerColors(int color, LinearLayout primary, LinearLayout copy, boolean primaryShown) {
        setLayerColor(color, primary, primaryShown);
        setLayerColor(color, copy, !primaryShown);
    }

    /**
     * Pushes the current layoutParams to all four views after onReceiveMsg has changed their size
     * or offset.
     */
    private void refreshLayouts() {
        SafeWindowManager.getDefaultInstance().updateViewLayout(yellowLayout, layoutParams);
        SafeWindowManager.getDefaultInstance().updateViewLayout(darkLayout, layoutParams);
        SafeWindowManager.getDefaultInstance().updateViewLayout(yellowLayoutCopy, layoutParams);
        SafeWindowManager.getDefaultInstance().updateViewLayout(darkLayoutCopy, layoutParams);
    }

    /**
     * Does nothing while the yellow switch is off, so a disabled layer is never added.
     */
    private void toggleYellowLayer() {
        if (!yellowModeSwitch.isChecked()) {
            return;
        }
        // Flipped first so that applyLayer adds the view that is not on screen: true becomes
        // false, and the copy is added above the primary.
        yellowShown = !yellowShown;
        applyLayer(getYellowColor(), this.yellowLayout, this.yellowLayoutCopy, yellowShown);
        // The old view is removed 10 ms later on the main thread, after the new one is already
        // added, so the filter never disappears in between. removeLayer reads the flipped flag and
        // drops the other view.
        new Handler(Looper.getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                ProtectorDialog.this.removeLayer(ProtectorDialog.this.yellowShown, ProtectorDialog.this.yellowLayout, ProtectorDialog.this.yellowLayoutCopy);
                return false;
            }
        }).sendEmptyMessageDelayed(0, 10);
    }

    /**
     * Reads the stored level (default 40) as the alpha of a fixed yellow and refreshes the label
     * as a side effect; level 40 gives alpha 40 out of 255.
     */
    private int getYellowColor() {
        int level = readInt(getContext().getString(PrefKeys.keyYellowValue), 40);
        updateYellowText(level);
        return Color.argb(level, 255, 210, 0);
    }

    private boolean readBoolean(String key, boolean defaultValue) {
        return getContext().getSharedPreferences(getContext().getString(PrefKeys.prefsName), Context.MODE_PRIVATE).getBoolean(key, defaultValue);
    }

    /**
     * Same as getYellowColor but over black, so the level sets how dark the screen gets.
     */
    private int getDarkColor() {
        int level = readInt(getContext().getString(PrefKeys.keyDarkValue), 40);
        updateDarkText(level);
        return Color.argb(level, 0, 0, 0);
    }

    private int readInt(String key, int defaultValue) {
        return getContext().getSharedPreferences(getContext().getString(PrefKeys.prefsName), Context.MODE_PRIVATE).getInt(key, defaultValue);
    }

    /**
     * Lazily creates one dialog bound to the context of the first call; contexts passed in later
     * calls are ignored.
     */
    public static ProtectorDialog getInstance(Context context) {
        if (instance == null) {
            instance = new ProtectorDialog(context);
        }
        return instance;
    }

    private void toggleDarkLayer() {
        if (!darkModeSwitch.isChecked()) {
            return;
        }
        // Show the layer in the other view, then remove the previous one shortly after
        darkShown = !darkShown;
        applyLayer(getDarkColor(), this.darkLayout, this.darkLayoutCopy, darkShown);
        new Handler(Looper.getMainLooper(), new Handler.Callback() {

            @Override
            public boolean handleMessage(Message message) {
                ProtectorDialog.this.removeLayer(ProtectorDialog.this.darkShown, ProtectorDialog.this.darkLayout, ProtectorDialog.this.darkLayoutCopy);
                return false;
            }
        }).sendEmptyMessageDelayed(0, 10);
    }

    /**
     * Needs the content view set first, because initViews looks up its widgets; it then subscribes
     * this dialog to events for onReceiveMsg.
     */
    private void setup() {
        initViews();
        EventMessage.register(this);
    }

    /**
     * Creates the four overlay views and wires the listeners, then restores the saved state.
     * Because the listeners are already attached, a saved true switch fires onCheckedChanged and
     * adds its overlay, and a saved level fires onProgressChanged and saves it again.
     */
    private void initViews() {
        Window window = getWindow();
        if (window != null) {
            window.setDimAmount(0.0f);
            WindowUtils.setOverlayWindowType(window);
        }
        darkLayout = new LinearLayout(getContext());
        darkLayoutCopy = new LinearLayout(getContext());
        yellowLayout = new LinearLayout(getContext());
        yellowLayoutCopy = new LinearLayout(getContext());
        darkLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        darkLayoutCopy.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        darkModeSwitch = findViewById(ViewIds.darkModeSwitch);
        darkSeekBar = findViewById(ViewIds.darkSeekBar);
        yellowModeSwitch = findViewById(ViewIds.yellowModeSwitch);
        yellowSeekBar = findViewById(ViewIds.yellowSeekBar);
        darkLabel = findViewById(ViewIds.darkLabel);
        darkValue = findViewById(ViewIds.darkValue);
        yellowLabel = findViewById(ViewIds.yellowLabel);
        yellowValue = findViewById(ViewIds.yellowValue);
        darkModeSwitch.setOnCheckedChangeListener(this);
        yellowModeSwitch.setOnCheckedChangeListener(this);
        darkSeekBar.setOnSeekBarChangeListener(this);
        yellowSeekBar.setOnSeekBarChangeListener(this);
        // Must run before the switches are set, because a checked switch adds overlays using these
        // params.
        setupLayoutParams();
        boolean darkEnabled = readBoolean(getContext().getString(PrefKeys.keyDarkEnabled), false);
        darkModeSwitch.setChecked(darkEnabled);
        boolean yellowEnabled = readBoolean(getContext().getString(PrefKeys.keyYellowEnabled), false);
        yellowModeSwitch.setChecked(yellowEnabled);
        int darkLevel = readInt(getContext().getString(PrefKeys.keyDarkValue), 40);
        // Set before the progress, which SeekBar clamps to its max; this caps the dark alpha at
        // 220 out of 255.
        darkSeekBar.setMax(220);
        setSeekProgress(darkSeekBar, darkLevel);
        darkSeekBar.setEnabled(darkEnabled);
        int yellowLevel = readInt(getContext().getString(PrefKeys.keyYellowValue), 40);
        // Caps the yellow alpha at 130; a larger value is clamped to 130.
        yellowSeekBar.setMax(130);
        setSeekProgress(yellowSeekBar, yellowLevel);
        yellowSeekBar.setEnabled(yellowEnabled);
        updateDarkText(darkLevel);
        updateYellowText(yellowLevel);
    }

    /**
     * apply updates the in-memory preferences at once and writes them to disk in the background.
     */
    private void saveBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = getContext().getSharedPreferences(getContext().getString(PrefKeys.prefsName), Context.MODE_PRIVATE).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private void saveInt(String key, int value) {
        SharedPreferences.Editor editor = getContext().getSharedPreferences(getContext().getString(PrefKeys.prefsName), Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    /**
     * Removes the view that the flag marks as not current: false drops the primary, true drops the
     * copy. The toggles pass the already flipped flag so the old view goes, while onCheckedChanged
     * passes the negated flag so the view on screen goes.
     */
    private void removeLayer(boolean primaryShown, LinearLayout primary, LinearLayout copy) {
        if (!primaryShown) {
            SafeWindowManager.getDefaultInstance().removeViewImmediate(primary);
            LogUtils.log("EyesProtector", "mGogglesView is remove");
        } else {
            SafeWindowManager.getDefaultInstance().removeViewImmediate(copy);
            LogUtils.log("EyesProtector", "mGogglesCopyView is remove");
        }
    }

    /**
     * Colors the view in every case but adds it only when shown is true; a null view is ignored.
     */
    private void showLayer(int color, LinearLayout layer, boolean shown) {
        if (layer == null) {
            return;
        }
        WindowUtils.showDialog(getContext());
        layer.setBackgroundColor(color);
        if (shown) {
            SafeWindowManager.getDefaultInstance().addView(layer, layoutParams);
            LogUtils.log("EyesProtector", "GogglesView is add");
        }
        WindowUtils.dismissDialog(getContext());
    }

    /**
     * Requires AppState to hold non-null layout params before onCreate runs. The flags keep the
     * overlay unfocusable, let touches pass through it, let it cover the whole real screen
     * including the system bar areas, and show it over the lock screen.
     */
    private void setupLayoutParams() {
        layoutParams = AppState.getInstance().getLayoutParams();
        layoutParams.format = PixelFormat.TRANSPARENT;
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        layoutParams.width = ScreenUtils.getRealSize(getContext())[0];
        layoutParams.height = ScreenUtils.getRealSize(getContext())[1];
        layoutParams.setTitle(ProtectorDialog.class.getSimpleName());
    }

    /**
     * Adds exactly one view of the pair, the primary when shown is true and the copy otherwise;
     * both views get the color.
     */
    private void applyLayer(int color, LinearLayout primary, LinearLayout copy, boolean shown) {
        showLayer(color, primary, shown);
        showLayer(color, copy, !shown);
    }

    private void setSeekProgress(SeekBar seekBar, int progress) {
        // The animated setProgress overload exists only from API 24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            seekBar.setProgress(progress, true);
        } else {
            seekBar.setProgress(progress);
        }
    }

    private void updateYellowText(int level) {
        String string = getContext().getString(PrefKeys.labelYellow) + level;
        yellowValue.setText("");
        yellowValue.setText(string);
    }

    private void updateDarkText(int level) {
        String string = getContext().getString(PrefKeys.labelDark) + level;
        darkValue.setText("");
        darkValue.setText(string);
    }

    /**
     * Sets the color on the view in every case, but only the view on screen is passed to
     * updateViewLayout; the other keeps the color for when it is next added.
     */
    private void setLayerColor(int color, LinearLayout layer, boolean shown) {
        if (layer == null) {
            return;
        }
        layer.setBackgroundColor(color);
        if (shown) {
            SafeWindowManager.getDefaultInstance().updateViewLayout(layer, layoutParams);
        }
    }

    /**
     * Turning a layer on adds the view its flag points to, and turning it off removes that same
     * view. The seek bar is enabled only while its layer is on, and the new state is saved.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (darkModeSwitch.equals(compoundButton)) {
            if (checked) {
                applyLayer(getDarkColor(), this.darkLayout, this.darkLayoutCopy, darkShown);
            } else {
                // Negated so that removeLayer drops the view on screen: with darkShown true it
                // receives false and removes the primary.
                removeLayer(!darkShown, this.darkLayout, this.darkLayoutCopy);
            }
            this.darkSeekBar.setEnabled(checked);
            saveBoolean(getContext().getString(PrefKeys.keyDarkEnabled), checked);
        }
        if (yellowModeSwitch.equals(compoundButton)) {
            if (checked) {
                applyLayer(getYellowColor(), this.yellowLayout, this.yellowLayoutCopy, yellowShown);
            } else {
                removeLayer(!yellowShown, this.yellowLayout, this.yellowLayoutCopy);
            }
            this.yellowSeekBar.setEnabled(checked);
            saveBoolean(getContext().getString(PrefKeys.keyYellowEnabled), checked);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(ProtectorLayoutIds.layoutProtector);
        setup();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (darkSeekBar.equals(seekBar)) {
            updateDarkText(progress);
            updateLayerColors(Color.argb(progress, 0, 0, 0), this.darkLayout, this.darkLayoutCopy, darkShown);
            saveInt(getContext().getString(PrefKeys.keyDarkValue), progress);
        }
        if (yellowSeekBar.equals(seekBar)) {
            updateYellowText(progress);
            updateLayerColors(Color.argb(progress, 255, 210, 0), this.yellowLayout, this.yellowLayoutCopy, yellowShown);
            saveInt(getContext().getString(PrefKeys.keyYellowValue), progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveMsg(EventMessage msg) {
        // Any message other than the three orientation changes and layer-to-top returns at once.
        if (!"orientationChanged_Portrait".equals(msg.getMessage()) & !"orientationChanged_LandscapeLeft".equals(msg.getMessage()) & !"orientationChanged_LandscapeRight".equals(msg.getMessage()) & !"message_window_layer_to_top".equals(msg.getMessage())) {
            return;
        }
        if ("orientationChanged_Portrait".equals(msg.getMessage())) {
            // Portrait covers the real portrait size, starting at the origin.
            this.layoutParams.width = ScreenUtils.getRealWidthPortrait(getContext());
            this.layoutParams.height = ScreenUtils.getRealHeightPortrait(getContext());
            this.layoutParams.x = 0;
            this.layoutParams.y = 0;
        } else if ("orientationChanged_LandscapeRight".equals(msg.getMessage())) {
            this.layoutParams.width = ScreenUtils.getRealWidthLandscape(getContext());
            this.layoutParams.height = ScreenUtils.getRealHeightLandscape(getContext());
            // Landscape-right shifts the overlay left by the navigation bar height; a 126 px bar
            // gives x = -126.
            this.layoutParams.x = -ScreenUtils.getNavigationBarHeight(getContext());
            this.layoutParams.y = 0;
        } else if ("orientationChanged_LandscapeLeft".equals(msg.getMessage())) {
            this.layoutParams.width = ScreenUtils.getRealWidthLandscape(getContext());
            this.layoutParams.height = ScreenUtils.getRealHeightLandscape(getContext());
            this.layoutParams.x = 0;
            this.layoutParams.y = 0;
        }
        // Layer-to-top re-adds the enabled layers only when the layers option is set in the
        // default SharedPreferences, a different file from the one the dialog's own settings use.
        // It returns without calling refreshLayouts in both cases.
        if ("message_window_layer_to_top".equals(msg.getMessage())) {
            if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean(getContext().getString(PrefKeys.keyLayersEnabled), false)) {
                toggleDarkLayer();
                toggleYellowLayer();
                return;
            }
            return;
        }
        // Reached only for the orientation messages, after layoutParams has been updated above.
        refreshLayouts();
    }
}
