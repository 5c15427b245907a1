/*
 * Four exposure modes, each paired with an integer code from 0 to 3 that getExposureForValue maps
 * back to the constant.
 */
package com.zaltatix.androidInterface.capture.data;

public enum  Exposure {

    AUTO(0),
    ISO_FIRST(1),
    SHUTTER_FIRST(2),
    MANUAL(3);

    public int mValue;

    private Exposure(int value) {
        this.mValue = value;
    }

    /**
     * Codes outside 0 to 3 return null rather than throwing, so callers must check the result.
     */
    public static Exposure getExposureForValue(int value) {
        Exposure exposure;
        switch (value) {
            case 0:
                exposure = AUTO;
                break;
            case 1:
                exposure =  ISO_FIRST;
                break;
            case 2:
                exposure = SHUTTER_FIRST;
                break;
            case 3:
                exposure = MANUAL;
                break;
            default:
                exposure = null;
                break;
        }

        return exposure;
    }
}
