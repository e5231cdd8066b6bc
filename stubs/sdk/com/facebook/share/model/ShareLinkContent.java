/*
 * Stand-in for the Facebook SDK (sign-in, sharing): its served builds need Android support
 * libraries that no reachable registry serves.
 */
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent extends ShareContent {
    public Uri imageUrl;

    public static class Builder extends ShareContent.Builder<ShareLinkContent, Builder> {
        public Builder() {
            super(new ShareLinkContent());
        }

        public Builder setImageUrl(Uri url) {
            mContent.imageUrl = url;
            return this;
        }
    }
}
