package com.melsatra.arplayer.Codec;

import static org.junit.Assert.assertTrue;

import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

@RunWith(RobolectricTestRunner.class)
public class CodecFactoryTest {

    private static void addDecoder(String name, String mime) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(MediaFormat.createVideoFormat(mime, 1920, 1080))
                        .setColorFormats(new int[] {CodecCapabilities.COLOR_FormatYUV420Flexible})
                        .setProfileLevels(new CodecProfileLevel[0])
                        .build())
                .build());
    }

    private static ICodec create(String mime) throws Exception {
        return CodecFactory.create(MediaFormat.createVideoFormat(mime, 1920, 1080));
    }

    @Before
    public void decoders() {
        addDecoder("test.avc.decoder", "video/avc");
        addDecoder("test.hevc.decoder", "video/hevc");
    }

    @Test
    public void avcGetsTheMediaCodecDecoder() throws Exception {
        assertTrue(create("video/avc") instanceof MCodec);
    }

    @Test
    public void otherTypesAndAFailingMediaCodecGetFFCodec() throws Exception {
        // only video/avc tries MediaCodec, even when the device has a decoder for the type
        assertTrue(create("video/hevc") instanceof FFCodec);

        ShadowMediaCodecList.reset();
        assertTrue(create("video/avc") instanceof FFCodec);
    }
}
