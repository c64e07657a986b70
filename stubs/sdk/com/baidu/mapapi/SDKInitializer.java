/*
 * Stand-in for the Baidu Map SDK (com.baidu.mapapi). Here initialize has nothing to set up: the
 * search stand-ins read their places from places.json on the class path.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    public static void initialize(Context context) {
    }
}
