/*
 * Plays the incoming-call alert for the current call. start() acquires a wake lock that turns the
 * screen on, plays the ringtone chosen in the call target's preferences, starts vibration and then
 * arms an inner monitor. The monitor watches for a power-key press or a face-down flip and posts
 * muteRingtone() to the main thread. muteRingtone() stops the ringtone, its restart timer, the
 * monitor and vibration, and stop() also releases the wake lock. The public methods must run on
 * the main thread; the pre-API-28 restart timer touches the ringtone from its own thread, under
 * the lock on this object.
 */
package it.rentaria.mtalk.iptelephony;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.ApiLevel;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.FlipDetector;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.commons.utils.VibratorUtils;
import it.rentaria.mtalk.bean.UriPreferences;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.protocol.CallManager;
import it.rentaria.mtalk.protocol.PowerHandler;
import it.rentaria.mtalk.receiver.ScreenEventsReceiver;
import it.rentaria.mtalk.utils.MtalkUtils;

import java.util.Timer;
import java.util.TimerTask;

public class RingtoneHandler
{
   /**
    * Ringtone being played, or null. The restart timer thread reads it too, so it is stopped and
    * cleared under the lock on this object.
    */
   private Ringtone mRingtone;
   /**
    * Created only below API 28, where Ringtone cannot loop. muteRingtone cancels it and sets it to
    * null.
    */
   private Timer mRingtoneTimer;
   private final RingtoneMuteMonitor mRingtoneMuteMonitor;
   /**
    * Not reference counted, so the single release in stop() frees it however often it was
    * acquired.
    */
   private PowerManager.WakeLock mFullWakeLock;

   /**
    * Holder idiom: the instance is built on the first getInstance() call, and class initialization
    * makes that construction thread-safe.
    */
   private static class SingletonHolder
   {
      public static final RingtoneHandler INSTANCE = new RingtoneHandler();
   }

   /**
    * Returns singleton instance
    */
   public static RingtoneHandler getInstance()
   {
      return SingletonHolder.INSTANCE;
   }

   /**
    * Mutes the ringtone when the power key is pressed or the device is flipped face down.
    *
    */
   private class RingtoneMuteMonitor implements FlipDetector.FlipDetectorListener, ScreenEventsReceiver.ScreenEventsListener
   {
      private FlipDetector mFlipDetector;
      /**
       * True between start() and stop(). Screen and flip callbacks that arrive outside that window
       * are ignored.
       */
      private boolean mStarted;
      /**
       * Limits doMute to one posted mute per start(), which resets it.
       */
      private boolean mMuted;

      private RingtoneMuteMonitor()
      {
         mStarted = false;
         mMuted = false;
         mFlipDetector = null;
      }

      /**
       * Start power monitors
       *
       */
      public void start()
      {
         try
         {
            // Repeated start() calls do nothing until stop() has run.
            if (mStarted)
               return;

            // Monitor powerKey presses
            if (ApplicationConfig.getInstance().getSoundsPowerKeyDetection())
            {
               try
               {
                  ScreenEventsReceiver.getInstance().registerListener(this);
               }
               catch (Throwable th)
               {
               }
            }

            // Monitor facedown/flip
            if (ApplicationConfig.getInstance().getSoundsFaceDownDetection())
            {
               mFlipDetector = new FlipDetector();
               mFlipDetector.start(Application.getInstance(), this);
            }

            Logger.logd(this, "start()");
         }
         catch (Exception ex)
         {
            Logger.loge(this, "start():%s", StackTraceUtil.printStackTrace(ex));
         }

         // Set even when the setup above threw, so mStarted records that start() ran, not that
         // every detector is active.
         mStarted = true;
         mMuted = false;
      }

      /**
       * Stop power monitors
       *
       */
      public void stop()
      {
         try
         {
            if (!mStarted)
               return;

            // Unregisters even when the power-key option kept the listener from being registered.
            ScreenEventsReceiver.getInstance().unregisterListener(this);
            if (mFlipDetector != null)
            {
               mFlipDetector.stop();
            }
            mFlipDetector = null;
            Logger.logd(this, "stop()");
         }
         catch (Throwable th)
         {
            Logger.loge(this, "stop():%s", StackTraceUtil.printStackTrace(th));
         }

         mStarted = false;
      }

      /**
       * Deinitialize object deallocating all resources
       *
       */
      public void deInit()
      {
         stop();
      }

      @Override
      public void onScreenStatusChanged(boolean bScreenOn, boolean bPrecScreenOn, boolean bUserPresent, long lBroadcastTimestamp_ms)
      {
         if (!mStarted)
            return;

         if (mMuted)
            return;

         Logger.logd(this, "onScreenStatusChanged():screenOn(%b),wasScreenOn(%b),userPresent(%b)", bScreenOn, bPrecScreenOn, bUserPresent);

         // Example: a screen-off broadcast stamped at 10000 ms and read at 11600 ms gives 1600 ms,
         // which is at least 1500. With the screen going from on to off, that counts as a
         // power-button press. Read at 10800 ms, the 800 ms gap does not count.
         long lTimeSinceBroadcast_ms = SystemClock.elapsedRealtime() - lBroadcastTimestamp_ms;
         boolean bPowerButtonDetected = !bScreenOn && bPrecScreenOn && lTimeSinceBroadcast_ms >= 1500;

         if (bPowerButtonDetected)
         {
            Logger.logd(this, "onScreenStatusChanged():powerButtonDetected=> calling doMute()");
            doMute();
         }

      }

      @Override
      public void onDeviceFlipped()
      {
         if (!mStarted)
            return;

         if (mMuted)
            return;

         Logger.logd(this, "onDeviceFlipped()=> calling doMute()");
         doMute();
      }

      /**
       * Mute ringtone
       *
       */
      private void doMute()
      {
         try
         {
            // Ensure mute is done once
            if (mMuted)
               return;

            // muteRingtone enforces the main thread, so the call is posted there instead of being
            // made from this callback.
            Application.getInstance().getMainThreadHandler().post(new Runnable()
            {

               @Override
               public void run()
               {
                  try
                  {
                     RingtoneHandler.this.muteRingtone("RingtoneMuteMonitor.doMute()");
                  }
                  catch (Throwable th)
                  {
                  }
               }
            });

            // Set only after a successful post, so a flip and a power-key press together queue a
            // single mute. If post throws, the flag stays false.
            mMuted = true;
         }
         catch (Throwable th)
         {
         }

      }

   }

   /**
    * Construct object
    *
    */
   private RingtoneHandler()
   {
      // One monitor is created here and reused across every ringing session.
      mRingtoneMuteMonitor = new RingtoneMuteMonitor();
   }

   /**
    * Immediately mute any ringtone.<br>
    * Must be called in the main thread.
    *
    * @param cause
    * @throws Throwable
    */
   public void muteRingtone(String cause) throws Throwable
   {
      CommonUtils.enforceMainThread(getClass(), "muteRingtone");

      try
      {
         // Cancelled first, so the restart task gets no further run in which it could replay the
         // ringtone.
         if (mRingtoneTimer != null)
         {
            mRingtoneTimer.cancel();
            mRingtoneTimer = null;
         }

         if (mRingtone != null)
         {
            Logger.logd(this, "muteRingtone(%s):isPlaying(%b)", cause, mRingtone.isPlaying());

            // Same lock as the restart task, so that task never finds a stopped ringtone still
            // referenced.
            synchronized (this)
            {
               mRingtone.stop();
               mRingtone = null;
            }
         }
         else
         {
            Logger.logd(this, "muteRingtone(%s):isPlaying(false)", cause);
         }
      }
      catch (Throwable th)
      {
      }

      // Runs even if stopping the ringtone threw. It also clears the monitor's started flag, so
      // later flips or key presses are ignored until the next start().
      if (mRingtoneMuteMonitor != null)
         mRingtoneMuteMonitor.stop();

      VibratorUtils.vibrateStop();
   }

   /**
    * Release all resources
    *
    * @throws Throwable
    */
   public void stop() throws Throwable
   {
      CommonUtils.enforceMainThread(getClass(), "stop");

      muteRingtone("RingtoneHandler.stop()");
      PowerHandler.releaseWakeLock(mFullWakeLock);
      mFullWakeLock = null;
   }

   /**
    * Play ringtone and vibrate start
    *
    * @throws Throwable
    */
   public void start() throws Throwable
   {
      CommonUtils.enforceMainThread(getClass(), "start");

      // Every start first tears down the previous alert, so back-to-back start() calls do not
      // stack ringtones, timers or wake locks.
      stop();

      try
      {
         /*
          * Acquire a wake lock that also wakes the device up while ringing.
          */
         mFullWakeLock = PowerHandler.createWakeLock(PowerManager.FULL_WAKE_LOCK
             | PowerManager.ACQUIRE_CAUSES_WAKEUP
             | PowerManager.ON_AFTER_RELEASE, getClass().getName() + "_fullWakeLock");
         // With reference counting off, the release in stop() frees the lock in one call.
         mFullWakeLock.setReferenceCounted(false);
         PowerHandler.acquireWakeLock(mFullWakeLock);

         Context context = Application.getInstance().getApplicationContext();
         // The URI comes from the preferences of the current call's target. A null URI means no
         // ringtone is played, and only vibration applies if it is enabled.
         Uri ringtoneUri = new UriPreferences(CallManager.getInstance().getCurrentCall().getTargetUri()).getRingtone();
         boolean shouldPlayRingtone = ringtoneUri != null;
         boolean shouldVibrate = MtalkUtils.shouldVibrate(context);
         // Becomes true only when a ringtone actually started playing or vibration began, so a
         // silent, still alert never arms the mute monitor.
         boolean bFireMuteRingtoneMonitor = false;

         Logger.logd(this, "start():shouldPlayRingtone(%b),shouldVibrate(%b)", shouldPlayRingtone, shouldVibrate);

         if (shouldPlayRingtone)
         {
            mRingtone = RingtoneManager.getRingtone(context, ringtoneUri);

            try
            {
               if (mRingtone != null)
               {
                  Logger.logd(this, "start():got ringtone for ringtoneUri(%s)", ringtoneUri);

                  if (ApiLevel.supports(28))
                     mRingtone.setLooping(true);

                  mRingtone.play();
                  Logger.logd(this, "start():playing(%b)...", mRingtone.isPlaying());
                  bFireMuteRingtoneMonitor = true;

                  /*
                   * Before API 28 looping is not available, so a timer restarts the ringtone when it stops.
                   */
                  if (ApiLevel.doesNotSupport(28))
                  {
                     mRingtoneTimer = new Timer();
                     // After a 300 ms delay, the task runs every 300 ms on the Timer's own thread
                     // and replays the ringtone once it has stopped, which stands in for looping.
                     mRingtoneTimer.scheduleAtFixedRate(new TimerTask()
                     {
                        @Override
                        public void run()
                        {
                           try
                           {
                              // Same lock as muteRingtone, so a ringtone cleared there is never
                              // replayed here.
                              synchronized (RingtoneHandler.this)
                              {
                                 if (mRingtone != null && !mRingtone.isPlaying())
                                 {
                                    Logger.logd(this, "run():ringtone restart forced");
                                    mRingtone.play();
                                 }
                              }
                           }
                           catch (Throwable th)
                           {
                           }
                        }
                     }, 300, 300);
                  }
               }
               else
               {
                  Logger.loge(this, "start():unable get ringtone for ringtoneUri(%s)", ringtoneUri);
               }
            }
            catch (Throwable th)
            {
               Logger.loge(this, "start():%s", StackTraceUtil.printStackTrace(th));
            }
         }

         if (shouldVibrate)
         {
            Logger.logd(this, "start():vibrating...");
            VibratorUtils.vibrateStart(VibratorUtils.PATTERN_HANDLED_INCOMING_CALL, 2);

            bFireMuteRingtoneMonitor = true;
         }

         // Nothing is armed when neither sound nor vibration started.
         if (bFireMuteRingtoneMonitor)
            mRingtoneMuteMonitor.start();
      }
      catch (Exception ex)
      {
         Logger.loge(this, "start():%s", StackTraceUtil.printStackTrace(ex));
      }
   }
}
