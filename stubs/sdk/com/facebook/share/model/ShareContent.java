/*
 * Stand-in for the Facebook SDK (sign-in, sharing): its served builds need Android support
 * libraries that no reachable registry serves.
 */
package com.facebook.share.model;

import android.net.Uri;

/** What a share dialog shows. */
public abstract class ShareContent {
    public String contentTitle;
    public String contentDescription;
    public Uri contentUrl;

    /** The setters that every kind of content has; B is the kind's own builder. */
    @SuppressWarnings("unchecked")
    public abstract static class Builder<C extends ShareContent, B extends Builder<C, B>> {
        protected final C mContent;

        protected Builder(C content) {
            mContent = content;
        }

        public B setContentTitle(String title) {
            mContent.contentTitle = title;
            return (B) this;
        }

        public B setContentDescription(String description) {
            mContent.contentDescription = description;
            return (B) this;
        }

        public B setContentUrl(Uri url) {
            mContent.contentUrl = url;
            return (B) this;
        }

        public C build() {
            return mContent;
        }
    }
}
