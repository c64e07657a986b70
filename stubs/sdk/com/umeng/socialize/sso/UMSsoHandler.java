/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize): a platform handler; it keeps what it is
 * given, and addToSocialSDK only marks it as added.
 */
package com.umeng.socialize.sso;

public class UMSsoHandler {

    private final String mAppId;
    private final String mAppKey;
    private boolean mAdded;

    public UMSsoHandler() {
        this(null, null);
    }

    public UMSsoHandler(String appId, String appKey) {
        mAppId = appId;
        mAppKey = appKey;
    }

    public void addToSocialSDK() {
        mAdded = true;
    }

    public boolean isAdded() {
        return mAdded;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAppKey() {
        return mAppKey;
    }
}
