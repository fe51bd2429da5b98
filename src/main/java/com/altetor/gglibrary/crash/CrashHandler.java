/*
 * Records crash details to a log file, installed through init as the process-wide default handler
 * for uncaught exceptions. On a crash it collects the app version and every field of Build into
 * infos, appends the stack trace and its causes, and writes the result to external storage. After
 * that it passes the throwable to the previously installed handler. init must run before any
 * throwable arrives, because the log step uses context and the fallback path uses application. One
 * shared instance serves every thread.
 */
package com.altetor.gglibrary.crash;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import com.altetor.gglibrary.system.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * CrashHandler handler = CrashHandler.getInstance();
 * handler.init(getApplicationContext(), application);
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Created eagerly, and the private constructor keeps it the only instance.
     */
    private static final CrashHandler instance = new CrashHandler();
    /**
     * Holds the handler that was the default before init, which may be null.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;
    private Context context;
    private Application application;
    /**
     * Kept across calls, so each collection overwrites the same keys instead of adding to them.
     */
    private final Map<String, String> infos = new HashMap<>();
    private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");

    private CrashHandler() {

    }


    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * Returns false only for null, and true otherwise even when the file could not be written,
     * because saveCrashLog handles its own failures.
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }

        collectDeviceInfo(context);

        saveCrashLog(ex);
        return true;
    }

    private String saveCrashLog(Throwable ex) {
        StringBuffer sb = new StringBuffer();
        // Writes one key=value line per entry, in HashMap iteration order, which is not fixed.
        for (Map.Entry<String, String> entry : infos.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + "=" + value + "\n");
        }
        StringWriter writer = new StringWriter();
        PrintWriter pw = new PrintWriter(writer);
        ex.printStackTrace(pw);
        Throwable cause = ex.getCause();
        // Each cause in the chain is then printed as a trace of its own after the top-level trace.
        while (cause != null) {
            cause.printStackTrace(pw);
            cause = cause.getCause();
        }
        pw.close();
        String result = writer.toString();
        sb.append(result);
        try {
            long timestamp = System.currentTimeMillis();
            String time = dateFormat.format(new Date());
            // The millisecond timestamp keeps two crashes in the same second from sharing a name.
            String fileName = "error" + "-" + time + "-" + timestamp + ".log";
            // When external storage is not mounted, nothing is written but the file name is still
            // returned.
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String path;
                // Below Android 10 the log goes under the shared storage root, and from Android 10
                // on it goes into the app's own external files directory.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/file/Crashs/";
                } else {
                    path = context.getExternalFilesDir(null) + "/Crashs/";
                }
                File dir = new File(path);
                // A failed mkdirs throws here, is caught below and logged, and the method then
                // returns null.
                if (!dir.exists() && !dir.mkdirs()) {
                    throw new NullPointerException(path + "is not exist, mkdirs failure!");
                }

                FileOutputStream fos = new FileOutputStream(path + fileName);
                fos.write(sb.toString().getBytes());
                fos.flush();
                fos.close();
            }
            return fileName;
        } catch (Exception e) {
            LogUtils.e("CrashHandler", "an error occured while writing file...", e);
        }
        // null tells the caller the write failed.
        return null;
    }

    /**
     * Fills infos with the package's version name and code, then with every declared field of
     * Build read by reflection. A missing versionName is stored as the text "null". Each field
     * read sits in its own try, so a field whose value is null or unreadable is only logged and
     * the rest are still collected.
     */
    public void collectDeviceInfo(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                infos.put("versionName", versionName);
                infos.put("versionCode", versionCode);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e("CrashHandler", "an error occured when collect package info", e);
        }
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                // Passing null to get works because the field is read as static; a null value
                // makes toString throw, and that throw is caught below.
                infos.put(field.getName(), field.get(null).toString());
            } catch (Exception e) {
                LogUtils.e("CrashHandler", "an error occured when collect crash info", e);
            }
        }
    }

    /**
     * Logs a throwable the caller caught itself and leaves the process running; the boolean result
     * is discarded.
     */
    public void handleThrowable(Throwable throwable) {
        handleException(throwable);
    }

    public void init(Context context, Application application) {
        this.application = application;
        this.context = context;
        // The previous handler is kept so it still ends the process once the log is written. A
        // second init must not keep this handler as its own previous one.
        if (Thread.getDefaultUncaughtExceptionHandler() != this) {
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // The log is written first; the previous handler then ends the process as it would have
        // without this one.
        handleException(ex);
        if (defaultHandler != null) {
            // The return keeps onTerminate from running when a previous handler exists.
            defaultHandler.uncaughtException(thread, ex);
            return;
        }
        // Used only when no handler was installed before init.
        application.onTerminate();
    }

}
