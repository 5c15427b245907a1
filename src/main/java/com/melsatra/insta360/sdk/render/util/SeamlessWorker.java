package com.melsatra.insta360.sdk.render.util;

import android.util.Log;

import com.melsatra.algorithm.SeamlessBlender;
import com.melsatra.insta360.arutils.source.ImageSource;

/**
 * Holds the seamless stitch maps of the picture being rendered, worked out by the native
 * SeamlessBlender, and looks them up for the geometries: for a point (u, v) of the
 * equirectangular frame, each lens's texture coordinate and the left lens's blend weight. The
 * geometries take this path instead of the lens calibration once canUseSeamless() is true: the
 * worker is enabled, has maps for the picture's offset and has the picture.
 */
public class SeamlessWorker {
    private static final String TAG = "SeamlessWorker";
    public static final int MAP_WIDTH = 256;
    public static final int MAP_HEIGHT = 128;

    private boolean enabled;
    private int width;
    private int height;
    private String offset;
    private SeamlessBlender.BlenderMap[] maps;
    private ImageSource imageSource;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Works out the maps of a width x height picture taken with the lens offset. The picture
     * itself comes through setImageSource.
     */
    public synchronized void init(int width, int height, String offset) {
        this.width = width;
        this.height = height;
        this.offset = offset;
        maps = null;
        if (!enabled || offset == null || offset.isEmpty()) {
            return;
        }
        SeamlessBlender.BlenderMap[] result = {new SeamlessBlender.BlenderMap(), new SeamlessBlender.BlenderMap(),
                new SeamlessBlender.BlenderMap()};
        SeamlessBlender.getSeamlessMaps(MAP_WIDTH, MAP_HEIGHT, offset, result);
        maps = result;
        Log.i(TAG, "maps for " + width + "x" + height);
    }

    /**
     * Like init, but keeps the maps when the picture has the same size and offset.
     */
    public synchronized void reinit(int width, int height, String offset) {
        if (maps != null && this.width == width && this.height == height && offset != null && offset.equals(this.offset)) {
            return;
        }
        init(width, height, offset);
    }

    public synchronized void setImageSource(ImageSource imageSource) {
        this.imageSource = imageSource;
    }

    public synchronized boolean canUseSeamless() {
        return enabled && maps != null && imageSource != null;
    }

    public float[] leftMap(float u, float v) {
        return lookUp(maps[0], u, v, 2);
    }

    public float[] rightMap(float u, float v) {
        return lookUp(maps[1], u, v, 2);
    }

    /**
     * The left lens's weight at (u, v) in [0]; the right lens's is 1 minus it.
     */
    public float[] leftAlphaMap(float u, float v) {
        return lookUp(maps[2], u, v, 1);
    }

    /**
     * Bilinear interpolation between the four grid nodes around (u, v).
     */
    private static float[] lookUp(SeamlessBlender.BlenderMap map, float u, float v, int channels) {
        float x = Math.max(0, Math.min(1, u)) * (map.width - 1);
        float y = Math.max(0, Math.min(1, v)) * (map.height - 1);
        int x0 = Math.min((int) x, map.width - 2);
        int y0 = Math.min((int) y, map.height - 2);
        float fx = x - x0;
        float fy = y - y0;
        float[] out = new float[channels];
        for (int c = 0; c < channels; c++) {
            float a = map.data[(y0 * map.width + x0) * channels + c];
            float b = map.data[(y0 * map.width + x0 + 1) * channels + c];
            float d = map.data[((y0 + 1) * map.width + x0) * channels + c];
            float e = map.data[((y0 + 1) * map.width + x0 + 1) * channels + c];
            out[c] = (a * (1 - fx) + b * fx) * (1 - fy) + (d * (1 - fx) + e * fx) * fy;
        }
        return out;
    }
}
