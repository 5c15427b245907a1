// Stand-in for the Rajawali 3D engine fork's ScreenGrab (org.rajawali3d.util): reads pixels of
// the bound framebuffer.
package org.rajawali3d.util;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ScreenGrab {

    /** RGB bytes, three per pixel, rows top-down as on screen (GL gives them bottom-up). */
    public static byte[] getRGBPixelsFromBuffer(int x, int y, int w, int h) {
        ByteBuffer rgba = ByteBuffer.allocateDirect(w * h * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
        byte[] rgb = new byte[w * h * 3];
        for (int i = 0; i < w * h; i++) {
            int from = ((h - 1 - i / w) * w + i % w) * 4;
            rgb[i * 3] = rgba.get(from);
            rgb[i * 3 + 1] = rgba.get(from + 1);
            rgb[i * 3 + 2] = rgba.get(from + 2);
        }
        return rgb;
    }
}
