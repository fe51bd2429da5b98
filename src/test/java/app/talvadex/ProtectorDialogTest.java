package app.talvadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import androidx.preference.PreferenceManager;

import com.altetor.gglibrary.event.EventMessage;
import com.altetor.xumijie.R;
import com.altetor.xumijie.TestSupport;
import com.altetor.xumijie.service.accessibility.BangAccessibilityService;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarBuilder;
import com.altetor.xumijie.view.floatButton.floattoolbar.actions.ScreenshotToolbarItems;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.common.PrefKeys;
import app.common.ViewIds;

/** The eye-protection panel (护目工具 of the screen-tools toolbar) and its dark and yellow screen layers. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w540dp-h960dp-mdpi")
public class ProtectorDialogTest {

    private BangAccessibilityService service;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(ProtectorDialog.class, "instance", null);
        service = TestSupport.connectService();
        prefs = service.getSharedPreferences(service.getString(PrefKeys.prefsName), Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        EventMessage.unregister(ProtectorDialog.getInstance(service));
    }

    @Test
    public void togglesAndSlidersAddRecolourAndRemoveTheLayersAndAreKept() {
        ProtectorDialog panel = tapItem();
        ToggleButton dark = panel.findViewById(ViewIds.darkModeSwitch);
        dark.performClick();
        idle();
        assertEquals(List.of(Color.argb(40, 0, 0, 0)), layerColours());
        View layer = layers().get(0);
        assertEquals(540, layer.getLayoutParams().width);
        assertEquals(960, layer.getLayoutParams().height);
        assertTrue((((WindowManager.LayoutParams) layer.getLayoutParams()).flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);

        ((SeekBar) panel.findViewById(ViewIds.darkSeekBar)).setProgress(120);
        ((ToggleButton) panel.findViewById(ViewIds.yellowModeSwitch)).performClick();
        ((SeekBar) panel.findViewById(ViewIds.yellowSeekBar)).setProgress(90);
        idle();
        assertEquals(List.of(Color.argb(120, 0, 0, 0), Color.argb(90, 255, 210, 0)), layerColours());

        dark.performClick();
        idle();
        assertEquals(List.of(Color.argb(90, 255, 210, 0)), layerColours());
        assertFalse(prefs.getBoolean(service.getString(PrefKeys.keyDarkEnabled), true));
        assertTrue(prefs.getBoolean(service.getString(PrefKeys.keyYellowEnabled), false));
        assertEquals(120, prefs.getInt(service.getString(PrefKeys.keyDarkValue), 0));
        assertEquals(90, prefs.getInt(service.getString(PrefKeys.keyYellowValue), 0));
    }

    @Test
    public void theKeptStateIsRestoredOnTheNextShow() {
        prefs.edit().putBoolean(service.getString(PrefKeys.keyDarkEnabled), true)
                .putInt(service.getString(PrefKeys.keyDarkValue), 150)
                .putInt(service.getString(PrefKeys.keyYellowValue), 125).commit();

        ProtectorDialog panel = tapItem();

        assertEquals(List.of(Color.argb(150, 0, 0, 0)), layerColours());
        assertTrue(((ToggleButton) panel.findViewById(ViewIds.darkModeSwitch)).isChecked());
        assertFalse(((ToggleButton) panel.findViewById(ViewIds.yellowModeSwitch)).isChecked());
        assertEquals(150, ((SeekBar) panel.findViewById(ViewIds.darkSeekBar)).getProgress());
        assertEquals(125, ((SeekBar) panel.findViewById(ViewIds.yellowSeekBar)).getProgress());
        assertFalse(panel.findViewById(ViewIds.yellowSeekBar).isEnabled());
    }

    @Test
    public void layersGoBackOnTopOfANewWindowOnlyWhenTheSettingIsOn() {
        ((ToggleButton) tapItem().findViewById(ViewIds.darkModeSwitch)).performClick();
        idle();
        View newWindow = new View(service);
        service.getSystemService(WindowManager.class).addView(newWindow, new WindowManager.LayoutParams(
                WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY));
        idle();

        EventMessage.post("message_window_layer_to_top");
        idle();
        assertTrue(windows().indexOf(layers().get(0)) < windows().indexOf(newWindow));

        PreferenceManager.getDefaultSharedPreferences(service).edit()
                .putBoolean(service.getString(PrefKeys.keyLayersEnabled), true).commit();
        EventMessage.post("message_window_layer_to_top");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(List.of(Color.argb(40, 0, 0, 0)), layerColours());
        assertTrue(windows().indexOf(layers().get(0)) > windows().indexOf(newWindow));
    }

    @Test
    public void layersFollowTheScreenWhenItTurns() {
        ((ToggleButton) tapItem().findViewById(ViewIds.darkModeSwitch)).performClick();
        idle();

        RuntimeEnvironment.setQualifiers("+land");
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle();

        assertEquals(960, layers().get(0).getLayoutParams().width);
        assertEquals(540, layers().get(0).getLayoutParams().height);
    }

    // ---- helpers ----

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps 护目工具 on the screen-tools toolbar; returns the panel it shows. */
    private ProtectorDialog tapItem() {
        FloatBarBuilder bar = ScreenshotToolbarItems.getInstance().create(service, 0, 0, Gravity.TOP | Gravity.START);
        bar.show();
        idle();
        for (View root : windows()) {
            GridView grid = root.findViewById(R.id.FloatBarGride);
            if (grid != null) {
                grid.performItemClick(grid.getChildAt(2), 2, 2);
            }
        }
        idle();
        ProtectorDialog panel = ProtectorDialog.getInstance(service);
        assertTrue(panel.isShowing());
        return panel;
    }

    private static List<View> windows() {
        return new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
    }

    /** The full-screen layers on the screen, bottom first. */
    private static List<View> layers() {
        List<View> layers = new ArrayList<>();
        for (View root : windows()) {
            if ("ProtectorDialog".contentEquals(((WindowManager.LayoutParams) root.getLayoutParams()).getTitle())) {
                layers.add(root);
            }
        }
        return layers;
    }

    private static List<Integer> layerColours() {
        List<Integer> colours = new ArrayList<>();
        for (View layer : layers()) {
            colours.add(((ColorDrawable) layer.getBackground()).getColor());
        }
        return colours;
    }
}
