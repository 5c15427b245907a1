/*
 * Passes each call to the android.util.Log method of the same level and returns its result.
 */
package com.melsatra.nativeutils;

/**
 * Logger of the native utilities, written over android.util.Log.
 */
public class Log {
    public static int d(String tag, String msg) {
        return android.util.Log.d(tag, msg);
    }

    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }

    public static int w(String tag, String msg) {
        return android.util.Log.w(tag, msg);
    }

    public static int e(String tag, String msg) {
        return android.util.Log.e(tag, msg);
    }
}
