/*
 * Fills one Umeng social controller with share content for eight platforms, then either opens the
 * share panel or posts straight to one platform. Both share overloads fetch the controller for the
 * descriptor "com.umeng.share" and call setShareContent before they show or post, so the content
 * is in place before the SDK reads it. setShareContent fixes the panel order and removes six
 * platforms from the panel, leaving WeChat and WeChat Moments. It still registers handlers and
 * content for every platform. A null activity makes either overload do nothing.
 */
package cn.brisadex.customer.social;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.MailShareContent;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.SinaShareContent;
import com.umeng.socialize.media.SmsShareContent;
import com.umeng.socialize.media.TencentWbShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.EmailHandler;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.SmsHandler;
import com.umeng.socialize.sso.TencentWBSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

/**
 * 第三方分享服务
 *
 */

public class SocialService {

    /**
     * Opens the SDK's share panel so the user picks a target; the same title, content, image and
     * URL go to every platform's content.
     */
    public static void share(Activity activity, String title, String content, UMImage shareImage, String shareUrl) {
        if (activity != null) {
            final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

            setShareContent(mController, activity, title, content, shareImage, shareUrl);

            mController.openShare(activity, false);
        }
    }

    /**
     * Skips the panel and posts to the given platform, reporting the outcome to the listener.
     */
    public static void share(Activity activity, String title, String content, UMImage shareImage, String shareUrl,
            SHARE_MEDIA shareMedia, SocializeListeners.SnsPostListener listener) {
        if (activity != null) {
            final UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.share");

            setShareContent(mController, activity, title, content, shareImage, shareUrl);

            mController.postShare(activity, shareMedia, listener);
        }
    }

    private static void setShareContent(UMSocialService mController, Activity activity, String title, String content,
            UMImage shareImage, String shareUrl) {
        // The order lists eight platforms, but the removal below takes out six of them, so the
        // panel shows WeChat first and WeChat Moments second.
        mController
                .getConfig()
                .setPlatformOrder(SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE,
                        SHARE_MEDIA.SINA, SHARE_MEDIA.TENCENT, SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL);
        mController
                .getConfig()
                .removePlatform(SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE, SHARE_MEDIA.SINA, SHARE_MEDIA.TENCENT,
                        SHARE_MEDIA.SMS, SHARE_MEDIA.EMAIL);
        mController.getConfig().enableSIMCheck(false);

        // Plain text set on the controller itself, beside the per-platform content objects set
        // below.
        mController.setShareContent(content);

        // QQ分享
        UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(activity, "YOUR_QQ_APP_ID",
                "YOUR_QQ_APP_KEY");
        qqSsoHandler.addToSocialSDK();
        // Each platform gets its own content object carrying the shared title, text, image and
        // target URL, registered through setShareMedia.
        QQShareContent qqShareContent = new QQShareContent();
        qqShareContent.setTitle(title);
        qqShareContent.setShareContent(content);
        qqShareContent.setShareImage(shareImage);
        qqShareContent.setTargetUrl(shareUrl);
        mController.setShareMedia(qqShareContent);

        // QQZone分享
        QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(activity, "YOUR_QQ_APP_ID",
                "YOUR_QQ_APP_KEY");
        qZoneSsoHandler.addToSocialSDK();
        QZoneShareContent qzone = new QZoneShareContent();
        qzone.setTitle(title);
        qzone.setShareContent(content);
        qzone.setShareImage(shareImage);
        qzone.setTargetUrl(shareUrl);
        mController.setShareMedia(qzone);

        // 微信分享组件初始化
        UMWXHandler wxHandler = new UMWXHandler(activity, "YOUR_WX_APP_ID");
        wxHandler.addToSocialSDK();
        WeiXinShareContent weixinContent = new WeiXinShareContent();
        weixinContent.setTitle(title);
        weixinContent.setShareContent(content);
        // WeChat content takes the image through setShareMedia, where the other platforms use
        // setShareImage.
        weixinContent.setShareMedia(shareImage);
        weixinContent.setTargetUrl(shareUrl);
        mController.setShareMedia(weixinContent);

        // 微信朋友圈分享设置
        UMWXHandler wxCircleHandler = new UMWXHandler(activity, "YOUR_WX_APP_ID");
        // A second WeChat handler with the same app id; setToCircle(true) sends its shares to
        // Moments instead of to a chat.
        wxCircleHandler.setToCircle(true);
        wxCircleHandler.addToSocialSDK();
        CircleShareContent circleMedia = new CircleShareContent();
        circleMedia.setTitle(title);
        circleMedia.setShareContent(content);
        circleMedia.setShareImage(shareImage);
        circleMedia.setTargetUrl(shareUrl);
        mController.setShareMedia(circleMedia);

        // 设置新浪SSO handler
        mController.getConfig().setSsoHandler(new SinaSsoHandler());
        // Sina content gets the image through its constructor only when one is given, and it
        // carries text only, with no title or target URL.
        SinaShareContent sinaShareContent = null;
        if (shareImage == null) {
            sinaShareContent = new SinaShareContent();
        } else {
            sinaShareContent = new SinaShareContent(shareImage);
        }
        sinaShareContent.setShareContent(content);
        mController.setShareMedia(sinaShareContent);
        
        // 设置腾讯微博SSO handler
        mController.getConfig().setSsoHandler(new TencentWBSsoHandler());
        // Tencent Weibo, like Sina, gets its handler through setSsoHandler on the config rather
        // than through addToSocialSDK.
        TencentWbShareContent tencentMedia = new TencentWbShareContent();
        tencentMedia.setTitle(title);
        tencentMedia.setShareContent(content);
        // 设置tencent分享内容
        tencentMedia.setShareImage(shareImage);
        tencentMedia.setTargetUrl(shareUrl);
        mController.setShareMedia(tencentMedia);
        
        // 短信
        SmsHandler smsHandler = new SmsHandler();
        smsHandler.addToSocialSDK();
        // SMS content carries the text and image but no title or target URL.
        SmsShareContent smsContent = new SmsShareContent();
        smsContent.setShareContent(content);
        smsContent.setShareImage(shareImage);
        mController.setShareMedia(smsContent);
        
        // 邮件
        EmailHandler emailHandler = new EmailHandler();
        emailHandler.addToSocialSDK();
        // Mail content takes the image in its constructor and again through setShareImage, along
        // with the title and text.
        MailShareContent mail = new MailShareContent(shareImage);
        mail.setTitle(title);
        mail.setShareContent(content);
        mail.setShareImage(shareImage);
        mController.setShareMedia(mail);
    }
}
