package com.melsatra.arveditor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melsatra.arplayer.Mp4;
import com.melsatra.arveditor.strategy.Strategy;
import com.melsatra.arveditor.strategy.StrategyCapture;
import com.melsatra.arveditor.strategy.StrategyExport;
import com.melsatra.arveditor.strategy.StrategyTrim;
import com.melsatra.arveditor.strategy.StrategyTrimAndRender;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class INSEditorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A 1 s video of ten 100 ms frames; every other frame is a key frame. */
    public static File video(File file) throws Exception {
        Mp4.Track t = new Mp4.Track();
        t.width = 16;
        t.height = 16;
        t.stsd = Mp4.videoSampleEntry("avc1", 16, 16);
        for (int i = 0; i < 10; i++) {
            Mp4.Sample s = new Mp4.Sample();
            s.dts = i * 100;
            s.duration = 100;
            s.sync = i % 2 == 0;
            s.data = ("frame" + i).getBytes();
            t.samples.add(s);
        }
        Mp4.write(file.getPath(), Collections.singletonList(t));
        return file;
    }

    static String frames(File file) throws Exception {
        StringBuilder b = new StringBuilder();
        for (Mp4.Sample s : Mp4.find(Mp4.read(file.getPath()), "vide").samples) {
            b.append(new String(s.data).substring(5));
        }
        return b.toString();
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
        String[] expected = {"23456", "23456", "01234564567", "0123456789", "frame4"};
        for (Strategy.Type type : Strategy.Type.values()) {
            INSEditor editor = new INSEditor();
            Strategy s = editor.createStrategy(type);
            assertEquals(type, s.getType());
            if (s instanceof StrategyTrim) ((StrategyTrim) s).setTimeRange(300, 700);
            if (s instanceof StrategyTrimAndRender) ((StrategyTrimAndRender) s).setTimeRange(300, 700);
            if (s instanceof StrategyCapture) ((StrategyCapture) s).setTimestamp(450);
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
            Events events = run(editor, s, in, out);
            assertEquals("end", events.last());
            String got = type == Strategy.Type.Capture
                    ? new String(Files.readAllBytes(out.toPath())) : frames(out);
            assertEquals(type.toString(), expected[type.getValue()], got);
            if (type == Strategy.Type.Export) {
                assertEquals("[update 0, update 1, end]", events.list.toString());
            }
            editor.releaseStrategy();
        }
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
