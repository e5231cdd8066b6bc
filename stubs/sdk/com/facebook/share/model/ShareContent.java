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
}
