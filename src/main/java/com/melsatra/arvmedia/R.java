package com.melsatra.arvmedia;

public final class R {

    private R() {
    }

    public final static class string {

        private string() {

        }

        public static final int com_crashlytics_android_build_id = 0x7f0c0022;

        public static final int app_name = 0x7f0c001d;

    }

}
