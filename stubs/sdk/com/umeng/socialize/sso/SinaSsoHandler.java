/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize): the Sina Weibo SSO handler.
 */
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {
}
