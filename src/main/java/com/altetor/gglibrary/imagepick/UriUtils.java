/*
 * Converts file Uris to FileProvider content Uris on Android N and newer.
 */
package com.altetor.gglibrary.imagepick;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public class UriUtils {
    /**
     * Requires a FileProvider with authority packageName plus .imagePicker.provider whose paths
     * cover uri's path; otherwise FileProvider throws.
     */
    public static Uri getFileProviderUri(Context context, Uri uri) {
        return FileProvider.getUriForFile(context,
                context.getApplicationContext().getPackageName() + ".imagePicker.provider",
                new File(uri.getPath()));
    }

    public static Uri getCompatUri(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return getFileProviderUri(context, uri);
        }
        return uri;
    }
}
