package com.melsatra.webrtc;

public class OneRTCConstants {
    public static class ERROR {
        /** A message from the signal server that doesn't parse. */
        public static final String SOCKET_FORMAT_ERROR = "socket_format_error";
    }

    /** The roles in a room: the caller makes the offer, the callee answers. */
    public static class ROLE {
        public static final String CALLER = "caller";
        public static final String CALLEE = "callee";
    }
}
