// Stand-in for the native batch composer's frame decoder (com.melsatra.arcompose): it decodes
// what Android's image decoders can (JPEG, PNG, WebP, ...) into RGBA pixels, and an H.264 key
// frame through JCodec (VideoFrames); anything else gives null.
package com.melsatra.arcompose;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melsatra.arplayer.VideoFrames;

import java.nio.ByteBuffer;

public class ImageDecoder {

    /** A decoded picture: width x height pixels, 4 bytes (R, G, B, A) each. */
    public static class RawImg {
        public int width;
        public int height;
        public byte[] data;
    }

    /**
     * Decodes length bytes of data from offset. codec names the stream's format and width x
     * height the size it was made at; the picture keeps the size it decodes to.
     */
    public static RawImg decode(byte[] data, int offset, int length, String codec, int width, int height, int flags) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length);
        if (bitmap == null && "h264".equals(codec)) {
            bitmap = VideoFrames.h264Frame(data, offset, length);
        }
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
        return img;
    }
}
