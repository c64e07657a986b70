/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize): the content shared by e-mail.
 */
package com.umeng.socialize.media;

public class MailShareContent extends BaseShareContent {

    public MailShareContent(UMImage image) {
        super(image);
    }
}
