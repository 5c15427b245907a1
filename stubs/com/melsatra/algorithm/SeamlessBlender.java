// Stand-in for the native seamless blender (libarblender), which works out per-lens colour gains
// so that two fisheye images meet without a seam.
package com.melsatra.algorithm;

import com.melsatra.insta360.arutils.vo.FishEyeMode;
import com.melsatra.insta360.arutils.vo.IFishEyeLens;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;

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

    /**
     * The seamless stitch maps of a two-lens picture, on a width x height grid over the
     * equirectangular frame (u across, v down, both 0..1 at the grid's first and last nodes):
     * out[0] and out[1] hold the texture coordinates (u, v pairs) of the left (lens 1) and right
     * (lens 0) lens, out[2] the left lens's blend weight. The native blender moves the seam to
     * where the picture matches best; without the picture this stand-in maps each lens by its
     * calibration alone and blends linearly across the lens's blend width.
     */
    public static void getSeamlessMaps(int width, int height, String offset, BlenderMap[] out) {
        FishEyeMode mode = FishEyeMode.parseOffset(offset);
        for (int m = 0; m < 3; m++) {
            out[m].width = width;
            out[m].height = height;
            out[m].data = new float[width * height * (m < 2 ? 2 : 1)];
        }
        for (int j = 0; j < height; j++) {
            double polar = Math.PI * j / (height - 1);
            for (int i = 0; i < width; i++) {
                double azimuth = 2 * Math.PI * (1 - (double) i / (width - 1));
                double[] dir = {Math.sin(polar) * Math.cos(azimuth), Math.sin(polar) * Math.sin(azimuth), Math.cos(polar)};
                int cell = j * width + i;
                for (int lensIndex = 0; lensIndex < 2; lensIndex++) {
                    // Lens 1 is the left lens; lens 0 looks the other way (turned 180 degrees about Z).
                    IFishEyeLens lens = mode.getLens(lensIndex);
                    Vector3 v = new Vector3(dir[0], dir[1], dir[2]);
                    Matrix4 matrix = new Matrix4();
                    if (lensIndex == 0) {
                        matrix.rotate(Vector3.Axis.Z, 180);
                    }
                    matrix.rotateVector(v);
                    Matrix4 lensMatrix = new Matrix4();
                    lensMatrix.rotate(Vector3.Y, -90);
                    lensMatrix.rotate(Vector3.Y, -lens.getPitchAngle());
                    lensMatrix.rotate(Vector3.Z, -lens.getYawAngle());
                    lensMatrix.rotate(Vector3.X, -lens.getRollAngle());
                    lensMatrix.rotateVector(v);
                    double angle = Math.toDegrees(Math.atan2(Math.sqrt(v.x * v.x + v.y * v.y), v.z));
                    angle = Math.min(angle, (lens.getBlendWidth() + 180) / 2.0 + 10);
                    double r = lens.map(angle) / lens.map(lens.getFieldOfView() / 2) * lens.getCenterR();
                    double phi = Math.atan2(v.y, v.x);
                    float[] uv = out[lensIndex == 1 ? 0 : 1].data;
                    uv[cell * 2] = (float) ((lens.getCenterX() + r * Math.cos(phi)) / lens.getOriginWidth());
                    uv[cell * 2 + 1] = (float) ((lens.getCenterY() + r * Math.sin(phi)) / lens.getOriginHeight());
                    if (lensIndex == 1) {
                        float blend = lens.getBlendWidth();
                        out[2].data[cell] = (float) Math.max(0, Math.min(1, (blend / 2 + 90 - angle) / blend));
                    }
                }
            }
        }
    }
}
