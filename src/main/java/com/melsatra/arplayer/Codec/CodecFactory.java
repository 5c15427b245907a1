/*
 * Chooses a decoder for a media format by its MIME type. For "video/avc" it tries MCodec first and
 * falls back to FFCodec if that throws IOException or returns null; FFCodec handles every other
 * type.
 */
package com.melsatra.arplayer.Codec;

import android.media.MediaFormat;
import android.util.Log;

import java.io.IOException;

public class CodecFactory {
    public static ICodec create(MediaFormat mediaFormat) throws IOException {

        String mime = mediaFormat.getString(MediaFormat.KEY_MIME);

        ICodec codec = null;
        if ("video/avc".equals(mime)) {
            try {
                codec = MCodec.createDecoderByType(mime);
            } catch (IOException e) {
                Log.e(TAG, "create decoder error " + mime);
                e.printStackTrace();
            }
        }
        // Reached for every non-AVC type, and for AVC whenever MCodec failed; FFCodec's result is
        // returned as is.
        if (codec == null) {
            codec = FFCodec.createDecoderByType(mime);
            Log.e(TAG, "create ffcodec");
        }

        return codec;
    }

    private static final String TAG = "OneCodecFactory";
}
