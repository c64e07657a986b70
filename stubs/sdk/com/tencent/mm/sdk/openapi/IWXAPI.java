/*
 * Stand-in for the WeChat SDK (com.tencent.mm.sdk): the app's handle on WeChat.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

public interface IWXAPI {

    /** Returns true when the app id was registered with WeChat. */
    boolean registerApp(String appId);

    /** Returns true when the request was handed to WeChat. */
    boolean sendReq(PayReq req);
}
