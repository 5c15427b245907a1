/*
 * Checks how FishEyeMode.parseOffset turns an underscore-separated offset string into lens
 * objects. The string holds a lens count, then six numbers per lens (radius, centre x, centre y,
 * yaw, pitch, roll, in the order the assertions read them back), then the frame width and height,
 * and a last field that packs the offset version above the lens type. The lens type and the offset
 * version together decide which IFishEyeLens class each lens becomes. A string too short for the
 * lens count it declares gives null.
 */
package com.melsatra.insta360.arutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melsatra.insta360.arutils.vo.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class LensTest {

    /**
     * Builds a two-lens offset whose last field is (offsetVersion << 8) | type; for type 13 and
     * version 3 that is 768 | 13 = 781.
     */
    private static String offset(int type, int offsetVersion) {
        return "2_1490.5_1520.25_1505.0_0.5_-0.25_90.0_1480.0_4560.0_1500.0_179.5_0.75_-90.0_6080_3040_"
                + ((offsetVersion << 8) | type);
    }

    @Test
    public void parsesLensParametersForEveryLensType() {
        // Pairs each lens type with the class its lenses must parse to; EVO_LA080 maps to
        // Vr180CompactLens, not to a class of its own name.
        Map<LENSTYPE, Class<?>> expected = new LinkedHashMap<>();
        expected.put(LENSTYPE.B_HUAKE, BHuakeLens.class);
        expected.put(LENSTYPE.C_HUAKE, CHuakeLens.class);
        expected.put(LENSTYPE.ATOM, AtomLens.class);
        expected.put(LENSTYPE.HONGJING, HongjingLens.class);
        expected.put(LENSTYPE.AIR, AirLens.class);
        expected.put(LENSTYPE.AIR2, Air2Lens.class);
        expected.put(LENSTYPE.ONE, OneLens.class);
        expected.put(LENSTYPE.NANOS, NanosLens.class);
        expected.put(LENSTYPE.PRO, ProLens.class);
        expected.put(LENSTYPE.ONE_WATERPROOF, OneWaterproofLens.class);
        expected.put(LENSTYPE.LITE, LiteLens.class);
        expected.put(LENSTYPE.PHILIPS, PhilipsLens.class);
        expected.put(LENSTYPE.EVETAR, EvetarLens.class);
        expected.put(LENSTYPE.THETA, ThetaLens.class);
        expected.put(LENSTYPE.ONEX, OnexLens.class);
        expected.put(LENSTYPE.ONEXDIVING_WATER, OnexDivingWaterLens.class);
        expected.put(LENSTYPE.ONEXDIVING_AIR, OnexDivingAirLens.class);
        expected.put(LENSTYPE.ONEXWATERPROOF, OnexWaterproofLens.class);
        expected.put(LENSTYPE.EVO_LA080, Vr180CompactLens.class);
        for (Map.Entry<LENSTYPE, Class<?>> e : expected.entrySet()) {
            // Version 3 is used on each pass, so only the type field changes between iterations.
            FishEyeMode mode = FishEyeMode.parseOffset(offset(e.getKey().getType(), 3));
            assertEquals(2, mode.getLensCount());
            IFishEyeLens right = mode.getLens(1);
            // The second lens is checked field by field because its values differ from the first
            // lens's, so a shifted index would show up; the type name is the message so a failure
            // names its row.
            assertSame(e.getKey().name(), e.getValue(), right.getClass());
            assertEquals(1480.0f, right.getCenterR(), 0);
            assertEquals(4560.0f, right.getCenterX(), 0);
            assertEquals(1500.0f, right.getCenterY(), 0);
            assertEquals(179.5f, right.getYawAngle(), 0);
            assertEquals(0.75f, right.getPitchAngle(), 0);
            assertEquals(-90.0f, right.getRollAngle(), 0);
            assertEquals(6080, right.getOriginWidth());
            assertEquals(3040, right.getOriginHeight());
            assertEquals(3, right.getOffsetVersion());
            // Only the first lens's radius is checked, which is enough to show its fields are read
            // before the second lens's.
            assertEquals(1490.5f, mode.getLens(0).getCenterR(), 0);
            // the radius grows with the angle from the axis up to the edge of the field of view
            assertTrue(e.getKey().name(), right.map(right.getFieldOfView() / 2) > right.map(30));
            assertTrue(right.getBlendWidth() > 0);
        }
    }

    @Test
    public void offsetVersionPicksTheVr180LensesAndDefaultsToOne() {
        // Both strings use type 13, so the offset version alone picks the class: version 4 gives
        // Vr180Lens and version 11 gives Vr180CompactLens.
        assertSame(Vr180Lens.class, FishEyeMode.parseOffset(offset(13, 4)).getLens(0).getClass());
        IFishEyeLens compact = FishEyeMode.parseOffset(offset(13, 11)).getLens(0);
        assertSame(Vr180CompactLens.class, compact.getClass());
        assertEquals(210f, compact.getFieldOfView(), 0);
        assertEquals(5f, compact.getBlendWidth(), 0);
        // -3.4541e-07 x^4 + 4.0685e-05 x^3 - 0.001663 x^2 + x at x = 10
        assertEquals(9.8709309, compact.map(10), 1e-7);
        // no version field: B_HUAKE, offset version 1
        IFishEyeLens lens = FishEyeMode.parseOffset("1_1490.5_1520.25_1505.0_0.5_-0.25_90.0_3040_3040").getLens(0);
        assertSame(BHuakeLens.class, lens.getClass());
        assertEquals(1, lens.getOffsetVersion());
    }

    @Test
    public void unknownLensTypeGetsTheDefaultLensAndAShortOffsetNone() {
        // C_LIANCHUANG (6) has no lens class of its own: its lenses are parsed as the default lens
        FishEyeMode mode = FishEyeMode.parseOffset(offset(LENSTYPE.C_LIANCHUANG.getType(), 3));
        assertEquals(2, mode.getLensCount());
        assertSame(BHuakeLens.class, mode.getLens(1).getClass());
        assertEquals(4560.0f, mode.getLens(1).getCenterX(), 0);
        assertEquals(3, mode.getLens(1).getOffsetVersion());
        assertEquals(1490.5f, mode.getLens(0).getCenterR(), 0);
        // Index 2 lies past the two parsed lenses, and getLens answers null there rather than
        // throwing.
        assertNull(mode.getLens(2));
        // This string stops after one lens and a single further number, which is too short for the
        // two lenses it declares, so no partial mode is returned.
        assertNull(FishEyeMode.parseOffset("2_1490.5_1520.25_1505.0_0.5_-0.25_90.0_6080"));
    }
}
