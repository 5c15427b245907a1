package com.melsatra.arplayer.Codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;

/**
 * A decoder on Android's MediaCodec.
 */
public class MCodec implements ICodec {

    private final MediaCodec mCodec;

    private MCodec(MediaCodec codec) {
        mCodec = codec;
    }

    /**
     * Takes the first decoder of the device that supports mime, and throws IOException when there
     * is none or it cannot be made.
     */
    public static ICodec createDecoderByType(String mime) throws IOException {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(mime)) {
                    return new MCodec(MediaCodec.createByCodecName(info.getName()));
                }
            }
        }
        throw new IOException("no decoder for " + mime);
    }

    @Override
    public void configure(MediaFormat format, Surface surface) {
        mCodec.configure(format, surface, null, 0);
    }

    @Override
    public void start() {
        mCodec.start();
    }

    @Override
    public void stop() {
        mCodec.stop();
    }

    @Override
    public void release() {
        mCodec.release();
    }
}
