/*
 * Stand-in for the WeChat SDK (sign-in, payment, sharing), which no reachable registry serves.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new StandInAPI(appId);
    }

    /** Hands a request on when the API has an app id and the request is complete. */
    private static class StandInAPI implements IWXAPI {
        private String mAppId;

        StandInAPI(String appId) {
            mAppId = appId;
        }

        public boolean registerApp(String appId) {
            mAppId = appId;
            return true;
        }

        public boolean sendReq(BaseReq req) {
            return mAppId != null && !mAppId.isEmpty() && req != null && req.checkArgs();
        }

        public boolean isWXAppInstalled() {
            return true;
        }

        public boolean isWXAppSupportAPI() {
            return true;
        }
    }
}
