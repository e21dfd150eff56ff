/*
 * Stand-in for Firebase Cloud Messaging's service, which needs Google Play services on the device.
 * A plain Service whose subclass overrides onMessageReceived and onNewToken; whoever delivers a
 * push (the host, in a run) calls them.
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
