/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize): the WeChat handler (chats, or Moments
 * after setToCircle(true)).
 */
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {

    public UMWXHandler(Context context, String appId) {
        super(appId, null);
    }

    public void setToCircle(boolean toCircle) {
    }
}
