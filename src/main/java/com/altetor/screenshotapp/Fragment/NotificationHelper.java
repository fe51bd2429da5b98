/*
 * Builds the foreground notification for the capture service, with the launcher icon and a fixed
 * running text. On Android O and later it also creates a notification channel and tags the
 * notification with that channel's id. The id string passed to setChannelId and to the
 * NotificationChannel must stay equal for the notification to land in that channel.
 */
package com.altetor.screenshotapp.Fragment;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import com.altetor.screenshotapp.IconRes;

public class NotificationHelper
{

	public static Notification createNotification(Context context)
	{
		Notification notification;
		
		Notification.Builder builder = new Notification.Builder(context.getApplicationContext());
		Intent nfIntent = new Intent(context, ScreenShotFragment.class);

		builder.setContentIntent(PendingIntent.getActivity(context, 0, nfIntent, 0));
		builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), IconRes.iconId))
			.setSmallIcon(IconRes.iconId)
			.setContentText("is running......")
			.setWhen(System.currentTimeMillis());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			builder.setChannelId("notification_id");
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // IMPORTANCE_LOW lets the channel show the notification without making a sound.
            NotificationChannel notificationChannel = new NotificationChannel("notification_id", "notification_name", NotificationManager.IMPORTANCE_LOW);
            if (notificationManager != null)
			{
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        notification = builder.build();
        // Set after build, so it overwrites whatever defaults the notification had with sound
        // only.
        notification.defaults = Notification.DEFAULT_SOUND;
		return notification;
    }

}
