package org.webrtc;

import android.util.Log;

/** Stand-in for the WebRTC library's logging bridge (native in the real library): writes to android.util.Log. */
public class Logging {
    public static void d(String tag, String message) {
        Log.d(tag, message);
    }

    public static void w(String tag, String message, Throwable e) {
        Log.w(tag, message, e);
    }
}
