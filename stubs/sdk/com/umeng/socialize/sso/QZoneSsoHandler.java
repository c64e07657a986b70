/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize): the QQ zone handler; nothing is shared, so its app id and key go nowhere.
 */
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler extends UMSsoHandler {

    public QZoneSsoHandler(Activity activity, String appId, String appKey) {
        super(appId, appKey);
    }
}
