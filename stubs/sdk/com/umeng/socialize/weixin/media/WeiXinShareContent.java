/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize): the content shared to a WeChat chat;
 * setShareMedia sets its image.
 */
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;

public class WeiXinShareContent extends BaseShareContent {

    public void setShareMedia(UMImage image) {
        setShareImage(image);
    }
}
