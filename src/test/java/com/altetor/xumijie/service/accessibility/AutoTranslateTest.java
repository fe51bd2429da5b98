/*
 * Tests the clipboard auto-translate path from clip to translator window, with a local
 * TranslateServer on a free port whose host is passed through the translate.host property. Each
 * test writes the background switch into shared preferences and copies a text. clip() then waits
 * until the ClipEditText overlay mirrors it, which shows that the service saw the clip. await
 * polls up to about fifteen seconds, running the main looper in between. The tests also check that
 * copying from the translator's own buttons does not start a second translation.
 */
package com.altetor.xumijie.service.accessibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Looper;
import android.util.Log;
import android.widget.EditText;

import com.altetor.clipboardapp.view.ClipEditText;
import com.altetor.ftranslateapp.translator.Translator;
import com.altetor.xumijie.R;
import com.altetor.xumijie.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import webstub.TranslateServer;

/** Clipboard auto-translate: with the translator's background switch on, a new clip opens the translator on it. */
@RunWith(RobolectricTestRunner.class)
public class AutoTranslateTest {
    private TranslateServer server;
    private BangAccessibilityService service;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshProcess();
        // Port 0 lets the system pick a free port, which host() then reports.
        server = new TranslateServer(0);
        System.setProperty("translate.host", server.host());
        service = TestSupport.connectService();
        // Empties the translator list left by earlier tests on this service before a test reads
        // get(0).
        Translator.getSingleInstance(service).clear();
    }

    /** This service outlives the test and still follows the clipboard: it must not translate clips of later tests. */
    @After
    public void tearDown() {
        // Switches off before the server stops, so no clip arriving in between is sent to a
        // stopped server.
        switchOn(false);
        System.clearProperty("translate.host");
        server.stop();
    }

    @Test
    public void newClipOpensTranslatorWithItsTranslation() throws Exception {
        switchOn(true);
        clip("晚上好");
        Translator translator = Translator.getSingleInstance(service).get(0);
        // Waits for both the window to show and the result field to hold the source prefixed by
        // the language pair.
        await(() -> translator.isShowing()
                && "[zh-CN→en] 晚上好".equals(text(translator, R.id.translator_result_edit_text)));
        assertEquals("晚上好", text(translator, R.id.translator_source_edit_text));
    }

    @Test
    public void switchOffLeavesNewClipsUntranslated() throws Exception {
        switchOn(false);
        clip("不翻译");
        assertFalse(Translator.getSingleInstance(service).get(0).isShowing());
    }

    @Test
    public void copyFromTranslatorSetsOffNoTranslation() throws Exception {
        switchOn(true);
        clip("你好");
        Translator translator = Translator.getSingleInstance(service).get(0);
        await(() -> "[zh-CN→en] 你好".equals(text(translator, R.id.translator_result_edit_text)));
        // Copying the result puts it on the clipboard, which the overlay mirrors once it arrives.
        translator.findViewById(R.id.translator_result_copy).performClick();
        ClipEditText overlay = ClipEditText.getInstance(null, null);
        await(() -> "[zh-CN→en] 你好".contentEquals(overlay.getText()));
        // The source field still holds the original, so the copied result was not translated
        // again.
        assertEquals("你好", text(translator, R.id.translator_source_edit_text));
        ((EditText) translator.findViewById(R.id.translator_source_edit_text)).setText("原文");
        translator.findViewById(R.id.translator_source_copy).performClick();
        // The source copy button puts the edited field text on the primary clip.
        assertEquals("原文", service.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());
    }

    private void switchOn(boolean on) {
        // Mode 0 is MODE_PRIVATE.
        service.getSharedPreferences(service.getString(R.string.translator_backgroundservice_switch_sharedpreferences), 0).edit()
                .putBoolean(service.getString(R.string.translator_backgroundservice_switch_sharedpreferences_value), on).commit();
    }

    /** Copies in another app; from API 29 the system's clipboard service logs its refusal, which the service follows. */
    private void clip(String text) throws InterruptedException {
        service.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("test", text));
        ClipEditText overlay = ClipEditText.getInstance(null, null);
        // Returns only after the overlay shows exactly the copied text.
        await(() -> text.contentEquals(overlay.getText()));
    }

    private static String text(Translator translator, int id) {
        return ((EditText) translator.findViewById(id)).getText().toString();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 50 ms each, about fifteen seconds in all.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            // Repeats the refusal line every round under the ClipboardService tag.
            Log.e("ClipboardService", "Denying clipboard access to com.altetor.xumijie, application is not in focus nor is it a system service for user 0");
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition is still false after the last round.
        assertTrue(done.getAsBoolean());
    }
}
