/*
 * Shutter speeds from 1/8000 s to 120 s, each pairing a duration in seconds with its display
 * label, plus a lookup from a duration back to its constant.
 */
package com.zaltatix.androidInterface.capture.data;

public enum Shutter {
    SHUTTER_1_8000(1.0 / 8000, "1/8000s"),
    SHUTTER_1_4000(1.0 / 4000, "1/4000s"),
    SHUTTER_1_2000(1.0 / 2000, "1/2000s"),
    SHUTTER_1_1000(1.0 / 1000, "1/1000s"),
    SHUTTER_1_500(1.0 / 500, "1/500s"),
    SHUTTER_1_240(1.0 / 240, "1/240s"),
    SHUTTER_1_120(1.0 / 120, "1/120s"),
    SHUTTER_1_100(1.0 / 100, "1/100s"),
    SHUTTER_1_60(1.0 / 60, "1/60s"),
    SHUTTER_1_50(1.0 / 50, "1/50s"),
    SHUTTER_1_30(1.0 / 30, "1/30s"),
    SHUTTER_1_15(1.0 / 15, "1/15s"),
    SHUTTER_1_10(1.0 / 10, "1/10s"),
    SHUTTER_1_5(1.0 / 5, "1/5s"),
    SHUTTER_1_2(1.0 / 2, "1/2s"),

    SHUTTER_1(1, "1s"),
    SHUTTER_2(2, "2s"),
    SHUTTER_5(5, "5s"),
    SHUTTER_10(10, "10s"),
    SHUTTER_20(20, "20s"),
    SHUTTER_30(30, "30s"),
    SHUTTER_55(55, "55s"),
    SHUTTER_60(60, "60s"),
    SHUTTER_80(80, "80s"),
    SHUTTER_100(100, "100s"),
    SHUTTER_120(120, "120s");

    public double mValue;
    public String mName;

    private Shutter(double value, String name) {
        this.mValue = value;
        this.mName = name;
    }

    /**
     * The match uses a tolerance of 1e-6 because fractions such as 1/240 are not exact in binary,
     * so 0.0041667 still matches SHUTTER_1_240. The closest neighbours, 1/8000 and 1/4000, differ
     * by 1.25e-4, so at most one constant can match. No match returns null.
     */
    public static Shutter getShutterForValue(double value) {
        for (Shutter shutter : values()) {
            if (Math.abs(shutter.mValue - value) < 1e-6) {
                return shutter;
            }
        }

        return null;
    }
};
