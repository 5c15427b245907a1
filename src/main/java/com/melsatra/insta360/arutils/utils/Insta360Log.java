/*
 * Forwards info and error messages to android.util.Log unchanged, returning the byte count that
 * Log reports written.
 */
package com.melsatra.insta360.arutils.utils;

import android.util.Log;

/**
 * The SDK's logger, written over android.util.Log.
 */
public class Insta360Log {
    public static int i(String tag, String msg) {
        return Log.i(tag, msg);
    }

    public static int e(String tag, String msg) {
        return Log.e(tag, msg);
    }
}
