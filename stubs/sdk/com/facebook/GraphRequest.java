/*
 * Stand-in for the Facebook SDK (sign-in, sharing): its served builds need Android support
 * libraries that no reachable registry serves.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    private final Callback mCallback;

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mCallback = callback;
    }

    /** Completes later on the main thread, with an empty response. */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (mCallback != null)
                    mCallback.onCompleted(new GraphResponse());
            }
        });
    }
}
