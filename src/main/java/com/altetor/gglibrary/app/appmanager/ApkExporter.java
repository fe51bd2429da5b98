/*
 * Copies the APK file of an installed package into a fixed download folder and, once the copy
 * ends, shows a dialog offering to open it. exportApk reads the package's source path and label on
 * the calling thread, then hands an ApkCopyTask to a one-off thread pool. The task copies in 1 MB
 * chunks through FileChannels and posts a message with what = 1 to a main-looper Handler, which
 * calls showExportDialog on the UI thread. The Context given to the constructor is used in all
 * three steps, for the toast, the localized text and the dialog, so it must stay usable until the
 * dialog appears.
 */
package com.altetor.gglibrary.app.appmanager;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import com.altetor.gglibrary.ResIds;
import com.altetor.gglibrary.event.EventMessage;
import com.altetor.gglibrary.file.FileOpener;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.gglibrary.ui.toast.MessageToast;
import com.altetor.gglibrary.window.WindowUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 将已安装的apk导出到指定目录
 */
public class ApkExporter {

    private final Context context;
    private final PackageManager packageManager;
    private static final String TAG = "ApkExporter";
    /**
     * Bound to the main looper so the dialog is built on the UI thread; msg.obj is the two-element
     * array built by ApkCopyTask, with index 0 the dialog text and index 1 the file path, which is
     * why they reach showExportDialog in reverse order.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                if (context != null)
                    showExportDialog(context, ((String[]) msg.obj)[1], ((String[]) msg.obj)[0]);
            }
        }
    };
    /**
     * Static and shared by every instance; file names are appended to it directly, so the path
     * must end with a separator.
     */
    private static String exportDir = "/sdcard/Download/MoFang/";

    // 构造函数
    public ApkExporter(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
    }

    // 获取应用的名称
    private String getAppLabel(PackageInfo packageInfo) {
        return packageInfo.applicationInfo.loadLabel(packageManager).toString();
    }

    // 获取应用的安装包文件位置
    private String getApkPath(PackageInfo packageInfo) {
        return packageInfo.applicationInfo.sourceDir;
    }


    // 将apk导出到指定目录
    public void exportApk(String packageName) throws PackageManager.NameNotFoundException {

        // Throws NameNotFoundException to the caller when the package is not installed; flags 0 is
        // enough because only applicationInfo is read.
        PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);

        String sourceDir = getApkPath(packageInfo);

        if (sourceDir == null) {
            MessageToast.makeText(context, 1, "AppSourceDir is null", MessageToast.DEFAULT_STYLE).prepare().show();
            return;
        }
        String apkLabel = getAppLabel(packageInfo);
        // The label becomes the file name, e.g. a label of Notes gives
        // /sdcard/Download/MoFang/Notes.apk, and an earlier export with the same label is replaced
        // by the task.
        String destFile = exportDir + apkLabel + ".apk";
        // A new pool is made per call; shutdown right after execute still lets the submitted task
        // run, then lets the pool's thread end, so nothing needs closing later.
        ExecutorService cachedThreadPool = Executors.newCachedThreadPool();
        cachedThreadPool.execute(new ApkCopyTask(sourceDir, destFile, apkLabel));
        cachedThreadPool.shutdown();
    }


    // 复制文件的方法
    private class ApkCopyTask implements Runnable {

        private final String sourcePath, destPath, label;

        public ApkCopyTask(String s, String d, String l) {
            this.sourcePath = s;
            this.destPath = d;
            this.label = l;
        }

        @Override
        public void run() {
            // Any failure, from creating the folder to copying, is only logged; the handler then
            // gets no message and no dialog appears.
            try {
                // 创建目标文件夹（如果不存在）
                if (!new File(exportDir).exists())
                    new File(exportDir).mkdirs();

                File destFile = new File(destPath);
                // 如果已存在，先删除
                if (destFile.exists())
                    destFile.delete();
                destFile.createNewFile();

                // 使用FileChannel复制文件
                FileInputStream sourceInputStream = new FileInputStream(new File(sourcePath));
                FileOutputStream destOutputStream = new FileOutputStream(destFile);
                FileChannel sourceChannel = sourceInputStream.getChannel();
                FileChannel destChannel = destOutputStream.getChannel();

                // 循环复制，每次1MB
                while (sourceChannel.position() != sourceChannel.size()) {
                    // The last chunk shrinks to what is left: a 2,621,440-byte file copies
                    // 1,048,576, then 1,048,576, then 524,288 bytes, after which position equals
                    // size and the loop ends.
                    int buffSize = 1024 * 1024;
                    if (sourceChannel.size() - sourceChannel.position() < 1024 * 1024)
                        buffSize = (int) (sourceChannel.size() - sourceChannel.position());
                    // transferTo takes an explicit start offset and leaves the source position
                    // alone, so the position is moved by hand on the next line to drive the loop.
                    sourceChannel.transferTo(sourceChannel.position(), buffSize, destChannel);
                    sourceChannel.position(sourceChannel.position() + buffSize);
                }

                // 关闭通道和流
                sourceChannel.close();
                destChannel.close();

                // Code 1 is the only one the handler acts on; the text is label, the localized
                // phrase and the path joined together.
                Message message = handler.obtainMessage(1);
                message.obj = new String[]{
                        label + context.getString(ResIds.apk_exported_to) + destPath,
                        destPath
                };
                handler.sendMessage(message);
            } catch (Exception e) {
                LogUtils.error(TAG, LogUtils.getStackTrace(e));
            }
        }
    }


    // 显示导出完成的对话框
    public void showExportDialog(Context context, String destPath, String message) {
        // Public, but it builds and shows a dialog, so any direct caller must be on the UI thread.
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(ResIds.export_dialog_title);
        builder.setMessage(message);
        builder.setPositiveButton(ResIds.export_dialog_positive, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the exported file, then posts this exact event string, trailing space
                // included, so listeners must match it as written.
                FileOpener.open(context, destPath);
                EventMessage.post("hideBottomsheetDialog ");
            }
        });
        builder.setNegativeButton(ResIds.export_dialog_negative, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog dialog = builder.create();
        // The window type is changed after create(), once the window exists, and before show().
        WindowUtils.setOverlayWindowType(dialog.getWindow());
        dialog.show();
    }


}
