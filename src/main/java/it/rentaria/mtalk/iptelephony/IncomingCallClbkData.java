/*
 * Holds the caller and session id of an incoming call, fixed at construction, with a public getter
 * only for the session id.
 */
package it.rentaria.mtalk.iptelephony;

public class IncomingCallClbkData {
    final String mCaller;
    final String mSessiondId;

    @Override
    public String toString() {
        return String.format("{mCaller(%s),mSessiondId(%s)}", mCaller, mSessiondId);
    }

    public IncomingCallClbkData(String pCaller, String pSessionId) {
        mCaller = pCaller;
        mSessiondId = pSessionId;
    }

    public String getSessionId() {
        return mSessiondId;
    }
}
