// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a Service whose callbacks
// whoever plays the push service calls with the token or a RemoteMessage.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    public void onNewToken(final String token) {
    }

    public void onMessageReceived(final RemoteMessage message) {
    }
}
