/*
 * Holds the id of the view that the startup activity fills with the screenshot fragment.
 */
package com.altetor.screenshotapp;

public final class ContainerRes
{

	public static final int containerId = R.id.fl_content;

}
