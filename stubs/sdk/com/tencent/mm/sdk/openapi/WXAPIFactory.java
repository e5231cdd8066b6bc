/*
 * Stand-in for the WeChat SDK (sign-in, payment, sharing), which no reachable registry serves.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new StandInAPI(context, appId);
    }

    /**
     * Hands a request on when the API has an app id and the request is complete; WeChat counts as
     * installed when the package manager has its package.
     */
    private static class StandInAPI implements IWXAPI {
        private final Context mContext;
        private String mAppId;

        StandInAPI(Context context, String appId) {
            mContext = context;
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
            try {
                mContext.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        public boolean isWXAppSupportAPI() {
            return isWXAppInstalled();
        }
    }
}
