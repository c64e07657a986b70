/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk), a billing stand-in: there is no WeChat here,
 * so the handle it makes registers nothing and sends nothing, and says so (false).
 */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {

            @Override
            public boolean registerApp(String appId) {
                return false;
            }

            @Override
            public boolean sendReq(PayReq req) {
                return false;
            }
        };
    }
}
