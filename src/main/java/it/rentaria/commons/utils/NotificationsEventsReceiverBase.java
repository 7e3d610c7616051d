/*
 * BroadcastReceiver that passes every received Intent to the listener given at construction, until
 * deInit clears it. The public constants name the broadcast action, the extra keys carried by the
 * intent, and the two values used for the event id extra.
 */
package it.rentaria.commons.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class NotificationsEventsReceiverBase extends BroadcastReceiver
{
    public static final String INTENT_ACTION = "it.rentaria.commons.utils.NotificationsEventsReceiverBase";
    public static final String INTENT_EXTRA_NOTIFICATION_DATA = "notificationData";
    public static final String INTENT_EXTRA_NOTIFICATION_ID = "notificationId";
    public static final String INTENT_EXTRA_NOTIFICATION_EVENT_ID = "notificationEventId";
    public static final String INTENT_EXTRA_NOTIFICATION_CONVERSATION_ID = "notificationConversationId";
    /**
     * Values for INTENT_EXTRA_NOTIFICATION_EVENT_ID that tell a user dismissal apart from a
     * handled action.
     */
    public static final int NOTIFICATION_EVENT_ID_CANCELLED_BY_USER = 0;
    public static final int NOTIFICATION_EVENT_ID_HANDLED_ACTION = 1;

    public interface NotificationsEventsListener
    {
        void onNotificationEvent(Intent intent);
    }

    private NotificationsEventsListener mListener;

    protected NotificationsEventsReceiverBase(NotificationsEventsListener listener)
    {
        mListener = listener;
    }

    //======================================================================================================================================
    //Public Methods
    //======================================================================================================================================

    public void deInit()
    {
        // After this, broadcasts still delivered to this receiver are ignored, and the listener is
        // no longer referenced from here.
        mListener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (mListener != null)
        {
            mListener.onNotificationEvent(intent);
        }
    }

    //======================================================================================================================================
}
