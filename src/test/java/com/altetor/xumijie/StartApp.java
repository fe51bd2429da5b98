package com.altetor.xumijie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The README's start command (not a test; surefire runs it only when named: -Dtest=StartApp).
 * Starts the app as the launcher does, in Robolectric: the MAIN/LAUNCHER activity of the manifest,
 * with the Application the manifest names; prints the text of each visible view of every window,
 * one per line, and, when graphics are NATIVE (-Dgraphics.mode=NATIVE), writes target/start/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        launch();
        for (String line : screenText()) {
            System.out.println(line);
        }
        if (GraphicsMode.Mode.NATIVE.name().equals(System.getProperty("robolectric.graphicsMode"))) {
            File png = new File("target/start/screen.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                screenshot().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("[window picture: " + png.getAbsolutePath() + "]");
        }
    }

    /** Starts the manifest's MAIN/LAUNCHER activity the way the launcher does. */
    static Activity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        String name = found.get(0).activityInfo.name;
        intent.setClassName(app.getPackageName(), name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The root view of every window, bottom to top (activities under their dialogs). */
    static List<View> windows() {
        List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        roots.sort(Comparator.comparingInt(root -> ((WindowManager.LayoutParams) root.getLayoutParams()).type));
        return roots;
    }

    /** The text of each visible view of every window, bottom window first. */
    static List<String> screenText() {
        List<String> lines = new ArrayList<>();
        for (View root : windows()) {
            collect(root, lines);
        }
        return lines;
    }

    private static void collect(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            lines.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), lines);
            }
        }
    }

    /** Every window drawn at its place on one picture. */
    private static Bitmap screenshot() {
        List<View> roots = windows();
        int width = 1, height = 1;
        for (View root : roots) {
            width = Math.max(width, root.getWidth());
            height = Math.max(height, root.getHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        for (View root : roots) {
            int[] xy = new int[2];
            root.getLocationOnScreen(xy);
            if (((WindowManager.LayoutParams) root.getLayoutParams()).gravity == Gravity.CENTER) {
                xy[0] = (width - root.getWidth()) / 2;
                xy[1] = (height - root.getHeight()) / 2;
            }
            canvas.save();
            canvas.translate(xy[0], xy[1]);
            root.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }
}
