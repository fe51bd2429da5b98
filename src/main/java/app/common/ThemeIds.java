package app.common;

/**
 * This is a compile-time constant, inlined into callers, so rebuild them after any change.
 */
public final class ThemeIds {
    public static final int themeNoTitle = 2131951620;
}
