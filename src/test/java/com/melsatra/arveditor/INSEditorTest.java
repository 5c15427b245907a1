package com.melsatra.arveditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.melsatra.arplayer.Mp4;
import com.melsatra.arplayer.VideoFrames;
import com.melsatra.arveditor.strategy.Strategy;
import com.melsatra.arveditor.strategy.StrategyCapture;
import com.melsatra.arveditor.strategy.StrategyExport;
import com.melsatra.arveditor.strategy.StrategyTrim;
import com.melsatra.arveditor.strategy.StrategyTrimAndRender;

import org.jcodec.common.io.NIOUtils;
import org.jcodec.containers.mp4.demuxer.MP4Demuxer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class INSEditorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A 1 s video of ten 100 ms frames, every other one a key frame, and its sound in 100 ms samples. */
    public static File video(File file) throws Exception {
        Mp4.Track t = new Mp4.Track();
        t.width = 16;
        t.height = 16;
        t.stsd = Mp4.videoSampleEntry("avc1", 16, 16);
        Mp4.Track sound = t.emptyCopy();
        sound.handler = "soun";
        for (int i = 0; i < 10; i++) {
            Mp4.Sample s = new Mp4.Sample();
            s.dts = i * 100;
            s.duration = 100;
            s.sync = i % 2 == 0;
            s.data = ("frame" + i).getBytes();
            t.samples.add(s);
            Mp4.Sample a = new Mp4.Sample();
            a.dts = s.dts;
            a.duration = 100;
            a.sync = true;
            a.data = ("sound" + i).getBytes();
            sound.samples.add(a);
        }
        Mp4.write(file.getPath(), List.of(t, sound));
        return file;
    }

    /** The frame numbers a track's samples hold, or show when they are JPEG frames 32 px wide. */
    static String frames(File file, String handler) throws Exception {
        StringBuilder b = new StringBuilder();
        for (Mp4.Sample s : Mp4.find(Mp4.read(file.getPath()), handler).samples) {
            b.append(s.data[0] == (byte) 0xff ? shown(s.data, 32) : new String(s.data).substring(5));
        }
        return b.toString();
    }

    /**
     * The frame of h264-bframes.mp4 (64x32, 10 fps, frame n all luma 40 + 20 n) that a JPEG w px wide
     * shows; a frame n of h264-aac.mp4 (32x16, 25 fps, luma 220 - 20 n, a beep on frame 5) shows 9 - n.
     */
    public static long shown(byte[] jpeg, int w) {
        Bitmap b = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(w, b.getWidth());
        assertEquals(w / 2, b.getHeight());
        return Math.round((Color.green(b.getPixel(w / 2, w / 4)) * 219 / 255f + 16 - 40) / 20);
    }

    /** Records the editor's events; done counts down on end, cancel or error. */
    static class Events implements INSEditor.Callback {
        final List<String> list = Collections.synchronizedList(new ArrayList<>());
        final CountDownLatch done = new CountDownLatch(1);
        Runnable onProgress = () -> { };

        public void onEditorError(int errorCode) { list.add("error " + errorCode); done.countDown(); }
        public void onEditorEnd() { list.add("end"); done.countDown(); }
        public void onEditorCanceled() { list.add("canceled"); done.countDown(); }
        public void onEditorUpdate(int message) { list.add("update " + message); }
        public void onEditorProgress(double progress) { onProgress.run(); }

        String last() throws InterruptedException {
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return list.get(list.size() - 1);
        }
    }

    /** The frames a video shows, decoded, in turn (see shown). */
    static String decoded(File video) throws Exception {
        StringBuilder b = new StringBuilder();
        for (Mp4.Sample f : VideoFrames.jpeg(video.getPath(), 0, Long.MAX_VALUE, 0, 0).samples) b.append(shown(f.data, 64));
        return b.toString();
    }

    private File resource(String name) throws Exception {
        File file = new File(tmp.getRoot(), name);
        Files.copy(getClass().getResourceAsStream("/" + name), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    private Events run(INSEditor editor, Strategy strategy, File in, File out) {
        Events events = new Events();
        editor.addCallback(events);
        strategy.setInput(in.getPath());
        strategy.setOutput(out.getPath());
        assertTrue(editor.start());
        return events;
    }

    @Test
    public void editsAVideoWithEachStrategyType() throws Exception {
        File in = video(tmp.newFile("in.mp4"));
        File h264 = resource("h264-bframes.mp4");
        // Transcode and Capture decode H.264, B-frames included
        String[] expected = {"23456", "23456", "01234564567", "0123456789", "6"};
        for (Strategy.Type type : Strategy.Type.values()) {
            INSEditor editor = new INSEditor();
            Strategy s = editor.createStrategy(type);
            assertEquals(type, s.getType());
            if (s instanceof StrategyTrim) ((StrategyTrim) s).setTimeRange(300, 700);
            if (s instanceof StrategyTrimAndRender) ((StrategyTrimAndRender) s).setTimeRange(300, 700);
            if (s instanceof StrategyCapture) ((StrategyCapture) s).setTimestamp(650);
            if (type == Strategy.Type.Transcode) s.setOptions(new String[] {"-s", "32x16"});
            if (s instanceof StrategyExport) {
                StrategyExport.MediaItem a = new StrategyExport.MediaItem();
                a.fileUrl = new String[] {in.getPath()};
                a.endTime = 700;
                StrategyExport.MediaItem b = new StrategyExport.MediaItem();
                b.fileUrl = a.fileUrl;
                b.startTime = 500;
                b.endTime = 800;
                ((StrategyExport) s).setMediaItems(new StrategyExport.MediaItem[] {a, b});
            }
            File out = new File(tmp.getRoot(), type + ".out");
            boolean decode = type == Strategy.Type.Transcode || type == Strategy.Type.Capture;
            Events events = run(editor, s, decode ? h264 : in, out);
            assertEquals("end", events.last());
            String got = type == Strategy.Type.Capture
                    ? String.valueOf(shown(Files.readAllBytes(out.toPath()), 64)) : frames(out, "vide");
            assertEquals(type.toString(), expected[type.getValue()], got);
            if (!decode) {
                // the sound starts with the video's key frame
                assertEquals(type.toString(), got, frames(out, "soun"));
            }
            if (type == Strategy.Type.Export) {
                assertEquals("[update 0, update 1, end]", events.list.toString());
            }
            editor.releaseStrategy();
        }
        // a trimmed H.264 clip keeps its B-frames' order and ends with the last frame shown before the
        // end: 8, decoded before 6 and 7, is kept for them but not shown
        INSEditor editor = new INSEditor();
        Strategy trim = editor.createStrategy(Strategy.Type.Trim);
        ((StrategyTrim) trim).setTimeRange(600, 800);
        File cut = new File(tmp.getRoot(), "cut.mp4");
        assertEquals("end", run(editor, trim, h264, cut).last());
        assertEquals("567", decoded(cut));
    }

    @Test
    public void trimKeepsTheSoundWithThePicture() throws Exception {
        INSEditor editor = new INSEditor();
        Strategy trim = editor.createStrategy(Strategy.Type.Trim);
        ((StrategyTrim) trim).setTimeRange(0, 300);
        File cut = new File(tmp.getRoot(), "cut.mp4");
        assertEquals("end", run(editor, trim, resource("h264-aac.mp4"), cut).last());
        // a player starts the picture and the sound together, within a frame, as in the source (whose
        // edit lists hold the B-frames' delay and the AAC priming)
        MP4Demuxer mp4 = MP4Demuxer.createMP4Demuxer(NIOUtils.readableChannel(cut));
        double picture = mp4.getVideoTracks().get(0).nextFrame().getPtsD();
        assertEquals(picture, mp4.getAudioTracks().get(0).nextFrame().getPtsD(), 0.04);
    }

    @Test
    public void exportsClipsOfTwoSizesAtTheFirstOnesSize() throws Exception {
        INSEditor editor = new INSEditor();
        StrategyExport export = (StrategyExport) editor.createStrategy(Strategy.Type.Export);
        StrategyExport.MediaItem a = new StrategyExport.MediaItem(), b = new StrategyExport.MediaItem();
        a.fileUrl = new String[] {resource("h264-bframes.mp4").getPath()};
        a.endTime = 500;
        b.fileUrl = new String[] {resource("h264-aac.mp4").getPath()};
        export.setMediaItems(new StrategyExport.MediaItem[] {a, b});
        File out = new File(tmp.getRoot(), "out.mp4");
        assertEquals("end", run(editor, export, new File(a.fileUrl[0]), out).last());
        // every frame decodes, 64x32, and shows its own clip's picture
        assertEquals("01234" + "9876543210", decoded(out));
    }

    @Test
    public void stopEndsInCanceledAndLeavesNoOutput() throws Exception {
        File in = video(tmp.newFile("in.mp4"));
        File out = new File(tmp.getRoot(), "out.mp4");
        INSEditor editor = new INSEditor();
        Strategy s = editor.createStrategy(Strategy.Type.Transcode);
        Events events = new Events();
        events.onProgress = editor::stop;
        editor.addCallback(events);
        s.setInput(in.getPath());
        s.setOutput(out.getPath());
        assertTrue(editor.start());
        assertEquals("canceled", events.last());
        assertFalse(out.exists());
    }

    @Test
    public void errorsReachTheEditorCallback() throws Exception {
        INSEditor editor = new INSEditor();
        Strategy s = editor.createStrategy(Strategy.Type.Trim);
        ((StrategyTrim) s).setTimeRange(2000, 3000);
        Events events = run(editor, s, video(tmp.newFile("in.mp4")), tmp.newFile("o1"));
        assertTrue(events.last().startsWith("error"));
    }

    @Test
    public void unsupportedTypeGivesNoStrategy() {
        INSEditor editor = new INSEditor();
        // every Type value is supported; what is left is no type at all
        try {
            editor.createStrategy(null);
            fail();
        } catch (NullPointerException expected) {
            // the switch on the type
        }
        assertFalse(editor.start());
    }
}
