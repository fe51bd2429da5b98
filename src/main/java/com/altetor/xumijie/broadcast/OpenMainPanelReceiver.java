/*
 * Reacts to its broadcast by setting a callback on the ServiceIntermediator singleton rather than
 * showing anything itself. When that callback later receives a bitmap, it opens the segment dialog
 * on the current activity context. The dialog gets a fixed text, the bitmap and the literal string
 * "null".
 */
package com.altetor.xumijie.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import com.altetor.extractoruiapp.SegmentDialogManager;
import com.altetor.gglibrary.system.ContextHolder;
import com.altetor.gglibrary.system.LogUtils;
import com.altetor.screenshotapp.Fragment.CutoutCallback;
import com.altetor.screenshotapp.Fragment.ServiceIntermediator;

public class OpenMainPanelReceiver extends BroadcastReceiver
{
	private static final String TAG = OpenMainPanelReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		ServiceIntermediator intermediator = ServiceIntermediator.getInstance();
		
		// Without an intermediator instance the broadcast is dropped and no callback is set.
		if(intermediator == null) return;
		
		intermediator.setCutoutCallback(new CutoutCallback()
		{

				@Override
				public void onBitmap(Bitmap bitmap)
				{
					// The context is fetched when the bitmap arrives, not when the broadcast
					// arrives; if there is none at that moment, the bitmap is discarded after
					// logging.
					Context mContext = ContextHolder.getInstance().getActivityContext();
					if (mContext == null)
					{
						LogUtils.log(TAG, "AccessibilityService Context Is Null!");
						return;
					}
					
					SegmentDialogManager manager = SegmentDialogManager.getInstance();
					// Opens the segment dialog on tab 1, the image.
					manager.setStartTab(1);
					
					// The text argument is a fixed string, and the last argument is the
					// four-letter text "null", not a null reference.
					manager.showSegmentDialog(mContext,
						"东风夜放花千树，更吹落，星如雨。宝马雕车香满路。玉箫声动，玉壶光转，一夜鱼龙舞。蛾儿雪柳黄金缕。笑语盈盈暗香去。众里寻他千百度，蓦然回首，那人却在，灯火阑珊处。",
										bitmap, "null");
				}
		});
	}

}
