// Stand-in for Google Play services' GoogleApiClient: a client is built but never connects here, so
// no connection callback is ever called.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

public abstract class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public abstract void connect();

    public abstract void registerConnectionCallbacks(ConnectionCallbacks listener);

    public static final class Builder {
        public Builder(final Context context) {
        }

        public Builder addApi(final Api<?> api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient() {
                @Override
                public void connect() {
                }

                @Override
                public void registerConnectionCallbacks(final ConnectionCallbacks listener) {
                }
            };
        }
    }
}
