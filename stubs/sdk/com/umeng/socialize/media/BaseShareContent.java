/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize): the content shared to one platform,
 * kept as set (title, text, image, target URL).
 */
package com.umeng.socialize.media;

public class BaseShareContent {

    private String mTitle;
    private String mShareContent;
    private UMImage mShareImage;
    private String mTargetUrl;

    public BaseShareContent() {
    }

    public BaseShareContent(UMImage image) {
        mShareImage = image;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setShareContent(String content) {
        mShareContent = content;
    }

    public String getShareContent() {
        return mShareContent;
    }

    public void setShareImage(UMImage image) {
        mShareImage = image;
    }

    public UMImage getShareImage() {
        return mShareImage;
    }

    public void setTargetUrl(String url) {
        mTargetUrl = url;
    }

    public String getTargetUrl() {
        return mTargetUrl;
    }
}
