/*
 * Stand-in for the Facebook SDK (sign-in, sharing): its served builds need Android support
 * libraries that no reachable registry serves.
 */
package com.facebook.share.model;

import android.net.Uri;

public class ShareVideo {
    public Uri localUrl;

    public static class Builder {
        private final ShareVideo mVideo = new ShareVideo();

        public Builder setLocalUrl(Uri url) {
            mVideo.localUrl = url;
            return this;
        }

        public ShareVideo build() {
            return mVideo;
        }
    }
}
