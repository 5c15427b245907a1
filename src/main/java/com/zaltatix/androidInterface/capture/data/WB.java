/*
 * White-balance presets, each tied to an integer code from 0 to 5.
 */
package com.zaltatix.androidInterface.capture.data;

public enum WB {

    AUTO(0),
    INCANDESCENT(1),
    SUNRISE(2),
    FLUORESCENT(3),
    SUNNY(4),
    CLOUDY(5);

    public int mValue;

    private WB(int value) {
        this.mValue = value;
    }

    /**
     * Returns the preset whose code equals value, or null for codes outside 0 to 5.
     */
    public static WB getWBForValue(int value) {
        for (WB wb : values()) {
            if (wb.mValue == value) {
                return wb;
            }
        }

        return null;
    }
}
