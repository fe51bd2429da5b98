/*
 * Stand-in for the device's screen capture (the system's media-projection service and its display
 * mirroring), which Robolectric does not have.
 * - consentResult(): what the system's consent screen hands back on "Start now": the result Intent
 *   carrying the projection token (MediaProjectionManager.EXTRA_MEDIA_PROJECTION) from which
 *   MediaProjectionManager.getMediaProjection builds the app's MediaProjection.
 * - mirror(surface, w, h): what the device does for an auto-mirror virtual display: on the next turn
 *   of the main loop it composes what the screen shows (the windows on the screen, bottom to top, at
 *   their places, over black) into one w x h frame and posts it into the display's Surface.
 * Its Robolectric side (stubs/robolectric/devicestub/ScreenDeviceShadows, on in every Robolectric run)
 * calls mirror() when a MediaProjection creates a mirroring virtual display, and gives each image of an
 * ImageReader the planes of frameOf(its reader's Surface), in both graphics modes. Under the default
 * (LEGACY) graphics only bitmaps drawn with Canvas.drawBitmap(bitmap, x, y, paint) leave pixels there.
 */
package devicestub;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class ScreenDevice {
    private static final Map<Surface, Bitmap> FRAMES = Collections.synchronizedMap(new WeakHashMap<Surface, Bitmap>());

    private ScreenDevice() {
    }

    /** The consent screen's answer to "Start now": RESULT_OK goes with this data. */
    public static Intent consentResult() {
        final Binder binder = new Binder();
        // The token only answers for itself; the projection made from it calls start() (and stop()) on it.
        IMediaProjection token = (IMediaProjection) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> method.getName().equals("asBinder") ? binder : null);
        binder.attachInterface(token, IMediaProjection.Stub.DESCRIPTOR);
        return new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
    }

    /** Mirrors the screen into the surface of a virtual display of the given size (one frame, posted). */
    public static void mirror(final Surface surface, final int width, final int height) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!surface.isValid()) {
                return;
            }
            Bitmap frame = screen(width, height);
            FRAMES.put(surface, frame);
            Canvas canvas = surface.lockCanvas(null);
            canvas.drawBitmap(frame, 0, 0, null);
            surface.unlockCanvasAndPost(canvas);
        });
    }

    /** The last frame posted into the surface, or null. */
    public static Bitmap frameOf(Surface surface) {
        return FRAMES.get(surface);
    }

    /** What the screen shows now: every shown window, lowest window type first, blended over black. */
    public static Bitmap screen(int width, int height) {
        int[] out = new int[width * height];
        java.util.Arrays.fill(out, 0xff000000);
        List<View> roots = new ArrayList<>(WindowManagerGlobal.getInstance().getWindowViews());
        roots.sort((a, b) -> Integer.compare(((WindowManager.LayoutParams) a.getLayoutParams()).type,
                ((WindowManager.LayoutParams) b.getLayoutParams()).type));
        for (View root : roots) {
            int w = root.getWidth(), h = root.getHeight();
            if (!root.isShown() || w <= 0 || h <= 0) {
                continue;
            }
            Bitmap window = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(window));
            int[] src = new int[w * h];
            window.getPixels(src, 0, w, 0, 0, w, h);
            int[] xy = new int[2];
            root.getLocationOnScreen(xy);
            for (int y = Math.max(0, -xy[1]); y < h && xy[1] + y < height; y++) {
                for (int x = Math.max(0, -xy[0]); x < w && xy[0] + x < width; x++) {
                    int i = (xy[1] + y) * width + xy[0] + x;
                    out[i] = over(src[y * w + x], out[i]);
                }
            }
        }
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.setPixels(out, 0, width, 0, 0, width, height);
        return frame;
    }

    /** Source-over on an opaque destination. */
    private static int over(int s, int d) {
        int a = s >>> 24;
        int r = ((s >> 16 & 0xff) * a + (d >> 16 & 0xff) * (255 - a)) / 255;
        int g = ((s >> 8 & 0xff) * a + (d >> 8 & 0xff) * (255 - a)) / 255;
        int b = ((s & 0xff) * a + (d & 0xff) * (255 - a)) / 255;
        return 0xff000000 | r << 16 | g << 8 | b;
    }
}
