/*
 * Keeps, in one lazily made process-wide instance, the current fragment and the two result
 * callbacks that the service reads. A static cutout handler, which mode 10 runs before shooting,
 * sits beside them. Each link is set by its own caller, so every getter may return null. clear
 * drops only the fragment and service, and runCutoutHandler does nothing when no handler is set.
 */
package com.altetor.screenshotapp.Fragment;

import com.altetor.screenshotapp.capture.Action;

public class ServiceIntermediator
{
	private static Action cutoutHandler;
	private static ServiceIntermediator instance;
	private ScreenShotForegroundService service;
	private ScreenShotFragment fragment;
	private CutoutCallback cutoutCallback;
	private ShotCallback shotCallback;

	public static ServiceIntermediator getInstance()
	{
		if(instance==null)
		{
			instance = new ServiceIntermediator();
		}
		return instance;
	}

	public void clear()
	{
		this.fragment = null;
		this.service = null;
	}

	public ScreenShotFragment getFragment()
	{
		return fragment;
	}

	public CutoutCallback getCutoutCallback()
	{
		return cutoutCallback;
	}

	public ShotCallback getShotCallback()
	{
		return shotCallback;
	}

	public void runCutoutHandler()
	{
		if (cutoutHandler != null)
		{
			cutoutHandler.perform();
		}
	}


	public void setFragment(ScreenShotFragment fragment)
	{
		this.fragment = fragment;
	}

	public void setCutoutCallback(CutoutCallback callback)
	{
		this.cutoutCallback = callback;
	}

	public void setShotCallback(ShotCallback callback)
	{
		this.shotCallback = callback;
	}

	public void setCutoutHandler(Action handler)
	{
		cutoutHandler = handler;
	}
}
