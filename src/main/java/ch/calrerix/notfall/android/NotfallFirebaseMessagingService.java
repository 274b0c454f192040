/*
 * Shows incoming push messages as notifications and handles new push tokens. For a data message,
 * onMessageReceived builds a notification through showNotification, sends a local broadcast to
 * MainActivity, and starts a refresh of every stored configuration if the message flags new
 * content. When Firebase issues a new token, onNewToken registers it with the push service URL
 * taken from the current configuration. Each notification gets a fresh ID from
 * NotificationIdHelper, so new notifications do not replace earlier ones.
 */
package ch.calrerix.notfall.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import ch.calrerix.notfall.android.aphis.APHISRegistration;
import ch.calrerix.notfall.android.config.ConfigManager;
import ch.calrerix.notfall.android.config.ConfigUpdater;
import ch.calrerix.notfall.android.util.NotificationIdHelper;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import roboguice.RoboGuice;
import roboguice.util.Ln;

public class NotfallFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // Messages without a data payload are only logged. The notification part of a message is
        // never read here.
        if (data.size() > 0) {
            String message = data.get("message");
            if (message != null) {
                Ln.i("Message recieved, will display notification...");
                String action = data.get("action");
                // The "sound" value is only tested for null, so any value at all, even an empty
                // string, turns on the full defaults and the ringtone.
                showNotification(message, data.get("sound"), action);

                // The broadcast is sent for every message that has text, whether or not an action
                // is present; the text is added as an extra only when an action is given.
                Intent intent = new Intent(MainActivity.BROADCAST_NEW_MESSAGE_RECEIVED);
                if(action != null) {
                    intent.putExtra(MainActivity.EXTRA_MESSAGE, message);

                }
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }

            // Boolean.parseBoolean accepts only "true" in any letter case, so "TRUE" starts an
            // update but "1" or "yes" do not.
            Boolean contentAvailable = data.containsKey("content-available") && Boolean.parseBoolean(data.get("content-available"));
            if (contentAvailable) {
                Ln.i("New content available, will update configuration...");
                ConfigUpdater configUpdater = RoboGuice.getInjector(getApplicationContext()).getInstance(ConfigUpdater.class);
                configUpdater.updateAllExistingConfigurations(true);
            }
        } else {
            Ln.i("Message does not contain any data.");
        }
    }

    @Override
    public void onNewToken(String token) {
        if (token == null) {
            Ln.i("No firebase token available. Push will be disabled.");
        } else {
            try {
                ConfigManager configManager = RoboGuice.getInjector(getApplicationContext()).getInstance(ConfigManager.class);
                APHISRegistration.register(token, configManager.getConfig().getPushServiceUrl(), getApplicationContext());
                Ln.i("Token successfully registred with server.");
            } catch (Exception e) {
                Ln.e(e, "Could not register token with server.");
            }
        }
    }

    private void showNotification(String message, String sound, String action) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());

        builder.setSmallIcon(R.drawable.ic_launcher);
        builder.setContentText(message);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setChannelId(getString(R.string.default_notification_channel_id));

        // A non-null sound gives DEFAULT_ALL plus the default notification ringtone. Without a
        // sound the notification only uses the lights.
        if(sound != null) {
            builder.setDefaults(Notification.DEFAULT_ALL);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        } else {
            builder.setDefaults(Notification.DEFAULT_LIGHTS);
        }
        Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
        if(action != null) {
            mainIntent.putExtra(MainActivity.EXTRA_INITIAL_ACTION, action);
        }

        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Ln.i("Get next notification ID.");
        NotificationIdHelper notificationIdHelper = new NotificationIdHelper(getApplication());
        int notificationId = notificationIdHelper.getNextNotificationId();
        // The notification ID is also the PendingIntent request code. PendingIntents that differ
        // only in their extras match each other, so with a shared code FLAG_UPDATE_CURRENT would
        // overwrite the action extra of earlier notifications.
        builder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), notificationId, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        Notification n = builder.build();
        Ln.i("Send notification with ID: " + notificationId);
        nm.notify(notificationId, n);
    }
}
