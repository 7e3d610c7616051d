// Stand-in for Google Play services' ApiException: a checked exception carrying a Status.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final Status mStatus;

    public ApiException(final Status status) {
        super(status.getStatusCode() + ": " + status.getStatusMessage());
        mStatus = status;
    }

    public int getStatusCode() {
        return mStatus.getStatusCode();
    }

    public String getStatusMessage() {
        return mStatus.getStatusMessage();
    }
}
