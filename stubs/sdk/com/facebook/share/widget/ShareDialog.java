/*
 * Stand-in for the Facebook SDK (sign-in, sharing): its served builds need Android support
 * libraries that no reachable registry serves.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

/** show() starts the share activity for result; its result reaches the registered callback. */
public class ShareDialog {
    public static final int REQUEST_CODE_SHARE = 0xFACF;
    public static final String ACTION_SHARE = "com.facebook.SHARE";
    public static final String EXTRA_CONTENT_TYPE = "content_type";

    private final Activity mActivity;

    public ShareDialog(Activity activity) {
        mActivity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        callbackManager.registerCallback(REQUEST_CODE_SHARE, new CallbackManager.ResultHandler() {
            public void onActivityResult(int resultCode, Intent data) {
                CallbackManager.deliver(callback, resultCode, () -> new Sharer.Result());
            }
        });
    }

    public void show(ShareContent content) {
        Intent intent = new Intent(ACTION_SHARE);
        intent.putExtra(EXTRA_CONTENT_TYPE, content.getClass().getSimpleName());
        mActivity.startActivityForResult(intent, REQUEST_CODE_SHARE);
    }
}
