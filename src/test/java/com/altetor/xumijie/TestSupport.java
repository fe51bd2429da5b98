package com.altetor.xumijie;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.altetor.xumijie.service.accessibility.BangAccessibilityService;

import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.security.Permission;

/** Shared by the tests: the accessibility service started as the system starts it, and the app's process exits caught. */
public final class TestSupport {

    /** Thrown in place of ending the JVM when the app calls System.exit or Runtime.exit. */
    public static final class ExitTrapped extends SecurityException {
        public final int status;

        ExitTrapped(int status) {
            super("exit " + status);
            this.status = status;
        }
    }

    private TestSupport() {
    }

    /** From now on System.exit / Runtime.exit throw {@link ExitTrapped}; undo with {@link #releaseExit()}. */
    @SuppressWarnings("removal")
    public static void trapExit() {
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new ExitTrapped(status);
            }
        });
    }

    @SuppressWarnings("removal")
    public static void releaseExit() {
        System.setSecurityManager(null);
    }

    /** Creates the accessibility service and connects it, as the system does once the user enables it. */
    public static BangAccessibilityService connectService() throws Exception {
        BangAccessibilityService service = Robolectric.buildService(BangAccessibilityService.class).create().get();
        Method connected = BangAccessibilityService.class.getDeclaredMethod("onServiceConnected");
        connected.setAccessible(true);
        connected.invoke(service);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }
}
