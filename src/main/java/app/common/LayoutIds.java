/*
 * Shared constant holding the main layout resource id as a raw integer.
 */
package app.common;

public final class LayoutIds {
    public static final int layoutMain = 2130903042;
}
