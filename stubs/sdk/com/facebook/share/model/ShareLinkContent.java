/*
 * Stand-in for the Facebook SDK (sign-in, sharing): its served builds need Android support
 * libraries that no reachable registry serves.
 */
package com.facebook.share.model;

import android.net.Uri;

public class ShareLinkContent extends ShareContent {
    public Uri imageUrl;

    public static class Builder {
        private final ShareLinkContent mContent = new ShareLinkContent();

        public Builder setContentTitle(String title) {
            mContent.contentTitle = title;
            return this;
        }

        public Builder setContentDescription(String description) {
            mContent.contentDescription = description;
            return this;
        }

        public Builder setContentUrl(Uri url) {
            mContent.contentUrl = url;
            return this;
        }

        public Builder setImageUrl(Uri url) {
            mContent.imageUrl = url;
            return this;
        }

        public ShareLinkContent build() {
            return mContent;
        }
    }
}
