/*
 * Receives push events on the main thread, drops duplicates and pushes aimed at unknown recipient
 * URIs, passes call events to CallManager, and turns ping messages into parallel PingResponse
 * requests. Seen call pushes are kept in a JSON object that maps an event key to its timestamp.
 * That object is loaded from ApplicationConfig when the singleton is first built, pruned of old
 * entries, and written back after every change. Each running ping sits in mPingHandlers: the
 * service enters ping foreground mode when a ping starts and is asked to go back to background
 * when the list empties.
 */
package it.rentaria.mtalk.protocol;

import android.net.Uri;

import it.rentaria.commons.Application;
import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.commons.utils.Logger;
import it.rentaria.commons.utils.StackTraceUtil;
import it.rentaria.mtalk.R;
import it.rentaria.mtalk.bean.PingResponse;
import it.rentaria.mtalk.bean.PushEvent;
import it.rentaria.mtalk.config.ApplicationConfig;
import it.rentaria.mtalk.utils.MtalkUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class MessageHandler {

	/**
	 * 172,800,000 ms, which fits in an int; loadDataSafe() compares it against a long difference,
	 * so an entry exactly two days old already counts as expired.
	 */
	private final static int ENTRY_EXPIRE_TIME_MS = 2 * 24 * 60 * 60 * 1000; //2 days
	private final static boolean CHECK_IN_CALL_DELAY = false;
	private final static int IN_CALL_MAX_DELAY_MS = 5 * 60 * 1000; //5'
	
	/**
	 * Pings still awaiting a response; while this list is non-empty, hasPingInProgress() is true,
	 * and MtalkServiceHandler.start() then keeps the service in ping foreground mode.
	 */
	private final List<PingResponse> mPingHandlers = new ArrayList<PingResponse>();
	
	public static MessageHandler getInstance() {
		return SingletonHolder.INSTANCE;
	}
	
	private MessageHandler() {
		//Force AppReceivedPushes loading
		loadDataSafe();
	}
	
	//Received pushes start
	private JSONObject mReceivedPushes; //Only accessed by loadDataSafe(), saveDataSafe(), has*BeenReceived*(), onCallPushReceivedSafe() & reset()
	
	/**
	 * Rebuilds mReceivedPushes from the stored string, copying only entries younger than
	 * ENTRY_EXPIRE_TIME_MS: a timestamp one day old is kept, one three days old is dropped. A
	 * parse failure is logged and keeps whatever entries were copied before it.
	 */
	private void loadDataSafe() {
		mReceivedPushes = new JSONObject();
		JSONObject appReceivedPushes = null;
		int beforeLength = 0;
		int expiredEntries = 0;
		try {
			String appReceivedPushesString = ApplicationConfig.getInstance().getReceivedPushes();
			appReceivedPushes = new JSONObject(appReceivedPushesString);
			beforeLength = appReceivedPushes.length();
			Iterator<String> keys = appReceivedPushes.keys();
			long currentTimeMs = System.currentTimeMillis();
			long ts;
			while (keys.hasNext()) {
				String key = keys.next();
				ts = appReceivedPushes.getLong(key);
				if (currentTimeMs - ts >= ENTRY_EXPIRE_TIME_MS) {
					++expiredEntries;
				} else {
					mReceivedPushes.put(key, ts);
				}
			}
		} catch (Throwable ex) {
			Logger.loge(this, "loadDataSafe():%s", StackTraceUtil.printStackTrace(ex));
		}
		// Persists only when something was pruned, so a load with nothing expired writes nothing
		// back.
		if (expiredEntries > 0) {
			saveDataSafe();
		}
		Logger.logd(this, "loadDataSafe():mReceivedPushes(%d => %d)", beforeLength, mReceivedPushes.length());
	}
	
	private void saveDataSafe() {
		ApplicationConfig.getInstance().setReceivedPushes(mReceivedPushes.toString());
	}
	
	public boolean hasInCallBeenReceived(String callId) throws Throwable {
		CommonUtils.enforceMainThread(this.getClass(), "hasInCallBeenReceived");
		
		String key = PushEvent.getKey(PushEvent.Type.IN_CALL, callId);
		return mReceivedPushes.has(key);
	}

	private boolean hasOffCallBeenReceivedSafe(String callId) {
		String key = PushEvent.getKey(PushEvent.Type.OFF_CALL, callId);
		return mReceivedPushes.has(key);
	}

	/**
	 * Returns true only the first time a type plus call-id key is seen; the key is saved at once,
	 * so a repeat is also caught after a restart.
	 */
	private boolean onCallPushReceivedSafe(PushEvent pushEvent) throws Throwable {
		String key = PushEvent.getKey(pushEvent.getType(), pushEvent.getCallId());
		if (mReceivedPushes.has(key)) return false;
		mReceivedPushes.put(key, pushEvent.getTimestamp());
		saveDataSafe();
		return true;
	}
	//Received pushes end
	
	public boolean hasPingInProgress() throws Throwable {
		CommonUtils.enforceMainThread(this.getClass(), "hasPingInProgress");
		
		return mPingHandlers.size() > 0;
	}
	
	public void onPushReceived(PushEvent msg) throws Throwable {
		CommonUtils.enforceMainThread(this.getClass(), "onPushReceived");
		
		Logger.logd(this, "onPushReceived()=>pushEvent:%s", msg);
		
		if (msg.isCallEvent()) {
			String msgTargetUri = msg.getRecipientUri();
			//Check targetUri is among a) enabling uris b) activated contacts
			Set<String> enablingUris = ApplicationConfig.getInstance().getEnablingUris();
			// Both checks must pass: the recipient URI must be in the enabling set and must also
			// match a landline of the current user.
			if (enablingUris == null || !enablingUris.contains(msgTargetUri) ||
				ProfileHandler.getInstance().getUser().getLandlineByUri(msgTargetUri) == null) {
					Logger.loge(this, "onPushReceived():ignore push: either targetUri(%s) not found:enablingUris(%s)", msgTargetUri, enablingUris);
					return;
			}
			
			// The push is recorded before the OFF_CALL check, so an IN_CALL that arrives after its
			// OFF_CALL is still stored, and any repeat of it is logged as already received.
			if (onCallPushReceivedSafe(msg)) {
				if (msg.isInCall() && hasOffCallBeenReceivedSafe(msg.getCallId())) {
					Logger.logw(this, "onPushReceived():ignore IN_CALL push as we already received the related OFF_CALL");
					return;
				}

				CallManager.getInstance().onPushedCallEvent(msg);
			} else {
				Logger.logd(this, "onPushReceived():ignore push: it has already been received");
			}
			return;
		}
		
		if (msg.isMessage()) {
			handleMessageRequest(msg);
			return;
		}
		
		Logger.loge(this, "onPushReceived():unknown message:%s", msg);
	}
	
	public void reset() throws Throwable {
		CommonUtils.enforceMainThread(this.getClass(), "reset");
		
		mReceivedPushes = new JSONObject();
		saveDataSafe();
	}
	
	/**
	 * Accepts only URIs whose scheme equals the lower-cased app name and whose authority is
	 * "pingdevice". The ping target comes from the url query parameter, and showNotification is
	 * read from that target URL, not from the outer URI. Any failure is swallowed.
	 */
	private void handleMessageRequest(PushEvent pushEvent) {
		try {
			Uri uri = Uri.parse(pushEvent.getAction0());
			
			String scheme = uri.getScheme();
			String authority = uri.getAuthority();
			if (CommonUtils.equals(scheme, Application.getInstance().getString(R.string.app_name).toLowerCase())
				&&
				CommonUtils.equals(authority, "pingdevice"))
			{
				final String pingUrl = MtalkUtils.getQueryParamOrNull(uri, "url");

				if (CommonUtils.isNotEmpty(pingUrl)) {
					Uri pingUri = Uri.parse(pingUrl);
					final String showNotification = MtalkUtils.getQueryParamOrNull(pingUri, "showNotification");
					
					// The service is started with an explicit ping mode before the handler is
					// added, so start() passes this action through instead of recomputing it from
					// background.
					MtalkServiceHandler.getInstance().start("handleMessageRequest", MtalkService.ACTION_FOREGROUND_HANDLING_PING, null);
					
					PingResponse pingHandler = new PingResponse(pingUrl, new PingResponse.PingResponseListener() {
						
						@Override
						public void onPingResponseComplete(PingResponse pingHandler) {
							try {
								Logger.logd(this, "onMessage():got ping response");

								if (CommonUtils.equals(showNotification, "true")) {
									NotificationHandler.getInstance().setPingResponseNotification();
								}

								// Removing this exact instance leaves other pings in flight; only
								// the last completion sends ACTION_BACKGROUND, which start() may
								// still upgrade to a call or sync mode.
								mPingHandlers.remove(pingHandler);
								if (mPingHandlers.isEmpty()) {
									//At end notify main via service to update service mode
									MtalkServiceHandler.getInstance().start("onURLFetchComplete", MtalkService.ACTION_BACKGROUND, null);
								}
							} catch (Throwable ex) {}
						}
					});
					mPingHandlers.add(pingHandler);
					pingHandler.parallelRun();
				}
			}
		} catch (Throwable ex) {}
	}

	private static class SingletonHolder {
		public static final MessageHandler INSTANCE = new MessageHandler();
	}
}
