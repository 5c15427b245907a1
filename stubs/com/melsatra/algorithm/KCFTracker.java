// Stand-in for the native KCF object tracker, which follows a rectangle from frame to frame.
package com.melsatra.algorithm;

import android.graphics.Rect;

/**
 * Follows the rectangle by template matching: it keeps the grey pixels under the rectangle and,
 * in each new frame, looks within half the rectangle's size around the last place for the spot
 * where they differ least. It loses the target when the best mean difference exceeds 40 grey
 * levels.
 */
public class KCFTracker {
    private static final int MAX_MEAN_DIFF = 40;

    /** A frame: width x height pixels of 3 (RGB) or 4 (RGBA) bytes, row by row. */
    public static class TrackerImage {
        public int width;
        public int height;
        public byte[] data;
    }

    private int[] template;
    private final Rect last = new Rect();

    private static int[] grey(TrackerImage image, int left, int top, int w, int h) {
        int bpp = image.data.length / (image.width * image.height);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = ((top + y) * image.width + left + x) * bpp;
                out[y * w + x] = ((image.data[p] & 0xff) + (image.data[p + 1] & 0xff) + (image.data[p + 2] & 0xff)) / 3;
            }
        }
        return out;
    }

    public void init(TrackerImage image, Rect rect) {
        last.set(rect);
        last.intersect(0, 0, image.width, image.height);
        template = grey(image, last.left, last.top, last.width(), last.height());
    }

    public boolean update(TrackerImage image, Rect out) {
        if (template == null || last.isEmpty()) {
            return false;
        }
        int w = last.width();
        int h = last.height();
        int[] frame = grey(image, 0, 0, image.width, image.height);
        long best = Long.MAX_VALUE;
        int bestX = last.left;
        int bestY = last.top;
        for (int y = Math.max(0, last.top - h / 2); y <= Math.min(image.height - h, last.top + h / 2); y++) {
            for (int x = Math.max(0, last.left - w / 2); x <= Math.min(image.width - w, last.left + w / 2); x++) {
                long sum = 0;
                for (int ty = 0; ty < h && sum < best; ty++) {
                    for (int tx = 0; tx < w; tx++) {
                        sum += Math.abs(frame[(y + ty) * image.width + x + tx] - template[ty * w + tx]);
                    }
                }
                if (sum < best) {
                    best = sum;
                    bestX = x;
                    bestY = y;
                }
            }
        }
        if (best == Long.MAX_VALUE || best > (long) MAX_MEAN_DIFF * w * h) {
            return false;
        }
        last.offsetTo(bestX, bestY);
        out.set(last);
        return true;
    }

    public void deinit() {
        template = null;
    }
}
