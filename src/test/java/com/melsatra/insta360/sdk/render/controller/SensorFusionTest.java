package com.melsatra.insta360.sdk.render.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SensorFusionTest {

    // The rotation angle of the 3x3 part of a column-major 4x4 matrix.
    private static double angle(double[] m) {
        return Math.acos(Math.max(-1, Math.min(1, (m[0] + m[5] + m[10] - 1) / 2)));
    }

    @Test
    public void accelerometerPullsAGyroDriftBackToGravity() {
        SensorFusion fusion = new SensorFusion();
        float[] flat = {0f, 0f, 9.81f};
        fusion.onAccelerometer(flat, 1_000_000_000L, flat);
        assertEquals(0, angle(fusion.predictRotation(0)), 1e-9);

        // A gyro that reports 0.3 rad of turning about x while gravity stays where it was.
        long t = 1_000_000_000L;
        fusion.onGyroscope(new float[]{0f, 0f, 0f}, t);
        for (int i = 0; i < 30; i++) {
            t += 10_000_000L;
            fusion.onGyroscope(new float[]{1f, 0f, 0f}, t);
        }
        fusion.onGyroscope(new float[]{0f, 0f, 0f}, t + 10_000_000L);
        assertEquals(0.3, angle(fusion.predictRotation(0)), 1e-5);

        // Each reading of the unchanged gravity corrects the tilt toward it.
        double before = 0.3;
        for (int i = 1; i <= 5; i++) {
            fusion.onAccelerometer(flat, 1_400_000_000L + i * 10_000_000L, flat);
            double now = angle(fusion.predictRotation(0));
            assertTrue("step " + i + ": " + now, now < before);
            before = now;
        }
        assertTrue(before < 0.03);
    }
}
