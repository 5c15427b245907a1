package com.melsatra.insta360.export2;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int translate = 0x7f060087;

        private drawable() {}
    }

    public static final class string {
        public static final int app_name = 0x7f0c001d;

        private string() {}
    }
}
