/*
 * Stand-in for the Facebook SDK (sign-in, sharing): its served builds need Android support
 * libraries that no reachable registry serves.
 */
package com.facebook.share.model;

public class ShareVideoContent extends ShareContent {
    public SharePhoto previewPhoto;
    public ShareVideo video;

    public static class Builder {
        private final ShareVideoContent mContent = new ShareVideoContent();

        public Builder setContentTitle(String title) {
            mContent.contentTitle = title;
            return this;
        }

        public Builder setContentDescription(String description) {
            mContent.contentDescription = description;
            return this;
        }

        public Builder setPreviewPhoto(SharePhoto photo) {
            mContent.previewPhoto = photo;
            return this;
        }

        public Builder setVideo(ShareVideo video) {
            mContent.video = video;
            return this;
        }

        public ShareVideoContent build() {
            return mContent;
        }
    }
}
