/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize): the e-mail handler.
 */
package com.umeng.socialize.sso;

public class EmailHandler extends UMSsoHandler {
}
