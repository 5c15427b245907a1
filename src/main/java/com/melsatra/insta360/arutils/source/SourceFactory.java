package com.melsatra.insta360.arutils.source;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.melsatra.extradata.ARObject;
import com.melsatra.insta360.arutils.utils.MetaUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Makes the source of a local file or of a GL texture.
 */
public class SourceFactory {
    private static final String TAG = "SourceFactory";

    /**
     * An MP4 file gives a VideoSource, a picture an ImageSource; the lens offset comes from the
     * file's extra data. Returns null for a file that is neither.
     */
    public static ISource create(String path) {
        if (path == null) {
            return null;
        }
        ARObject arObject = ARObject.create(path);
        String offset = arObject == null ? null : arObject.getOffset();
        // Two-lens 3D footage is marked as a stereo source.
        String comment = arObject != null && arObject.getCameraType() != null
                && MetaUtil.isWorkOfEVO3D(path) ? "stereo" : null;
        if (VideoSource.isMp4(path)) {
            VideoSource source = new VideoSource(offset, comment);
            try {
                if (source.readHeader(path)) {
                    return source;
                }
            } catch (IOException e) {
                Log.e(TAG, "read video header " + path + ": " + e);
            }
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = new FileInputStream(path)) {
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Log.e(TAG, "read " + path + ": " + e);
        }
        if (options.outWidth > 0 && options.outHeight > 0) {
            return new ImageSource(options.outWidth, options.outHeight, offset, comment);
        }
        Log.e(TAG, "not a picture or video: " + path);
        return null;
    }

    public static ISource createSourceFromTexture(int width, int height) {
        return new TextureSource(width, height);
    }
}
