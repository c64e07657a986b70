/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize): the content shared to SMS.
 */
package com.umeng.socialize.media;

public class SmsShareContent extends BaseShareContent {
}
