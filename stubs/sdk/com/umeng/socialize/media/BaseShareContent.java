/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize): the content shared to one platform
 * (title, text, image, target URL); only the target URL is kept.
 */
package com.umeng.socialize.media;

public class BaseShareContent {

    private String mTargetUrl;

    public BaseShareContent() {
    }

    public BaseShareContent(UMImage image) {
    }

    public void setTitle(String title) {
    }

    public void setShareContent(String content) {
    }

    public void setShareImage(UMImage image) {
    }

    public void setTargetUrl(String url) {
        mTargetUrl = url;
    }

    public String getTargetUrl() {
        return mTargetUrl;
    }
}
