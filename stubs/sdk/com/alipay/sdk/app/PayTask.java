/*
 * Stand-in for the Alipay SDK (com.alipay.sdk.app), a billing stand-in: pay answers at once, in
 * Alipay's result string form, that the order was not paid (resultStatus 6001, not 9000). Only a
 * test may make the next pay answer something else, through setNextResult.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

    /** What pay answers when no test has set a result: not paid. */
    public static final String NOT_PAID = "resultStatus={6001};result={};memo={支付未完成}";

    private static volatile String sNextResult;

    public PayTask(Activity activity) {
    }

    /** For tests only: the next pay (one call) answers result, then the stand-in answers unpaid again. */
    public static void setNextResult(String result) {
        sNextResult = result;
    }

    public String pay(String orderInfo) {
        String result;
        synchronized (PayTask.class) {
            result = sNextResult;
            sNextResult = null;
        }
        return result != null ? result : NOT_PAID;
    }
}
