/*
 * Exercises FileMonitorService through Robolectric's service controller and reads the service's
 * debug log back through ShadowLog to see what it watched. The first test creates the watched
 * folder under external storage, starts the service twice, writes and deletes a file, then
 * destroys the service, waiting for each expected line in turn. The second test starts the service
 * without the folder and expects the start and read failures. The lines are awaited rather than
 * read once, so every check polls the log with a deadline.
 */
package com.altetor.filemanagerapp.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.util.List;
import java.util.stream.Collectors;

/** The file monitor, started by an intent, logs what happens in the user's 文件 folder until it is stopped. */
@RunWith(RobolectricTestRunner.class)
public class FileMonitorServiceTest {

    @Test
    public void logsEachFileOperationUntilDestroyed() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "文件");
        // mkdirs returns false when the folder already exists, so the isDirectory fallback also
        // accepts a folder left behind earlier.
        assertTrue(folder.mkdirs() || folder.isDirectory());
        ServiceController<FileMonitorService> controller = Robolectric.buildService(FileMonitorService.class).create().startCommand(0, 1);
        await("file monitor start result: 0");
        // The second start command arrives while the watch is running; the final count of the
        // running line proves it started no further loop.
        controller.startCommand(0, 2); // already watching: no second loop

        File file = new File(folder, "note.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("月");
        }
        await("file monitor opreation: create\n");
        await("file monitor filePath: /sdcard/文件/note.txt\n");
        assertTrue(file.delete());
        await("file monitor opreation: delete\n");

        controller.destroy();
        // Destroy must end the watch loop; the test waits for the loop's readEvent line instead of
        // assuming it stopped at once.
        await("file monitor readEvent faile: -2");
        assertEquals(1, messages().stream().filter("file monitor  thread is running "::equals).count());
    }

    @Test
    public void missingFolderEndsTheLoop() throws Exception {
        Robolectric.buildService(FileMonitorService.class).create().startCommand(0, 1);
        await("file monitor start result: -1");
        await("file monitor readEvent faile: -1");
    }

    /**
     * Polls every 20 ms for up to 10 s, and on timeout reports every line seen so far. It checks
     * presence only, so the order of lines is proven only by the order of the awaits.
     */
    private static void await(String line) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!messages().contains(line)) {
            assertTrue("never logged: " + line + " in " + messages(), System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static List<String> messages() {
        // Keeps only DEBUG entries under the "FileMonitorService" tag; other levels and tags never
        // match.
        return ShadowLog.getLogsForTag("FileMonitorService").stream()
                .filter(item -> item.type == Log.DEBUG).map(item -> item.msg).collect(Collectors.toList());
    }
}
