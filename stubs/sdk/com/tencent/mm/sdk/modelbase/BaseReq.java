/*
 * Stand-in for the WeChat SDK (sign-in, payment, sharing), which no reachable registry serves.
 */
package com.tencent.mm.sdk.modelbase;

/** A request to WeChat; checkArgs tells whether it is complete. */
public abstract class BaseReq {
    public String transaction;

    public abstract boolean checkArgs();
}
