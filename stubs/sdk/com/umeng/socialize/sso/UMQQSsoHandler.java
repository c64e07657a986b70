/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize): the QQ handler; nothing is shared, so its app id and key go nowhere.
 */
package com.umeng.socialize.sso;

import android.app.Activity;

public class UMQQSsoHandler extends UMSsoHandler {

    public UMQQSsoHandler(Activity activity, String appId, String appKey) {
        super(appId, appKey);
    }
}
