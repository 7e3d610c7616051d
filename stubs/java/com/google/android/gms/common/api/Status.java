// Stand-in for Google Play services' Status: a status code (see CommonStatusCodes) and a message;
// parcelable so that it can travel as an intent extra (SmsRetriever.EXTRA_STATUS).
package com.google.android.gms.common.api;

import android.os.Parcel;
import android.os.Parcelable;

public final class Status implements Parcelable {
    private final int mStatusCode;
    private final String mStatusMessage;

    public Status(final int statusCode) {
        this(statusCode, null);
    }

    public Status(final int statusCode, final String statusMessage) {
        mStatusCode = statusCode;
        mStatusMessage = statusMessage;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public String getStatusMessage() {
        return mStatusMessage;
    }

    /**
     * Only code 0 counts as success here; the library's isSuccess also accepts negative codes such
     * as SUCCESS_CACHE.
     */
    public boolean isSuccess() {
        return mStatusCode == CommonStatusCodes.SUCCESS;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(mStatusCode);
        dest.writeString(mStatusMessage);
    }

    public static final Creator<Status> CREATOR = new Creator<Status>() {
        @Override
        public Status createFromParcel(final Parcel source) {
            return new Status(source.readInt(), source.readString());
        }

        @Override
        public Status[] newArray(final int size) {
            return new Status[size];
        }
    };
}
