// Stand-in for the Facebook SDK's GraphRequest: there is no Graph API here, so running a request
// throws FacebookException.
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

public class GraphRequest {
    private GraphRequest() {
    }

    public static GraphRequest newMeRequest(final AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest();
    }

    public void setParameters(final Bundle parameters) {
    }

    public void executeAsync() {
        throw new FacebookException("Facebook Graph API is not available");
    }

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }
}
