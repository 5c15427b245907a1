// Stand-in for the native batch composer's frame decoder, which turns one coded frame (a file's
// H.264 thumbnail) into RGBA pixels. There is no video decoder here: it decodes the still image
// formats the platform reads (the stand-in camera's thumbnails are JPEG) and gives null for
// anything else, as the native decoder does for a frame it cannot read.
package com.melsatra.arcompose;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.nio.ByteBuffer;

public class ImageDecoder {

    /** Decoded pixels: width * height * 4 bytes of RGBA. */
    public static class RawImg {
        public int width;
        public int height;
        public byte[] data;
    }

    /**
     * Decodes len bytes at off. The codec name and the size hint (the native decoder's output
     * buffer) are not needed to read a still image.
     */
    public static RawImg decode(byte[] buf, int off, int len, String codec, int width, int height, int flags) {
        if (buf == null || len <= 0) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(buf, off, len);
        if (bitmap == null) {
            return null;
        }
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        }
        RawImg img = new RawImg();
        img.width = bitmap.getWidth();
        img.height = bitmap.getHeight();
        ByteBuffer pixels = ByteBuffer.allocate(img.width * img.height * 4);
        bitmap.copyPixelsToBuffer(pixels);
        img.data = pixels.array();
        bitmap.recycle();
        return img;
    }
}
