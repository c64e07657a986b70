/*
 * Stand-in for the Umeng share SDK (com.umeng.socialize): the share entity a post result names
 * (here only its descriptor).
 */
package com.umeng.socialize.bean;

public class SocializeEntity {

    private final String mDescriptor;

    public SocializeEntity(String descriptor) {
        mDescriptor = descriptor;
    }

    public String getDescriptor() {
        return mDescriptor;
    }
}
