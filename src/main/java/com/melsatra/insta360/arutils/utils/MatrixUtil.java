/*
 * Copies a 3x3 matrix of doubles into a 4x4 float array, padding each group of four with zero and
 * making the last group 0, 0, 0, 1.
 */
package com.melsatra.insta360.arutils.utils;

/**
 * Matrix layout helpers shared by the gyro decoders and the live camera stabilizer.
 */
public class MatrixUtil {

    /**
     * Each three values fill the first three slots of a four-slot group, so values[3] lands at
     * index 4 and values[6] at index 8; values needs 9 entries and matrix4x4 needs 16.
     */
    public static void matrix3x3To4x4(double[] values, float[] matrix4x4) {
        matrix4x4[0] = (float) values[0];
        matrix4x4[1] = (float) values[1];
        matrix4x4[2] = (float) values[2];
        matrix4x4[3] = 0;
        matrix4x4[4] = (float) values[3];
        matrix4x4[5] = (float) values[4];
        matrix4x4[6] = (float) values[5];
        matrix4x4[7] = 0;
        matrix4x4[8] = (float) values[6];
        matrix4x4[9] = (float) values[7];
        matrix4x4[10] = (float) values[8];
        matrix4x4[11] = 0;
        matrix4x4[12] = 0;
        matrix4x4[13] = 0;
        matrix4x4[14] = 0;
        matrix4x4[15] = 1;
    }
}
