/*
 * Exports one thumbnail JPEG from a camera work and checks it by decoding the written file back
 * into a bitmap. The thumb helper builds a ThumbExportParam and copies its URLs and sizes into a
 * ThumbExportFilter and a OneThumbExport info, then starts and releases an export for one
 * timestamp. The test runs it on a generated three-colour video, on a bundled H.264 resource, and
 * twice with a style filter that counts its set-ups. Every call writes the same thumb.jpg in the
 * temporary folder, so each read sees only the latest export.
 */
package com.melsatra.insta360.export2.thumb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.arveditor.INSEditorTest;
import com.melsatra.arvmedia.exporter.OneThumbExport;
import com.melsatra.insta360.export2.Works;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThumbExportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesThePanoramaThumbnailOfTheFrameAtTheTimestamp() throws Exception {
        // At 10 fps the frames are red at 0 ms, green at 100 ms and blue at 200 ms, so 150 ms
        // falls inside the green frame (dts 1, duration 1, timescale 10).
        File work = Works.withExtraData(
                Works.video(tmp.newFile("work.mp4"), 128, 64, 10, Color.RED, Color.GREEN, Color.BLUE), 2);
        Bitmap thumb = thumb(work, 150, null);
        // The export is sized to the 64x32 target, half of the 128x64 source.
        assertEquals(64, thumb.getWidth());
        assertEquals(32, thumb.getHeight());
        int c = thumb.getPixel(32, 16);
        // JPEG compression only keeps colours approximately, so the check uses thresholds instead
        // of exact channel values.
        assertTrue("the green frame, shown at 150 ms: " + Integer.toHexString(c),
                Color.green(c) > 200 && Color.red(c) < 60 && Color.blue(c) < 60);

        // an H.264 video is decoded up to the B-frame shown at 650 ms
        File h264 = tmp.newFile("h264.mp4");
        // The resource is copied to a real file because the export takes its input as a path.
        Files.copy(getClass().getResourceAsStream("/h264-bframes.mp4"), h264.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        thumb(h264, 650, null).compress(Bitmap.CompressFormat.JPEG, 100, jpeg);
        assertEquals(6, INSEditorTest.shown(jpeg.toByteArray(), 64));

        // a filter given to two exports is set up by each export's renderer, in its own GL context
        int[] setUps = {0};
        GPUImageFilter style = new GPUImageFilter() {
            @Override
            public void init() {
                super.init();
                // The count is held in a one-element array because the anonymous class can only
                // capture an effectively final local.
                setUps[0]++;
            }
        };
        thumb(work, 150, style);
        thumb(work, 150, style);
        // Two exports sharing one filter object give 2, so init runs once per export rather than
        // once in total.
        assertEquals(2, setUps[0]);
    }

    /**
     * Builds a panorama thumbnail export with stitching and seamless blending, target 64x32 from a
     * 128x64 source; param.check() must pass before the values are used.
     */
    private Bitmap thumb(File work, int timestampMs, GPUImageFilter style) throws Exception {
        String[] urls = {work.getPath()};
        File output = new File(tmp.getRoot(), "thumb.jpg");
        ThumbExportParam param = new ThumbExportParam.Builder()
                .setInputUrl(urls).setOutputUrl(output.getPath())
                .setTargetW(64).setTargetH(32).setSourceWidth(128).setSourceHeight(64)
                .setIsPanoOutPut(true).setNeedStitch(true).setUseSeamless(true).setStyleFilter(style)
                .build();
        assertTrue(param.check());
        ThumbExportFilter filter = new ThumbExportFilter(RuntimeEnvironment.getApplication(), param);
        filter.setInput(urls);
        filter.setTargetSize(param.getTargetW(), param.getTargetH());
        OneThumbExport.ThumbExportInfo info = new OneThumbExport.ThumbExportInfo();
        info.setInputUrl(urls);
        info.setSrcW(param.getSourceWidth());
        info.setSrcH(param.getSourceHeight());
        info.setTargetW(param.getTargetW());
        info.setTargetH(param.getTargetH());
        info.setTextureFilter(filter);

        OneThumbExport export = new OneThumbExport(info);
        // The timestamp and output path are given before start, and the file is read only after
        // release.
        export.setOutputInfo(timestampMs, param.getOutputUrl());
        export.start();
        export.release();

        byte[] jpeg = Files.readAllBytes(output.toPath());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }
}
