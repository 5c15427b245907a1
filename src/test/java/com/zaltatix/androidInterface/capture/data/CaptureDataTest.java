/*
 * Tests that each capture-setting lookup returns the matching constant or null for an unknown
 * value, that shutter lookup accepts an inexact number, and that EVSetting.calculate formats an EV
 * value according to its setting.
 */
package com.zaltatix.androidInterface.capture.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import java.util.Locale;

public class CaptureDataTest {

    @Test
    public void valuesMapToTheirSettingsAndUnknownOnesToNull() {
        assertSame(EVInterval.EV_INTERVAL_0_7, EVInterval.getEvIntervalForValue(7));
        assertSame(EVInterval.EV_INTERVAL_4, EVInterval.getEvIntervalForValue(40));
        assertNull(EVInterval.getEvIntervalForValue(0));
        assertSame(Exposure.SHUTTER_FIRST, Exposure.getExposureForValue(2));
        assertNull(Exposure.getExposureForValue(4));
        assertSame(Interval.INTERVAL_1_2, Interval.getIntervalForValue(500));
        assertNull(Interval.getIntervalForValue(400));
        assertSame(WB.CLOUDY, WB.getWBForValue(5));
        assertNull(WB.getWBForValue(-1));
        // Each Exposure constant must come back from a lookup of its own mValue, so two constants
        // sharing one value would make one of them fail.
        for (Exposure e : Exposure.values()) {
            assertSame(e, Exposure.getExposureForValue(e.mValue));
        }
    }

    @Test
    public void shutterMatchesWithinItsTolerance() {
        // 0.0041667 is not exactly 1/240 (0.0041666…), so the lookup must accept a small
        // difference; 1/3 lies near no constant and gives null.
        assertSame(Shutter.SHUTTER_1_240, Shutter.getShutterForValue(0.0041667));
        assertSame(Shutter.SHUTTER_1_8000, Shutter.getShutterForValue(1.0 / 8000));
        assertSame(Shutter.SHUTTER_55, Shutter.getShutterForValue(55));
        assertNull(Shutter.getShutterForValue(1.0 / 3));
    }

    @Test
    public void evIsShownPerItsSetting() {
        assertEquals("1", EVSetting.calculate(48, EVSetting.EV_SELECT_NUM_1));
        assertEquals("-1", EVSetting.calculate(-48, EVSetting.EV_SELECT_NUM_1));
        // The US locale makes the decimal separator "." for "4.00" and "-1.50", that is 40 → 4.00
        // and -15 → -1.50 under EV_RANGE_1; the saved locale is restored in finally so later tests
        // see the default again.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            assertEquals("4.00", EVSetting.calculate(40, EVSetting.EV_RANGE_1));
            assertEquals("-1.50", EVSetting.calculate(-15, EVSetting.EV_RANGE_1));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
