/*
 * Builds, posts and cancels the app's Android notifications, and keeps the service in foreground
 * mode with one "fixed" notification at a time: upcoming call, incoming call, ongoing call,
 * contacts sync or ping handling. Each public set...Notification method fills a
 * NotificationParams; createNotificationSafe turns it into a Notification, picking channel,
 * priority and full-screen behaviour from the id and presentation. submitNotificationSafe posts
 * the result, while setServiceForegroundMode hands it to startForeground. Taps and buttons send
 * intents carrying the source id, and optionally an action, back through onReceive, which drives
 * CallManager and decides whether the notification is cancelled. mCurrentFixedNotificationId is
 * shared by setServiceForegroundMode, cancelFixedNotifications and the delayed cleanup monitor,
 * and most public methods enforce the main thread.
 */
package it.rentaria.mtalk.protocol;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.CallLog;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.ApiLevel;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.activity.ActivityCall;
import it.rentaria.mtalk.activity.ActivityDashboard;
import it.rentaria.mtalk.activity.ActivityNotificationsReceiver;
import it.rentaria.mtalk.bean.BlockType;
import it.rentaria.mtalk.bean.CallInfo;
import it.rentaria.mtalk.bean.UriPreferences;
import it.rentaria.mtalk.iptelephony.DeviceAdaptation;
import it.rentaria.mtalk.receiver.LocaleEventsReceiver;
import it.rentaria.mtalk.receiver.NotificationsEventsReceiver;
import it.rentaria.mtalk.utils.MtalkUtils;

import java.io.Serializable;

/**
 * getInstance lazily creates one shared instance. The constructor also cancels all notifications,
 * registers receivers and creates channels, so each instance built with new repeats those steps.
 */
public class NotificationHandler {
  /**
   * Extra keys written by buildNotificationIntentSafe and setServiceForegroundMode and read back
   * in onReceive.
   */
  private static final String INTENT_EXTRA_NOTIFICATION_ACTION = "NOTIFICATION_ACTION";
  private static final String INTENT_EXTRA_NOTIFICATION_ID = "NOTIFICATION_ID";
  /**
   * These ids are both the ids passed to notify/startForeground and the switch keys in onReceive.
   * Ids 1 to 5 fall in the fixed range checked by isFixedNotificationSafe, so renumbering them
   * changes which notifications are treated as fixed.
   */
  private static final int NOTIFICATION_ID_UPCOMING_CALL = 1;
  private static final int NOTIFICATION_ID_INCOMING_CALL = 2;
  private static final int NOTIFICATION_ID_ONGOING_CALL = 3;
  private static final int NOTIFICATION_ID_CONTACTS_SYNC_IN_PROGRESS = 4;
  private static final int NOTIFICATION_ID_HANDLING_PING = 5;
  private static final int NOTIFICATION_ID_MISSED_CALLS = 6;
  private static final int NOTIFICATION_ID_ANSWERED_ELSEWHERE = 7;
  private static final int NOTIFICATION_ID_NATIVE_TELEPHONY_OVERRIDE = 8;
  private static final int NOTIFICATION_ID_NATIVE_TELEPHONY_MISSED = 9;
  private static final int NOTIFICATION_ID_BLOCKED_CALL = 10;
  private static final int NOTIFICATION_ID_PING_RESPONSE = 11;
  /**
   * Channel ids are built from their group id, e.g. the incoming-call channel id is
   * "CALL_STATUS_INCOMING_CALL".
   */
  private static final String NOTIFICATION_CHANNEL_GROUP_ID_CALL_STATUS = "CALL_STATUS";
  private static final String NOTIFICATION_CHANNEL_CALL_STATUS_INCOMING_CALL = NOTIFICATION_CHANNEL_GROUP_ID_CALL_STATUS + "_INCOMING_CALL";
  private static final String NOTIFICATION_CHANNEL_CALL_STATUS_ONGOING_CALL = NOTIFICATION_CHANNEL_GROUP_ID_CALL_STATUS + "_ONGOING_CALL";
  private static final String NOTIFICATION_CHANNEL_CALL_STATUS_UPCOMING_CALL = NOTIFICATION_CHANNEL_GROUP_ID_CALL_STATUS + "_UPCOMING_CALL";
  private static final String NOTIFICATION_CHANNEL_CALL_STATUS_MISSED = NOTIFICATION_CHANNEL_GROUP_ID_CALL_STATUS + "_MISSED_CALLS";
  private static final String NOTIFICATION_CHANNEL_GROUP_ID_OTHER = "OTHER";
  private static final String NOTIFICATION_CHANNEL_OTHER_OTHERS_LOW = NOTIFICATION_CHANNEL_GROUP_ID_OTHER + "_OTHERS_LOW";
  private static final String NOTIFICATION_CHANNEL_OTHER_OTHERS_HIGH = NOTIFICATION_CHANNEL_GROUP_ID_OTHER + "_OTHERS_HIGH";
  private static final String NOTIFICATION_CHANNEL_OTHER_SYNC = NOTIFICATION_CHANNEL_GROUP_ID_OTHER + "_SYNC";
  /**
   * Inclusive bounds of the fixed-notification id range; they match exactly the five ids that
   * serviceActionToNotificationIdSafe can return.
   */
  private static final int FIXED_NOTIFICATION_ID_FIRST_ID = 1;
  private static final int FIXED_NOTIFICATION_ID_LAST_ID = 5;
  /**
   * Evaluated once, when the class is loaded.
   */
  private static final boolean hasHeadUpNotifications = ApiLevel.supports(Build.VERSION_CODES.LOLLIPOP);
  private final NotificationManagerCompat mNotificationManager;
  private LocaleEventsReceiver mLocaleEventsReceiver;
  private NotificationsEventsReceiver mNotificationsEventsReceiver;
  /**
   * Incremented for every intent built, so each intent gets a distinct action string. All
   * PendingIntents here use request code 0 with FLAG_UPDATE_CURRENT. Without distinct actions,
   * intents differing only in extras would match one PendingIntent and overwrite each other's
   * extras.
   */
  private int mNextActionId = 0;
  /**
   * -1 means no fixed notification is currently bound to the service's foreground state.
   */
  private int mCurrentFixedNotificationId = -1;
  /**
   * Stored as a Serializable extra on button intents; onReceive casts it back. A content tap
   * carries no action, which onReceive treats as SHOW.
   */
  private enum NotificationAction {
    REJECT,
    ANSWER,
    HANGUP,
    SHOW
  }
  /**
   * Only the incoming-call case reads it, from the Serializable extra of setServiceForegroundMode.
   * HEADUP and FULLSCREEN both raise priority and add a full-screen intent. ACTIVITY falls into
   * the same branches as STANDARD everywhere in this class.
   */
  enum NotificationPresentation {
    STANDARD,
    ACTIVITY,
    HEADUP,
    FULLSCREEN
  }
  /**
   * Value bundle passed from the set... methods to createNotificationSafe; fields are read
   * directly, with no getters.
   */
  private static class NotificationParams {
    int mNotificationId;
    int mNotificationSmallIconResourceId;
    CharSequence mContentTitle;
    int mContentIconResourceId;
    CharSequence mContentText;
    CharSequence mTickerText;
    boolean mAutoCancel;
    NotificationPresentation mNotificationPresentation;
    NotificationCompat.Action[] mActions;
    boolean mSetLights;
    boolean mPlayTone;
    boolean mBigText;
    boolean mIsMissed;
    int mBadgeCounter;
    long mWhen;
    Intent mNotificationIntent;
    Bitmap mNotificationLargeIcon;

    /**
     * Arguments are positional, and several booleans sit side by side: autoCancel, then setLights,
     * playTone, bigText and isMissed. Callers must keep that order exactly, or flags silently
     * swap.
     */
    private NotificationParams(int notificationId, int smallIconResourceId, Bitmap largeIcon, CharSequence contentTitle, int contentIconResourceId,
                               CharSequence contentText, CharSequence tickerText, Intent notificationIntent, boolean autoCancel,
                               NotificationPresentation notificationPresentation, NotificationCompat.Action[] actions, boolean setLights,
                               boolean playTone, boolean bigText, boolean isMissed, int badgeCounter, long when) {
      mNotificationId = notificationId;
      mNotificationSmallIconResourceId = smallIconResourceId;
      mNotificationLargeIcon = largeIcon;
      mContentTitle = contentTitle;
      mContentIconResourceId = contentIconResourceId;
      mContentText = contentText;
      mTickerText = tickerText;
      mNotificationIntent = notificationIntent;
      mAutoCancel = autoCancel;
      mNotificationPresentation = notificationPresentation;
      mActions = actions;
      mSetLights = setLights;
      mPlayTone = playTone;
      mBigText = bigText;
      mIsMissed = isMissed;
      mBadgeCounter = badgeCounter;
      mWhen = when;
    }

    /**
     * Multi-line dump used by createNotificationSafe for its developer-mode log.
     */
    public String toString() {
      return
        String.format(
          "\n\tnotificationId(%s)\n\tsmallIconResourceId(%s)\n\tlargeIcon(%s)\n\tcontentTitle(%s)\n\tcontentText(%s)\n\ttickerText(%s)\n\t" +
          "notificationIntent(%s)\n\tautoCancel(%s)\n\tmNotificationPresentation(%s)\n\tactions(%s)\n\tsetLights(%s)\n\tplayTone(%b)" +
          "\n\tbigText(%s)\n\tisMissed(%b)\n\tbadgeCounter(%d)",
          mNotificationId, mNotificationSmallIconResourceId, mNotificationLargeIcon, mContentTitle, mContentText, mTickerText, mNotificationIntent,
          mAutoCancel, mNotificationPresentation, mActions, mSetLights, mPlayTone, mBigText, mIsMissed, mBadgeCounter
        )
      ;
    }
  }
  /**
   * Holder idiom: the JVM initializes SingletonHolder only on first access, so creation is lazy
   * and happens once even under concurrent first calls.
   */
  private static class SingletonHolder {
    public static final NotificationHandler INSTANCE = new NotificationHandler();
  }
  public static NotificationHandler getInstance() {
    return SingletonHolder.INSTANCE;
  }
  public NotificationHandler() {
    // Uses the application context, so no activity is held by this long-lived object.
    mNotificationManager = NotificationManagerCompat.from(Application.getInstance());
    try {
      // Removes anything this app still has posted, including fixed notifications from an earlier
      // process, and records that no fixed notification is active. A failure is only logged, so
      // construction continues.
      mNotificationManager.cancelAll();
      mCurrentFixedNotificationId = -1;
    }
    catch (Throwable tr) {
      Logger.loge(this, "init():%s", StackTraceUtil.printStackTrace(tr));
    }
    // Both helpers catch their own errors, so a failing receiver registration does not stop
    // channel setup.
    registerReceiversSafe();
    setNotificationChannelsSafe();
  }
  private void registerReceiversSafe() {
    try {
      Application app = Application.getInstance();
      // Listens for locale changes; onLocaleChanged re-runs channel setup so channel names use
      // strings from the new locale.
      app.registerReceiver(
        mLocaleEventsReceiver = new LocaleEventsReceiver(),
        new IntentFilter(Intent.ACTION_LOCALE_CHANGED)
      );
      // The filter action is the simple class name, and the receiver is not exported, so only
      // broadcasts from inside the app match it. Delete intents also name
      // NotificationsEventsReceiver explicitly via setClass.
      ContextCompat.registerReceiver(
        app,
        mNotificationsEventsReceiver = new NotificationsEventsReceiver(),
        new IntentFilter(getClass().getSimpleName()),
        ContextCompat.RECEIVER_NOT_EXPORTED
      );
    }
    catch (Throwable tr) {
      Logger.loge(this, "registerReceivers():%s", StackTraceUtil.printStackTrace(tr));
    }
  }
  /**
   * Each field is nulled after unregistering, so a second call does nothing. Any exception, such
   * as unregistering a receiver the system no longer knows, is swallowed without logging.
   */
  private void unregisterReceiversSafe() {
    Application app = Application.getInstance();
    try {
      if (mLocaleEventsReceiver != null) {
        app.unregisterReceiver(mLocaleEventsReceiver);
        mLocaleEventsReceiver = null;
      }
      if (mNotificationsEventsReceiver != null) {
        app.unregisterReceiver(mNotificationsEventsReceiver);
        mNotificationsEventsReceiver = null;
      }
    }
    catch (Throwable tr) {}
  }
  /**
   * Channels exist only on API 26 and later. This runs from the constructor and again from
   * onLocaleChanged, so every run re-creates the same groups and channels with strings from the
   * current locale.
   */
  private void setNotificationChannelsSafe() {
    try {
      if (ApiLevel.supports(Build.VERSION_CODES.O)) {
        Application app = Application.getInstance();
        NotificationManager notificationManager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cleanup of old notification channels
        try {
          // Each id is the decimal string of a notification id, e.g. NOTIFICATION_ID_ONGOING_CALL
          // gives "3". A failure skips the remaining deletions in this block but not the group and
          // channel creation below.
          CommonUtils.deleteNotificationChannel(notificationManager, String.valueOf(NOTIFICATION_ID_ONGOING_CALL));
          CommonUtils.deleteNotificationChannel(notificationManager, String.valueOf(NOTIFICATION_ID_CONTACTS_SYNC_IN_PROGRESS));
          CommonUtils.deleteNotificationChannel(notificationManager, String.valueOf(NOTIFICATION_ID_INCOMING_CALL));
          CommonUtils.deleteNotificationChannel(notificationManager, String.valueOf(NOTIFICATION_ID_HANDLING_PING));
          CommonUtils.deleteNotificationChannel(notificationManager, String.valueOf(NOTIFICATION_ID_UPCOMING_CALL));
          CommonUtils.deleteNotificationChannel(notificationManager, String.valueOf(-1000));
        }
        catch (Throwable tr) {}
        // Groups are created before the channels that name them as their group.
        int mainGroupGroupDescription = R.string.notification_channel_group_call_status;
        CommonUtils.createNotificationChannelGroup(notificationManager, NOTIFICATION_CHANNEL_GROUP_ID_CALL_STATUS, app.getString(mainGroupGroupDescription));
        int miscGroupGroupDescription = R.string.notification_channel_group_other;
        CommonUtils.createNotificationChannelGroup(notificationManager, NOTIFICATION_CHANNEL_GROUP_ID_OTHER, app.getString(miscGroupGroupDescription));
        // Low importance. getNotificationChannelSafe uses this channel both for the upcoming-call
        // notification and for an incoming call shown with STANDARD presentation.
        CommonUtils.createNotificationChannel(
          notificationManager,
          NOTIFICATION_CHANNEL_CALL_STATUS_UPCOMING_CALL,
          app.getString(R.string.notification_channel_call_status_upcoming_call),
          NOTIFICATION_CHANNEL_GROUP_ID_CALL_STATUS,
          NotificationManager.IMPORTANCE_LOW,
          true,
          false
        );
        // High importance. Only incoming calls with HEADUP or FULLSCREEN presentation are routed
        // here.
        CommonUtils.createNotificationChannel(
          notificationManager,
          NOTIFICATION_CHANNEL_CALL_STATUS_INCOMING_CALL,
          app.getString(R.string.notification_channel_call_status_incoming_call),
          NOTIFICATION_CHANNEL_GROUP_ID_CALL_STATUS,
          NotificationManager.IMPORTANCE_HIGH,
          true,
          false
        );
        // Default importance, used only by the ongoing-call notification.
        CommonUtils.createNotificationChannel(
          notificationManager,
          NOTIFICATION_CHANNEL_CALL_STATUS_ONGOING_CALL,
          app.getString(R.string.notification_channel_call_status_ongoing_call),
          NOTIFICATION_CHANNEL_GROUP_ID_CALL_STATUS,
          NotificationManager.IMPORTANCE_DEFAULT,
          true,
          false
        );
        // Chosen in getNotificationChannelSafe's default branch whenever
        // NotificationParams.mIsMissed is true, which only setMissedCallNotification sets.
        CommonUtils.createNotificationChannel(
          notificationManager,
          NOTIFICATION_CHANNEL_CALL_STATUS_MISSED,
          app.getString(R.string.notification_channel_call_status_missed),
          NOTIFICATION_CHANNEL_GROUP_ID_CALL_STATUS,
          NotificationManager.IMPORTANCE_DEFAULT,
          false,
          true
        );
        // Shared by the contacts-sync and ping-handling fixed notifications.
        CommonUtils.createNotificationChannel(
          notificationManager,
          NOTIFICATION_CHANNEL_OTHER_SYNC,
          app.getString(R.string.notification_channel_other_sync),
          NOTIFICATION_CHANNEL_GROUP_ID_OTHER,
          NotificationManager.IMPORTANCE_LOW,
          true,
          false
        );
        // Default-branch channel for non-missed notifications with STANDARD or ACTIVITY
        // presentation, e.g. blocked-call, answered-elsewhere and ping-response notifications.
        CommonUtils.createNotificationChannel(
          notificationManager,
          NOTIFICATION_CHANNEL_OTHER_OTHERS_LOW,
          app.getString(R.string.notification_channel_other_others_low),
          NOTIFICATION_CHANNEL_GROUP_ID_OTHER,
          NotificationManager.IMPORTANCE_DEFAULT,
          true,
          true
        );
        // Default-branch channel for non-missed, non-fixed notifications with HEADUP or FULLSCREEN
        // presentation.
        CommonUtils.createNotificationChannel(
          notificationManager,
          NOTIFICATION_CHANNEL_OTHER_OTHERS_HIGH,
          app.getString(R.string.notification_channel_other_others_high),
          NOTIFICATION_CHANNEL_GROUP_ID_OTHER,
          NotificationManager.IMPORTANCE_HIGH,
          false,
          true
        );
      }
    }
    catch (Throwable tr) {
      Logger.loge(this, "setNotificationChannels():%s", StackTraceUtil.printStackTrace(tr));
    }
  }
  /**
   * Entry point after a locale change; it only refreshes channels and leaves posted notifications
   * unchanged.
   */
  public void onLocaleChanged() throws Throwable {
    CommonUtils.enforceMainThread(getClass(), "onLocaleChanged");
    Logger.logd(this, "onLocaleChanged");
    setNotificationChannelsSafe();
  }
  /**
   * Handles intents built by buildNotificationIntentSafe when a notification is tapped, a button
   * is pressed or one is swiped away. Returns false for a null intent, a missing id,
   * upcoming/sync/ping taps, missed-call and similar taps, unknown ids, or a call-action failure.
   * Returns true for call taps and actions that found a call, for stale call taps, and for the
   * native missed-call tap. A notification is cancelled unless its case sets consumed.
   */
  public boolean onReceive(Intent intent) throws Throwable {
    CommonUtils.enforceMainThread(getClass(), "onReceive");
    boolean keepNotification = false;
    if (intent != null) {
      // -1 stands for a missing extra. Every intent from buildNotificationIntentSafe carries a
      // real id, so -1 reaches only the error log below.
      int sourceNotificationId = intent.getIntExtra(INTENT_EXTRA_NOTIFICATION_ID, -1);
      if (sourceNotificationId != -1) {
        keepNotification = true;
        boolean consumed = false;
        switch (sourceNotificationId) {
          // Taps on these fixed notifications change nothing. They are marked consumed so the
          // notification stays, and false is returned.
          case NOTIFICATION_ID_UPCOMING_CALL:
          case NOTIFICATION_ID_CONTACTS_SYNC_IN_PROGRESS:
          case NOTIFICATION_ID_HANDLING_PING:
            keepNotification = false;
            consumed = true;
            break;
          // Actions run only when there is a current call and, for the incoming notification, it
          // is still ringing locally. Ongoing-call intents need only a current call.
          case NOTIFICATION_ID_INCOMING_CALL:
          case NOTIFICATION_ID_ONGOING_CALL:
            try {
              CallInfo currentCall = CallManager.getInstance().getCurrentCall();
              if (currentCall != null && (currentCall.isLocalRinging() || sourceNotificationId != NOTIFICATION_ID_INCOMING_CALL)) {
                NotificationAction action = (NotificationAction)intent.getSerializableExtra(INTENT_EXTRA_NOTIFICATION_ACTION);
                // A content tap carries no action extra, so null behaves like SHOW and opens the
                // call screen.
                if (action == null || action == NotificationAction.SHOW) {
                  CallManager.getInstance().showCallActivity(null);
                }
                else if (action == NotificationAction.HANGUP) {
                  CallManager.getInstance().hangUp();
                }
                else if (action == NotificationAction.REJECT) {
                  // This break leaves the switch, not just the if, so consumed stays false and the
                  // incoming notification is cancelled after hanging up.
                  CallManager.getInstance().hangUp();
                  break;
                }
                else if (action == NotificationAction.ANSWER) {
                  // The break after answering likewise skips consumed, so the incoming
                  // notification is cancelled once the call screen is requested.
                  CallManager.getInstance().answer();
                  CallManager.getInstance().showCallActivity(null);
                  break;
                }
              }
              else {
                // No matching call, e.g. a tap on an incoming notification after ringing stopped.
                // The notification is cancelled, while keepNotification stays true.
                break;
              }
            }
            catch (Throwable tr) {
              // Any failure from CallManager cancels the notification and reports false.
              Logger.loge(this, "onReceive():%s", StackTraceUtil.printStackTrace(tr));
              keepNotification = false;
              break;
            }
            // Only SHOW, or a null action, and HANGUP reach this point, leaving the notification
            // posted.
            consumed = true;
            break;
          case NOTIFICATION_ID_NATIVE_TELEPHONY_MISSED:
            // Opens the system call log by MIME type. keepNotification stays true, and the
            // notification is cancelled below.
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            i.setType(CallLog.Calls.CONTENT_TYPE);
            CommonUtils.startActivity(Application.getInstance(), i);
            break;
          case NOTIFICATION_ID_MISSED_CALLS:
          case NOTIFICATION_ID_NATIVE_TELEPHONY_OVERRIDE:
          case NOTIFICATION_ID_BLOCKED_CALL:
          case NOTIFICATION_ID_PING_RESPONSE:
            keepNotification = false;
            break;
          default:
            Logger.logd(this, "onReceive():sourceNotificationId(%s)", getNotificationDescriptionSafe(sourceNotificationId));
            keepNotification = false;
            break;
        }
        // E.g. a missed-calls tap (id 6) sets keepNotification false, leaves consumed false, and
        // so cancels id 6 here.
        if (!consumed) {
          mNotificationManager.cancel(sourceNotificationId);
        }
      }
      else {
        Logger.loge(this, "onReceive():unexpected sourceNotificationId(%d)", sourceNotificationId);
      }
    }
    else {
      Logger.loge(this, "onReceive():unexpected null intent");
    }
    return keepNotification;
  }
  /**
   * Removes every notification, then unregisters both receivers. Only the constructor registers
   * them, so the singleton stays without receivers afterwards.
   */
  public void onShutdown() throws Throwable {
    CommonUtils.enforceMainThread(getClass(), "onShutdown");
    mNotificationManager.cancelAll();
    unregisterReceiversSafe();
  }
  /**
   * Clears all posted notifications but leaves receivers, channels and mCurrentFixedNotificationId
   * as they are.
   */
  public void reset() throws Throwable {
    CommonUtils.enforceMainThread(getClass(), "reset");
    mNotificationManager.cancelAll();
  }
  /**
   * Parsed as (ready && atLeastM) ? !dnd : ready. With the screen on and the keyboard unlocked on
   * API 23+, the result is true only if Do Not Disturb is off. Below API 23 it is true whenever
   * ready is true. Whenever ready is false, the result is false.
   */
  public static boolean isReadyForHeadUpNotification() {
    boolean headUpWasEnabledPreviouslyAndCannotBeDisabled = hasHeadUpNotifications && PowerHandler.getInstance().isScreenOn() && !PowerHandler.getInstance().isKeyboardLocked();
    return headUpWasEnabledPreviouslyAndCannotBeDisabled && ApiLevel.supports(Build.VERSION_CODES.M) ? !CommonUtils.isDndEnabled() : headUpWasEnabledPreviouslyAndCannotBeDisabled;
  }
  /**
   * Errors from building or posting are logged rather than thrown, so callers of the set...
   * methods continue after a failed post.
   */
  private void submitNotificationSafe(NotificationParams params) {
    try {
      Notification notification = createNotificationSafe(params);
      //
      // Actual notification post here:
      //
      mNotificationManager.notify(params.mNotificationId, notification);
    }
    catch (Throwable tr) {
      Logger.loge(this, "submitNotificationSafe():%s", StackTraceUtil.printStackTrace(tr));
    }
  }
  /**
   * The action looks like "NotificationHandler(0)", then "NotificationHandler(1)", and so on.
   * Delete-style intents target NotificationsEventsReceiver as broadcasts; all others target
   * ActivityNotificationsReceiver as activity starts.
   */
  private Intent buildNotificationIntentSafe(int notificationId, boolean deleteIntent) {
    Intent intent = new Intent(String.format("%s(%d)", getClass().getSimpleName(), mNextActionId++));
    intent.setClass(
      Application.getInstance(),
      deleteIntent ? NotificationsEventsReceiver.class : ActivityNotificationsReceiver.class
    );
    intent.putExtra(INTENT_EXTRA_NOTIFICATION_ID, notificationId);
    return intent;
  }
  /**
   * deleteIntent must match the flag used in buildNotificationIntentSafe, since a broadcast
   * PendingIntent to an activity class, or the reverse, would not reach its target.
   */
  private PendingIntent buildPendingIntentSafe(Context context, Intent intent, boolean deleteIntent) {
    int flags = CommonUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT);
    if (deleteIntent) {
      return PendingIntent.getBroadcast(context, 0, intent, flags);
    }
    else {
      return PendingIntent.getActivity(context, 0, intent, flags);
    }
  }
  /**
   * Throws only from code outside the inner try blocks. The sound and large-icon steps log and
   * continue on failure.
   */
  private Notification createNotificationSafe(NotificationParams params) throws Throwable {
    Notification notification;
    Context context = Application.getInstance().getApplicationContext();
    // The content tap always goes through an activity PendingIntent, even for fixed notifications.
    PendingIntent pendingIntent = buildPendingIntentSafe(context, params.mNotificationIntent, false);
    long when = params.mWhen;
    int brandAccentColor = CommonUtils.getColor(R.color.mtalk_red_dark);
    // This priority is applied first, and HEADUP or FULLSCREEN presentation overrides it to
    // PRIORITY_HIGH further down.
    int priority = getNotificationPrioritySafe(params);
    String notificationChannelId = getNotificationChannelSafe(params);
    if (Application.getInstance().isDeveloperMode()) {
      Logger.logd(this, "createNotification():using notificationChannel(%s)=>\n\t%s", notificationChannelId, params);
    }
    NotificationCompat.Builder builder;
    // A null channel happens only below API 26, where the channel-less builder constructor is
    // used.
    if (notificationChannelId == null) {
      builder = new NotificationCompat.Builder(context);
    }
    else {
      builder = new NotificationCompat.Builder(context, notificationChannelId);
    }
    builder.setContentTitle(params.mContentTitle);
    builder.setContentText(params.mContentText);
    builder.setSmallIcon(params.mNotificationSmallIconResourceId);
    builder.setWhen(when);
    // Ongoing is the inverse of auto-cancel. Fixed notifications pass autoCancel false and cannot
    // be swiped, while every other notification here is dismissible and cancels itself on tap.
    builder.setOngoing(!params.mAutoCancel);
    builder.setAutoCancel(params.mAutoCancel);
    builder.setContentIntent(pendingIntent);
    if (params.mTickerText != null) {
      builder.setTicker(params.mTickerText);
    }
    // Only non-fixed notifications get a delete intent, so swiping one away sends its id to
    // NotificationsEventsReceiver.
    if (!isFixedNotificationSafe(params.mNotificationId)) {
      builder.setDeleteIntent(
        buildPendingIntentSafe(
          context,
          buildNotificationIntentSafe(params.mNotificationId, true),
          true
        )
      );
    }
    if (params.mSetLights) {
      // The LED blinks in the brand accent colour: 1000 ms on, 5000 ms off.
      builder.setLights(brandAccentColor, 1000, 5000);
    }
    // Only incoming- and ongoing-call notifications are colorized with the accent colour.
    if (isNotificationColorizedSafe(params)) {
      builder.setColorized(true).setColor(brandAccentColor);
    }
    builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
    if (params.mPlayTone) {
      try {
        builder.setSound(MtalkUtils.getDefaultNotificationUri());
      }
      catch (Throwable tr) {
        Logger.loge(this, "createNotification():%s", StackTraceUtil.printStackTrace(tr));
      }
    }
    if (params.mNotificationLargeIcon != null) {
      try {
        builder.setLargeIcon(params.mNotificationLargeIcon);
      }
      catch (Throwable tr) {
        Logger.loge(this, "createNotification():%s", StackTraceUtil.printStackTrace(tr));
      }
    }
    builder.setPriority(priority);
    // Clears default sound, vibration and lights, so only the explicit settings above apply. The
    // HEADUP branch may later switch vibration back on.
    builder.setDefaults(0);
    // E.g. setMissedCallNotification with 3 unread records shows a small badge icon and number 3.
    // Fixed notifications pass 0 and get no badge.
    builder.setBadgeIconType(
      params.mBadgeCounter <= 0 ?
        NotificationCompat.BADGE_ICON_NONE :
          NotificationCompat.BADGE_ICON_SMALL
    );
    builder.setNumber(params.mBadgeCounter);
    // Actions are taken only from an array of exactly two slots with at least one non-null entry.
    // E.g. {null, answer} adds only answer; an array of any other length adds none.
    boolean hasActions = params.mActions != null && params.mActions.length == 2 && (params.mActions[0] != null || params.mActions[1] != null);
    if (hasActions) {
      for (NotificationCompat.Action action: params.mActions) {
        if (action != null) {
          builder.addAction(action);
        }
      }
    }
    // A full-screen intent to ActivityCall with CATEGORY_CALL lets the system show the call screen
    // or a head-up alert. The same request code 0 and action-less intent are reused by the
    // FULLSCREEN branch.
    if (params.mNotificationPresentation == NotificationPresentation.HEADUP) {
      Intent intent = new Intent(context, ActivityCall.class);
      int intentFlags = CommonUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT);
      PendingIntent fullScreenIntent = PendingIntent.getActivity(context, 0, intent, intentFlags);
      builder.setPriority(NotificationCompat.PRIORITY_HIGH);
      builder.setCategory(NotificationCompat.CATEGORY_CALL);
      builder.setFullScreenIntent(fullScreenIntent, true);
      //
      // Devices with a known head-up notification issue get vibration by default
      //
      if (ApiLevel.doesNotSupport(Build.VERSION_CODES.O) && DeviceAdaptation.hasHeadUpNotificationIssue()) {
        // Below API 26 vibration comes from setDefaults; from API 26 on, channel settings take
        // over.
        builder.setDefaults(Notification.DEFAULT_VIBRATE);
      }
    }
    else if (params.mNotificationPresentation == NotificationPresentation.FULLSCREEN) {
      Intent intent = new Intent(context, ActivityCall.class);
      int intentFlags = CommonUtils.getPendingIntentFlags(PendingIntent.FLAG_UPDATE_CURRENT);
      PendingIntent fullScreenIntent = PendingIntent.getActivity(context, 0, intent, intentFlags);
      builder.setPriority(NotificationCompat.PRIORITY_HIGH);
      builder.setCategory(NotificationCompat.CATEGORY_CALL);
      builder.setFullScreenIntent(fullScreenIntent, true);
    }
    else {
      // Every other presentation explicitly has no full-screen intent.
      builder.setFullScreenIntent(null, false);
    }
    if (ApiLevel.supports(Build.VERSION_CODES.S)) {
      // From API 31, asks the system to show a foreground-service notification at once instead of
      // allowing it to defer display.
      builder.setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
    }
    // Keeps the notification on this device, without bridging to companion devices.
    builder.setLocalOnly(true);
    // Only setPingResponseNotification sets bigText, so its body can expand beyond one line.
    if (params.mBigText) {
      builder.setStyle(new NotificationCompat.BigTextStyle().bigText(params.mContentText));
    }
    notification = builder.build();
    return notification;
  }
  /**
   * True only for ids 2 and 3.
   */
  private boolean isNotificationColorizedSafe(NotificationParams params) {
    return params.mNotificationId == NOTIFICATION_ID_INCOMING_CALL || params.mNotificationId == NOTIFICATION_ID_ONGOING_CALL;
  }
  /**
   * Also picks the high-importance channel in getNotificationChannelSafe's default branch.
   */
  private boolean isHighPriorityNotificationSafe(NotificationPresentation presentation) {
    return presentation == NotificationPresentation.HEADUP || presentation == NotificationPresentation.FULLSCREEN;
  }
  /**
   * E.g. on API 26+ ongoing call gives DEFAULT, sync gives MIN and missed calls give MIN. Below
   * API 26, missed calls give DEFAULT, and a HEADUP incoming call gives MAX. From API 26 the
   * channel importance decides presentation rather than this priority.
   */
  private int getNotificationPrioritySafe(NotificationParams params) {
    boolean isHighPriorityNotification = isHighPriorityNotificationSafe(params.mNotificationPresentation);
    if (ApiLevel.supports(Build.VERSION_CODES.O)) {
      return isHighPriorityNotification ? NotificationCompat.PRIORITY_HIGH : params.mNotificationId == NOTIFICATION_ID_ONGOING_CALL ? NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_MIN;
    }
    else if (isFixedNotificationSafe(params.mNotificationId)) {
      return isHighPriorityNotification ? NotificationCompat.PRIORITY_MAX : params.mNotificationId == NOTIFICATION_ID_ONGOING_CALL ? NotificationCompat.PRIORITY_DEFAULT : NotificationCompat.PRIORITY_MIN;
    }
    else {
      return isHighPriorityNotification ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_DEFAULT;
    }
  }
  /**
   * Returns null below API 26. E.g. incoming with STANDARD presentation gets the low-importance
   * upcoming channel, while HEADUP or FULLSCREEN gets the high incoming channel. In the default
   * branch, a blocked-call notification (id 10, not missed, STANDARD) gets OTHERS_LOW.
   */
  private String getNotificationChannelSafe(NotificationParams params) {
    String notificationChannel = null;
    if (ApiLevel.supports(Build.VERSION_CODES.O)) {
      switch (params.mNotificationId) {
        case NOTIFICATION_ID_INCOMING_CALL:
          notificationChannel = CommonUtils.equals(params.mNotificationPresentation, NotificationPresentation.HEADUP) ? NOTIFICATION_CHANNEL_CALL_STATUS_INCOMING_CALL : CommonUtils.equals(params.mNotificationPresentation, NotificationPresentation.FULLSCREEN) ? NOTIFICATION_CHANNEL_CALL_STATUS_INCOMING_CALL : NOTIFICATION_CHANNEL_CALL_STATUS_UPCOMING_CALL;
          break;
        case NOTIFICATION_ID_ONGOING_CALL:
          notificationChannel = NOTIFICATION_CHANNEL_CALL_STATUS_ONGOING_CALL;
          break;
        case NOTIFICATION_ID_UPCOMING_CALL:
          notificationChannel = NOTIFICATION_CHANNEL_CALL_STATUS_UPCOMING_CALL;
          break;
        case NOTIFICATION_ID_CONTACTS_SYNC_IN_PROGRESS:
        case NOTIFICATION_ID_HANDLING_PING:
          notificationChannel = NOTIFICATION_CHANNEL_OTHER_SYNC;
          break;
        default:
          notificationChannel = params.mIsMissed ? NOTIFICATION_CHANNEL_CALL_STATUS_MISSED : isHighPriorityNotificationSafe(params.mNotificationPresentation) ? NOTIFICATION_CHANNEL_OTHER_OTHERS_HIGH : NOTIFICATION_CHANNEL_OTHER_OTHERS_LOW;
          break;
      }
    }
    return notificationChannel;
  }
  /**
   * Enforces the main thread with an IllegalAccessException check. stopForeground(true) removes
   * the service's foreground notification. The awake status is released, matching the ACQUIRE done
   * in setServiceForegroundMode.
   */
  public void cancelFixedNotifications(MtalkService service) throws Throwable {
    if (!CommonUtils.isCurrentThreadMain()) {
      throw new IllegalAccessException("Unable to call cancelFixedNotifications out of main thread");
    } else {
      service.stopForeground(true);
      mCurrentFixedNotificationId = -1;
      PowerHandler.setDeviceAwakeStatus(PowerHandler.AwakeStatus.RELEASE);
    }
  }
  /**
   * Switches the service's foreground notification to the one matching action, or drops foreground
   * mode when action maps to no fixed id. The update action instead rebuilds the current
   * notification, e.g. after the call's display name changes. extra is read only for the incoming
   * call, as its presentation.
   */
  public void setServiceForegroundMode(MtalkService service, String action, Serializable extra) throws Throwable {
    CommonUtils.enforceMainThread(getClass(), "setServiceForegroundMode");
    CallInfo currentCall = CallManager.getInstance().getCurrentCall();
    int notificationId;
    // The update action keeps the current id and skips both the same-id early return and the
    // stop/cancel cleanup of the previous notification.
    boolean skipCleanup = CommonUtils.equals("ACTION_FOREGROUND_UPDATE_NOTIFICATION", action);
    // Captured before mCurrentFixedNotificationId changes, so the previous fixed notification can
    // still be removed below.
    int sourceFixedNotificationId = mCurrentFixedNotificationId;
    Logger.logd(this, "setServiceForegroundMode():action(%s)", action);
    if (skipCleanup) {
      notificationId = mCurrentFixedNotificationId;
      Logger.logd(this, "setServiceForegroundMode():updateCurrentNotification");
    }
    else {
      // Any action string not in serviceActionToNotificationIdSafe gives -1, which leads to the
      // stop-only path below.
      notificationId = serviceActionToNotificationIdSafe(action);
      // E.g. two ongoing-call actions in a row leave everything untouched. Changing the incoming
      // presentation while it is shown therefore needs the update action.
      if (notificationId == mCurrentFixedNotificationId) {
        Logger.logd(this, "setServiceForegroundMode():skip as nop required:mCurrentFixedNotification(%s)", getNotificationDescriptionSafe(mCurrentFixedNotificationId));
        return;
      }
      Logger.logd(this, "setServiceForegroundMode():changing mCurrentFixedNotification:%s => %s", getNotificationDescriptionSafe(mCurrentFixedNotificationId), getNotificationDescriptionSafe(notificationId));
    }
    // Set before any stop or start, so a cleanup monitor already scheduled sees the new value when
    // it runs.
    mCurrentFixedNotificationId = notificationId;
    int smallIconResourceId;
    String contentTitle = null, contentText = null, tickerText = null;
    NotificationPresentation presentation = NotificationPresentation.STANDARD;
    NotificationCompat.Action[] actions = null;
    Intent rejectCallNotificationIntent = null, answerCallNotificationIntent = null, hangupCallNotificationIntent = null, showCallNotificationIntent = null;
    Context context = Application.getInstance();
    switch (notificationId) {
      case NOTIFICATION_ID_UPCOMING_CALL:
        contentTitle = appendUriLabelIfNeeded(context.getString(R.string.notification_upcoming_call_title), currentCall);
        contentText = currentCall == null ? context.getString(R.string.notification_call_in_progress_content) : currentCall.getDisplayName();
        smallIconResourceId = R.mipmap.ntfc_upcoming_call;
        break;
      case NOTIFICATION_ID_INCOMING_CALL:
        contentTitle = appendUriLabelIfNeeded(context.getString(R.string.notification_incoming_call_title), currentCall);
        contentText = currentCall == null ? context.getString(R.string.notification_call_in_progress_content) : currentCall.getDisplayName();
        smallIconResourceId = R.mipmap.ntfc_incoming_call;
        // Only an incoming call reads extra; all other cases keep STANDARD presentation.
        if (extra instanceof NotificationPresentation) {
          presentation = (NotificationPresentation)extra;
        }
        else {
          presentation = NotificationPresentation.STANDARD;
        }
        // Reject uses a broadcast intent and answer uses an activity intent, so answering can
        // bring up UI. Each gets its own action string via mNextActionId.
        rejectCallNotificationIntent = buildNotificationIntentSafe(notificationId, true);
        rejectCallNotificationIntent.putExtra(INTENT_EXTRA_NOTIFICATION_ACTION, NotificationAction.REJECT);
        answerCallNotificationIntent = buildNotificationIntentSafe(notificationId, false);
        answerCallNotificationIntent.putExtra(INTENT_EXTRA_NOTIFICATION_ACTION, NotificationAction.ANSWER);
        actions =
          new NotificationCompat.Action[] {
            new NotificationCompat.Action.Builder(
              R.mipmap.nttfrich_reject,
              context.getString(R.string.reject),
              buildPendingIntentSafe(context, rejectCallNotificationIntent, true)
            ).build(),
            new NotificationCompat.Action.Builder(
              R.mipmap.nttfrich_answer,
              context.getString(R.string.answer),
              buildPendingIntentSafe(context, answerCallNotificationIntent, false)
            ).build()
          }
        ;
        break;
      case NOTIFICATION_ID_ONGOING_CALL:
        contentTitle = appendUriLabelIfNeeded(context.getString(R.string.notification_call_in_progress_title), currentCall);
        contentText = currentCall == null ? context.getString(R.string.notification_call_in_progress_content) : currentCall.getDisplayName();
        smallIconResourceId = R.mipmap.ntfc_ongoing_call;
        // Hang up goes through a broadcast and show through an activity, mirroring the
        // reject/answer pair.
        hangupCallNotificationIntent = buildNotificationIntentSafe(notificationId, true);
        hangupCallNotificationIntent.putExtra(INTENT_EXTRA_NOTIFICATION_ACTION, NotificationAction.HANGUP);
        showCallNotificationIntent = buildNotificationIntentSafe(notificationId, false);
        showCallNotificationIntent.putExtra(INTENT_EXTRA_NOTIFICATION_ACTION, NotificationAction.SHOW);
        actions =
          new NotificationCompat.Action[] {
            new NotificationCompat.Action.Builder(
              R.mipmap.nttfrich_reject,
              context.getString(R.string.hangup),
              buildPendingIntentSafe(context, hangupCallNotificationIntent, true)
            ).build(),
            new NotificationCompat.Action.Builder(
              R.mipmap.nttfrich_showcall,
              context.getString(R.string.show),
              buildPendingIntentSafe(context, showCallNotificationIntent, false)
            ).build()
          }
        ;
        break;
      case NOTIFICATION_ID_CONTACTS_SYNC_IN_PROGRESS:
        contentTitle = context.getString(R.string.notification_contacts_sync_in_progress_title);
        contentText = context.getString(R.string.notification_contacts_sync_in_progress_content);
        smallIconResourceId = R.mipmap.ntfc_msg;
        break;
      case NOTIFICATION_ID_HANDLING_PING:
        contentTitle = context.getString(R.string.notification_sync_in_progress_title);
        contentText = context.getString(R.string.notification_sync_in_progress_content);
        smallIconResourceId = R.mipmap.ntfc_msg;
        break;
      // Reached only when notificationId is -1 or the current id was -1 on an update. No
      // notification is built in that case.
      default:
        contentTitle = null;
        contentText = null;
        smallIconResourceId = 0;
        break;
    }
    // When switching or stopping, the previous fixed notification is taken off the service. From
    // API 30, it is first detached and cancelled by id, then stopForeground with REMOVE runs and
    // it is cancelled again. Older levels do a single remove and cancel.
    if (sourceFixedNotificationId != -1 && !skipCleanup) {
      Logger.logd(this, "setServiceForegroundMode():stopForeground(%s)", getNotificationDescriptionSafe(sourceFixedNotificationId));
      if (ApiLevel.supports(Build.VERSION_CODES.R)) {
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_DETACH);
        cancelNotificationSafe(sourceFixedNotificationId);
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE);
        cancelNotificationSafe(sourceFixedNotificationId);
      }
      else {
        ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE);
        cancelNotificationSafe(sourceFixedNotificationId);
      }
      // When foreground mode is dropped entirely, a delayed cancel follows in case the old
      // notification is still shown.
      if (notificationId == -1) {
        startFixedNotificationCleanupMonitor(sourceFixedNotificationId);
      }
    }
    if (notificationId != -1) {
      Logger.logd(this, "setServiceForegroundMode():startForeground(%s)", getNotificationDescriptionSafe(notificationId));
      // This content intent has no action extra, so onReceive treats a tap as SHOW for call
      // notifications.
      Intent foregroundNotificationIntent = buildNotificationIntentSafe(notificationId, false);
      // Fixed notifications are never auto-cancel, never play tones or lights, carry no badge and
      // are timestamped now.
      NotificationParams params =
        new NotificationParams(
          notificationId,
          smallIconResourceId,
          currentCall == null ? null : currentCall.getContactThumbnail(),
          contentTitle,
          R.mipmap.notification_mtalk,
          contentText,
          tickerText,
          foregroundNotificationIntent,
          false,
          presentation,
          actions,
          false,
          false,
          false,
          false,
          0,
          System.currentTimeMillis()
        )
      ;
      // The awake status is acquired whenever a fixed notification is started and released on the
      // -1 path or in cancelFixedNotifications.
      PowerHandler.setDeviceAwakeStatus(PowerHandler.AwakeStatus.ACQUIRE);
      // From API 29, the phone-call foreground service type is passed; older levels use the
      // overload without a type.
      if (ApiLevel.supports(Build.VERSION_CODES.Q)) {
        service.startForeground(notificationId, createNotificationSafe(params), ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL);
      }
      else {
        service.startForeground(notificationId, createNotificationSafe(params));
      }
      if (sourceFixedNotificationId != -1 && !skipCleanup) {
        // Make sure the previous fixed notification is gone
        cancelNotificationSafe(sourceFixedNotificationId);
        cancelNotificationSafe(sourceFixedNotificationId);
      }
    }
    else {
      // No fixed notification remains, so the device awake status is released.
      PowerHandler.setDeviceAwakeStatus(PowerHandler.AwakeStatus.RELEASE);
    }
  }
  /*
    Removes the previous fixed notification shortly afterwards
    if no fixed notification has taken its place meanwhile.
   */
  private void startFixedNotificationCleanupMonitor(int sourceFixedNotificationId) {
    // The lambda reads mCurrentFixedNotificationId when it runs, 300 ms later on the main thread.
    // E.g. ongoing, then stop, then upcoming within 300 ms sees id 1 and leaves things alone.
    Application.getInstance().getMainThreadHandler().postDelayed(
      () -> {
        if (mCurrentFixedNotificationId == -1) {
          Logger.logd(this, "fixedNotificationCleanupMonitor(%s)", getNotificationDescriptionSafe(sourceFixedNotificationId));
          cancelNotificationSafe(sourceFixedNotificationId);
        }
      },
      300
    );
  }
  /**
   * Appends the target line's label only when call info exists and the user has several landlines.
   * Otherwise the title is returned unchanged, including when callInfo is null.
   */
  private String appendUriLabelIfNeeded(String title, CallInfo callInfo) throws Throwable {
    String output = title;
    if (callInfo != null) {
      if (ProfileHandler.getInstance().getUser().hasMultipleLandlines()) {
        UriPreferences uriPreferences = new UriPreferences(callInfo.getTargetUri());
        output = String.format(Application.getInstance().getString(R.string.notification_missed_call_body_format), output, uriPreferences.getLabel());
      }
    }
    return output;
  }
  /**
   * Maps the service's foreground actions to fixed ids 1 to 5; any other action gives -1.
   */
  private int serviceActionToNotificationIdSafe(String action) {
    int notificationId = -1;
    if (CommonUtils.equals("ACTION_FOREGROUND_UPCOMING_CALL", action)) {
      notificationId = NOTIFICATION_ID_UPCOMING_CALL;
    }
    else if (CommonUtils.equals("ACTION_FOREGROUND_INCOMING_CALL", action)) {
      notificationId = NOTIFICATION_ID_INCOMING_CALL;
    }
    else if (CommonUtils.equals("ACTION_FOREGROUND_ONGOING_CALL", action)) {
      notificationId = NOTIFICATION_ID_ONGOING_CALL;
    }
    else if (CommonUtils.equals("ACTION_FOREGROUND_CONTACTS_SYNC", action)) {
      notificationId = NOTIFICATION_ID_CONTACTS_SYNC_IN_PROGRESS;
    }
    else if (CommonUtils.equals("ACTION_FOREGROUND_HANDLING_PING", action)) {
      notificationId = NOTIFICATION_ID_HANDLING_PING;
    }
    return notificationId;
  }
  /**
   * Failures are logged so that cleanup sequences such as the double cancels in
   * setServiceForegroundMode keep running.
   */
  private void cancelNotificationSafe(int sourceNotificationId) {
    try {
      mNotificationManager.cancel(sourceNotificationId);
    }
    catch (Throwable tr) {
      Logger.loge(this, "cancelNotification():%s", StackTraceUtil.printStackTrace(tr));
    }
  }
  /**
   * A tap reaches onReceive with id 9, which opens the system call log. The notification
   * auto-cancels, blinks and plays a tone.
   */
  public void setNativeTelephonyMissedCallNotification() throws Throwable {
    CommonUtils.enforceMainThread(getClass(), "setNativeTelephonyMissedCallNotification");
    Context context = Application.getInstance();
    Intent callLogIntent = buildNotificationIntentSafe(NOTIFICATION_ID_NATIVE_TELEPHONY_MISSED, false);
    NotificationParams params =
      new NotificationParams(
        NOTIFICATION_ID_NATIVE_TELEPHONY_MISSED,
        R.mipmap.ntfc_native_missed,
        null,
        context.getString(R.string.notification_native_missed_title),
        R.mipmap.notification_mtalk,
        context.getString(R.string.notification_native_missed_body),
        null,
        callLogIntent,
        true,
        NotificationPresentation.STANDARD,
        null,
        true,
        true,
        false,
        false,
        0,
        System.currentTimeMillis()
      )
    ;
    submitNotificationSafe(params);
  }
  /**
   * onHold chooses between the hold and interrupt body formats, and pstnNumber is inserted into
   * the chosen format.
   */
  public void setNativeTelephonyOverrideNotification(String pstnNumber, boolean onHold) throws Throwable {
    CommonUtils.enforceMainThread(getClass(), "setNativeTelephonyOverrideNotification");
    Context context = Application.getInstance();
    Intent callLogIntent = buildNotificationIntentSafe(NOTIFICATION_ID_NATIVE_TELEPHONY_OVERRIDE, false);
    String contentText =
      String.format(
        context.getString(
          onHold ? R.string.notification_native_override_body_format_hold : R.string.notification_native_override_body_format_interrupt
        ),
        pstnNumber
      )
    ;
    NotificationParams params =
      new NotificationParams(
        NOTIFICATION_ID_NATIVE_TELEPHONY_OVERRIDE,
        R.mipmap.ntfc_msg,
        null,
        context.getString(R.string.notification_native_override_title),
        R.mipmap.notification_mtalk,
        contentText,
        null,
        callLogIntent,
        true,
        NotificationPresentation.STANDARD,
        null,
        true,
        true,
        false,
        false,
        0,
        System.currentTimeMillis()
      )
    ;
    submitNotificationSafe(params);
  }
  /**
   * A BLACKLIST block type uses the blocked-caller title; any other block type uses the
   * network-blocked title. The call-log URI is set as data on the tap intent, and onReceive only
   * cancels id 10.
   */
  public void setBlockedCallNotification(CallInfo callInfo) throws Throwable {
    CommonUtils.enforceMainThread(getClass(), "setBlockedCallNotification");
    Context context = Application.getInstance();
    int titleId =
      callInfo.getBlockType() == BlockType.BLACKLIST ?
        R.string.notification_blocked_caller_title :
          R.string.notification_network_blocked_call_title
    ;
    Intent callLogIntent = buildNotificationIntentSafe(NOTIFICATION_ID_BLOCKED_CALL, false);
    callLogIntent.setData(ActivityDashboard.URI_CALL_LOG);
    NotificationParams params =
      new NotificationParams(
        NOTIFICATION_ID_BLOCKED_CALL,
        R.mipmap.ntfc_blocked_call,
        null,
        appendUriLabelIfNeeded(context.getString(titleId), callInfo),
        R.mipmap.notification_mtalk,
        callInfo.getDisplayName(),
        null,
        callLogIntent,
        true,
        NotificationPresentation.STANDARD,
        null,
        true,
        false,
        false,
        false,
        0,
        System.currentTimeMillis()
      )
    ;
    submitNotificationSafe(params);
  }
  /**
   * One id is reused, so each call replaces the previous missed-call notification. E.g. 3 unread
   * records give the aggregate title, a text formatted with 3, the current time and no thumbnail.
   * 1 or 0 unread shows the single call, with its thumbnail, display name and own timestamp, and a
   * badge only when the count is positive.
   */
  public void setMissedCallNotification(CallInfo callInfo) throws Throwable {
    CommonUtils.enforceMainThread(getClass(), "setMissedCallNotification");
    int unreadCallDetailRecords = CDRHandler.getInstance().getUnreadEvents();
    Context context = Application.getInstance();
    int notificationId = NOTIFICATION_ID_MISSED_CALLS;
    String contentTitle, contentText;
    long when;
    Bitmap contentIcon;
    Intent callLogIntent = buildNotificationIntentSafe(NOTIFICATION_ID_MISSED_CALLS, false);
    callLogIntent.setData(ActivityDashboard.URI_CALL_LOG);
    if (unreadCallDetailRecords > 1) {
      contentIcon = null;
      contentTitle = context.getString(R.string.notification_missed_calls_title);
      contentText = String.format(context.getString(R.string.notification_missed_calls_text_format), unreadCallDetailRecords);
      when = System.currentTimeMillis();
    }
    else {
      contentIcon = callInfo.getContactThumbnail();
      contentTitle = appendUriLabelIfNeeded(context.getString(R.string.notification_missed_call_title), callInfo);
      contentText = callInfo.getDisplayName();
      when = callInfo.getTimestamp();
    }
    NotificationParams params =
      new NotificationParams(
        notificationId,
        R.mipmap.ntfc_missed,
        contentIcon,
        contentTitle,
        R.mipmap.notification_mtalk,
        contentText,
        null,
        callLogIntent,
        true,
        NotificationPresentation.STANDARD,
        null,
        true,
        true,
        false,
        true,
        unreadCallDetailRecords,
        when
      )
    ;
    submitNotificationSafe(params);
  }
  /**
   * Cancels only the missed-calls id; the unread count lives in the CDR handler and is not touched
   * here.
   */
  public void clearMissedCallNotification() throws Throwable {
    CommonUtils.enforceMainThread(getClass(), "clearMissedCallNotification");
    cancelNotificationSafe(NOTIFICATION_ID_MISSED_CALLS);
  }

  /**
   * Uses the call's thumbnail and display name, timestamped now, with lights and tone. A tap opens
   * the call log URI via ActivityNotificationsReceiver.
   */
  public void setCallAnsweredElsewhereNotification(CallInfo callInfo) throws Throwable {
    CommonUtils.enforceMainThread(getClass(), "setCallAnsweredElsewhereNotification");
    Context context = Application.getInstance();
    Intent callLogIntent = buildNotificationIntentSafe(NOTIFICATION_ID_ANSWERED_ELSEWHERE, false);
    callLogIntent.setData(ActivityDashboard.URI_CALL_LOG);
    long when = System.currentTimeMillis();
    NotificationParams params =
      new NotificationParams(
        NOTIFICATION_ID_ANSWERED_ELSEWHERE,
        R.mipmap.ntfc_answered_elsewhere,
        callInfo.getContactThumbnail(),
        appendUriLabelIfNeeded(context.getString(R.string.notification_answered_elsewhere_title), callInfo),
        R.mipmap.notification_mtalk,
        callInfo.getDisplayName(),
        null,
        callLogIntent,
        true,
        NotificationPresentation.STANDARD,
        null,
        true,
        true,
        false,
        false,
        0,
        when
      )
    ;
    submitNotificationSafe(params);
  }
  /**
   * The only notification with bigText set, so its body can expand. A tap reaches onReceive with
   * id 11, which only cancels it.
   */
  public void setPingResponseNotification() throws Throwable {
    CommonUtils.enforceMainThread(getClass(), "setPingResponseNotification");
    Context context = Application.getInstance();
    Intent dashboardIntent = buildNotificationIntentSafe(NOTIFICATION_ID_PING_RESPONSE, false);
    NotificationParams params =
      new NotificationParams(
        NOTIFICATION_ID_PING_RESPONSE,
        R.mipmap.ntfc_msg,
        null,
        context.getString(R.string.notification_ping_response_title),
        R.mipmap.notification_mtalk,
        context.getString(R.string.notification_ping_response_body),
        null,
        dashboardIntent,
        true,
        NotificationPresentation.STANDARD,
        null,
        true,
        false,
        true,
        false,
        0,
        System.currentTimeMillis()
      )
    ;
    submitNotificationSafe(params);
  }
  /**
   * Names only the five fixed ids, for logs; every other value, including -1, gives
   * "NOTIFICATION_ID_UNKNOWN".
   */
  private String getNotificationDescriptionSafe(int notificationId) {
    String description;
    switch (notificationId) {
      case NOTIFICATION_ID_UPCOMING_CALL:
        description = "NOTIFICATION_ID_UPCOMING_CALL";
        break;
      case NOTIFICATION_ID_INCOMING_CALL:
        description = "NOTIFICATION_ID_INCOMING_CALL";
        break;
      case NOTIFICATION_ID_ONGOING_CALL:
        description = "NOTIFICATION_ID_ONGOING_CALL";
        break;
      case NOTIFICATION_ID_CONTACTS_SYNC_IN_PROGRESS:
        description = "NOTIFICATION_ID_CONTACTS_SYNC_IN_PROGRESS";
        break;
      case NOTIFICATION_ID_HANDLING_PING:
        description = "NOTIFICATION_ID_HANDLING_PING";
        break;
      default:
        description = "NOTIFICATION_ID_UNKNOWN";
        break;
    }
    return description;
  }
  /**
   * E.g. 3 gives true and 6 or -1 give false. The result decides delete-intent attachment and the
   * pre-26 priority table.
   */
  private boolean isFixedNotificationSafe(int notificationId) {
    return notificationId >= FIXED_NOTIFICATION_ID_FIRST_ID && notificationId <= FIXED_NOTIFICATION_ID_LAST_ID;
  }
}
