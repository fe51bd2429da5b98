package app.common;

/**
 * splashTheme is the SplashDialog theme. Values are inlined into callers at compile time.
 */
public final class StyleIds {
    public static final int splashTheme = 2131820983;
    public static final int eyeTheme = 2131820987;
}
