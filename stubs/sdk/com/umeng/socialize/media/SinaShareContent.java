/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize): the content shared to Sina Weibo.
 */
package com.umeng.socialize.media;

public class SinaShareContent extends BaseShareContent {

    public SinaShareContent() {
    }

    public SinaShareContent(UMImage image) {
        super(image);
    }
}
