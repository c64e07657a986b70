/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize): the Tencent Weibo SSO handler.
 */
package com.umeng.socialize.sso;

public class TencentWBSsoHandler extends UMSsoHandler {
}
