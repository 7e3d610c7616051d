/*
 * Process-wide wrapper around Firebase Messaging: the first getInstance initializes FirebaseApp
 * and starts a token request. Tokens arrive through onComplete or onNewToken. They are stored in
 * mLastReceivedToken and fanned out to registered listeners by posting onto the main thread
 * handler, as are request errors and incoming messages. Public methods throw
 * IllegalAccessException off the main thread. askForToken refuses to start a second request while
 * mPendingTask is set.
 */
package it.rentaria.pushservice;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;

import java.util.ArrayList;
import java.util.List;

public class PushMessagingHandler implements OnCompleteListener<String> {

    /**
     * Stays null until a token is received.
     */
    private String                          mLastReceivedToken = null;
    /**
     * Set while a token request is in flight, and reset when it completes or cannot be started.
     */
    private Task<String>                    mPendingTask = null;
    private final List<PushMessagingHandlerListener> mListeners = new ArrayList<>();

    public static PushMessagingHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The holder class is initialised by the JVM only on the first getInstance call, which creates
     * the instance lazily and exactly once.
     */
    private static class SingletonHolder {
        public static final PushMessagingHandler INSTANCE = new PushMessagingHandler();
    }

    protected PushMessagingHandler() {

        // A failed initialisation is only logged, and the token request below is still attempted.
        try {
            FirebaseApp.initializeApp(Application.getInstance());
            Logger.logd(this, "init():FirebaseApp.initialized");
        }
        catch (Throwable error) {
            Logger.loge(this, "init():%s", StackTraceUtil.printStackTrace(error));
        }

        askForTokenSafe();
    }

    /**
     * Package-private; it drops every listener but leaves any pending token request running.
     */
    void onShutdown() throws Throwable {

            if (!CommonUtils.isCurrentThreadMain())
                throw new IllegalAccessException("Unable to call onShutdown() out of main thread");

            mListeners.clear();
    }

    public void registerListener(final PushMessagingHandlerListener listener) throws Throwable {

        if (!CommonUtils.isCurrentThreadMain())
            throw new IllegalAccessException("Unable to call registerListener() out of main thread");

        // Registering the same listener twice is ignored, so it is notified once per event.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
            Logger.logd(this, "registerListener():listener added");
        }
    }

    public void unregisterListener(final PushMessagingHandlerListener listener) throws Throwable {

        if (!CommonUtils.isCurrentThreadMain())
            throw new IllegalAccessException("Unable to call unregisterListener() out of main thread");

        if (mListeners.remove(listener))
            Logger.logd(this, "getTokenAndRegisterListener():listener removed");
    }

    /**
     * Called by PushMessagingService on the main thread. The token is stored without the
     * isTokenValid check used in onCompleteSafe. Listeners are then notified on a later main-loop
     * turn, not inside this call.
     */
    public void onNewToken(final String token) throws Throwable {

        if (!CommonUtils.isCurrentThreadMain())
            throw new IllegalAccessException("Unable to call onNewToken() out of main thread");

        Logger.logd(this, "onNewToken()");

        mLastReceivedToken = token;
        Application.getInstance().getMainThreadHandler().post(this::notifyOnTokenGotSafe);
    }

    public void onMessageReceived(RemoteMessage message) throws Throwable {

        if (!CommonUtils.isCurrentThreadMain())
            throw new IllegalAccessException("Unable to call onMessageReceived() out of main thread");

        Logger.logd(this, "onMessageReceived()");
        notifyOnMessageReceivedSafe(message);
    }

    private void notifyOnTokenGotSafe() {

        // Iterating over a copy lets a listener register or unregister during the callback without
        // a ConcurrentModificationException.
        for (PushMessagingHandlerListener listener : new ArrayList<>(mListeners))
            listener.onTokenGot();
    }

    private void notifyOnAskingTokenErrorSafe() {

        for (PushMessagingHandlerListener listener : new ArrayList<>(mListeners))
            listener.onAskingTokenError();
    }

    private void notifyOnMessageReceivedSafe(RemoteMessage message) {

        for (PushMessagingHandlerListener listener : new ArrayList<>(mListeners))
            listener.onMessageReceived(message);
    }

    public boolean isTokenValid(final String token) {
        // Validity is decided only by CommonUtils.isNotEmpty.
        return CommonUtils.isNotEmpty(token);
    }

    private void askForTokenSafe() {

        try {
            // This object is the completion listener; if the call throws, clearing mPendingTask
            // lets a later askForToken retry.
            mPendingTask = FirebaseMessaging.getInstance().getToken().addOnCompleteListener(this);
        }
        catch (Throwable error) {

            mPendingTask = null;
            Logger.loge(this, "getTokenSafe():%s", StackTraceUtil.printStackTrace(error));
        }
    }

    private void onCompleteSafe(Task<String> task) {

        // Cleared before listeners are notified, so a listener reacting to the error can call
        // askForToken without being skipped.
        mPendingTask = null;

        if (!task.isSuccessful()) {
            Logger.loge(this, "onCompleteSafe():asking for token completed with errors");
            Application.getInstance().getMainThreadHandler().post(this::notifyOnAskingTokenErrorSafe);
        }
        else {

            final String token = task.getResult();

            if (isTokenValid(token)) {
                Logger.logd(this, "onCompleteSafe():got token");
                mLastReceivedToken = token;
                Application.getInstance().getMainThreadHandler().post(this::notifyOnTokenGotSafe);
            }
            else {
                Logger.loge(this, "onCompleteSafe():got invalid token(%s)", token);
                Application.getInstance().getMainThreadHandler().post(this::notifyOnAskingTokenErrorSafe);
            }
        }
    }

    public interface PushMessagingHandlerListener {

        void onTokenGot();
        void onAskingTokenError();
        void onMessageReceived(RemoteMessage message);
    }

    @Override
    public void onComplete(Task<String> task) {

        // Completion may arrive on any thread, so it is handed to the main thread, where the
        // public methods also read the same fields.
        if (CommonUtils.isCurrentThreadMain())
            onCompleteSafe(task);
        else
            Application.getInstance().getMainThreadHandler().post(()->onCompleteSafe(task));
    }

    public String getToken() throws Throwable {

        if (!CommonUtils.isCurrentThreadMain())
            throw new IllegalAccessException("Unable to call getToken() out of main thread");

        return mLastReceivedToken;
    }

    public void askForToken() throws Throwable {

        if (!CommonUtils.isCurrentThreadMain())
            throw new IllegalAccessException("Unable to call askForToken() out of main thread");

        // Overlapping requests are collapsed: the caller receives the result of the one already in
        // flight through the usual listener notification.
        if (mPendingTask != null)
            Logger.logw(this, "askForToken():skip as we have a pending request!");
        else {
            Logger.logd(this, "askForToken(): => go ahead");
            askForTokenSafe();
        }
    }
}
