// Stand-in for the Branch.io SDK's BranchEvent: accepts every call, sends nothing, logs the call.
package io.branch.referral.util;

import android.util.Log;

public class BranchEvent {
    private static final String TAG = "BranchEvent";

    private final String mName;

    public BranchEvent(final BRANCH_STANDARD_EVENT event) {
        this(event.name());
    }

    public BranchEvent(final String eventName) {
        mName = eventName;
    }

    /**
     * Only logs in this stub; the Branch SDK keeps each value for the event it sends.
     */
    public BranchEvent setTransactionID(final String transactionId) {
        Log.d(TAG, mName + ".setTransactionID(" + transactionId + ")");
        return this;
    }

    public BranchEvent setDescription(final String description) {
        Log.d(TAG, mName + ".setDescription(" + description + ")");
        return this;
    }

    public BranchEvent addCustomDataProperty(final String key, final String value) {
        Log.d(TAG, mName + ".addCustomDataProperty(" + key + ", " + value + ")");
        return this;
    }
}
