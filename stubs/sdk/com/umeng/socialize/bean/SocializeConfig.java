/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize): the share panel settings, kept as set
 * (platform order, removed platforms, SIM check, SSO handlers).
 */
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SocializeConfig {

    private final List<SHARE_MEDIA> mPlatformOrder = new ArrayList<SHARE_MEDIA>();
    private final Set<SHARE_MEDIA> mRemoved = new LinkedHashSet<SHARE_MEDIA>();
    private final List<UMSsoHandler> mSsoHandlers = new ArrayList<UMSsoHandler>();
    private boolean mSIMCheck = true;

    public void setPlatformOrder(SHARE_MEDIA... platforms) {
        mPlatformOrder.clear();
        mPlatformOrder.addAll(Arrays.asList(platforms));
    }

    public void removePlatform(SHARE_MEDIA... platforms) {
        mRemoved.addAll(Arrays.asList(platforms));
    }

    public void enableSIMCheck(boolean enable) {
        mSIMCheck = enable;
    }

    public void setSsoHandler(UMSsoHandler handler) {
        mSsoHandlers.add(handler);
    }
}
