/*
 * Stand-in for the WeChat SDK (sign-in, payment, sharing), which no reachable registry serves.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendAuth {
    /** A login request: complete when it names a scope. */
    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public boolean checkArgs() {
            return scope != null && !scope.isEmpty();
        }
    }
}
