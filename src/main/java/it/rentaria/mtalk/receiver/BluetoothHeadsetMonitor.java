/*
 * Tracks whether a Bluetooth headset that is not a wrist watch is connected and whether SCO audio
 * is up, and reports changes to the in-call handler. A single instance registers itself as a
 * broadcast receiver. Adapter-off and ACL disconnect events clear the connected flag at once. ACL
 * connect events instead start a chain of delayed checks on the main thread, each covered by a
 * timed wake lock, because the headset profile may list the device only some time after the link
 * comes up. Presence is queried through the HEADSET profile proxy, or by reflection on older API
 * levels, and that proxy must be bound before any check can find a headset.
 */
package it.rentaria.mtalk.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.PowerManager;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.ApiLevel;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.activity.ActivityCall;
import it.rentaria.mtalk.bean.ActivityRequestCode;
import it.rentaria.mtalk.bean.CallInfo;
import it.rentaria.mtalk.iptelephony.AudioRoutingStatus;
import it.rentaria.mtalk.iptelephony.InCallHandler;
import it.rentaria.mtalk.protocol.CallManager;
import it.rentaria.mtalk.protocol.MtalkService;
import it.rentaria.mtalk.protocol.PermissionsManager;
import it.rentaria.mtalk.protocol.PowerHandler;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Helper class to encapsulate Bluetooth headset handling logic.
 * Detect the bluetooth headset connection events.
 */
public class BluetoothHeadsetMonitor extends BroadcastReceiver
{
	/**
	 * True from API 11, which selects the BluetoothProfile proxy path; below that the headset
	 * class is reached by reflection and mIsConnected is used instead.
	 */
	private static final boolean                           mHasBluetoothHeadsetAPI                    = ApiLevel.supports (11);
	
	public static int                                      BT_SAMPLE_RATE_HZ                          				 = 8000;
	public static int                                      SAMPLE_RATE_SWITHING_DELAY_MS                             = 1000;
	/**
	 * Delay before the first check after an ACL connect; every later retry waits
	 * HEADSET_CONNECTION_CHECK_INTERVAL_2_MS instead.
	 */
	private static int                                     HEADSET_CONNECTION_CHECK_INTERVAL_1_MS                   = 700;
	private static int                                     HEADSET_CONNECTION_CHECK_INTERVAL_2_MS                   = 300;
	public static int                                      ASYNC_LOUDSPEAKER_ACTIVATION_DELAY_MS      				 = 500;
	public static int                                      UI_BLUETOOTH_ACTIVATOR_BLINKER_INTERVAL_MS 				 = 200;
	public static int                                      BT_REROUTING_ATTEMPT_AFTER_TELEPHONY_INTERRUPTION_MS   	 = 2000;
		
	private boolean                                        mIsHeadsetConnected                        = false;
	private boolean                                        mIsScoAudioConnected                       = false;
	/**
	 * Holds either a BluetoothProfile (API 11+) or a reflectively built BluetoothHeadset; it stays
	 * null until the profile service binds, and checks report no headset while it is null.
	 */
	private Object                                         mBluetoothHeadsetProxy;
	private BluetoothAdapter                               mBluetoothAdapter;
	private Method                                         mIsConnected;
	private PowerManager.WakeLock                          mWakeLock;
	private Runnable                                       mUpdateConnectionStatusTask;
	/**
	 * Last event passed to updateConnectionStatusSafe; its ordinal decides which attempt
	 * retryConnectionCheckSafe schedules next.
	 */
	private ACLConnectionEvent                             mLastACLEvent                              = ACLConnectionEvent.UNKNOWN;
	/**
	 * While true, SCO broadcasts are ignored; handleTelephonyInterruption sets it and a delayed
	 * main-thread task clears it.
	 */
	private boolean                                        mIsHandlingTelephonyInterrupt              = false;
	
	public BluetoothHeadsetMonitor()
	{
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter ();
		
		// Without an adapter the constructor stops here: no wake lock, task or receiver is set up,
		// and isHeadsetSupported returns false.
		if (mBluetoothAdapter == null)
		{
			Logger.loge (this, "initialize():device does not support BLUETOOTH");
			return;
		}
		
		mWakeLock = PowerHandler.createWakeLock (PowerManager.PARTIAL_WAKE_LOCK, getClass ().getName () + "_mPartialWakeLock");
		// Not reference counted, so one release undoes any number of timed acquires when a check
		// is rescheduled.
		mWakeLock.setReferenceCounted (false);
		// The same Runnable instance is both posted and removed, which is what lets
		// removeCallbacks cancel a pending check.
		mUpdateConnectionStatusTask = this::doUpdateConnectionStatusSafe;
		
		try
		{
			// Binding the profile proxy needs the Bluetooth permissions; if they are not yet
			// granted, onNeedfulPermissionsGot does the binding later.
			if (PermissionsManager.isPermissionsGroupGranted (ActivityRequestCode.PermissionsBluetooth.ordinal ()) == true)
				setInitialConnectionStatusSafe ();
		}
		catch (Throwable excp)
		{
			Logger.loge (this, "initialize():%s", StackTraceUtil.printStackTrace (excp));
		}
		
		try
		{
			IntentFilter filter = new IntentFilter ();
			filter.addAction (BluetoothAdapter.ACTION_STATE_CHANGED);
			filter.addAction (BluetoothDevice.ACTION_ACL_CONNECTED);
			filter.addAction (BluetoothDevice.ACTION_ACL_DISCONNECTED);
			// The same helper is used in onReceive, so the registered SCO action and the matched
			// one always agree.
			filter.addAction (getSCOAudioUpdateIntentActionSafe ());
			filter.addAction (Intent.ACTION_NEW_OUTGOING_CALL);
			filter.setPriority (999);
			Application.getInstance ().registerReceiver (this, filter);
		}
		catch (Throwable excp)
		{
			Logger.loge (this, "initialize():%s", StackTraceUtil.printStackTrace (excp));
		}
		
		Logger.logd (this, "initialize():isHeadsetConnected(%b)",isHeadsetConnected ());
	}
	
	/**
	 * Order matters: a retry steps to the constant at ordinal + 1, so the attempt constants must
	 * stay contiguous between CONNECTED_ATTEMPT_1 and CONNECTED_ATTEMPT_LAST.
	 */
	private enum ACLConnectionEvent
	{
		UNKNOWN,
		
		CONNECTED_ATTEMPT_1,
		CONNECTED_ATTEMPT_2,
		CONNECTED_ATTEMPT_3,
		CONNECTED_ATTEMPT_4,
		CONNECTED_ATTEMPT_5,
		CONNECTED_ATTEMPT_6,
		CONNECTED_ATTEMPT_7,
		CONNECTED_ATTEMPT_8,
		CONNECTED_ATTEMPT_9,
		CONNECTED_ATTEMPT_10,
		CONNECTED_ATTEMPT_11,
		CONNECTED_ATTEMPT_12,
		CONNECTED_ATTEMPT_13,
		CONNECTED_ATTEMPT_14,
		CONNECTED_ATTEMPT_15,
		CONNECTED_ATTEMPT_16,
		CONNECTED_ATTEMPT_17,
		CONNECTED_ATTEMPT_18,
		CONNECTED_ATTEMPT_19,
		CONNECTED_ATTEMPT_20,
		
		CONNECTED_ATTEMPT_LAST,
		
		DISCONNECTED
	}
	
	/**
	 * Holder idiom: the instance, and with it the receiver registration, is created on the first
	 * getInstance call.
	 */
	private static class SingletonHolder
	{
		public static final BluetoothHeadsetMonitor INSTANCE = new BluetoothHeadsetMonitor ();
	}
	
	public static BluetoothHeadsetMonitor getInstance ()
	{
		return SingletonHolder.INSTANCE;
	}
	
	public boolean isHeadsetSupported ()
	{
		return mBluetoothAdapter != null;
	}
	
	/**
	 * Only a false cached value is rechecked; true stays until a disconnect, adapter off or
	 * shutdown sets it false, so a headset seen once is reported without asking the proxy again.
	 */
	public boolean isHeadsetConnected ()
	{
		if (mIsHeadsetConnected == false)
			mIsHeadsetConnected = checkForHeadsetConnectionSafe ();
		
		return mIsHeadsetConnected;
	}
	
	public void onNeedfulPermissionsGot ()
	{
		try
		{
			setInitialConnectionStatusSafe ();
		}
		catch (Throwable excp)
		{
			Logger.loge (this, "onNeedfulPermissionsGot():%s", StackTraceUtil.printStackTrace (excp));
		}
	}
	
	/**
	 * Connected alone is not enough; SCO audio must also be up, and only SCO broadcasts or a
	 * telephony interruption change that flag.
	 */
	public boolean isHeadsetReady ()
	{
		return mIsHeadsetConnected && mIsScoAudioConnected;
	}
	
	/**
	 * Listeners are notified only on a real change, so repeated checks with the same result stay
	 * silent.
	 */
	private void setHeadsetConnectedSafe (boolean isConnected)
	{
		Logger.logd (this, "setHeadsetConnectedSafe(%b)", isConnected);
		boolean wasHeadsetConnected = mIsHeadsetConnected;
		boolean isChanged = wasHeadsetConnected != isConnected;
		mIsHeadsetConnected = isConnected;
		
		if (isChanged == true)
		{
			Logger.logd (this, "setHeadsetConnectedSafe(): %b => %b", wasHeadsetConnected, mIsHeadsetConnected);
			onHeadsetConnectionStatusChangeSafe ();
		}
	}
	
	/**
	 * Example: handleTelephonyInterruption passes DISCONNECTED with true; the flag is set before
	 * onSCOAudioChangedSafe reads it, so that call takes the interruption branch, and later SCO
	 * broadcasts are skipped until the delayed reset runs.
	 */
	private void handleSCOAudioStateChangedSafe (int newSCOAudioState, boolean fromTelephonyInterruption)
	{
		Logger.logd (this, "handleSCOAudioStateChangedSafe():newScoAudioState(%s),fromTelephonyInterruption(%b)", BluetoothHeadsetMonitor.getSCOAudioStateDescription (newSCOAudioState), fromTelephonyInterruption);
		
		if (mIsHandlingTelephonyInterrupt == true)
		{
			Logger.logd (this, "handleSCOAudioStateChangedSafe():skipped due to mIsHandlingTelephonyInterrupt");
			return;
		}
		
		if (fromTelephonyInterruption == true)
			mIsHandlingTelephonyInterrupt = true;
		
		boolean wasScoAudioConnected = mIsScoAudioConnected; 
		mIsScoAudioConnected = newSCOAudioState == AudioManager.SCO_AUDIO_STATE_CONNECTED;
		boolean isChanged = (wasScoAudioConnected != mIsScoAudioConnected);

		if (isChanged == true)
			Logger.logd (this, "handleSCOAudioStateChangedSafe(): mIsScoAudioConnected %b => %b",  wasScoAudioConnected, mIsScoAudioConnected);
		
		onSCOAudioChangedSafe (isChanged, newSCOAudioState);
	}
	
	private String getSCOAudioUpdateIntentActionSafe ()
	{
		return ApiLevel.supports (14) ? AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED : AudioManager.ACTION_SCO_AUDIO_STATE_CHANGED;
	}
	
	/**
	 * Afterwards mBluetoothAdapter is null, so isHeadsetSupported returns false; getInstance keeps
	 * returning this same object.
	 */
	public void onShutdown ()
	{
		try
		{
			if (mBluetoothAdapter != null)
			{
				releaseWakeLockSafe ();
				Application.getInstance ().getMainThreadHandler ().removeCallbacks (mUpdateConnectionStatusTask);
				Application.getInstance ().unregisterReceiver (this);
				
				if (mHasBluetoothHeadsetAPI == true && mBluetoothHeadsetProxy != null)
					mBluetoothAdapter.closeProfileProxy (BluetoothProfile.HEADSET, (BluetoothProfile)mBluetoothHeadsetProxy);
			}
		}
		catch (Throwable excp)
		{
			Logger.loge (this, "onShutdown():%s", StackTraceUtil.printStackTrace (excp));
		}
		finally
		{
			mWakeLock = null;
			mIsConnected = null;
			mBluetoothHeadsetProxy = null;
			mBluetoothAdapter = null;
			mIsHeadsetConnected = false;
			mIsScoAudioConnected = false;
			mUpdateConnectionStatusTask = null;
		}
	}

	@Override
	public void onReceive (Context context, Intent intent)
	{
		if (intent == null)
			return;
		
		try
		{
			String action = intent.getAction ();
			Logger.logd (this, "onReceive():action(%s)", action);
			
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals (action))
			{
				// Only the OFF state is acted on; a missing extra reads as -1 and is ignored.
				if (intent.getIntExtra (BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF)
				{
					Logger.logd (this, "onReceive():bluetooth adapter off");
					updateConnectionStatusSafe (ACLConnectionEvent.DISCONNECTED);
				}
			}
			else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals (action) ||
					 BluetoothDevice.ACTION_ACL_DISCONNECTED.equals (action))
			{
				updateConnectionStatusSafe (BluetoothDevice.ACTION_ACL_CONNECTED.equals (action) ? ACLConnectionEvent.CONNECTED_ATTEMPT_1 : ACLConnectionEvent.DISCONNECTED);
			}
			else if (getSCOAudioUpdateIntentActionSafe ().equals (action) == true)
			{
				// A missing extra yields -1, which is AudioManager's SCO_AUDIO_STATE_ERROR and
				// counts as not connected.
				int newSCOAudioState = intent.getIntExtra (AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
				handleSCOAudioStateChangedSafe (newSCOAudioState, false);
			}
		}
	    catch (Throwable excp)
		{
		    Logger.loge (this, "onReceive():%s", StackTraceUtil.printStackTrace (excp));
		}
	}
	
	/**
	 * Returns true only when a current call exists and the call screen is in the foreground;
	 * otherwise the press is dropped.
	 */
	private boolean handleBluetoothHeadsetActionSafe ()
	{
		boolean isHandled = false;
		
		try
		{
			ActivityCall activityCall = ActivityCall.getInstance ();
			CallInfo currentCall = CallManager.getInstance ().getCurrentCall ();
			
			if (currentCall != null && activityCall != null && activityCall.isInForeground () == true)
			{
				isHandled = true;
				activityCall.handleNoTouchAction (ActivityCall.NoTouchAction.HEADSET_BUTTON);
			}
		}
		catch (Throwable excp)
		{
			Logger.loge (this, "handleBluetoothHeadsetActionSafe():%s", StackTraceUtil.printStackTrace (excp));
		}
		
		return isHandled;
	}
	
	private void onSCOAudioChangedSafe (boolean isChanged, int newScoAudioState)
	{
		try
		{
			MtalkService service = MtalkService.getInstance ();
			boolean handlingTelephonyInterruption = mIsHandlingTelephonyInterrupt;
			
			if (service != null)
			{
				CallInfo currentCall = CallManager.getInstance ().getCurrentCall ();
				
				// An SCO drop during a call routed to Bluetooth, while the headset is still
				// linked, is read either as the telephony interruption or as the user pressing the
				// headset button.
				if (currentCall != null &&
					currentCall.getCurrentAudioRoutingStatus () == AudioRoutingStatus.BLUETOOTH &&
					isChanged == true &&
					newScoAudioState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED)
				{
					if (checkForHeadsetConnectionSafe () == true)
					{
						if (handlingTelephonyInterruption == true)
						{
							Logger.logd (this, "onSCOAudioChanged():SCO disconnected but headset is still connected and resumeBletoothRoutingAfterTelephonyInterruption: schedule BT re-routing");
							// Sets earpiece as the call's default routing instead of treating the
							// drop as a key press.
							currentCall.setDefaultAudioRoutingStatus (AudioRoutingStatus.EARPIECE);
						}
						else
						{
							Logger.logd (this, "onSCOAudioChanged():SCO disconnected but headset is still connected: assume headset key press");
							handleBluetoothHeadsetActionSafe ();
						}
					}
				}
				
				// InCallHandler hears of every SCO update while the service exists, whether or not
				// the state changed.
				InCallHandler.getInstance ().onBluetoothHeadsetSCOAudioChanged (isChanged, newScoAudioState, handlingTelephonyInterruption);
			}
		}
		catch (Throwable excp)
		{
			Logger.loge (this, "onSCOAudioChanged():%s", StackTraceUtil.printStackTrace (excp));
		}
	}
	
	private void onHeadsetConnectionStatusChangeSafe ()
	{
		InCallHandler.getInstance ().onBluetoothHeadsetConnectionStatusChange ();
	}
	
	/**
	 * Works asynchronously: the headset proxy is stored only when the profile service connects,
	 * and that callback runs an immediate UNKNOWN check to seed the status.
	 */
	private void setInitialConnectionStatusSafe () throws Throwable
	{
		if (mBluetoothAdapter != null)
		{
			if (mHasBluetoothHeadsetAPI == true)
			{
				boolean getProxyResult = mBluetoothAdapter.getProfileProxy (Application.getInstance (), new BluetoothProfile.ServiceListener ()
				{
					@Override
					public void onServiceDisconnected (int profile)
					{
						Logger.logd (this, "setInitialConnectionStatusSafe():BluetoothProfile.HEADSET.onServiceDisconnected()");
						mBluetoothHeadsetProxy = null;
					}
					
					@Override
					public void onServiceConnected (int profile, BluetoothProfile proxy)
					{
						Logger.logd (this, "setInitialConnectionStatusSafe():BluetoothProfile.HEADSET.onServiceConnected()");
						
						if (proxy != null)
						{
							mBluetoothHeadsetProxy = proxy;
							updateConnectionStatusSafe (ACLConnectionEvent.UNKNOWN);
						}
					}
				}, BluetoothProfile.HEADSET);
				Logger.logd (this, "setInitialConnectionStatusSafe():getProfileProxy result(%b)", getProxyResult);
			}
			else
			{
				// Legacy BluetoothHeadset API accessed through reflection
				Class<?> profileClass = Class.forName ("android.bluetooth.BluetoothHeadset");
				// Takes the first public constructor and later invokes it with the application
				// context and the listener.
				Constructor<?> profileCtor = profileClass.getConstructors ()[0];
				mIsConnected = profileClass.getMethod ("isConnected", BluetoothDevice.class);
				Class<?> listenerClass = Class.forName ("android.bluetooth.BluetoothHeadset$ServiceListener");
				// A dynamic proxy implements the listener interface; every method returns null,
				// and only onServiceConnected triggers a check.
				Object listenerObj = Proxy.newProxyInstance (listenerClass.getClassLoader (), new Class [] {listenerClass}, new InvocationHandler ()
				{
					@Override
					public Object invoke (Object proxy, Method method, Object [] args) throws Throwable
					{
						if ("onServiceConnected".equals (method.getName ()) == true)
							updateConnectionStatusSafe (ACLConnectionEvent.UNKNOWN);
						return null;
					}
				});
				mBluetoothHeadsetProxy = profileCtor.newInstance (Application.getInstance (), listenerObj);
			}
		} 
	}
	
	/**
	 * Each call first cancels any pending check and releases the wake lock, so only the newest
	 * event schedules work. Timing: an ACL connect posts attempt 1 after 700 ms, and each failed
	 * check posts the next attempt after 300 ms, through attempt 20, which runs at 700 + 19 × 300
	 * = 6400 ms.
	 */
	private void updateConnectionStatusSafe (ACLConnectionEvent newACLEvent)
	{
		Application.getInstance ().getMainThreadHandler ().removeCallbacks (mUpdateConnectionStatusTask);
		mLastACLEvent = newACLEvent;
		releaseWakeLockSafe ();
		
		switch (mLastACLEvent)
		{
			case DISCONNECTED:
			{
				setHeadsetConnectedSafe (false);
				break;
			}
			
			case UNKNOWN:
			{
				doUpdateConnectionStatusSafe ();
				break;
			}
			
			default:
			{
				int updateInterval = (mLastACLEvent == ACLConnectionEvent.CONNECTED_ATTEMPT_1) ? HEADSET_CONNECTION_CHECK_INTERVAL_1_MS : HEADSET_CONNECTION_CHECK_INTERVAL_2_MS;
				Application.getInstance ().getMainThreadHandler ().postDelayed (mUpdateConnectionStatusTask, updateInterval);
				acquireWakeLockSafe (updateInterval);
			}
		}
	}
	
	private void releaseWakeLockSafe ()
	{
		try
		{
			if (mWakeLock != null && mWakeLock.isHeld () == true)
			{
				mWakeLock.release ();
				Logger.logd (this, "acquireWakeLock(): wakeLock RELEASED");
			}
		}
		catch (Throwable excp)
		{
			Logger.loge (this, "releaseWakeLock():%s", StackTraceUtil.printStackTrace (excp));
		}
	}
	
	private void acquireWakeLockSafe (int updateInterval)
	{
		try
		{
			releaseWakeLockSafe ();
			
			if (mWakeLock != null)
			{
				// Holds the lock 100 ms beyond the delay so the device stays awake until the
				// posted check runs; for example 700 becomes 800 ms.
				updateInterval += 100;
				mWakeLock.acquire (updateInterval);
				Logger.logd (this, "acquireWakeLock(): wakeLock ACQUIRED for %d ms", updateInterval);
			}
		}
		catch (Throwable excp)
		{
			Logger.loge (this, "acquireWakeLock():%s", StackTraceUtil.printStackTrace (excp));
		}
	}
	
	private boolean isWatch (BluetoothDevice device)
	{
		// Wrist watches are excluded so a paired watch is not taken for a headset.
		return device.getBluetoothClass ().getDeviceClass () == BluetoothClass.Device.WEARABLE_WRIST_WATCH;
	}
	
	private boolean checkForHeadsetConnectionSafe ()
	{
		boolean bluetoothHeadsetHasBeenFound = false;
		
		try
		{
			if (mBluetoothHeadsetProxy != null)
			{
				if (mHasBluetoothHeadsetAPI == true)
				{
					for (BluetoothDevice device: ((BluetoothProfile)mBluetoothHeadsetProxy).getConnectedDevices ())
					{
						if (isWatch (device) == false)
						{
							bluetoothHeadsetHasBeenFound = true;
							break;
						}
					}
				}
				else
				{
					// The legacy path has no list of connected devices, so each bonded device is
					// asked through the reflected isConnected.
					for (BluetoothDevice device: mBluetoothAdapter.getBondedDevices ())
					{
						if (isWatch (device) == false &&
							(boolean)mIsConnected.invoke (mBluetoothHeadsetProxy, device) == true)
						{
							bluetoothHeadsetHasBeenFound = true;
							break;
						}
					}
				}
			}
		}
		catch (Throwable excp)
		{
			Logger.loge (this, "checkForHeadsetConnection():%s", StackTraceUtil.printStackTrace (excp));
		}
		
		return bluetoothHeadsetHasBeenFound;
	}
	
	private void doUpdateConnectionStatusSafe ()
	{
		try
		{
			// A disabled adapter means no headset, without querying the proxy.
			if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled () == false)
				setHeadsetConnectedSafe (false);
			else if (mBluetoothHeadsetProxy != null)
			{
				setHeadsetConnectedSafe (checkForHeadsetConnectionSafe ());
				
				// When false, isHeadsetConnected queries the proxy once more before a retry is
				// scheduled.
				if (isHeadsetConnected () == false)
				{
					// Retries only continue a connect chain; for UNKNOWN or the final attempt this
					// returns null and checking stops.
					ACLConnectionEvent retryEvent = retryConnectionCheckSafe ();
					
					if (retryEvent != null)
						updateConnectionStatusSafe (retryEvent);
				}
			}
			else
				Logger.loge (this, "doUpdateConnectionStatusSafe():mBluetoothHeadsetProxy is NULL");
		}
		catch (Throwable excp)
		{
			Logger.loge (this, "doUpdateConnectionStatusSafe():%s", StackTraceUtil.printStackTrace (excp));
		}
	}
	
	private ACLConnectionEvent retryConnectionCheckSafe ()
	{
		int currentLastACLEventOrdinal = mLastACLEvent.ordinal ();
		
		// Ordinals 1 to 19 step forward; CONNECTED_ATTEMPT_20 has ordinal 20, which is not below
		// LAST - 1 = 20, so attempt 20 is the final one.
		if (currentLastACLEventOrdinal >= ACLConnectionEvent.CONNECTED_ATTEMPT_1.ordinal () && currentLastACLEventOrdinal < (ACLConnectionEvent.CONNECTED_ATTEMPT_LAST.ordinal () - 1))
			return ACLConnectionEvent.values ()[currentLastACLEventOrdinal + 1];
		
		return null;
	}
	
	public void handleTelephonyInterruption () throws Throwable
	{
		// Must run on the main thread, the same thread that later clears the flag.
		CommonUtils.enforceMainThread (getClass (), "handleTelephonyInterruption()");
		handleSCOAudioStateChangedSafe (AudioManager.SCO_AUDIO_STATE_DISCONNECTED, true);
		// After 2000 ms SCO broadcasts are handled again.
		Application.getInstance ().getMainThreadHandler ().postDelayed (() ->  {mIsHandlingTelephonyInterrupt = false;}, BT_REROUTING_ATTEMPT_AFTER_TELEPHONY_INTERRUPTION_MS);
	}
	
	/**
	 * Turns an SCO state into a log label; any value outside the four known states gets the
	 * UNKNOWN label.
	 */
	public static String getSCOAudioStateDescription (int scoAudioState)
	{
		switch (scoAudioState)
		{
			case AudioManager.SCO_AUDIO_STATE_CONNECTED:
				return "SCO_AUDIO_STATE_CONNECTED";
				
			case AudioManager.SCO_AUDIO_STATE_CONNECTING:
				return "SCO_AUDIO_STATE_CONNECTING";
				
			case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
				return "SCO_AUDIO_STATE_DISCONNECTED";
				
			case AudioManager.SCO_AUDIO_STATE_ERROR:
				return "SCO_AUDIO_STATE_ERROR";
				
			default:
				return "SCO_AUDIO_STATE_UNKNOWN";
		}
	}
}
