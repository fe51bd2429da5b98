package com.altetor.utilapp.logger;

import android.os.Handler;

import com.altetor.gglibrary.system.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Follows the system log for the clipboard service's refusals: from Android 10 an app that is not
 * in focus may not read the clipboard, and the service logs "Denying clipboard access to ..." each
 * time it withholds a clip. Every such line sends message 0x56 to the handler, so its owner can
 * read the clipboard through a focused view. Other apps' log lines need READ_LOGS.
 */
public class ClipboardMonitorThread extends Thread
{
	private static final String TAG = ClipboardMonitorThread.class.getSimpleName();
	private static final String[] LOGCAT = {"logcat", "-v", "brief", "-T", "1", "-s", "ClipboardService:E"};
	private final Handler handler;

	public ClipboardMonitorThread(Handler handler)
	{
		super(TAG);
		this.handler = handler;
		setDaemon(true);
	}

	@Override
	public void run()
	{
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(LOGCAT);
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line;
			while (!isInterrupted() && (line = reader.readLine()) != null) {
				if (line.contains("Denying clipboard access")) {
					handler.sendEmptyMessage(0x56);
				}
			}
		} catch (IOException e) {
			LogUtils.error(TAG, LogUtils.getStackTrace(e));
		} finally {
			if (process != null) {
				process.destroy();
			}
		}
	}
}
