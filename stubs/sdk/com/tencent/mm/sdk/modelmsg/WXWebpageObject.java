/*
 * Stand-in for the WeChat SDK (sign-in, payment, sharing), which no reachable registry serves.
 */
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
