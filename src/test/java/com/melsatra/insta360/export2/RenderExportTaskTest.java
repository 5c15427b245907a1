/*
 * Runs RenderExportTask exports end to end on small generated or bundled videos and checks both
 * the callbacks and the written MP4. Reports collects progress values, the last file size and one
 * event line per end callback. await keeps calling notifyProgress and idling the main looper,
 * where the task's handler posts callbacks, until the task stops or about 10 s pass. The tests
 * cover a 360 export with water mark, dashboard and motion blur, frame order of an H.264 file with
 * B-frames, 29.97 fps output, cancel, and a write error.
 */
package com.melsatra.insta360.export2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.melsatra.android.gpuimage.GPUImageSourceOverBlendFilter;
import com.melsatra.arplayer.Mp4;
import com.melsatra.arveditor.INSEditorTest;
import com.melsatra.arvmedia.MediaItem;
import com.melsatra.arvmedia.exporter.OneRenderExport;
import com.melsatra.insta360.arutils.utils.CropRect;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RenderExportTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /** What the task reported, in order. */
    static class Reports implements ExportManager.RenderExportCallback {
        /**
         * Kept in arrival order so the test can check that progress never falls.
         */
        final List<Double> progress = new ArrayList<>();
        final List<String> events = new ArrayList<>();
        /**
         * Only the last reported size is kept.
         */
        long size;

        public void onProgressChange(int id, double p) {
            progress.add(p);
        }

        public void onFileSizeChanged(int id, long s) {
            size = s;
        }

        public void onError(int id, RenderExportError error) {
            // Each end callback adds one line with the task id, so a test can assert that exactly
            // one end was reported and for which task.
            events.add(id + " error " + error.getErrorCode() + " " + error.getErrorDomain());
        }

        public void onCanceled(int id) {
            events.add(id + " canceled");
        }

        public void onComplete(int id, String url) {
            events.add(id + " complete " + url);
        }
    }

    private MediaItem item(File work) {
        MediaItem item = new MediaItem();
        item.fileUrl = new String[]{work.getPath()};
        item.startTime = 0;
        // A 10000 ms trim, longer than the test clips, so no frames are trimmed away.
        item.endTime = 10_000;
        return item;
    }

    /** Runs the main looper and polls progress until the task is over. */
    private static void await(RenderExportTask task) throws InterruptedException {
        // 400 rounds of 25 ms cap the wait at about 10 s; the loop ends early once the task is no
        // longer alive.
        for (int i = 0; i < 400 && task.isAlive(); i++) {
            task.notifyProgress();
            Thread.sleep(25);
            // Callbacks posted to the main-looper handler run only when the looper is idled on the
            // test thread.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void exportsA360VideoWithWaterMarkDashboardMotionBlurAndTailClear() throws Exception {
        // 7 dark frames at 30 fps, exported at 15 fps: every other frame is blended in off screen.
        int[] colors = new int[7];
        java.util.Arrays.fill(colors, Color.rgb(40, 40, 40));
        // Seven 128x64 frames at 30 fps with extra data.
        File work = Works.withExtraData(Works.video(tmp.newFile("work.mp4"), 128, 64, 30, colors), 3);
        String out = new File(tmp.getRoot(), "out/video.mp4").getPath();
        GPUImageSourceOverBlendFilter waterMark = new GPUImageSourceOverBlendFilter();
        // The border is set before export so the test can read how the task moved it.
        waterMark.setBoarder(new CropRect(8, 8, 41, 41));
        ExportParam param = new ExportParam.Builder(context)
                .setSourceItem(item(work))
                .setOutputUrl(out)
                .setWidth(256).setHeight(144).setFps(15).setBitrate(4_000_000)
                .setWaterMarkFilter(waterMark)
                .setWaterMarkResId(android.R.drawable.star_big_on)
                .setWaterMarkRect(new CropRect(8, 8, 41, 41))
                .setOpenMotionBlur(true)
                .setDrifferOptimize(true)
                .build();
        Reports reports = new Reports();
        // The id 7 given here appears in each callback line.
        RenderExportTask task = new RenderExportTask(context, param, reports, new Handler(Looper.getMainLooper()), 7);

        task.startExport();
        // The task reports running as soon as it starts; the export goes on by itself while await
        // waits.
        assertTrue(task.isRunning());
        await(task);

        assertEquals(List.of("7 complete " + out), reports.events);
        assertFalse(task.isAlive());
        assertFalse(reports.progress.isEmpty());
        // Each progress value is at least the one before it.
        for (int i = 1; i < reports.progress.size(); i++) {
            assertTrue(reports.progress.get(i) >= reports.progress.get(i - 1));
        }
        // The render target has 64 px edges left and right and 36 px top and bottom around the
        // export area, so the GPU water mark moves by that much; it is on again after the last
        // off-screen blur frame.
        CropRect border = waterMark.getBoader();
        // (8, 8, 41, 41) shifted by 64 in x and 36 in y gives (72, 44, 105, 77).
        assertArrayEquals(new int[]{72, 44, 105, 77}, new int[]{border.left, border.top, border.right, border.bottom});
        Bitmap star = waterMark.getBitmap(0);
        assertTrue(Color.alpha(star.getPixel(star.getWidth() / 2, star.getHeight() / 2)) > 0);
        List<Mp4.Track> tracks = Mp4.read(out);
        Mp4.Track video = tracks.get(0);
        assertEquals(256, video.width);
        assertEquals(144, video.height);
        // Seven frames at 30 fps last about 233 ms; at 15 fps, output frames fall at 0, 66.7,
        // 133.3 and 200 ms, four samples whose times round to 0, 67, 133 and 200.
        assertEquals(4, video.samples.size());
        assertEquals(List.of(0L, 67L, 133L, 200L), video.samples.stream().map(s -> s.dts).collect(Collectors.toList()));
        // The last sample is decoded as a JPEG picture.
        byte[] jpeg = video.samples.get(3).data;
        Bitmap frame = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(256, frame.getWidth());
        // The water mark (a yellow star) fills its rectangle; the picture stays dark elsewhere.
        int mark = frame.getPixel(24, 24);
        assertTrue(Integer.toHexString(mark), Color.red(mark) > 150 && Color.green(mark) > 100 && Color.blue(mark) < 100);
        // (128, 60) lies outside the mark and above the dashboard strip.
        int plain = frame.getPixel(128, 60);
        assertTrue(Integer.toHexString(plain), Color.red(plain) < 70);
        // The dashboard's values are written in white along the bottom of the picture.
        int bright = 0;
        for (int x = 0; x < 256; x++) {
            // Rows 100 to 143 are the bottom strip; more than 20 bright green pixels there count
            // as dashboard text.
            for (int y = 100; y < 144; y++) {
                if (Color.green(frame.getPixel(x, y)) > 150) {
                    bright++;
                }
            }
        }
        assertTrue("dashboard pixels: " + bright, bright > 20);
    }

    @Test
    public void exportsAnH264VideoFrameByFrame() throws Exception {
        File work = tmp.newFile("h264.mp4");
        // The bundled resource is copied to a temporary file so extra data can be attached to it.
        Files.copy(getClass().getResourceAsStream("/h264-bframes.mp4"), work.toPath(), StandardCopyOption.REPLACE_EXISTING);
        String out = new File(tmp.getRoot(), "h264-out.mp4").getPath();
        ExportParam param = new ExportParam.Builder(context).setSourceItem(item(Works.withExtraData(work, 2)))
                .setOutputUrl(out).setWidth(128).setHeight(64).setFps(10).build();
        Reports reports = new Reports();
        RenderExportTask task = new RenderExportTask(context, param, reports, new Handler(Looper.getMainLooper()), 4);

        task.startExport();
        await(task);

        assertEquals(List.of("4 complete " + out), reports.events);
        StringBuilder shown = new StringBuilder();
        for (Mp4.Sample s : Mp4.read(out).get(0).samples) {
            // Each frame is read at width 128; the ten frames must read 0 to 9 in order, so frames
            // are written in display order even though the file has B-frames.
            shown.append(INSEditorTest.shown(s.data, 128));
        }
        assertEquals("0123456789", shown.toString());
    }

    @Test
    public void exportsEveryFrameOf30FpsVideoAt29p97Fps() throws Exception {
        // Thirty frames at 30 fps, one second of video.
        File work = Works.withExtraData(Works.video(tmp.newFile("30fps.mp4"), 64, 32, 30, new int[30]), 3);
        String out = new File(tmp.getRoot(), "29p97.mp4").getPath();
        ExportParam param = new ExportParam.Builder(context).setSourceItem(item(work)).setOutputUrl(out)
                .setWidth(64).setHeight(32).setFps(30).setExportFps29p97(true).build();
        RenderExportTask task = new RenderExportTask(context, param, new Reports(), new Handler(Looper.getMainLooper()), 5);

        task.startExport();
        await(task);

        // At 29.97 fps none of the 30 source frames is dropped.
        assertEquals(30, Mp4.read(out).get(0).samples.size());
    }

    @Test
    public void cancelEndsInOnCanceledAndWritesNothing() throws Exception {
        // Sixty frames, two seconds, so the cancel arrives while the export is still going.
        int[] colors = new int[60];
        File work = Works.withExtraData(Works.video(tmp.newFile("long.mp4"), 128, 64, 30, colors), 3);
        File out = new File(tmp.getRoot(), "canceled.mp4");
        ExportParam param = new ExportParam.Builder(context).setSourceItem(item(work)).setOutputUrl(out.getPath())
                .setWidth(256).setHeight(144).setFps(30).build();
        Reports reports = new Reports();
        RenderExportTask task = new RenderExportTask(context, param, reports, new Handler(Looper.getMainLooper()), 3);

        task.startExport();
        // Cancel comes right after start, and the task stays alive until it has wound down.
        task.cancel();
        assertTrue(task.isAlive());
        await(task);

        assertEquals(List.of("3 canceled"), reports.events);
        assertFalse(task.isAlive());
        // A canceled export leaves no output file.
        assertFalse(out.exists());
        // Starting the finished task again does not set it running.
        task.startExport();
        assertFalse(task.isRunning());
    }

    @Test
    public void anOutputThatCannotBeWrittenEndsInOnErrorWithTheExporterError() throws Exception {
        File work = Works.withExtraData(Works.video(tmp.newFile("short.mp4"), 128, 64, 30, Color.GRAY), 2);
        // The output path is an existing folder, so the file cannot be written there.
        File folder = tmp.newFolder("taken");
        ExportParam param = new ExportParam.Builder(context).setSourceItem(item(work)).setOutputUrl(folder.getPath())
                .setWidth(256).setHeight(144).setFps(30).build();
        Reports reports = new Reports();
        RenderExportTask task = new RenderExportTask(context, param, reports, new Handler(Looper.getMainLooper()), 5);

        task.startExport();
        await(task);

        // The error reported is the exporter's ERROR_WRITE code with the Muxer domain.
        assertEquals(List.of("5 error " + OneRenderExport.ERROR_WRITE + " Muxer"), reports.events);
        assertFalse(task.isAlive());
    }
}
