/*
 * Keeps a cached flag for whether a wired headset is plugged in and tells InCallHandler when it
 * changes. The lazily created single instance reads the initial value from AudioManager and
 * registers for ACTION_HEADSET_PLUG. Each broadcast updates the flag under the object's lock, and
 * onShutdown removes the registration.
 */
package it.rentaria.mtalk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.iptelephony.InCallHandler;

/**
 *  manage the Wired Headset events
 */
public class WiredHeadsetMonitor extends BroadcastReceiver {

	private boolean mIsHeadsetConnected = false;

	//  initialization on demand holder idiom: thread-safe without (performance) penalties
	private static class SingletonHolder {
		public static final WiredHeadsetMonitor INSTANCE = new WiredHeadsetMonitor();
	}

	public static WiredHeadsetMonitor getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public WiredHeadsetMonitor() {
		try {
			Application appContext = Application.getInstance();
			AudioManager audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);
			// Read before registering, so isHeadsetConnected has a real value before any broadcast
			// arrives.
			mIsHeadsetConnected = audioManager.isWiredHeadsetOn();
			//  register to know wired headset status change
			IntentFilter headsetFilter = new IntentFilter(AudioManager.ACTION_HEADSET_PLUG);
			// ACTION_HEADSET_PLUG is a sticky broadcast, so registering may deliver the current
			// state right away; the change check in setHeadsetConnectedSafe then finds no change
			// when it matches the value just read.
			appContext.registerReceiver(this, headsetFilter);
		} catch (Throwable e) {
			Logger.loge(this, "init():%s", StackTraceUtil.printStackTrace(e));
		}

		// Runs even when the try failed, and in that case it logs the default false.
		Logger.logd(this, "initialize():mIsHeadsetConnected(%b)", mIsHeadsetConnected);
	}

	/**
	 *  called when application is shutting down
	 */
	public synchronized void onShutdown() {
		try {
			Application appContext = Application.getInstance();
			// Throws if the receiver is not registered, as after a failed constructor; the empty
			// catch ignores that.
			appContext.unregisterReceiver(this);
		} catch (Throwable e) {

		}
	}

	/**
	 *  check if the Wired Headset is connected
	 * @return true if connected, false otherwise
	 */
	public synchronized boolean isHeadsetConnected() {
		return mIsHeadsetConnected;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			Logger.logd(this, "onReceive():action(%s)", action);
			if (action != null && action.equals(AudioManager.ACTION_HEADSET_PLUG)) {
				// state is 0 when unplugged and nonzero when plugged; a missing extra defaults to
				// 0 and counts as disconnected.
				int state = intent.getIntExtra("state", 0);
				setHeadsetConnectedSafe((state != 0));
			}
		} catch (Throwable e) {
			Logger.loge(this, "onReceive():%s", StackTraceUtil.printStackTrace(e));
		}
	}

	private void setHeadsetConnectedSafe(boolean connected) {
		Logger.logd(this, "setHeadsetConnectedSafe(%b)", connected);
		boolean oldValue;
		// Reading and writing under one lock keeps two concurrent updates from both seeing the
		// same old value; InCallHandler is called outside the lock.
		synchronized (this) {
			oldValue = mIsHeadsetConnected;
			mIsHeadsetConnected = connected;
		}
		// Example: a plug event while already connected gives oldValue true and connected true, so
		// InCallHandler is not called.
		if (oldValue != connected) {
			Logger.logd(this, "setHeadsetConnectedSafe(): %b => %b", oldValue, connected);
			InCallHandler.getInstance().onWiredHeadsetConnectionStatusChange();
		}
	}

}
