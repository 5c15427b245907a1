/*
 * Decides whether a media file is a stitched frame by reading only its dimensions, through
 * bounds-only bitmap decoding for images and MediaMetadataRetriever for videos. Integer division
 * means any width-to-height ratio from 2 up to but not including 3 counts. For example, 3840x1920
 * and 5000x1920 both pass, while 3839x1920 gives 1 and fails.
 */
package com.melsatra.insta360.sdk.render.util;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import com.melsatra.insta360.arutils.utils.Insta360Log;

public class MediaUtils {

    public static boolean isStitchImage(String filePath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Fills outWidth and outHeight without allocating pixel memory.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);
        int width = options.outWidth;
        int height = options.outHeight;

        Insta360Log.i("TAG", "width=" + width);
        Insta360Log.i("TAG", "height=" + height);
        Insta360Log.i("", "================");
        Insta360Log.i("", "====width:" + width + " height:" + height);
        Insta360Log.i("", "================");

        // Avoids dividing by zero.
        if (height == 0) {
            return false;
        }
        int ratio = width / height;
        Insta360Log.i("TAG", "ratio=" + ratio);
        return ratio == 2;
    }

    public static boolean isStitchVideo(String filePath) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        try {
            mediaMetadataRetriever.setDataSource(filePath);

            String widthStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String heightStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);

            Insta360Log.i("", "================");
            Insta360Log.i("", "====width:" + widthStr + " height:" + heightStr);
            Insta360Log.i("", "================");

            // A missing or non-numeric value makes parseInt throw, which the catch below turns
            // into false.
            int width = Integer.parseInt(widthStr);
            int height = Integer.parseInt(heightStr);
            if (height == 0) {
                return false;
            }
            return width / height == 2;
        } catch (Exception e) {
            Insta360Log.e("TAG", "MediaMetadataRetriever exception " + e);
        } finally {
            // Since API 29 release() declares IOException.
            try {
                mediaMetadataRetriever.release();
            } catch (java.io.IOException e) {
                Insta360Log.e("TAG", "MediaMetadataRetriever release " + e);
            }
        }
        return false;
    }
}
