package com.melsatra.arvmedia.exporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.melsatra.arplayer.Mp4;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OneThumbExportTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An MP4 of 64x32 JPEG frames, one per colour, 100 ms apart. */
    static File video(File file, int... colors) throws Exception {
        Mp4.Track t = new Mp4.Track();
        t.width = 64;
        t.height = 32;
        t.stsd = Mp4.videoSampleEntry("jpeg", 64, 32);
        for (int i = 0; i < colors.length; i++) {
            Bitmap b = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
            b.eraseColor(colors[i]);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
            Mp4.Sample s = new Mp4.Sample();
            s.dts = i * 100L;
            s.duration = 100;
            s.sync = true;
            s.data = jpeg.toByteArray();
            t.samples.add(s);
        }
        Mp4.write(file.getPath(), Collections.singletonList(t));
        return file;
    }

    @Test
    public void writesTheFrameAtTheTimestampThroughTheFilterAtTheTargetSize() throws Exception {
        File input = video(tmp.newFile("in.mp4"), Color.RED, Color.GREEN, Color.BLUE);
        File output = new File(tmp.getRoot(), "thumb.jpg");
        List<String> calls = new ArrayList<>();
        OneThumbExport.ThumbExportInfo info = new OneThumbExport.ThumbExportInfo();
        info.setInputUrl(new String[]{input.getPath()});
        info.setSrcW(64);
        info.setSrcH(32);
        info.setTargetW(32);
        info.setTargetH(16);
        info.setTailClear(true);
        info.setTextureFilter(new TextureFilter() {
            public int init(int w, int h, int tw, int th, boolean oes, int fbo, boolean yRotated) {
                calls.add("init " + w + "x" + h + " " + tw + "x" + th);
                return 0;
            }

            public int filter(Frame frame) {
                calls.add("filter " + frame.rawPtsMs);
                return 0;
            }

            public DashBoardImage getDashboardData(long ptsMs) {
                return null;
            }

            public void deinit() {
                calls.add("deinit");
            }

            public void tailClearNV12(ByteBuffer y, ByteBuffer uv, int w, int h) {
            }

            public void tailClearI420(ByteBuffer y, ByteBuffer u, ByteBuffer v, int w, int h) {
            }

            public void tailClearRGBA(ByteBuffer data, int w, int h) {
                calls.add("tailClear " + w + "x" + h);
            }
        });

        OneThumbExport export = new OneThumbExport(info);
        export.setOutputInfo(150, output.getPath());
        export.start();
        export.release();
        export.release();

        assertEquals(List.of("init 64x32 32x16", "tailClear 64x32", "filter 150", "deinit"), calls);
        assertTrue(output.isFile());
        byte[] jpeg = Files.readAllBytes(output.toPath());
        Bitmap thumb = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertNotNull(thumb);
        assertEquals(32, thumb.getWidth());
        assertEquals(16, thumb.getHeight());
        int c = thumb.getPixel(16, 8);
        assertTrue("green frame shown at 150 ms: " + Integer.toHexString(c),
                Color.green(c) > 200 && Color.red(c) < 60 && Color.blue(c) < 60);
    }
}
