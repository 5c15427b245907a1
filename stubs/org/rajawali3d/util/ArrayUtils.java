// Stand-in for the Rajawali 3D engine's ArrayUtils (org.rajawali3d.util).
package org.rajawali3d.util;

import java.nio.FloatBuffer;

public class ArrayUtils {

    /** The buffer's contents from 0 to its limit, leaving its position as it was. */
    public static float[] getFloatArrayFromBuffer(FloatBuffer buffer) {
        if (buffer == null) {
            return null;
        }
        FloatBuffer view = buffer.duplicate();
        view.position(0);
        float[] out = new float[view.limit()];
        view.get(out);
        return out;
    }

    /** The arrays one after another. */
    public static float[] concatAllFloat(float[]... arrays) {
        int length = 0;
        for (float[] a : arrays) {
            length += a.length;
        }
        float[] out = new float[length];
        int at = 0;
        for (float[] a : arrays) {
            System.arraycopy(a, 0, out, at, a.length);
            at += a.length;
        }
        return out;
    }
}
