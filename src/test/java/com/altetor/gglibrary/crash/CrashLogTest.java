/*
 * Checks that LogUtils.e and CrashHandler write error logs into a "Crashs" folder under the app's
 * external files directory, and only while external storage is reported mounted. The second test
 * installs a recording default handler before CrashHandler.init, so CrashHandler keeps the
 * recorder as the handler to pass on to. A throw on a worker thread must then both write a log and
 * reach the recorder. The finally block restores CrashHandler's private defaultHandler and the
 * thread default, so later tests do not meet them.
 */
package com.altetor.gglibrary.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.altetor.gglibrary.system.LogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** An error logged with LogUtils.e lands in the crash folder the app set up at its start. */
@RunWith(RobolectricTestRunner.class)
public class CrashLogTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void loggedErrorIsWrittenWithItsStackTrace() throws Exception {
        // Storage is reported mounted before logging; the last test leaves the default state and
        // expects nothing to be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        LogUtils.e("Reader", "cannot open the book");

        File[] logs = new File(app.getExternalFilesDir(null), "Crashs").listFiles();
        assertEquals(1, logs.length);
        // The name is "error-", a four-digit year, five more two-digit fields joined by dashes, a
        // dash and digits of any length, then ".log".
        assertTrue(logs[0].getName().matches("error-\\d{4}(-\\d\\d){5}-\\d+\\.log"));
        String text = new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("java.lang.Throwable: cannot open the book"));
        // The LogUtils.e frame in the trace shows that the Throwable is created inside LogUtils.e
        // itself.
        assertTrue(text.contains("at com.altetor.gglibrary.system.LogUtils.e("));
    }

    @Test
    public void uncaughtExceptionIsLoggedAndThenEndsTheProcessAsBefore() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        CrashHandler handler = CrashHandler.getInstance();
        // CrashHandler is a singleton, so init changes the instance every test shares; its current
        // defaultHandler is saved here for the restore.
        Object kept = ReflectionHelpers.getField(handler, "defaultHandler");
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> ended = new ArrayList<>();
        // What the platform has installed when the app starts: the handler that ends the process.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> ended.add(e));
        try {
            handler.init(app, app);
            // The throw happens on its own thread so that it reaches the default uncaught handler
            // instead of failing the test thread.
            Thread worker = new Thread(() -> {
                throw new IllegalStateException("reader stopped");
            });
            worker.start();
            // The uncaught handler runs on the worker thread before that thread ends, so join
            // waits until both the logging and the pass-on are done.
            worker.join();
        } finally {
            ReflectionHelpers.setField(handler, "defaultHandler", kept);
            Thread.setDefaultUncaughtExceptionHandler(installed);
        }
        assertEquals(1, ended.size());
        assertEquals("reader stopped", ended.get(0).getMessage());
        File[] logs = new File(app.getExternalFilesDir(null), "Crashs").listFiles();
        assertEquals(1, logs.length);
        assertTrue(new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8)
                .contains("java.lang.IllegalStateException: reader stopped"));
    }

    @Test
    public void nothingIsWrittenWithoutMountedStorage() {
        LogUtils.e("Reader", "cannot open the book");
        // Without a mounted state, not even the folder is created.
        assertFalse(new File(app.getExternalFilesDir(null), "Crashs").exists());
    }
}
