/*
 * Declares an empty marker interface that has no members of its own.
 */
package com.altetor.screenshotapp.overlay;

public interface CutMarker {
}
