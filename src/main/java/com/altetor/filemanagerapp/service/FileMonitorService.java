/*
 * Runs a background watch on one fixed directory and logs what happens in it. onCreate builds the
 * FilemonService wrapper. Each start command launches a single worker thread, unless one is still
 * running. That worker starts monitoring, then blocks reading events in a loop and logs each
 * operation name and path until a read returns a nonzero code. onDestroy stops monitoring through
 * the same wrapper and then handles the executor.
 */
package com.altetor.filemanagerapp.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.gmail.heagoo.filemon.FilemonService;
import com.gmail.heagoo.filemon.types.FileOperation;
import com.altetor.gglibrary.system.LogUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FileMonitorService extends Service {
    private static final String TAG = FileMonitorService.class.getSimpleName();
    private FilemonService mFilemonService;
    private ExecutorService mExecutorService;

    @Override
    public void onCreate() {
        super.onCreate();
        init();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        doWhenStop();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        readEvent();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called from onDestroy. It uses the wrapper built in init, then calls shutdownNow only if the
     * executor still accepts tasks.
     */
    private void doWhenStop() {
        mFilemonService.stopFilemon();
        if (!mExecutorService.isShutdown()) {
            mExecutorService.shutdownNow();
        }
    }

    /**
     * The wrapper is created once and reused if onCreate runs again on the same object.
     */
    private void init() {
        if (mFilemonService == null) {
            mFilemonService = new FilemonService();
        }

        LogUtils.debug(TAG, "file monitor service is start  ");
    }

    private void readEvent() {
        // A new worker starts only when none exists or the previous one has fully finished. While
        // the read loop runs, isTerminated stays false, so repeated start commands do not open a
        // second monitor.
        if (mExecutorService == null || mExecutorService.isTerminated()) {
            mExecutorService = Executors.newSingleThreadExecutor();
            mExecutorService.execute(new Runnable() {
                @Override
                public void run() {
                    try {

                        LogUtils.debug(TAG, "file monitor  thread is running ");
                        String forCheckDirPath = "/sdcard/文件/";
                        int result = mFilemonService.startFilemon(forCheckDirPath);
                        LogUtils.debug(TAG, "file monitor start result: " + result);
                        // Each pass fills a fresh FileOperation. The loop ends only when readEvent
                        // returns a nonzero code or an exception is thrown.
                        while (true) {
                            FileOperation ev = new FileOperation();
                            if ((result = mFilemonService.readEvent(ev)) != 0) {
                                LogUtils.debug(TAG, "file monitor readEvent faile: " + result);
                                return;
                            }
                            LogUtils.debug(TAG, "file monitor opreation: " + ev.getOperationName() + "\n");
                            LogUtils.debug(TAG, "file monitor filePath: " + ev.filePath + "\n");
                        }
                    } catch (Exception e) {
                        LogUtils.error(TAG, LogUtils.getStackTrace(e));
                    }
                }
            });
            // shutdown does not stop the loop already submitted; it only refuses new tasks. Once
            // the loop returns, the executor becomes terminated, which lets a later start command
            // launch a new worker.
            mExecutorService.shutdown();
        }
    }

}
