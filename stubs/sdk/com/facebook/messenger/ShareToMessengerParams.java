/*
 * Stand-in for the Facebook SDK (sign-in, sharing): its served builds need Android support
 * libraries that no reachable registry serves.
 */
package com.facebook.messenger;

import android.net.Uri;

public class ShareToMessengerParams {
    public final Uri uri;
    public final String mimeType;

    private ShareToMessengerParams(Uri uri, String mimeType) {
        this.uri = uri;
        this.mimeType = mimeType;
    }

    public static Builder newBuilder(Uri uri, String mimeType) {
        return new Builder(uri, mimeType);
    }

    public static class Builder {
        private final Uri mUri;
        private final String mMimeType;

        Builder(Uri uri, String mimeType) {
            mUri = uri;
            mMimeType = mimeType;
        }

        public ShareToMessengerParams build() {
            return new ShareToMessengerParams(mUri, mMimeType);
        }
    }
}
