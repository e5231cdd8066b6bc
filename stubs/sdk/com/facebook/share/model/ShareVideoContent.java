/*
 * Stand-in for the Facebook SDK (sign-in, sharing): its served builds need Android support
 * libraries that no reachable registry serves.
 */
package com.facebook.share.model;

public class ShareVideoContent extends ShareContent {
    public SharePhoto previewPhoto;
    public ShareVideo video;

    public static class Builder extends ShareContent.Builder<ShareVideoContent, Builder> {
        public Builder() {
            super(new ShareVideoContent());
        }

        public Builder setPreviewPhoto(SharePhoto photo) {
            mContent.previewPhoto = photo;
            return this;
        }

        public Builder setVideo(ShareVideo video) {
            mContent.video = video;
            return this;
        }
    }
}
