/*
 * Gets the user's consent for screen capture when the fragment is created and turns the result
 * into a MediaProjection, which it hands to a shared ScreenCaptureHelper. On Android Q and later,
 * the result code and consent intent go to the nested foreground service. That service posts a
 * notification and enters the foreground before it asks the manager for the projection. On older
 * versions the callback builds the projection itself. The manager and helper are static fields, so
 * the service, started as its own component, reaches the instances the fragment set up; the
 * fragment therefore has to run first.
 */
package com.altetor.xumijie.SubFunction.view.screenshot;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import com.altetor.xumijie.R;
import com.altetor.xumijie.helper.capture.ScreenCaptureHelper;

public class ScreenShotFragment extends Fragment {

    /**
     * Set by the fragment each time it is created and read by the service, which stops itself
     * while this is still null.
     */
    private static MediaProjectionManager mediaProjectionManager;
    /**
     * Replaced only when a fresh fragment is created, so a recreated fragment keeps the projection
     * already set on it.
     */
    private static ScreenCaptureHelper captureHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs in onCreate because registerForActivityResult has to be called before the fragment
        // reaches the started state.
        requestScreenCapture(savedInstanceState);
    }

    private void requestScreenCapture(Bundle savedInstanceState) {
        // Without a context neither the helper nor the launcher is created, so no consent is
        // asked.
        if (getContext() == null) return;

        // A recreated fragment (e.g. after a rotation) keeps the helper and its projection, and
        // asks for no second consent; it still registers the launcher to receive a pending result.
        boolean recreated = savedInstanceState != null && captureHelper != null;
        if (!recreated) {
            captureHelper = new ScreenCaptureHelper();
            captureHelper.init(getContext());
        }
        mediaProjectionManager = (MediaProjectionManager)
                getContext().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Returning here skips registering the launcher, so no consent dialog appears.
        if (mediaProjectionManager == null) return;

        ActivityResultLauncher<Intent> launcher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        Intent data = result.getData();
                        int code = result.getResultCode();

                        // The extras keys "code" and "data" must match the keys onStartCommand
                        // reads back.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // The fragment may have been detached by the time the result arrives.
                            if (getContext() == null) return;

                            Intent intent = new Intent(getContext(), ScreenShotForegroundService.class);
                            intent.putExtra("code", code);
                            intent.putExtra("data", data);
                            getContext().startForegroundService(intent);
                        } else {
                            MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(code, data);

                            // A null projection leaves the helper's current one in place.
                            if (mediaProjection != null) {
                                captureHelper.setMediaProjection(mediaProjection);
                            }
                        }
                    }
                });
        Intent intent = mediaProjectionManager.createScreenCaptureIntent();
        // The consent intent is built either way but launched only for a fresh helper, so a
        // rotation asks the user nothing.
        if (!recreated) launcher.launch(intent);
    }

    public static class ScreenShotForegroundService extends Service {

        /**
         * Besides creating the channel, this builds the notification and calls startForeground
         * with id 110.
         */
        private void createNotificationChannel() {
            Notification.Builder builder = new Notification.Builder(this.getApplicationContext());
            Intent nfIntent = new Intent(this, ScreenShotFragment.class);

            builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, 0))
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher))
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentText("is running......")
                    .setWhen(System.currentTimeMillis());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId("notification_id");
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager)
                        getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel notificationChannel = new NotificationChannel(
                        "notification_id", "notification_name",
                        NotificationManager.IMPORTANCE_LOW);
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(notificationChannel);
                }
            }
            Notification notification = builder.build();
            notification.defaults = Notification.DEFAULT_SOUND;
            startForeground(110, notification);
        }

        @Override
        public void onCreate() {
            super.onCreate();
        }

        @Override
        public int onStartCommand(Intent intent, int flag, int startId) {
            // Called before the early exit, so the service is in the foreground even when it stops
            // at once.
            createNotificationChannel();
            // A sticky restart brings no intent, and after the process died the static manager is
            // gone too: there is no consent to turn into a projection.
            if (intent == null || mediaProjectionManager == null) {
                stopSelf();
                return START_NOT_STICKY;
            }
            int code = intent.getIntExtra("code", -1);
            Intent data = intent.getParcelableExtra("data");
            MediaProjection mediaProjection = mediaProjectionManager.getMediaProjection(code, data);

            if (mediaProjection != null) {
                captureHelper.setMediaProjection(mediaProjection);
            }

            // The default result from Service is sticky, which is why a restart may arrive with
            // the null intent handled above.
            return super.onStartCommand(intent, flag, startId);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
