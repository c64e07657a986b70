/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize): a platform handler. Nothing is shared
 * here, so addToSocialSDK has nothing to register.
 */
package com.umeng.socialize.sso;

public class UMSsoHandler {

    public UMSsoHandler() {
    }

    public UMSsoHandler(String appId, String appKey) {
    }

    public void addToSocialSDK() {
    }
}
