/*
 * Turns a push payload, given as a map of string keys, into a typed event. The constructor reads
 * event_id as an index into Type, converts the timestamp to milliseconds, then completeInit fills
 * the fields for that type. IN_CALL and OFF_CALL share the call ID, caller, recipient URI and
 * session ID; IN_CALL adds proxy details and OFF_CALL adds an end reason. MESSAGE carries only
 * action0. Any parse failure is thrown out of the constructor, so no half-built event is returned.
 */
package it.rentaria.mtalk.bean;

import it.rentaria.commons.utils.CommonUtils;
import it.rentaria.mtalk.iptelephony.CallEndReason;

import java.util.Map;

@SuppressWarnings("unused")
public class PushEvent {

	/**
	 * The position of each constant is the numeric event_id sent in the push, so reordering or
	 * removing constants changes how pushes are read. The RESERVED entries keep MESSAGE at
	 * position 9.
	 */
	public enum Type {
		IN_CALL,
		OFF_CALL,
		RESERVED_2,
		RESERVED_3,
		RESERVED_4,
		RESERVED_5,
		RESERVED_6,
		RESERVED_7,
		RESERVED_8,
		MESSAGE
	};
	
	// Common
	private final Type mType;
	private long mTimestamp = -1;
	// Call common
	private String mCallId;
	private String mCaller;
	private String mRecipientUri;
	private String mSessionId;
	// IN_CALL
	private String mProxyFqdn;
	private String mProxyIPv4;
	private String mProxyIPv6;
	/**
	 * Stays 0 for any event other than IN_CALL.
	 */
	private int mProxyPort;
	private Transport mProxyTransport;
	// OFF_CALL
	CallEndReason mEndCallCause;
	// Message
	String mAction0;
	
	public PushEvent(Map<String, String> data) throws Throwable {
		// For example, "1" becomes OFF_CALL and "9" becomes MESSAGE. A missing or non-numeric id
		// throws NumberFormatException, and a value of 10 or more throws an index exception.
		mType = Type.values()[Integer.parseInt(data.get("event_id"))];
		mTimestamp = parseTimestamp(data.get("timestamp"));
		completeInit(data);
	}
	
	/**
	 * Push type
	 * 
	 * @return
	 */
	public Type getType() {
		return mType;
	}
	
	/**
	 * Call ID
	 * 
	 * @return
	 */
	public String getCallId() {
		return mCallId;
	}
	
	/**
	 * Caller
	 * 
	 * @return
	 */
	public String getCaller() {
		return mCaller;
	}
	
	/**
	 * Recipient URI
	 * 
	 * @return
	 */
	public String getRecipientUri() {
		return mRecipientUri;
	}
	
	/**
	 * Push timestamp (if avaialbe)
	 * 
	 * @return
	 */
	public long getTimestamp() {
		return mTimestamp;
	}
	
	/**
	 * Session ID
	 * 
	 * @return
	 */
	public String getSessionId() {
		return mSessionId;
	}
	
	/**
	 * Proxy FQDN
	 * 
	 * @return
	 */
	public String getProxyFqdn() {
		return mProxyFqdn;
	}
	
	/**
	 * Raw IPv4 address
	 * 
	 * @return
	 */
	public String getProxyIPv4() {
		return mProxyIPv4;
	}
	
	/**
	 * Raw IPv6 address
	 * 
	 * @return
	 */
	public String getProxyIPv6() {
		return mProxyIPv6;
	}
	
	/**
	 * Proxy port
	 * 
	 * @return
	 */
	public int getProxyPort() {
		return mProxyPort;
	}
	
	/**
	 * Proxy transport
	 * 
	 * @return
	 */
	public Transport getProxyTransport() {
		return mProxyTransport;
	}

	/**
	 * Call end reason
	 * 
	 * @return
	 */
	public CallEndReason getEndCallCause() {
		return mEndCallCause;
	}
	
	/**
	 * Message action-0
	 * 
	 * @return
	 */
	public String getAction0() {
		return mAction0;
	}
	
	/**
	 * TRUE if is an IN_/OFF_CALL event
	 * 
	 * @return
	 */
	public boolean isCallEvent() {
		return isInCall() || isOffCall();
	}
	
	/**
	 * TRUE if is an IN_CALL event
	 * 
	 * @return
	 */
	public boolean isInCall() {
		return mType == Type.IN_CALL;
	}
	
	/**
	 * TRUE if is an OFF_CALL event
	 * 
	 * @return
	 */
	public boolean isOffCall() {
		return mType == Type.OFF_CALL;
	}
	
	/**
	 * TRUE if is a MESSAGE event
	 * 
	 * @return
	 */
	public boolean isMessage() {
		return mType == Type.MESSAGE;
	}
	
	private void completeInit(Map<String, String> data) throws Throwable {
		// The RESERVED types reach the default branch and throw, so they can never be built.
		switch (mType) {
		case IN_CALL:
		case OFF_CALL:
			mCallId = data.get("call_id");
			mCaller = data.get("caller");
			mRecipientUri = data.get("recipient_uri");
			mSessionId = data.get("session_id");
			if (isInCall()) {
				mProxyFqdn = data.get("proxy_fqdn");
				mProxyIPv4 = data.get("proxy_ipv4");
				mProxyIPv6 = data.get("proxy_ipv6");
				mProxyPort = Integer.parseInt(data.get("proxy_port"));
				// Upper-casing accepts any case, so "tls" becomes TLS. A missing key or a value
				// that is not UDP, TCP or TLS throws.
				mProxyTransport = Transport.valueOf(data.get("proxy_transport").toUpperCase());
				break;
			} else if (isOffCall()) {
				mEndCallCause = parseReason(data.get("cause"));
				break;
			}
			throw new Throwable(String.format("Uncomplete event params(%s)", mType));
		case MESSAGE:
			// Left null when the payload has no action0 key.
			mAction0 = data.get("action0");
			break;
		default:
			throw new Throwable(String.format("Unexpected event(%s)", mType));
		}
	}
	
	private long parseTimestamp(String ts) throws Throwable {
		long timestamp = -1;
		try {
			// Numeric timestamps are read as seconds, so "1500" becomes 1500000 ms. Anything
			// non-numeric is handed to the platform date parser, and a failure there leaves the
			// constructor.
			timestamp = Long.parseLong(ts) * 1000;
		} catch (Throwable t) {
			timestamp = CommonUtils.parsePlatformDate(ts).getTime();
		}
		return timestamp;
	}
	
	private CallEndReason parseReason(String eCause) throws Throwable {
		// Any numeric code other than 0, 1 or 4 is treated as missed, so "2" gives kMissed. A
		// non-numeric cause still throws from parseInt.
		CallEndReason cause = CallEndReason.kMissed;
		int cause0 = Integer.parseInt(eCause);
		switch (cause0) {
		case 0:
			cause = CallEndReason.kAnswered;
			break;
		case 1:
			cause = CallEndReason.kAnsweredElsewhere;
			break;
		case 4:
			cause = CallEndReason.kDeclined;
			break;
		}
		return cause;
	}
	
	/**
	 * Build a key from the call ID and the push type
	 * 
	 * @param type
	 * @param callId
	 * @return
	 */
	public static String getKey(Type type, String callId) {
		// Puts the call ID first, so ("abc", OFF_CALL) gives "abc_OFF_CALL". A null call ID
		// produces "null_OFF_CALL".
		return String.format("%s_%s", callId, type);
	}
	
	@Override
	public String toString() {
		String payload = String.format(
				"\nmType(%s)" +
				"\nmTimestamp(%s)",
				mType,
				CommonUtils.getPlatformFormattedTime(mTimestamp));
		String callBase = "";
		String callTail = "";
		String msgTail = "";
		// Only call and message events add sections after the type and timestamp.
		switch (mType) {
		case IN_CALL:
		case OFF_CALL:
			callBase = String.format(
					"\nmCallId(%s)" +
					"\nmCaller(%s)" +
					"\nmRecipientUri(%s)" +
					"\nmSessionId(%s)",
					mCallId,
					mCaller,
					mRecipientUri,
					mSessionId);
			switch (mType) {
			case IN_CALL:
				callTail = String.format(
						"\nmProxyFqdn(%s)" +
						"\nmProxyIPv4(%s)" +
						"\nmProxyIPv6(%s)" +
						"\nmProxyPort(%d)" +
						"\nmProxyTransport(%s)",
						mProxyFqdn,
						mProxyIPv4,
						mProxyIPv6,
						mProxyPort,
						mProxyTransport);
				break;
			case OFF_CALL:
				callTail = String.format(
						"\nmEndCallCause(%s)",
						mEndCallCause);
				break;
			}
			break;
		case MESSAGE:
			msgTail = String.format(
					"\nmAction0(%s)",
					mAction0);
			break;
		}
		return String.format("[%s%s%s%s]", payload, callBase, callTail, msgTail);
	}
}
