/*
 * Stand-in for a vendored image-cropper library (no registry serves it under this package): the
 * members ImagePicker and FragmentSettings call. CropImage picks and checks, CropImageActivity is
 * the crop screen, CropImageView draws the frame and really cuts the image to the builder's shape,
 * ratio and output size. The camera's output file goes through the app's FileProvider
 * (authority <package>.imagePicker.provider, see UriUtils), which the manifest declares.
 */
package com.altetor.gglibrary.imagepicker.cropper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.altetor.gglibrary.imagepick.UriUtils;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Entry points of the image cropper: the pick-image chooser (camera apps and gallery), the checks
 * for the permissions it needs, and the crop screen (CropImageActivity), which answers request
 * code 203 with a CropImageView.CropResult.
 */
public final class CropImage {
    static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 203;
    static final String EXTRA_SOURCE = "crop_image_source";
    static final String EXTRA_SHAPE = "crop_image_shape";
    static final String EXTRA_ADJUSTABLE = "crop_image_adjustable";
    static final String EXTRA_ASPECT = "crop_image_aspect";
    static final String EXTRA_OUTPUT_SIZE = "crop_image_output_size";
    static final String EXTRA_RESULT_URI = "crop_image_result_uri";
    static final String EXTRA_RESULT_ERROR = "crop_image_result_error";

    private CropImage() {
    }

    public static ActivityBuilder activity(Uri uri) {
        return new ActivityBuilder(uri);
    }

    /**
     * The chosen image: the picked Uri, or, when the answer carries none (a camera app), the file
     * the camera was asked to write.
     */
    public static Uri getPickImageResultUri(Context context, Intent data) {
        boolean isCamera = data == null || data.getData() == null
                || MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction());
        return isCamera ? getCaptureImageOutputUri(context) : data.getData();
    }

    /**
     * True when READ_EXTERNAL_STORAGE is not granted and the image cannot be read without it.
     */
    public static boolean isReadExternalStoragePermissionsRequired(Context context, Uri uri) {
        if (Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in == null;
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * The crop screen's answer, or null when there is none (e.g. it was left with back).
     */
    public static CropImageView.CropResult getActivityResult(Intent data) {
        if (data == null) {
            return null;
        }
        return new CropImageView.CropResult((Uri) data.getParcelableExtra(EXTRA_RESULT_URI),
                (Exception) data.getSerializableExtra(EXTRA_RESULT_ERROR));
    }

    /**
     * A camera app may only be started with the CAMERA permission when the manifest asks for it;
     * true when it does and the permission is not granted yet.
     */
    public static boolean isExplicitCameraPermissionRequired(Context context) {
        if (Build.VERSION.SDK_INT < 23 || ContextCompat.checkSelfPermission(context,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        try {
            String[] requested = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            return requested != null && Arrays.asList(requested).contains(Manifest.permission.CAMERA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * A chooser of the gallery and every camera app. With includeDocuments the gallery entry is
     * GET_CONTENT, which also offers the document providers; without it, PICK from the media
     * store.
     */
    public static Intent getPickImageChooserIntent(Context context, CharSequence title, boolean includeDocuments) {
        PackageManager pm = context.getPackageManager();
        List<Intent> cameraIntents = new ArrayList<>();
        Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> cameras = pm.queryIntentActivities(capture, 0);
        if (!cameras.isEmpty()) {
            Uri output = getCaptureImageOutputUri(context);
            for (ResolveInfo info : cameras) {
                Intent intent = new Intent(capture);
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                cameraIntents.add(intent);
            }
        }
        Intent gallery = includeDocuments
                ? new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
                : new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI).setType("image/*");
        Intent chooser = Intent.createChooser(gallery, title);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Intent[0]));
        return chooser;
    }

    /**
     * Where a camera app writes the photo: the "cache" folder of the app's external cache (the
     * FileProvider's shared folder), as a FileProvider Uri.
     */
    private static Uri getCaptureImageOutputUri(Context context) {
        File file = new File(context.getExternalCacheDir(), "cache/pickImageResult.jpeg");
        file.getParentFile().mkdirs();
        return UriUtils.getCompatUri(context, Uri.fromFile(file));
    }

    /**
     * Settings of one crop, then start(...) opens the crop screen for request code 203.
     */
    public static class ActivityBuilder {
        private final Uri source;
        private boolean cropAdjustable = true;
        private CropImageView.CropShape cropShape = CropImageView.CropShape.RECTANGLE;
        private int outputWidth, outputHeight;
        private int aspectX, aspectY;

        ActivityBuilder(Uri source) {
            this.source = source;
        }

        /**
         * Recorded for the crop screen; its frame is always the largest one of the ratio, so
         * there is nothing to adjust either way.
         */
        public ActivityBuilder setCropAdjustable(boolean cropAdjustable) {
            this.cropAdjustable = cropAdjustable;
            return this;
        }

        public ActivityBuilder setCropShape(CropImageView.CropShape cropShape) {
            this.cropShape = cropShape;
            return this;
        }

        /**
         * Size in px of the cropped image; without it the crop keeps its size in the source.
         */
        public ActivityBuilder setOutputSize(int width, int height) {
            this.outputWidth = width;
            this.outputHeight = height;
            return this;
        }

        /**
         * Width to height ratio of the frame; without it the frame is the whole image.
         */
        public ActivityBuilder setAspectRatio(int aspectX, int aspectY) {
            this.aspectX = aspectX;
            this.aspectY = aspectY;
            return this;
        }

        public Intent getIntent(Context context) {
            Intent intent = new Intent(context, CropImageActivity.class);
            intent.putExtra(EXTRA_SOURCE, source);
            intent.putExtra(EXTRA_SHAPE, cropShape.name());
            intent.putExtra(EXTRA_ADJUSTABLE, cropAdjustable);
            intent.putExtra(EXTRA_ASPECT, new int[]{aspectX, aspectY});
            intent.putExtra(EXTRA_OUTPUT_SIZE, new int[]{outputWidth, outputHeight});
            return intent;
        }

        public void start(Activity activity) {
            activity.startActivityForResult(getIntent(activity), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }

        public void start(Context context, Fragment fragment) {
            fragment.startActivityForResult(getIntent(context), CROP_IMAGE_ACTIVITY_REQUEST_CODE);
        }
    }
}
