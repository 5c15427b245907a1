// Stand-in for the native seamless blender (libarblender), which works out per-lens colour gains
// so that two fisheye images meet without a seam.
package com.melsatra.algorithm;

/**
 * Without the pictures it has no colour difference to measure, so both lens maps come back with
 * a gain of 1 (no change) at every point.
 */
public class SeamlessBlender {

    public static class BlenderMap {
        public float[] data;
        public int width;
        public int height;

        public BlenderMap() {
        }
    }

    /**
     * Fills out[0] (left lens) and out[1] (right lens) with width x height gains, row by row.
     */
    public static void getLeftRightColorAdjust(int width, int height, String offset, BlenderMap[] out) {
        for (BlenderMap map : out) {
            map.width = width;
            map.height = height;
            map.data = new float[width * height];
            java.util.Arrays.fill(map.data, 1f);
        }
    }
}
