package com.melsatra.arplayer.Codec;

import android.media.MediaFormat;
import android.view.Surface;

/**
 * A decoder made by CodecFactory: Android's MediaCodec (MCodec) or the ffmpeg one (FFCodec).
 */
public interface ICodec {

    void configure(MediaFormat format, Surface surface);

    void start();

    void stop();

    void release();
}
