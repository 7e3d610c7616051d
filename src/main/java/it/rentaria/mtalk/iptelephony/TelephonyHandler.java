/*
 * Tracks whether a call on the device's own telephony is in progress. The singleton registers
 * itself for call-state changes when it is created and stores busy for any state that is not idle.
 * On each busy update it tells CallManager, asking for ringback only while the native call is
 * ringing. isTelephonyBusy() reads that flag on the main thread, and the class also exposes the
 * network operator and a hangup of the native call.
 */
package it.rentaria.mtalk.iptelephony;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.PlatformUtils;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.protocol.CallManager;

public class TelephonyHandler extends PhoneStateListener
{
   private static final String mInternalTelephonyClassName = "com.android.internal.telephony.ITelephony";
   private static final String mInternalServiceManagerClassName = "android.os.ServiceManager";
   private static final String mInternalServiceManagerNativeClassName = "android.os.ServiceManagerNative";

   private boolean mTelephonyBusy;
   /**
    * When set, the next isTelephonyBusy() call reports false once and clears the flag.
    */
   private boolean mTelephonyBusyMask;
   private TelephonyManager mTelephonyManager;

   private static class SingletonHolder
   {
      public static final TelephonyHandler INSTANCE = new TelephonyHandler();
   }

   /**
    * Returns singleton instance
    */
   public static TelephonyHandler getInstance()
   {
      return SingletonHolder.INSTANCE;
   }

   private TelephonyHandler()
   {
      mTelephonyBusy = false;
      mTelephonyBusyMask = false;
      mTelephonyManager = (TelephonyManager) Application.getInstance().getSystemService(Context.TELEPHONY_SERVICE);

      /* listen for native call state changes when the device supports telephony */
      if (mTelephonyManager != null)
      {
         try
         {
            mTelephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
         }
         catch (Throwable th)
         {
            Logger.loge(this, "init():%s", StackTraceUtil.printStackTrace(th));
         }
      }
      else
      {
         // Without a TelephonyManager the state is recorded as idle, so isTelephonyBusy() reports
         // false.
         updateTelephonyStatusSafe(TelephonyManager.CALL_STATE_IDLE);
      }
   }

   public String getCurrentOperator()
   {
      if (mTelephonyManager == null)
      {
         return null;
      }
      return mTelephonyManager.getNetworkOperator();
   }

   public String getCurrentOperatorName()
   {
      if (mTelephonyManager == null)
      {
         return null;
      }
      return mTelephonyManager.getNetworkOperatorName();
   }

   @Override
   public void onCallStateChanged(int state, String incomingNumber)
   {
      updateTelephonyStatusSafe(state);
   }

   public boolean isTelephonyBusy() throws Throwable
   {
      CommonUtils.enforceMainThread(getClass(), "isTelephonyBusy");

      // The mask wins over the real state for exactly one query.
      if (mTelephonyBusyMask)
      {
         mTelephonyBusyMask = false;
         return false;
      }
      else
         return mTelephonyBusy;
   }

   /**
    * Hangup native telephony call.
    *
    */
   public boolean hangupNativeTelephony() throws Throwable
   {
      CommonUtils.enforceMainThread(getClass(), "hangupNativeTelephony");

      try
      {
         return PlatformUtils.hangupTelephonyCall();
      }
      catch (Throwable th)
      {
         Logger.loge(this, "hangupNativeTelephony():%s", StackTraceUtil.printStackTrace(th));
      }

      return false;
   }

   private void updateTelephonyStatusSafe(int state)
   {
      try
      {
         // RINGING and OFFHOOK both count as busy; only IDLE clears the flag.
         mTelephonyBusy = state != TelephonyManager.CALL_STATE_IDLE;

         Logger.logd(this, "updateTelephonyStatus():state(%d),mTelephonyBusy(%b)", state, mTelephonyBusy);

         // Ringback is requested for a native call that is still ringing, not for one already off
         // hook.
         boolean shouldRingback = state == TelephonyManager.CALL_STATE_RINGING;
         // A return to idle sends nothing to CallManager.
         if (mTelephonyBusy)
         {
            // Notify CallManager of the native telephony call
            CallManager.getInstance().onNativeTelephonyCall(shouldRingback);
         }
      }
      catch (Throwable th)
      {
         Logger.loge(this, "updateTelephonyStatus():%s", StackTraceUtil.printStackTrace(th));
      }
   }
}
