/*
 * Stand-in for the Alipay SDK (billing), served only as an AAR outside the reachable registries.
 * Billing is not rebuilt: every payment answers unpaid.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /** Blocks as the SDK does, then answers in its form that the order was not paid. */
    public String pay(String orderInfo) {
        return "resultStatus={4000};memo={payment is not available};result={}";
    }
}
