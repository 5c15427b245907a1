package com.melsatra.arveditor;

public final class R {

    private R() {
        // No instances.
    }

    public static final class string {

        private string() {
            // No instances.
        }

        public static final int app_name = 0x7f0c001d;
    }
}
