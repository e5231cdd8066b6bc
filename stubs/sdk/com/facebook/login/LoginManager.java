/*
 * Stand-in for the Facebook SDK (sign-in, sharing): its served builds need Android support
 * libraries that no reachable registry serves.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Login starts an activity for result; a RESULT_OK result carries the token in the extras
 * EXTRA_ACCESS_TOKEN, EXTRA_USER_ID and EXTRA_EXPIRES (milliseconds since the epoch).
 */
public class LoginManager {
    public static final int REQUEST_CODE_LOGIN = 0xFACE;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";
    public static final String EXTRA_USER_ID = "user_id";
    public static final String EXTRA_EXPIRES = "expires";

    private static final LoginManager sInstance = new LoginManager();

    public static LoginManager getInstance() {
        return sInstance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(REQUEST_CODE_LOGIN, new CallbackManager.ResultHandler() {
            public void onActivityResult(int resultCode, final Intent data) {
                CallbackManager.deliver(callback, resultCode, () -> {
                    long expires = data.getLongExtra(EXTRA_EXPIRES, 0);
                    AccessToken token = new AccessToken(data.getStringExtra(EXTRA_ACCESS_TOKEN),
                            data.getStringExtra(EXTRA_USER_ID), expires > 0 ? new Date(expires) : null);
                    AccessToken.setCurrentAccessToken(token);
                    return new LoginResult(token);
                });
            }
        });
    }

    /**
     * In this stub login starts an implicit intent with a custom action, whereas the Facebook SDK
     * starts its own login activity or app.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE_LOGIN);
    }

    /**
     * In this stub logOut only clears the current token; the Facebook SDK also clears the current
     * profile.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
