/*
 * Stand-in for the Facebook SDK (sign-in, sharing): its served builds need Android support
 * libraries that no reachable registry serves.
 */
package com.facebook.share.model;

import android.net.Uri;

public class SharePhoto {
    public String caption;
    public Uri imageUrl;

    public static class Builder {
        private final SharePhoto mPhoto = new SharePhoto();

        public Builder setCaption(String caption) {
            mPhoto.caption = caption;
            return this;
        }

        public Builder setImageUrl(Uri url) {
            mPhoto.imageUrl = url;
            return this;
        }

        public SharePhoto build() {
            return mPhoto;
        }
    }
}
