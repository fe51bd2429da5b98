package app.common;

/**
 * These are compile-time constants, copied into callers, so change them only with a full rebuild.
 */
public final class ColorIds {
    public static final int firstCategory = 2131099697;
    public static final int secondCategory = 2131099840;
    public static final int thirdCategory = 2131100089;
}
