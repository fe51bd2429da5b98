package app.common;

/**
 * This is a compile-time constant, inlined into callers, so rebuild them after any change.
 */
public final class ThemeIds {
    public static final int noticePreferences = 2131951620;
}
