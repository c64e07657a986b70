/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize): the share service keeps what it is given
 * (config, default text, per-platform share content) and shares nothing: openShare shows no panel,
 * and postShare tells the listener it started and then completed with NOT_SHARED (not 200), on
 * the main thread.
 */
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;

import java.util.ArrayList;
import java.util.List;

public class UMSocialService {

    /** The code postShare reports: nothing was shared. */
    public static final int NOT_SHARED = -1;

    private final SocializeEntity mEntity = new SocializeEntity();
    private final SocializeConfig mConfig = new SocializeConfig();
    private final List<BaseShareContent> mShareMedia = new ArrayList<BaseShareContent>();
    private String mShareContent;

    public SocializeConfig getConfig() {
        return mConfig;
    }

    public void setShareContent(String content) {
        mShareContent = content;
    }

    public String getShareContent() {
        return mShareContent;
    }

    /** Keeps one share content per kind; a later one of the same class replaces the earlier. */
    public void setShareMedia(BaseShareContent media) {
        for (int i = 0; i < mShareMedia.size(); i++) {
            if (mShareMedia.get(i).getClass() == media.getClass()) {
                mShareMedia.set(i, media);
                return;
            }
        }
        mShareMedia.add(media);
    }

    public List<BaseShareContent> getShareMedia() {
        return mShareMedia;
    }

    public void openShare(Activity activity, boolean forceLogin) {
    }

    public void postShare(Context context, final SHARE_MEDIA platform,
            final SocializeListeners.SnsPostListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onStart();
                listener.onComplete(platform, NOT_SHARED, mEntity);
            }
        });
    }
}
