/*
 * Bracketing steps for exposure compensation. Each step holds three offsets, in the order centre,
 * minus, plus, scaled by ten against its label, and a display string. getEvIntervalForValue turns
 * one step size back into its constant.
 */
package com.zaltatix.androidInterface.capture.data;

public enum EVInterval {
    /**
     * Offsets are ten times the label: ±0.3 becomes 0, -3, 3.
     */
    EV_INTERVAL_0_3(new int[] {0, -3, 3}, "±0.3"),
    EV_INTERVAL_0_5(new int[] {0, -5, 5}, "±0.5"),
    EV_INTERVAL_0_7(new int[] {0, -7, 7}, "±0.7"),
    EV_INTERVAL_1(new int[] {0, -10, 10}, "±1"),
    EV_INTERVAL_2(new int[] {0, -20, 20}, "±2"),
    EV_INTERVAL_3(new int[] {0, -30, 30}, "±3"),
    EV_INTERVAL_4(new int[] {0, -40, 40}, "±4");

    public int[] mValues;
    public String mName;

    private EVInterval(int[] values, String name) {
        mValues = values;
        mName = name;
    }

    /**
     * The key is the positive offset, mValues[2]. For example, 10 gives EV_INTERVAL_1, while a
     * value not listed, such as 15 or -10, gives null, so callers must check the result.
     */
    public static EVInterval getEvIntervalForValue(int value) {
        EVInterval evInterval;
        switch (value) {
            case 3:
                evInterval = EV_INTERVAL_0_3;
                break;
            case 5:
                evInterval =  EV_INTERVAL_0_5;
                break;
            case 7:
                evInterval =  EV_INTERVAL_0_7;
                break;
            case 10:
                evInterval =  EV_INTERVAL_1;
                break;
            case 20:
                evInterval =  EV_INTERVAL_2;
                break;
            case 30:
                evInterval =  EV_INTERVAL_3;
                break;
            case 40:
                evInterval =  EV_INTERVAL_4;
                break;
            default:
                evInterval = null;
                break;
        }

        return evInterval;
    }
}
