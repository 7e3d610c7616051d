/*
 * Android service base that holds at most one native telephony engine and forwards main-thread
 * calls to it as MessageId commands. Loading the class loads the native library and checks its
 * build version. engineDial and engineRetrieveIncomingCall create an engine only when none exists.
 * Hangup, engine lock and service destruction post a hangup and deinitialise that engine a second
 * later, or drop it at once if the post fails. Each engine change notifies, once, the listeners
 * registered for it.
 */
package it.rentaria.mtalk.iptelephony;

import android.content.Intent;
import android.os.Build;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.ApiLevel;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.bean.CallInfo;
import it.rentaria.mtalk.bean.PushEvent;
import it.rentaria.mtalk.protocol.CallManager;
import it.rentaria.mtalk.protocol.MtalkServiceHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * Native interface layer.<br>
 *
 */
public abstract class Service extends android.app.Service
{
   /**
    * Set once by the static initializer. It is true only when the library loaded and reported the
    * same build version as NativeLibraries.buildVersion().
    */
   private static boolean isNativeLibraryVersionOK;

   /**
    * One-shot listeners. setEngineSafe notifies them on the next engine change and then empties
    * the list.
    */
   private final List<EngineStatusListener> mListeners;
   /**
    * Current engine or null. While it is set, dialing and incoming-call retrieval refuse to create
    * another.
    */
   private Engine mEngine;

   /*
    * Static initializer
    */
   static
   {
      Logger.logd(null, ApiLevel.supports(21) ? String.format("SUPPORTED_ABIS(%s)", getSupportedAbis()) : String.format("CPU_ABI(%s),CPU_ABI2(%s)", Build.CPU_ABI, Build.CPU_ABI2));


      // With neither an ARM nor an x86 CPU, the library is not loaded and the version flag stays
      // false.
      if (!DeviceFeatures.hasCpuArm
          && !DeviceFeatures.hasCpuX86)
      {
         Logger.loge(null, "Unsupported CPU family");
         Service.isNativeLibraryVersionOK = false;
      }
      else
      {
         // Load the IPTelephony library
         NativeLibrariesManager.loadIPTelephonyLibrary();
         initialize();
      }

      Logger.logd(null, String.format("Service:isNativeLibraryVersionOK(%s)", isNativeLibraryVersionOK ? String.format("true(%s)", buildVersion()) : "false"));
   }

   private static Object[] getSupportedAbis()
   {
      return Build.SUPPORTED_ABIS;
   }

   private static void initialize()
   {
      try
      {
         // Ensure java and native code version matches
         long clsNativeLibVersion = NativeLibraries.buildVersion();
         // If the library failed to load, this native call throws UnsatisfiedLinkError. That is an
         // Error, so the second catch below sets the flag to false.
         long loadedNativeLibVersion = Service.buildVersion();
         Service.isNativeLibraryVersionOK = loadedNativeLibVersion == clsNativeLibVersion;

         if (!Service.isNativeLibraryVersionOK)
         {
            Logger.loge(null, "Service:unexpected native lib version=>loadedNativeLibVersion(%d),expectedNativeLibVersion(%d)", loadedNativeLibVersion, clsNativeLibVersion);
         }
      }
      catch (Exception ex)
      {
         Service.isNativeLibraryVersionOK = false;
         Logger.loge(null, "Service:error getting loadedNativeLibVersion:%s", StackTraceUtil.printStackTrace(ex));
      }
      catch (Error err)
      {
         Service.isNativeLibraryVersionOK = false;
         Logger.loge(null, "Service:error getting loadedNativeLibVersion:%s", String.valueOf(err));
      }
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      Logger.logd(this, "onCreate():pid(%s),tid(%s)", android.os.Process.myPid(), android.os.Process.myTid());
      init();
   }

   @Override
   public void onDestroy()
   {
      super.onDestroy();
      Logger.logd(this, "onDestroy()");
      deInit();
   }

   @Override
   public void onTaskRemoved(Intent rootIntent)
   {
      try
      {
         MtalkServiceHandler.getInstance().start("Service.onTaskRemoved", "ACTION_BACKGROUND", null);
      }
      catch (Throwable th)
      {
      }
   }

   public Service()
   {
      mListeners = new ArrayList<Service.EngineStatusListener>();
   }

   private void init()
   {
   }

   private void deInit()
   {
      try
      {
         RingtoneHandler.getInstance().stop();
      }
      catch (Throwable th)
      {
      }

      // Listeners are cleared before the engine is torn down, so none of them hears about the
      // engine going away on destroy.
      mListeners.clear();
      deInitEngineSafe("deInit", false);
   }

   private void doDeInitEngineSafe(String cause)
   {
      Logger.logd(this, "deInitEngineSafe(%s)", cause);

      // Hangup net calls
      if (postCommand(MessageId.ENGINE_COMMAND_HANGUP, null))
      {
         // This path leaves mEngine set. Only setEngineSafe clears it, for example from
         // onEngineShutdown for the matching engine.
         final Engine engine = mEngine;
         /*
          * Wait allowing engine to perform thread deinit handling (do this On Main Thread!):
          */
         Application.getInstance().getMainThreadHandler().postDelayed(new Runnable()
         {
            @Override
            public void run()
            {
               try
               {
                  // Only the engine this hangup was posted for, and only while it is still the
                  // current one.
                  if (mEngine == engine)
                     engine.deInit();
               }
               catch (Throwable e)
               {
               }
            }
         }, 1000);
      }
      else
      {
         setEngineSafe(null);
      }
   }

   private void deInitEngineSafe(final String cause, boolean bWait)
   {
      if (bWait)
      {
         // A zero delay still defers the teardown to a later turn of the main loop, after the
         // caller has returned.
         Application.getInstance().getMainThreadHandler().postDelayed(new Runnable()
         {
            @Override
            public void run()
            {
               doDeInitEngineSafe(cause);
            }
         }, 0);
      }
      else
         doDeInitEngineSafe(cause);
   }

   public interface EngineStatusListener
   {
      public void onEngineStatusChanged(boolean isNull);
   }

   /**
    * Register an EngineStatusListener to be warned when next engine status change will happen
    *
    */
   public void registerListenerForNextEngineStatusChange(EngineStatusListener listener) throws Throwable
   {
      CommonUtils.enforceMainThread(getClass(), "registerListenerForNextEngineStatusChange");

      // A listener that is already present is not added twice, so it is notified only once.
      if (!mListeners.contains(listener))
      {
         mListeners.add(listener);
      }
   }

   /**
    * Unregister an EngineStatusListener
    *
    */
   public void unregisterListenerForNextEngineStatusChange(EngineStatusListener listener) throws Throwable
   {
      CommonUtils.enforceMainThread(getClass(), "unregisterListenerForNextEngineStatusChange");

      mListeners.remove(listener);
   }

   /**
    * Set new engine instance
    *
    * @param engine
    */
   private void setEngineSafe(Engine engine)
   {
      mEngine = engine;
      // Each registered listener is notified once and then removed
      List<EngineStatusListener> listeners = new ArrayList<EngineStatusListener>(mListeners);
      // Clearing before the loop lets a listener register again inside its callback and be told of
      // the following change, without being called again in this loop.
      mListeners.clear();
      for (EngineStatusListener listener : listeners)
      {
         listener.onEngineStatusChanged(mEngine == null);
      }
   }

   /**
    * Launch outgoing call
    *
    * @throws Throwable
    */
   public boolean engineDial(CallInfo callInfo) throws Throwable
   {
      CommonUtils.enforceMainThread(getClass(), "engineDial");

      // Only one engine may exist, so a call placed during another one is refused and returns
      // false.
      if (mEngine != null)
      {
         Logger.loge(this, "engineDial():unexpected engine not null!");
         return false;
      }

      setEngineSafe(new Engine(new EngineOutgoingCallParams(callInfo)));
      return true;
   }

   /**
    * Launch incoming call
    *
    * @param pushEvent
    * @return
    * @throws Throwable
    */
   public boolean engineRetrieveIncomingCall(PushEvent pushEvent) throws Throwable
   {
      CommonUtils.enforceMainThread(getClass(), "engineRetrieveIncomingCall");

      if (mEngine != null)
      {
         Logger.loge(this, "engineDial():unexpected engine not null!");
         return false;
      }
      setEngineSafe(new Engine(new EngineIncomingCallParams(pushEvent)));
      return true;
   }

   public void engineHangUp() throws Throwable
   {
      CommonUtils.enforceMainThread(getClass(), "engineHangUp");

      if (mEngine == null)
      {
         Logger.loge(this, "engineDial():unexpected engine null!");
         return;
      }
      deInitEngineSafe("engineHangUp", true);
   }

   public void engineAnswer() throws Throwable
   {
      CommonUtils.enforceMainThread(getClass(), "engineAnswer");
      postCommand(MessageId.ENGINE_COMMAND_ANSWER, null);
   }

   public void engineUnregister() throws Throwable
   {
      CommonUtils.enforceMainThread(getClass(), "engineUnregister");
      postCommand(MessageId.ENGINE_COMMAND_UNREGISTER, null);
   }

   public void engineSetHold(boolean bHold) throws Throwable
   {
      CommonUtils.enforceMainThread(getClass(), "engineSetHold");
      postCommand(MessageId.ENGINE_COMMAND_SET_HOLD, bHold);
   }

   public void engineAckIncomingCall(int cid) throws Throwable
   {
      CommonUtils.enforceMainThread(getClass(), "engineAckIncomingCall");
      postCommand(MessageId.ENGINE_COMMAND_ACK_INCOMING_CALL, cid);
   }

   public void engineNotifyCallAudioRoutingChanged(AudioRoutingStatus audioRoutingStatus) throws Throwable
   {
      CommonUtils.enforceMainThread(getClass(), "engineNotifyCallAudioRoutingChanged");
      postCommand(MessageId.ENGINE_NOTIFY_CALL_AUDIO_ROUTING_CHANGED, audioRoutingStatus);
   }

   public void engineSetMute(boolean bMute) throws Throwable
   {
      CommonUtils.enforceMainThread(getClass(), "engineSetMute");
      postCommand(MessageId.ENGINE_COMMAND_SET_MUTE, bMute);
   }

   public void engineSendDtmf(char chDigit) throws Throwable
   {
      CommonUtils.enforceMainThread(getClass(), "engineSendDtmf");
      postCommand(MessageId.ENGINE_COMMAND_SEND_DTMF, chDigit);
   }

   /**
    * Post a command to the IPTelephony engine (use this to post command to the engine)
    *
    * @param what
    * @param object
    * @return
    */
   private boolean postCommand(MessageId what, Object object)
   {
      boolean bRet = false;

      // Returns false when there is no engine; otherwise it returns what the engine's
      // executeCommand reports.
      if (mEngine != null)
         bRet = mEngine.executeCommand(what, object);
      else
         Logger.loge(this, "postCommand(%s):unexpected NULL engine!", what);

      return bRet;
   }

   /**
    * Post a callback to the IPTelephony engine
    *
    * @param what
    * @param object
    * @return
    */
   protected boolean postCallback(MessageId what, Object object)
   {
      boolean bRet = false;

      if (mEngine != null)
         bRet = mEngine.executeCallback(what, object);
      else
         Logger.loge(this, "postCallback(%s):unexpected NULL engine!", what);

      return bRet;
   }

   /*
    * Native to java
    */

   /**
    * Engine locked handling
    *
    * @param lockIdentifier
    * @throws Throwable
    */
   public void onEngineLocked(String lockIdentifier) throws Throwable
   {
      // Checked by hand here, throwing IllegalAccessException off the main thread, instead of
      // through enforceMainThread.
      if (!CommonUtils.isCurrentThreadMain())
      {
         throw new IllegalAccessException("Unable to invoke onEngineInit out of main thread!");
      }

      Logger.loge(this, "onEngineLocked(%s)", lockIdentifier);
      CallManager.getInstance().onEngineLocked();

      // The teardown is deferred, so the CallManager handling above completes before the hangup is
      // posted.
      deInitEngineSafe("onEngineInit", true);
   }

   /**
    * Engine terminated itself dealloc handling.
    *
    * @param cause
    * @throws Throwable
    */
   public void onEngineShutdown(int hEngineNative, final String cause) throws Throwable
   {
      // hEngineNative is compared with the current engine's hashCode, so a shutdown report that
      // does not match the current engine leaves mEngine unchanged.
      if (mEngine == null || (mEngine.hashCode() != hEngineNative))
      {
         // There is no engine or it is not the one being terminated
         return;
      }

      Logger.logd(this, "onEngineShutdown(%s)", cause);
      setEngineSafe(null);
   }

   /**
    * Get total engine build version
    *
    * @return
    */
   private static native long buildVersion();
}
