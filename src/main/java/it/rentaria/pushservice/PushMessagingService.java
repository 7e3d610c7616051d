/*
 * Firebase messaging service entry point that forwards new tokens and incoming messages to the
 * PushMessagingHandler singleton. Each callback that arrives off the main thread reposts itself to
 * the main thread handler and returns, so the forwarding always runs on the main thread and passes
 * the handler's thread checks. Handler exceptions are logged, not rethrown.
 */
package it.rentaria.pushservice;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

public class PushMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {

        if (!CommonUtils.isCurrentThreadMain()) {
            // The reposted call passes the check, so it recurses at most once; Firebase regards
            // the callback as finished before the token is actually handled.
            Application.getInstance().getMainThreadHandler().post(()->onNewToken(token));
            return;
        }

        try {
            PushMessagingHandler.getInstance().onNewToken(token);
        }
        catch (Throwable error) {
            Logger.loge(this, "onNewToken():%s", StackTraceUtil.printStackTrace(error));
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        if (!CommonUtils.isCurrentThreadMain()) {
            Application.getInstance().getMainThreadHandler().post(()->onMessageReceived(message));
            return;
        }

        try {
            // Handling completes asynchronously, after the posted call has run.
            PushMessagingHandler.getInstance().onMessageReceived(message);
        }
        catch (Throwable error) {
            Logger.loge(this, "onMessageReceived():%s", StackTraceUtil.printStackTrace(error));
        }
    }
}
