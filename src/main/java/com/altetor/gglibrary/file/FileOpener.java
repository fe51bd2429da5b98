package com.altetor.gglibrary.file;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.altetor.gglibrary.imagepick.UriUtils;
import com.altetor.gglibrary.system.LogUtils;

import java.io.File;

/**
 * Opens a file with the app that handles its type (an exported .apk goes to the installer).
 */
public class FileOpener {
    private static final String TAG = "FileOpener";

    /**
     * From Android N the file is handed over as a content Uri of the app's FileProvider (see
     * UriUtils), with read permission granted to the receiving app.
     */
    public static void open(Context context, String path) {
        File file = new File(path);
        Uri uri;
        try {
            uri = UriUtils.getCompatUri(context, Uri.fromFile(file));
        } catch (IllegalArgumentException e) {
            LogUtils.error(TAG, "the FileProvider shares no folder holding " + path);
            return;
        }
        String name = file.getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        String type = "apk".equals(extension) ? "application/vnd.android.package-archive"
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, type == null ? "*/*" : type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtils.error(TAG, "no app opens " + path);
        }
    }
}
