/*
 * Immutable carrier for one call status callback, holding the status, a media flag and the end
 * reason.
 */
package it.rentaria.mtalk.iptelephony;

public class CallStatusClbkData {
    final CallStatus mStatus;
    final boolean mHasMedia;
    final CallEndReason mEndReason;

    /**
     * Ints map to enum constants by ordinal, so a status of 4 gives kStatusConnected; an index out
     * of range throws ArrayIndexOutOfBoundsException, and any nonzero flag means media.
     */
    public CallStatusClbkData(int status, int hasMediaFlag, int endReason) {
        mStatus = CallStatus.values()[status];
        mHasMedia = hasMediaFlag != 0;
        mEndReason = CallEndReason.values()[endReason];
    }

    public CallStatusClbkData(CallStatus status, boolean hasMedia, CallEndReason endReason) {
        mStatus = status;
        mHasMedia = hasMedia;
        mEndReason = endReason;
    }

    public CallStatus getStatus() {
        return mStatus;
    }

    public boolean hasMedia() {
        return mHasMedia;
    }

    public CallEndReason getEndReason() {
        return mEndReason;
    }
}
