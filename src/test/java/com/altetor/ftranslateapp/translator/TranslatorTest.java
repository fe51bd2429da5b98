/*
 * Drives the Translator dialog as a user would. The dialog is opened through the float toolbar
 * made by FloatBarFactoryLookup; the test then taps the settings bar, types and picks spinner
 * entries. Requests go to a local TranslateServer whose address is handed over through the
 * "translate.host" system property. Results arrive asynchronously, so await keeps running the main
 * looper until the result field matches. The expected results take the form "[source→target]
 * query", so each assertion also shows which codes the dialog sent. The second test checks that
 * choices are stored in SharedPreferences under keys prefixed with the API name, and that a newly
 * built dialog restores them.
 */
package com.altetor.ftranslateapp.translator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.altetor.xumijie.R;
import com.altetor.xumijie.TestSupport;
import com.altetor.xumijie.service.accessibility.BangAccessibilityService;
import com.altetor.xumijie.view.contracts.TranslatorButton;
import com.altetor.xumijie.view.floatButton.floattoolbar.FloatBarFactoryLookup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import webstub.TranslateServer;

/** The floating translator dialog, opened from the translator toolbar, against the local translation server. */
@RunWith(RobolectricTestRunner.class)
public class TranslatorTest {
    /**
     * A new server each test, stopped in tearDown.
     */
    private TranslateServer server;
    private BangAccessibilityService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the server take any free port; its address is published before the dialog
        // exists, so the dialog's requests go there.
        server = new TranslateServer(0);
        System.setProperty("translate.host", server.host());
        service = TestSupport.connectService();
        // The service and the Translator singleton outlive each test; clearing the list makes
        // get(0) in openFromToolbar return this test's dialog.
        Translator.getSingleInstance(service).clear();
    }

    /** This service outlives the test and still follows the clipboard: later tests must not meet these choices. */
    @After
    public void tearDown() {
        // commit writes synchronously, so the cleared values are in place before the next test
        // reads them.
        service.getSharedPreferences(service.getString(R.string.translator_prefs_name), 0).edit().clear().commit();
        service.getSharedPreferences(service.getString(R.string.translator_backgroundservice_switch_sharedpreferences), 0).edit().clear().commit();
        System.clearProperty("translate.host");
        server.stop();
    }

    @Test
    public void toolbarOpensDialogThatTranslatesAndRetranslatesOnLanguageChange() throws Exception {
        Translator dialog = openFromToolbar();
        EditText result = dialog.findViewById(R.id.translator_result_edit_text);
        // Nothing has been typed yet, so after this tap the result field is expected to show the
        // empty-input message.
        dialog.findViewById(R.id.translator_setting_bar).performClick();
        await(() -> "请输入翻译内容".equals(result.getText().toString()));
        ((EditText) dialog.findViewById(R.id.translator_source_edit_text)).setText("你好");
        dialog.findViewById(R.id.translator_translate_button).performClick();
        await(() -> "[zh-CN→en] 你好".equals(result.getText().toString()));
        // Picking a new target retranslates without another button press; the awaited text carries
        // the new code fr.
        pick(dialog, R.id.translator_target_spinner, "法语");
        await(() -> "[zh-CN→fr] 你好".equals(result.getText().toString()));
    }

    @Test
    public void choicesAreStoredAndReadBackByTheNextDialog() throws Exception {
        Translator dialog = openFromToolbar();
        dialog.findViewById(R.id.translator_setting_bar).performClick();
        ((Switch) dialog.findViewById(R.id.translator_background_switch)).setChecked(true);
        // The API is picked before the target because the stored target and source codes are keyed
        // by the API name, as the prefixed keys below show.
        pick(dialog, R.id.translator_api_spinner, "有道");
        pick(dialog, R.id.translator_target_spinner, "日语");
        SharedPreferences prefs = service.getSharedPreferences(service.getString(R.string.translator_prefs_name), 0);
        assertEquals("有道", prefs.getString(service.getString(R.string.translator_api_key), null));
        assertEquals("ja", prefs.getString("有道" + service.getString(R.string.translator_target_code_key), null));
        // The source code was never picked, yet it is stored for this API as "AUTO".
        assertEquals("AUTO", prefs.getString("有道" + service.getString(R.string.translator_original_code_key), null));
        assertTrue(service.getSharedPreferences(service.getString(R.string.translator_backgroundservice_switch_sharedpreferences), 0)
                .getBoolean(service.getString(R.string.translator_backgroundservice_switch_sharedpreferences_value), false));
        ((EditText) dialog.findViewById(R.id.translator_source_edit_text)).setText("谢谢");
        dialog.findViewById(R.id.translator_translate_button).performClick();
        EditText result = dialog.findViewById(R.id.translator_result_edit_text);
        await(() -> "[zh-CHS→ja] 谢谢".equals(result.getText().toString()));

        dialog.dismiss();
        // With the list cleared, the next open has to build a new dialog, which can only know the
        // choices by reading them back from storage.
        Translator.getSingleInstance(service).clear();
        Translator next = openFromToolbar();
        next.findViewById(R.id.translator_setting_bar).performClick();
        idle();
        assertEquals("有道", ((Spinner) next.findViewById(R.id.translator_api_spinner)).getSelectedItem());
        assertEquals("日语", ((Spinner) next.findViewById(R.id.translator_target_spinner)).getSelectedItem());
        // After the restore, the target spinner holds the chosen API's list of 15 entries, not the
        // list it had before the API was picked.
        assertEquals(15, ((Spinner) next.findViewById(R.id.translator_target_spinner)).getCount());
        assertTrue(((Switch) next.findViewById(R.id.translator_background_switch)).isChecked());
    }

    /** Opens the translator's toolbar as its floating button does and taps its one item. */
    private Translator openFromToolbar() {
        // The toolbar is shown as its own window; idle runs the posted layout work so that its
        // grid exists before the search.
        FloatBarFactoryLookup.create(service, TranslatorButton.class.getName()).create(service, 0, 0, Gravity.TOP).show();
        idle();
        AdapterView<?> grid = null;
        // Scans every window root, and the last root holding FloatBarGride wins; if none holds it,
        // grid stays null and the item click fails.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.findViewById(R.id.FloatBarGride) != null) {
                grid = root.findViewById(R.id.FloatBarGride);
            }
        }
        shadowOf(grid).performItemClick(0);
        idle();
        // get(0) relies on the list having been cleared before the toolbar was opened.
        Translator dialog = Translator.getSingleInstance(service).get(0);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** Picks the entry with this label, as a tap in the spinner's list does. */
    private static void pick(Translator dialog, int spinnerId, String label) {
        // Items are matched by equality with the label. Spinner delivers its selection listener
        // through a posted message, so idle is needed before the choice takes effect.
        Spinner spinner = dialog.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (label.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                idle();
                return;
            }
        }
        // A label that is not offered fails the test here instead of leaving the old selection in
        // place.
        throw new AssertionError(label + " is not offered");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 500 rounds of 10 ms, about 5 s, idling the main looper each round so that results
     * posted from another thread get delivered; the last check fails the test on timeout.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }
}
