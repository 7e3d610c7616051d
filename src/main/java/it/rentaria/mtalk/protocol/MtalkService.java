/*
 * Android service that holds the app's foreground or background mode: each start intent's action
 * and serializable extra are handed to NotificationHandler, which applies the matching service
 * mode. MtalkServiceHandler both starts and binds it. The running instance is exposed through a
 * static field set in onCreate() and cleared in onDestroy(), so getInstance() returns null outside
 * that span. Fixed notifications are cancelled both on create and on unbind.
 */
package it.rentaria.mtalk.protocol;

import android.content.Intent;
import android.os.IBinder;

import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.iptelephony.Service;

import java.io.Serializable;

public class MtalkService extends Service {
	public static final String ACTION_INIT = "ACTION_INIT";
	//Send-to-background is not a proper action
	//Anyway it is now meaned as a specific service mode, so a specific effect
	public static final String ACTION_BACKGROUND = "ACTION_BACKGROUND";
	public static final String ACTION_FOREGROUND_UPDATE_NOTIFICATION = "ACTION_FOREGROUND_UPDATE_NOTIFICATION";
	public static final String ACTION_FOREGROUND_INCOMING_CALL = "ACTION_FOREGROUND_INCOMING_CALL";
	public static final String ACTION_FOREGROUND_UPCOMING_CALL = "ACTION_FOREGROUND_UPCOMING_CALL";
	public static final String ACTION_FOREGROUND_ONGOING_CALL = "ACTION_FOREGROUND_ONGOING_CALL";
	public static final String ACTION_FOREGROUND_CONTACTS_SYNC = "ACTION_FOREGROUND_CONTACTS_SYNC";
	public static final String ACTION_FOREGROUND_HANDLING_PING = "ACTION_FOREGROUND_HANDLING_PING";
	public static final String EXTRA_ACTION_SERIALIZABLE_PARAM = "ACTION_SERIALIZABLE_PARAM";
	
	/**
	 * Written only by onCreate() and onDestroy(); callers of getInstance() must handle null.
	 */
	private static MtalkService mIstance;
	
	/**
	 * 
	 * @return the current instance while it's running (after onCreate() and till onDestroy())
	 */
	public static MtalkService getInstance() {
		return mIstance;
	}
	
	public MtalkService() {
	}

	@Override
    public void onCreate() {
		super.onCreate();

		mIstance = this;
		
		// Cleared on create so notifications left from an earlier run of the service don't remain;
		// failures are ignored.
		try {
			NotificationHandler.getInstance().cancelFixedNotifications(this);
		} catch (Throwable ex) {}
		
        Logger.logd(this, "onCreate()");
	}
	
	@Override
    public void onDestroy() {
		super.onDestroy();
		
		mIstance = null;

        Logger.logd(this, "onDestroy()");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
        Logger.logd(this, "onBind()");
		// No binder is offered; the binding from MtalkServiceHandler serves only to tie the
		// service's lifetime to the app.
		return null;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		Logger.logd(this, "onUnbind()");
		
		try {
			NotificationHandler.getInstance().cancelFixedNotifications(this);
		} catch (Throwable ex) {
			Logger.loge(this, "onUnbind():%s", StackTraceUtil.printStackTrace(ex));
		}
		
		return super.onUnbind(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
        // A sticky restart can deliver a null intent; in that case the current mode is left
        // unchanged.
        if (intent != null) {
        	String action = intent.getAction();
            Logger.logd(this, "onStartCommand():action(%s)", action);
            
            Serializable param = intent.getSerializableExtra(EXTRA_ACTION_SERIALIZABLE_PARAM);
            setForegroundMode(action, param);
        }
        
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}
	
	private void setForegroundMode(String action, Serializable param) {
		try {
			NotificationHandler.getInstance().setServiceForegroundMode(this, action, param);
		} catch (Throwable ex) {
			Logger.loge(this, "setForegroundMode():%s", StackTraceUtil.printStackTrace(ex));
		}
	}
}
