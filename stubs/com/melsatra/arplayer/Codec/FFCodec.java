// Stand-in for the ffmpeg software decoder of the native player (libarffmpeg). It keeps the
// type and the state it is put in; there is no ffmpeg here to decode with.
package com.melsatra.arplayer.Codec;

import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;

public class FFCodec implements ICodec {

    private final String mMime;
    private MediaFormat mFormat;
    private boolean mStarted;

    private FFCodec(String mime) {
        mMime = mime;
    }

    public static ICodec createDecoderByType(String mime) throws IOException {
        if (mime == null || mime.isEmpty()) {
            throw new IOException("no decoder for " + mime);
        }
        return new FFCodec(mime);
    }

    @Override
    public void configure(MediaFormat format, Surface surface) {
        mFormat = format;
    }

    @Override
    public void start() {
        if (mFormat == null) {
            throw new IllegalStateException("not configured");
        }
        mStarted = true;
    }

    @Override
    public void stop() {
        mStarted = false;
    }

    @Override
    public void release() {
        mStarted = false;
        mFormat = null;
    }
}
