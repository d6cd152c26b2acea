/*
 * Writes debug messages to Android's log under one fixed tag.
 */
package cn.rongcloud.wrapper.util;

import android.util.Log;

public final class RongCloudLogger {
    private static final String TAG = "RongCloudCrash";

    private RongCloudLogger() {

    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }
}
