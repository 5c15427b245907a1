/*
 * Capture intervals, each holding a value in milliseconds and a display label.
 */
package com.zaltatix.androidInterface.capture.data;

public enum Interval {

    INTERVAL_1_2(500, "0.5s"),
    INTERVAL_1(1000, "1s"),
    INTERVAL_2(2000, "2s"),
    INTERVAL_3(3000, "3s"),
    INTERVAL_5(5000, "5s"),
    INTERVAL_10(10000, "10s"),
    INTERVAL_30(30000, "30s"),
    INTERVAL_60(60000, "60s"),
    INTERVAL_120(120000, "120s");

    public int mValue;
    public String mName;

    private Interval(int value, String name) {
        this.mValue = value;
        this.mName = name;
    }

    /**
     * Linear search by exact millisecond value: 500 returns INTERVAL_1_2, while 1500 matches
     * nothing and returns null.
     */
    public static Interval getIntervalForValue(int value) {
        for(Interval interval : values()) {
            if (interval.mValue == value) {
                return interval;
            }
        }

        return null;
    }
}
