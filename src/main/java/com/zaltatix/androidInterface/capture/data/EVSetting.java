/*
 * Exposure-compensation settings that turn a raw int into a display string. Each constant fills
 * only one of its two fields and leaves the other null. calculate(int, EVSetting) picks the
 * formula by testing which field is set.
 */
package com.zaltatix.androidInterface.capture.data;

import java.text.NumberFormat;

public enum  EVSetting{
    EV_RANGE_1(new EVRange(-40, 40, 0, 40)),
    EV_SELECT_NUM_1(new int[] {-30, -15, 0, 15, 30});

    public int[] mEvSelectNums;
    public EVRange mEvRange;

    private EVSetting(int[] selectNum){
        this.mEvSelectNums = selectNum;
    }

    private EVSetting(EVRange evRange) {
        this.mEvRange = evRange;
    }

    public static String calculate(int value, EVSetting evSetting) {
        if (evSetting.mEvSelectNums != null) {
            return calculate(value, evSetting.mEvSelectNums);
        } else {
            return calculate(value, evSetting.mEvRange);
        }
    }

    /**
     * Integer division truncates toward zero: 100 gives "3" and -40 gives "-1".
     */
    public static String calculate(int value, int[] selectNums) {
        return String.valueOf(value / 32);
    }

    /**
     * For EV_RANGE_1 the span is 80, so value 40 gives 40 * 8 / 80 = 4.0, formatted as "4.00". The
     * formatter follows the default locale, so it may use a comma as the separator or add
     * grouping.
     */
    public static String calculate(int value, EVRange evRange) {
        double re = value * 8. / (evRange.mEnd - evRange.mStart);

        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMinimumFractionDigits(2);
        nf.setMaximumFractionDigits(2);

        return nf.format(re);
    }

    public static class EVRange {

        public int mStart;

        public int mEnd;

        public int mDefaultNum;

        public int mSize;

        EVRange(int start, int end,int defaultNum, int size) {
            this.mStart = start;
            this.mEnd = end;
            this.mDefaultNum = defaultNum;
            this.mSize = size;
        }
    }
}
