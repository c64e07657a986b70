/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize): the content shared to QQ zone.
 */
package com.umeng.socialize.media;

public class QZoneShareContent extends BaseShareContent {
}
