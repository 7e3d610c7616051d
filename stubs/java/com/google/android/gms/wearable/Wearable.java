// Stand-in for Google Play services' Wearable API: no watch is ever connected, so no node is
// found, no message arrives and sending fails with ERROR.
package com.google.android.gms.wearable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.Collections;

public final class Wearable {
    public static final Api<Void> API = new Api<>();

    public static final MessageApi MessageApi = new MessageApi() {
        @Override
        public void addListener(final GoogleApiClient client, final MessageListener listener) {
        }

        @Override
        public void removeListener(final GoogleApiClient client, final MessageListener listener) {
        }

        @Override
        public PendingResult<SendMessageResult> sendMessage(final GoogleApiClient client, final String nodeId, final String path, final byte[] data) {
            return new PendingResult<>(() -> new Status(CommonStatusCodes.ERROR, "no node connected"));
        }
    };

    public static final NodeApi NodeApi = client -> new PendingResult<>(Collections::emptyList);

    private Wearable() {
    }
}
