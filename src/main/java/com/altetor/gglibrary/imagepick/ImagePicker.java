/*
 * Picks an image through a chooser launched from a fragment, optionally crops it, and reports each
 * stage through a Callback. start stores the callback and opens the chooser with request code 200.
 * The fragment must forward its onActivityResult and onRequestPermissionsResult calls here. A
 * chooser result is kept in cameraUri; it then either triggers a storage read request (201) or
 * starts the crop, and the crop result (203) lands in croppedUri. Uris given to the callback are
 * turned into file Uris whenever the media provider reports a file path for them.
 */
package com.altetor.gglibrary.imagepick;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.altetor.gglibrary.ResIds;
import com.altetor.gglibrary.imagepicker.cropper.CropImage;
import com.altetor.gglibrary.imagepicker.cropper.CropImageView;

import java.io.File;

public class ImagePicker {
    /**
     * Chooser title; when it is null or empty, getTitle falls back to the imagePickerTitle
     * resource.
     */
    private CharSequence title;
    /**
     * When false, onImageSelected still fires, but no crop activity is launched.
     */
    private boolean cropEnabled = true;
    /**
     * Uri from the last chooser result, kept so the crop can start later, after the storage
     * permission is granted.
     */
    private Uri cameraUri;
    /**
     * Uri of the last successful crop, as the cropper returned it, before any toFileUri
     * conversion.
     */
    private Uri croppedUri;
    /**
     * Set by start; every callback call checks it for null first.
     */
    private Callback callback;

    /**
     * Reads the DATA column of the first row, which is the file path behind a content Uri, or null
     * when the provider gives no cursor, no such column or no row. The cursor is closed on every
     * exit, including when the query or read throws.
     */
    private static String getFilePath(Context context, Uri uri) {
        String result;
        Cursor cursor = null;
        try {
            String[] projection = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            int column_index = cursor == null ? -1 : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            result = column_index >= 0 && cursor.moveToFirst() ? cursor.getString(column_index) : null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * On success, stores the raw cropped Uri and gives the callback its file-path form. On error
     * it only logs, so the callback hears nothing.
     */
    private void handleCropResult(Context context, CropImageView.CropResult result) {
        if (result.getError() == null) {
            croppedUri = result.getUri();
            if (callback != null) {
                callback.onCropSuccess(toFileUri(context, croppedUri));
            }
        } else {
            Log.e("ImagePicker", "handleCropResult error", result.getError());
        }
    }

    private void startCropFromActivity(Activity activity, Uri imageUri) {
        startCrop(activity, null, imageUri);
    }

    private void startCropFromFragment(Fragment fragment, Uri imageUri) {
        startCrop(null, fragment, imageUri);
    }

    /**
     * Exactly one of activity and fragment is non-null, and the lookup context comes from
     * whichever is set. onImageSelected fires before the cropEnabled check, so it fires even with
     * cropping off. The cropper itself is given the original sourceUri, not the converted one.
     * onCropStarted receives the builder before start, so the callback can adjust the builder
     * before the crop launches.
     */
    private void startCrop(Activity activity, Fragment fragment, Uri sourceUri) {
        if (callback != null) {
            Context context = activity != null ? activity : fragment.getContext();
            Uri uri = toFileUri(context, sourceUri);
            callback.onImageSelected(uri);
        }

        if (!cropEnabled) {
            return;
        }

        CropImage.ActivityBuilder builder = CropImage.activity(sourceUri);
        if (callback != null) {
            callback.onCropStarted(builder);
        }
        if (activity != null) {
            builder.start(activity);
        } else {
            builder.start(fragment.getActivity(), fragment);
        }
    }

    /**
     * Only content Uris are converted. A file Uri, any other scheme, or a content Uri with no
     * readable DATA path comes back unchanged. Example: a content Uri whose DATA column holds
     * /storage/pic.jpg becomes the file Uri for /storage/pic.jpg.
     */
    private Uri toFileUri(Context context, Uri uri) {
        if ("content".equals(uri.getScheme())) {
            String filePath = getFilePath(context, uri);
            if (!TextUtils.isEmpty(filePath)) {
                return Uri.fromFile(new File(filePath));
            }
        }
        return uri;
    }

    /**
     * Results that are not RESULT_OK are ignored, and so are request codes other than 200 and 203.
     * When no activity is passed, the Activity used by the cropper helpers comes from the
     * fragment.
     */
    private void handleActivityResult(Activity activity, Fragment fragment, int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        Activity context = activity == null ? fragment.getActivity() : activity;
        if (requestCode == 200) {
            cameraUri = CropImage.getPickImageResultUri(context, data);
            // While storage read access is still missing, no crop starts here; permission is
            // requested with code 201 instead, and onRequestPermissionsResult starts the crop.
            boolean needRequestPermissions = CropImage.isReadExternalStoragePermissionsRequired(context, cameraUri);
            if (needRequestPermissions) {
                String[] permissions = { Manifest.permission.READ_EXTERNAL_STORAGE };
                if (activity != null) {
                    ActivityCompat.requestPermissions(activity, permissions, 201);
                } else {
                    fragment.requestPermissions(permissions, 201);
                }
            } else {
                if (activity != null) {
                    startCropFromActivity(activity, cameraUri);
                } else {
                    startCropFromFragment(fragment, cameraUri);
                }
            }
        } else if (requestCode == 203) {
            handleCropResult(context, CropImage.getActivityResult(data));
        }
    }

    /**
     * Can be overridden; a title set through setTitle that is null or empty counts as unset.
     */
    protected CharSequence getTitle(Context context) {
        return TextUtils.isEmpty(title) ? context.getString(ResIds.imagePickerTitle) : title;
    }

    public void onActivityResult(Fragment fragment, int requestCode, int resultCode, Intent data) {
        handleActivityResult(null, fragment, requestCode, resultCode, data);
    }

    /**
     * Must be forwarded from the fragment's own onRequestPermissionsResult: once storage read
     * access (201) is granted, the image kept from the chooser goes on to the crop.
     */
    public void onRequestPermissionsResult(Fragment fragment, int requestCode, String[] permissions, int[] grantResults) {
        // A stored cameraUri is required, so a grant arriving before any chooser result does
        // nothing. Only the first grant result is checked, which matches the single permission
        // requested.
        if (requestCode == 201 && cameraUri != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCropFromFragment(fragment, cameraUri);
        }
    }

    public void setCropEnabled(boolean enabled) {
        cropEnabled = enabled;
    }

    public void setTitle(CharSequence title) {
        this.title = title;
    }

    /**
     * If the cropper library reports that CAMERA must be requested explicitly, only that request
     * (code 2011) is made and the chooser stays closed. onRequestPermissionsResult reacts to 201
     * alone, so the chooser opens only on a later start call.
     */
    public void start(Fragment fragment, Callback callback) {
        this.callback = callback;

        if (CropImage.isExplicitCameraPermissionRequired(fragment.getActivity())) {
            fragment.requestPermissions(new String[]{ Manifest.permission.CAMERA }, 2011);
            return;
        }

        Intent captureIntent = CropImage.getPickImageChooserIntent(fragment.getActivity(), getTitle(fragment.getActivity()), false);
        fragment.startActivityForResult(captureIntent, 200);
    }

    /**
     * Order for one pick: onImageSelected; then, when cropping is enabled, onCropStarted; then,
     * after the crop returns OK without error, onCropSuccess.
     */
    public static abstract class Callback {
        public abstract void onImageSelected(Uri image);
        public abstract void onCropStarted(CropImage.ActivityBuilder crop);
        public abstract void onCropSuccess(Uri image);
    }
}
