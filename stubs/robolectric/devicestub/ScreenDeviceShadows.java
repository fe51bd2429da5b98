/*
 * Stand-in for the device's screen capture, its Robolectric side (ScreenDevice, stubs/devicestub, is the rest;
 * this file is compiled with the tests, since it needs Robolectric): a projection's mirroring virtual display
 * gets the screen's frame, and an ImageReader's image holds it. Registered for every Robolectric run in
 * src/test/resources/robolectric.properties (shadows=), in both graphics modes.
 */
package devicestub;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.compat.Compatibility;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Set;

public final class ScreenDeviceShadows {

    private ScreenDeviceShadows() {
    }

    /** A mirroring virtual display created through a projection gets the screen's frame in its Surface. */
    @Implements(MediaProjection.class)
    public static class Projection {
        @RealObject
        private MediaProjection real;

        @Implementation
        protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // A device asks for a registered callback first (change 269849258) only of apps that target
            // SDK 34 or higher; Robolectric would ask it of every app.
            Set<Long> change = Collections.singleton(269849258L);
            boolean enabled = RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion >= 34;
            Compatibility.setOverrides(enabled ? new Compatibility.ChangeConfig(change, Collections.emptySet())
                    : new Compatibility.ChangeConfig(Collections.emptySet(), change));
            VirtualDisplay display;
            try {
                display = reflector(ProjectionReflector.class, real)
                        .createVirtualDisplay(name, width, height, dpi, flags, surface, callback, handler);
            } finally {
                Compatibility.clearOverrides();
            }
            if (display != null && surface != null && (flags & DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR) != 0) {
                ScreenDevice.mirror(surface, width, height);
            }
            return display;
        }
    }

    @ForType(MediaProjection.class)
    interface ProjectionReflector {
        @Direct
        VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags,
                Surface surface, VirtualDisplay.Callback callback, Handler handler);
    }

    /** An image of an ImageReader holds, as one RGBA plane, the frame last posted into the reader's Surface. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Planes extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Image image;

        @Implementation
        protected Image.Plane[] getPlanes() {
            ImageReader reader = ReflectionHelpers.getField(image, "this$0");
            Bitmap frame = ScreenDevice.frameOf(reader.getSurface());
            final int rowStride = frame.getWidth() * 4;
            final ByteBuffer buffer = ByteBuffer.allocateDirect(rowStride * frame.getHeight());
            frame.copyPixelsToBuffer(buffer);
            buffer.rewind();
            return new Image.Plane[] {new Image.Plane() {
                @Override
                public int getRowStride() {
                    return rowStride;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }
    }
}
