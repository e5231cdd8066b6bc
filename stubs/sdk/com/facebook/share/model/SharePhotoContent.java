/*
 * Stand-in for the Facebook SDK (sign-in, sharing): its served builds need Android support
 * libraries that no reachable registry serves.
 */
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public class SharePhotoContent extends ShareContent {
    public final List<SharePhoto> photos = new ArrayList<SharePhoto>();

    public static class Builder extends ShareContent.Builder<SharePhotoContent, Builder> {
        public Builder() {
            super(new SharePhotoContent());
        }

        public Builder setPhotos(List<SharePhoto> photos) {
            mContent.photos.addAll(photos);
            return this;
        }
    }
}
