/*
 * Thin wrappers over android.util.Log, plus getStackTrace, which turns a throwable into text. The
 * two-argument e() does more than log: it shows the message as a long toast on the main thread and
 * passes it to CrashHandler. Any caller that reports errors through it therefore also alerts the
 * user.
 */
package com.altetor.gglibrary.system;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.altetor.gglibrary.crash.CrashHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;

public class LogUtils
{

    public static int d(String tag, String msg)
    {
        return Log.d(tag, msg);
    }

    /**
     * getStackTrace can return an empty string, and then the logged text ends with a bare newline.
     */
    public static int d(String tag, String msg, Throwable cause)
    {
        return Log.d(tag, msg + "\n" + getStackTrace(cause));
    }

    public static int e(String tag, final String msg)
    {
        // The Handler is bound to the main looper, so the toast appears on the UI thread whichever
        // thread calls e().
        Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override public boolean handleMessage(Message message)
            {
                Toast.makeText(ContextHolder.getInstance().getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                return false;
            }
        });
        handler.sendEmptyMessage(0);
        // A new Throwable is built only to carry msg, so its stack trace points here rather than
        // at the caller's original error.
        CrashHandler.getInstance().handleThrowable(new Throwable(msg));
        return Log.e(tag, msg);
    }

    public static int e(String tag, String msg, Throwable cause)
    {
        return Log.e(tag, msg + "\n" + getStackTrace(cause));
    }

    public static String getStackTrace(Throwable cause)
    {
        // Null gives an empty string, and so does any cause chain that contains an
        // UnknownHostException. For example, an IOException wrapping one yields nothing.
        if (cause == null) return "";
        for (Throwable cause0 = cause; cause0 != null; cause0 = cause0.getCause())
        {
            if (cause0 instanceof UnknownHostException) return "";
        }
        StringWriter stringWriter = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stringWriter);
        cause.printStackTrace(printWriter);
        printWriter.flush();
        return stringWriter.toString();
    }

    public static int i(String tag, String msg)
    {
        return Log.i(tag, msg);
    }

    /*
     * Plain android.util.Log wrappers under the names the callers use. Unlike e(String,String),
     * error() neither toasts nor writes a crash log.
     */
    public static int log(String tag, String msg)
    {
        return Log.i(tag, msg);
    }

    public static int debug(String tag, String msg)
    {
        return Log.d(tag, msg);
    }

    public static int warn(String tag, String msg)
    {
        return Log.w(tag, msg);
    }

    public static int error(String tag, String msg)
    {
        return Log.e(tag, msg);
    }

    /** The exception's own message, one line for a user to read, not its stack trace. */
    public static String getExceptionMessage(Throwable cause)
    {
        // A null message becomes the text "null" through String.valueOf, and a null cause throws
        // NullPointerException.
        return String.valueOf(cause.getMessage());
    }

}
