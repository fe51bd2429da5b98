/*
 * Turns configuration-change broadcasts into orientation events by reading the default display's
 * rotation and posting strings through EventMessage. Rotations of 0° and 180° post one portrait
 * event. A rotation of 90° or 270° posts a general landscape event followed by a side-specific
 * one, so subscribers can listen for either.
 */
package com.altetor.xumijie.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import com.altetor.gglibrary.event.EventMessage;

public class ConfigurationChangeReceiver extends BroadcastReceiver
{

	private static final String TAG = ConfigurationChangeReceiver.class.getSimpleName();


	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Any other action delivered to this receiver is ignored.
		if (Intent.ACTION_CONFIGURATION_CHANGED.equals(intent.getAction()))
		{
			DisplayManager mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
			Display display = mDisplayManager.getDisplay(Display.DEFAULT_DISPLAY);
			
			int rotation = display.getRotation();
			if(rotation == Surface.ROTATION_0 | rotation == Surface.ROTATION_180)
			{
				EventMessage.post("orientationChanged_Portrait");
				Log.d(TAG, "纵向");
			}
			else if(rotation == Surface.ROTATION_90)
			{
				// ROTATION_90 is treated as the left-hand landscape, and the generic landscape
				// event is posted before the side event.
				EventMessage.post("orientationChanged_Landscape");
				EventMessage.post("orientationChanged_LandscapeLeft");
				Log.d(TAG, "左转");
	    	 }
	    	 else if(rotation == Surface.ROTATION_270)
	    	 {
	    		 // Posts the same pair as the 90° branch but with the right-hand event, and logs
	    		 // before posting instead of after.
	    		 Log.d(TAG, "右转");
	    		 EventMessage.post("orientationChanged_Landscape");
	    		 EventMessage.post("orientationChanged_LandscapeRight");
	    	 }
		}
	}

}
