/*
 * Starts the launcher activity through StartApp and checks what the user first sees. A
 * MainSettingsFragment must be attached, the four settings group titles must be among the screen's
 * texts, and some window must hold the privacy agree button.
 */
package com.altetor.xumijie;

import static org.junit.Assert.assertTrue;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import com.altetor.xumijie.Fragment.MainSettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

/** The launcher activity, started as the start command starts it, shows the settings screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class StartTest {

    @Test
    public void launcherShowsSettingsGroupsAndPrivacyDialog() throws Exception {
        Activity activity = StartApp.launch();
        List<String> screen = StartApp.screenText();
        assertTrue(((FragmentActivity) activity).getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof MainSettingsFragment));
        // Each title is resolved from resources, so the check follows whatever locale the test
        // runs under.
        for (int group : new int[] {R.string.mainfragment_startup_setting_text, R.string.mainfragment_window_float_setting_text,
                R.string.mainfragment_button_float_setting_text, R.string.mainfragment_othersetting_text}) {
            assertTrue(screen.contains(activity.getString(group)));
        }
        // The privacy prompt sits in a window of its own, so every root view StartApp.windows
        // returns is searched, not just the activity's tree.
        assertTrue(StartApp.windows().stream().anyMatch(root -> root.findViewById(R.id.privacy_tv_agree) != null));
    }
}
