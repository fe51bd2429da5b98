/*
 * Stand-in for the native (inotify, JNI) file monitor com.gmail.heagoo.filemon.FilemonService,
 * which no package registry serves. It watches one directory with java.nio.file.WatchService and
 * reports file creation, modification and deletion. Only the members the app calls.
 */
package com.gmail.heagoo.filemon;

import android.os.Environment;

import com.gmail.heagoo.filemon.types.FileOperation;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayDeque;

public class FilemonService {
    private volatile WatchService watcher;
    private Path dir;
    private final ArrayDeque<FileOperation> pending = new ArrayDeque<>();

    /** Starts watching dir; 0 on success, -1 when it can't be watched (e.g. it doesn't exist). */
    public synchronized int startFilemon(String dirPath) {
        stopFilemon();
        try {
            dir = Paths.get(dirPath);
            WatchService ws = FileSystems.getDefault().newWatchService();
            onThisMachine(dirPath).register(ws, StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_MODIFY, StandardWatchEventKinds.ENTRY_DELETE);
            watcher = ws;
            return 0;
        } catch (IOException | RuntimeException e) {
            return -1;
        }
    }

    /**
     * /sdcard is the device's link to its primary external storage, so a path under it is looked up
     * in that storage (Environment's); operations are still reported under dirPath.
     */
    private static Path onThisMachine(String dirPath) {
        if (dirPath.startsWith("/sdcard/")) {
            return Paths.get(Environment.getExternalStorageDirectory().getPath(), dirPath.substring("/sdcard/".length()));
        }
        return Paths.get(dirPath);
    }

    /**
     * Blocks until the next file operation and puts it into out; 0 when one was read, non-zero
     * when the monitor is not started (-1), was stopped (-2) or the thread was interrupted (-3).
     */
    public int readEvent(FileOperation out) {
        while (true) {
            synchronized (pending) {
                FileOperation next = pending.poll();
                if (next != null) {
                    out.set(next.getOperationName(), next.filePath);
                    return 0;
                }
            }
            WatchService ws = watcher;
            if (ws == null) {
                return -1;
            }
            WatchKey key;
            try {
                key = ws.take();
            } catch (ClosedWatchServiceException e) {
                return -2;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return -3;
            }
            for (WatchEvent<?> event : key.pollEvents()) {
                String name;
                if (event.kind() == StandardWatchEventKinds.ENTRY_CREATE) {
                    name = "create";
                } else if (event.kind() == StandardWatchEventKinds.ENTRY_MODIFY) {
                    name = "modify";
                } else if (event.kind() == StandardWatchEventKinds.ENTRY_DELETE) {
                    name = "delete";
                } else {
                    continue; // OVERFLOW: events were lost, nothing to report
                }
                FileOperation op = new FileOperation();
                op.set(name, dir.resolve((Path) event.context()).toString());
                synchronized (pending) {
                    pending.add(op);
                }
            }
            key.reset();
        }
    }

    /** Stops watching; a readEvent blocked in another thread returns -2. */
    public void stopFilemon() {
        WatchService ws = watcher;
        watcher = null;
        if (ws != null) {
            try {
                ws.close();
            } catch (IOException ignored) {
            }
        }
    }
}
