package com.melsatra.arvpreviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melsatra.arveditor.INSEditorTest;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class INSPreviewerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static class Events implements INSPreviewer.Callback {
        final List<String> list = new ArrayList<>();

        synchronized void add(String e) { list.add(e); notifyAll(); }
        public void onNewItem(int index) { add("item " + index); }
        public void onPrepared() { add("prepared"); }
        public void onPlaying() { add("playing"); }
        public void onPaused() { add("paused"); }
        public void onSeekComplete(long from) { add("seek " + from); }
        public void onSeekIgnored(long from) { add("ignored " + from); }
        public void onCompletion() { add("completion"); }
        public void onError(int err) { add("error " + err); }

        synchronized void await(String e) throws InterruptedException {
            for (int i = 0; i < 100 && !list.contains(e); i++) wait(100);
            assertTrue(list + " lacks " + e, list.contains(e));
        }
    }

    private INSPreviewer.MediaItem[] items() throws Exception {
        String url = INSEditorTest.video(tmp.newFile("v.mp4")).getPath();
        INSPreviewer.MediaItem a = new INSPreviewer.MediaItem();
        a.fileUrl = url;
        a.endTime = 300;
        INSPreviewer.MediaItem b = new INSPreviewer.MediaItem();
        b.fileUrl = url;
        b.startTime = 500;
        b.endTime = 800;
        return new INSPreviewer.MediaItem[] {a, b};
    }

    @Test
    public void previewsMediaItems() throws Exception {
        INSPreviewer previewer = new INSPreviewer();
        previewer.init();
        Events events = new Events();
        previewer.addCallback(events);
        previewer.setMediaItems(items());
        previewer.prepare();
        events.await("prepared");
        assertEquals(600, previewer.getDuration());

        previewer.start();
        events.await("item 0");
        previewer.seekTo(400);
        previewer.pause();
        previewer.seekTo(700);
        long position = previewer.getCurrentPosition();
        assertTrue(position >= 400 && position < 600);
        // 100 ms into the second item, which starts at 500 ms of the file
        INSPreviewer.FrameInfo frame = new INSPreviewer.FrameInfo();
        previewer.getFrameInfo(frame);
        assertTrue(frame.rawPts >= 600 && frame.rawPts < 800);

        previewer.resume();
        events.await("completion");
        assertEquals(600, previewer.getCurrentPosition());
        assertEquals("[prepared, playing, item 0, item 1, seek 400, paused, ignored 700, playing, completion]",
                events.list.toString());
        previewer.release();
    }

    @Test
    public void eventsGoToTheLastCallbackAdded() throws Exception {
        INSPreviewer previewer = new INSPreviewer();
        Events first = new Events();
        Events second = new Events();
        previewer.addCallback(first);
        previewer.addCallback(second);
        previewer.setMediaItems(items());
        previewer.prepare();
        second.await("prepared");
        assertEquals(0, first.list.size());
    }
}
