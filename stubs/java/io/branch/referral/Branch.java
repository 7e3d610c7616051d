// Stand-in for the Branch.io SDK's Branch: accepts every call, sends nothing, logs the call; no
// session is opened, so the init listener is never called.
package io.branch.referral;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

public class Branch {
    private static final String TAG = "Branch";
    private static final Branch INSTANCE = new Branch();

    private Branch() {
    }

    public static void enableTestMode() {
        Log.d(TAG, "enableTestMode()");
    }

    public static void disableTestMode() {
        Log.d(TAG, "disableTestMode()");
    }

    public static void enableLogging() {
        Log.d(TAG, "enableLogging()");
    }

    public static void disableLogging() {
        Log.d(TAG, "disableLogging()");
    }

    public static Branch getAutoInstance(final Context context) {
        return INSTANCE;
    }

    /**
     * Returns the one instance even when getAutoInstance was never called; the library returns
     * null then.
     */
    public static Branch getInstance() {
        return INSTANCE;
    }

    public void setRequestMetadata(final String key, final String value) {
        Log.d(TAG, "setRequestMetadata(" + key + ", " + value + ")");
    }

    public static InitSessionBuilder sessionBuilder(final Activity activity) {
        return new InitSessionBuilder();
    }

    public interface BranchReferralInitListener {
        void onInitFinished(JSONObject referringParams, BranchError error);
    }

    public static class InitSessionBuilder {
        private Uri mData;

        private InitSessionBuilder() {
        }

        public InitSessionBuilder withCallback(final BranchReferralInitListener callback) {
            return this;
        }

        public InitSessionBuilder withData(final Uri data) {
            mData = data;
            return this;
        }

        public void init() {
            Log.d(TAG, "init(" + mData + ")");
        }
    }
}
