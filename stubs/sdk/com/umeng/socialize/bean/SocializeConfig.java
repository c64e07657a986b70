/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize): the share panel settings (platform
 * order, removed platforms, SIM check, SSO handlers). No panel is shown here, so nothing is kept.
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {

    public void setPlatformOrder(SHARE_MEDIA... platforms) {
    }

    public void removePlatform(SHARE_MEDIA... platforms) {
    }

    public void enableSIMCheck(boolean enable) {
    }

    public void setSsoHandler(UMSsoHandler handler) {
    }
}
