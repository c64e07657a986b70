/*
 * Stand-in for the Umeng update SDK (com.umeng.update): update finds no update and does nothing.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {

    public static void update(Context context) {
    }
}
