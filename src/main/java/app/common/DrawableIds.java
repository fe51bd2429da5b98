package app.common;

/**
 * This is a compile-time constant inlined into callers; changing it requires recompiling them.
 */
public final class DrawableIds {
    public static final int navigationIcon = 2131230835;
}
