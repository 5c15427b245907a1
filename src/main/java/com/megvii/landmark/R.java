package com.megvii.landmark;

public final class R {
    private R() {}

    public static final class raw {
        private raw() {}

        public static final int megviifacepp_0_4_1_model = 0x7f0b002b;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f0c001d;
    }
}
