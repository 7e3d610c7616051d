/*
 * Singleton through which the app starts, binds and stops MtalkService. start() turns a generic
 * background request into whichever foreground mode the current state needs, sends it as a start
 * intent, and then binds once, tracking the binding in mServiceBound. stop() unbinds before
 * stopping so the service can actually be destroyed. The connection callbacks only log.
 */
package it.rentaria.mtalk.protocol;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.contacts.NativeContactsIntegrationHandler;
import it.rentaria.mtalk.iptelephony.InCallHandler;
import it.rentaria.mtalk.iptelephony.RingtoneHandler;
import it.rentaria.mtalk.iptelephony.TelephonyHandler;
import it.rentaria.mtalk.iptelephony.TonePlayer;
import it.rentaria.mtalk.receiver.ScreenEventsReceiver;

import java.io.Serializable;

public class MtalkServiceHandler implements ServiceConnection {
	
	/**
	 * True after a successful bindService() call until unbindService() runs; this keeps the
	 * handler from binding more than once.
	 */
	private boolean mServiceBound = false;
	
	public static MtalkServiceHandler getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	/**
	 * Creating these singletons here ensures they exist before the service is first started.
	 */
	private MtalkServiceHandler() {
//Preloading
InCallHandler.getInstance();
TonePlayer.getInstance();
ScreenEventsReceiver.getInstance();
RingtoneHandler.getInstance();
TelephonyHandler.getInstance();
	}
	
	public void onShutdown() throws Throwable {
		if (!CommonUtils.isCurrentThreadMain()) {
			throw new IllegalAccessException("Unable to invoke onShutdown() out of main thread");
		}
		
		stop();
	}

	public void start(String context, String action, Serializable param) {
		Logger.logd(this, "start():context(%s),action(%s)", context, action);
		Context c = Application.getInstance();
		Intent i = new Intent(c, MtalkService.class);
		try {
			// ACTION_BACKGROUND is overridden by the first matching state, in this order: a
			// pending incoming call (UPCOMING if the current call is retrieving, else INCOMING),
			// any call (ONGOING), a long contacts sync, then a running ping. For example, no call
			// but a sync in progress yields ACTION_FOREGROUND_CONTACTS_SYNC.
			if (MtalkService.ACTION_BACKGROUND.equals(action)) {
				if (CallManager.getInstance().hasPendingIncomingCall()) {
					if (CallManager.getInstance().getCurrentCall().isRetrieving()) {
						action = MtalkService.ACTION_FOREGROUND_UPCOMING_CALL;
					} else {
						action = MtalkService.ACTION_FOREGROUND_INCOMING_CALL;
					}
				} else if (CallManager.getInstance().hasCall()) {
					action = MtalkService.ACTION_FOREGROUND_ONGOING_CALL;
				} else if (NativeContactsIntegrationHandler.getInstance().hasLongSyncInProgress()) {
					action = MtalkService.ACTION_FOREGROUND_CONTACTS_SYNC;
				} else if (MessageHandler.getInstance().hasPingInProgress())  {
					action = MtalkService.ACTION_FOREGROUND_HANDLING_PING;
				}
				if (CommonUtils.doesNotEqual(MtalkService.ACTION_BACKGROUND, action)) {
					Logger.logw(this, "start():changing ACTION_BACKGROUND => %s", action);
				}
			} else if (MtalkService.ACTION_INIT.equals(action)) {
				action = MtalkService.ACTION_BACKGROUND;
			}
		} catch (Throwable ex) {
			Logger.loge(this, "start():%s", StackTraceUtil.printStackTrace(ex));
		}
		i.setAction(action);
		i.putExtra(MtalkService.EXTRA_ACTION_SERIALIZABLE_PARAM, param);
		
		try {
			c.startService(i);
			// Binding after every start is harmless, because bindService() returns early once
			// bound.
			bindService();
		} catch (Throwable ex) {
			Logger.loge(this, "start():%s", StackTraceUtil.printStackTrace(ex));
		}
	}

	private void stop () {
		Logger.logd(this, "stop()");
		try {
			// The order matters: Android doesn't destroy a service that is stopped but still bound
			// with BIND_AUTO_CREATE, so unbinding comes first.
			unbindService();
			
			Context context = Application.getInstance();
			boolean serviceStopped = context.stopService(new Intent(context, MtalkService.class));
			Logger.logd(this, "stop():serviceStopped(%b)", serviceStopped);
		} catch (Exception ex) {
		    //Can be SecurityException, IllegalStateException
			Logger.loge(this, "stop():%s", StackTraceUtil.printStackTrace(ex));
		}
	}
	
	private void bindService() {
		try {
			if (mServiceBound) {
				return;
			}
            Context context = Application.getInstance();
            Intent serviceInt = new Intent(context, MtalkService.class);
            mServiceBound = context.bindService(serviceInt, this, Context.BIND_AUTO_CREATE);
            if (mServiceBound) {
                Logger.logd(this, "bindService():service bound");
            } else {
                Logger.loge(this, "bindService():service not bound");
                // Releases the connection even when bind returned false, so this ServiceConnection
                // isn't left registered.
                context.unbindService(this);
            }
        } catch (Exception ex) {
            Logger.loge(this, "bindService():%s", StackTraceUtil.printStackTrace(ex));
        }
    }
	
	private void unbindService() {
        if (mServiceBound) {
            Application.getInstance().unbindService(this);
        }
        // Reset even when nothing was bound, so the next start() tries to bind again.
        mServiceBound = false;
    }

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
        Logger.logd(this, "onServiceConnected()");
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
        Logger.logd(this, "onServiceDisconnected()");
	}
	
	private static class SingletonHolder {
		public static final MtalkServiceHandler INSTANCE = new MtalkServiceHandler();
	}
}
