/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize): the share entity a post result names;
 * the app reads nothing of it.
 */
package com.umeng.socialize.bean;

public class SocializeEntity {
}
