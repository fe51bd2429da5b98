/*
 * Part of the image-cropper stand-in (see CropImage). Declared in the app's manifest.
 */
package com.altetor.gglibrary.imagepicker.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The crop screen that CropImage.ActivityBuilder starts: the image in a CropImageView and a
 * button that crops it. The result goes back as RESULT_OK with the cropped PNG's file Uri (or the
 * error); leaving with back gives RESULT_CANCELED.
 */
public class CropImageActivity extends Activity {
    private CropImageView cropImageView;
    private int[] outputSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        Uri source = intent.getParcelableExtra(CropImage.EXTRA_SOURCE);
        Bitmap bitmap = null;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            // reported below as a load failure
        }
        if (bitmap == null) {
            finishWith(null, new FileNotFoundException("cannot load " + source));
            return;
        }
        outputSize = intent.getIntArrayExtra(CropImage.EXTRA_OUTPUT_SIZE);
        int[] aspect = intent.getIntArrayExtra(CropImage.EXTRA_ASPECT);
        // The adjustable flag is not read here, so the frame always stays fixed, whereas the
        // cropper library lets the user move and resize its frame unless adjusting is turned off.
        String shape = intent.getStringExtra(CropImage.EXTRA_SHAPE);

        cropImageView = new CropImageView(this);
        cropImageView.setImageBitmap(bitmap);
        cropImageView.setCropShape(shape == null ? CropImageView.CropShape.RECTANGLE : CropImageView.CropShape.valueOf(shape));
        if (aspect != null) {
            cropImageView.setAspectRatio(aspect[0], aspect[1]);
        }
        Button cropButton = new Button(this);
        cropButton.setText(android.R.string.ok);
        cropButton.setOnClickListener(v -> crop());

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(cropImageView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(cropButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private void crop() {
        int width = outputSize == null ? 0 : outputSize[0];
        int height = outputSize == null ? 0 : outputSize[1];
        Bitmap cropped = cropImageView.getCroppedImage(width, height);
        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
            finishWith(Uri.fromFile(file), null);
        } catch (IOException e) {
            finishWith(null, e);
        }
    }

    private void finishWith(Uri uri, Exception error) {
        Intent result = new Intent();
        result.putExtra(CropImage.EXTRA_RESULT_URI, uri);
        result.putExtra(CropImage.EXTRA_RESULT_ERROR, error);
        // A load or save error is also answered with RESULT_OK here, whereas the cropper library
        // answers an error with its own error result code, 204.
        setResult(RESULT_OK, result);
        finish();
    }
}
