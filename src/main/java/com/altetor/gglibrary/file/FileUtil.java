/*
 * Provides static helpers for files and paths: size formatting, creating directories and files,
 * copying, and building storage paths. When a directory or file cannot be created, the helpers
 * report it by throwing NullPointerException. copyFile logs its failures and returns false
 * instead. getStorageDirectory and combinePath create the directory they return before returning
 * it.
 */
package com.altetor.gglibrary.file;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.altetor.gglibrary.system.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    /**
     * Formats a byte count as a human-readable size (B, KB, MB, GB).
     */
    public static String formatSize(long size) {
        String format;
        // The thresholds are 1024^3 and 1024^2 bytes: 5242880 gives "5.0 MB", 157286400 gives "150
        // MB" because values above 100 drop the decimal, and exactly 1024 gives "1024 B" because
        // the KB branch needs more than 1024.
        if (size >= 1073741824L) {
            format = "%.1f GB";
            // This divisor is 2^30 as a float.
            return String.format(format, (float)size / 1.07374182E9F);
        } else if (size >= 1048576L) {
            float megabytes = (float)size / 1048576.0F;
            format = megabytes > 100.0F ? "%.0f MB" : "%.1f MB";
            return String.format(format, megabytes);
        } else if (size > 1024L) {
            float kilobytes = (float)size / 1024.0F;
            format = kilobytes > 100.0F ? "%.0f KB" : "%.1f KB";
            return String.format(format, kilobytes);
        } else {
            return String.format("%d B", size);
        }
    }


    public static void createParentDirectory(String filePath) {
        // The path must contain '/', since otherwise lastIndexOf returns -1 and substring throws;
        // for example "a/b.txt" yields "a".
        String parentPath = filePath.substring(0, filePath.lastIndexOf("/"));
        File parentDir = new File(parentPath);
        if (!parentDir.exists() && !parentDir.mkdirs()) {
            throw new NullPointerException("\u521b\u5efa\u6587\u4ef6\u8def\u5f84-" + parentPath + "\u5931\u8d25\uff01");
        }
    }

    public static void createFile(File file) {
        try {
            // An existing file is left as it is. A false result from createNewFile throws a
            // NullPointerException that the IOException catch does not handle, so it reaches the
            // caller, while an IOException is only logged.
            if (!file.exists() && !file.createNewFile()) {
                throw new NullPointerException("\u521b\u5efa\u6587\u4ef6-" + file.getAbsolutePath() + "\u5931\u8d25\uff01");
            }
        } catch (IOException e) {
            LogUtils.error("FileUtil", LogUtils.getStackTrace(e));
        }

    }

    /**
     * Creates the target if it is missing, then overwrites it from the start. Returns true once
     * the source reaches end of stream and false on any exception. A failure while closing is
     * logged but does not change the result.
     */
    public static boolean copyFile(File source, File target) {
        FileInputStream input = null;
        FileOutputStream output = null;

        boolean copied;
        try {
            if (!target.exists() && !target.createNewFile()) {
                return false;
            }

            input = new FileInputStream(source);
            output = new FileOutputStream(target);
            // The copy reads and writes in 8 KB chunks until read returns -1.
            byte[] buffer = new byte[8192];

            while(true) {
                int read;
                if ((read = input.read(buffer)) == -1) {
                    copied = true;
                    break;
                }

                output.write(buffer, 0, read);
            }
        } catch (Exception e) {
            LogUtils.error("FileUtil", "copy file fail:" + LogUtils.getStackTrace(e));
            copied = false;
            return copied;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }

                if (output != null) {
                    output.close();
                }
            } catch (IOException e) {
                LogUtils.error("FileUtil", "copy file fail:" + LogUtils.getStackTrace(e));
            }

        }

        return copied;
    }

    public static String getStorageDirectory(Context context) {
        String path;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/files";
            } else {
                path = context.getExternalFilesDir(null).getAbsolutePath();
            }
        } else {
            // When external storage is not mounted, this fixed path is used instead.
            path = "/sdcard";
        }

        createDirectory(path);
        return path;
    }

    public static String stripExtension(String fileName) {
        // The name is cut at the first dot, so "a.tar.gz" gives "a"; a name with no dot makes
        // indexOf return -1 and substring throw.
        return fileName.substring(0, fileName.indexOf("."));
    }

    public static String combinePath(String parent, String child) {
        String path = parent + "/" + child;
        // The combined path is always created as a directory, even when the child looks like a
        // file name.
        createDirectory(path);
        return path;
    }

    public static void createDirectory(String path) {
        File dir = new File(path);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new NullPointerException(path + "is not exist, mkdirs failure!");
        }
    }
}
