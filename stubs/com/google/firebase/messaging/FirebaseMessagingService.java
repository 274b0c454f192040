/*
 * Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): Google's push server
 * can't run here. Whoever plays the push service (a test, the start) creates the service and
 * calls onMessageReceived / onNewToken. Only what the app calls.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }
}
