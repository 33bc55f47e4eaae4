/*
 * Receives push messages and turns each data message into a signing-request notification that
 * opens SignReqActivity with the owner, url and subject values. onMessageReceived first wakes the
 * screen for up to ten seconds when the device is not interactive, then passes the three data
 * fields to showSignRequestNotification. New registration tokens are handed to storeToken.
 */
package ir.co.quaberex.dastine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Date;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (!powerManager.isInteractive()) {
            // Both locks time out after 10000 ms and release themselves without an explicit
            // release call. ACQUIRE_CAUSES_WAKEUP turns the screen on as soon as the lock is
            // taken.
            PowerManager.WakeLock screenLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP|PowerManager.ON_AFTER_RELEASE|PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "MH24_SCREENLOCK");
            screenLock.acquire(10000);
            PowerManager.WakeLock partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MH24_SCREENLOCK");
            partialWakeLock.acquire(10000);
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            // Any of the three keys missing from the payload gives null, and that null is passed
            // straight to the notification and its intent extras.
            showSignRequestNotification(remoteMessage.getData().get("owner"),remoteMessage.getData().get("url"),remoteMessage.getData().get("subject"));

        }
    }
    private void showSignRequestNotification(String owner, String url,
                                             String subject) {
        // The id is the current time in whole seconds, reduced modulo Integer.MAX_VALUE, so
        // 5000123 ms gives 5000. It also serves as the PendingIntent request code. Requests in
        // different seconds therefore get separate notifications, while two in the same second
        // share an id and the later replaces the earlier.
        int NOTIFICATION_ID = (int) ((new Date().getTime() / 1000L) % Integer.MAX_VALUE);

        Intent notificationIntent = new Intent(this, SignReqActivity.class);

        // If SignReqActivity is already in the task, the activities above it are closed when this
        // intent is delivered.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("owner", owner);
        notificationIntent.putExtra("url", url);
        notificationIntent.putExtra("subject", subject);

        // FLAG_ONE_SHOT lets the pending intent fire only once. FLAG_IMMUTABLE stops whoever fires
        // it from changing the extras.
        PendingIntent notificationPendingIntent =
                PendingIntent.getActivity(this, NOTIFICATION_ID,
                        notificationIntent,
                        PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        //Define sound URI


        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Every signing request goes to the one notification channel, whatever its url.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, getString(R.string.default_notification_channel_id))
                .setSmallIcon(R.drawable.ic_stat_sign)
                .setContentTitle(getString(R.string.fcm_message))
                .setContentText(owner)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(notificationPendingIntent)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setPriority(Notification.FLAG_SHOW_LIGHTS);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);



        // Channels exist only from Android O on. Creating one again with an existing id is allowed
        // and keeps the user's settings for that channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.default_notification_channel_id), "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            manager.createNotificationChannel(channel);
        }
        manager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }
    @Override
    public void onNewToken(String token) {
        storeToken(token);
    }
    private void storeToken(String token) {
    }
}
