/*
 * Stand-in for the WeChat SDK (sign-in, payment, sharing), which no reachable registry serves.
 */
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendMessageToWX {
    /** A share: complete with a transaction and a message holding a media object. */
    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;

        @Override
        public boolean checkArgs() {
            return transaction != null && !transaction.isEmpty() && message != null && message.mediaObject != null;
        }
    }
}
