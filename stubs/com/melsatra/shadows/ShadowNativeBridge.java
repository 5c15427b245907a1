// Robolectric shadow standing in for the native editor library (libarveditor) behind NativeBridge.
// It carries out the strategy on a worker thread over MP4 files (samples are copied, not
// re-encoded, with edit lists that show what is kept): Trim/TrimAndRender keep what is shown in the
// time range from the video key frame at or before its start, Transcode rewrites the whole input
// (as JPEG frames of the size an option "-s WxH" asks), Export joins the media items (as JPEG frames
// of the first's size when they differ in size or codec) and the BGM's audio, Capture writes the
// video frame shown at the timestamp as a JPEG. JCodec (VideoFrames) decodes H.264. It reports
// progress, update, end, cancel and error through the bridge's callback. The texture filter is left to Robolectric's
// default (nothing): there is no GL to draw with.
package com.melsatra.shadows;

import com.melsatra.arplayer.Mp4;
import com.melsatra.arplayer.VideoFrames;
import com.melsatra.arveditor.strategy.NativeBridge;
import com.melsatra.arveditor.strategy.Strategy;
import com.melsatra.arveditor.strategy.StrategyExport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Implements(NativeBridge.class)
public class ShadowNativeBridge {

    /** Error codes reported through onNativeError. */
    public static final int ERROR_ARGUMENT = -1;
    public static final int ERROR_IO = -2;

    private int type = -1;
    private NativeBridge.Callback callback;
    private String input, output;
    private String[] options = {};
    private StrategyExport.BGM bgm;
    private StrategyExport.MediaItem[] mediaItems;
    private long begin = 0, end = Long.MAX_VALUE, timestamp;
    private volatile boolean canceled;
    private Thread worker;

    @Implementation
    protected boolean create(int type) {
        if (type < Strategy.Type.Trim.getValue() || type > Strategy.Type.Capture.getValue()) {
            return false;
        }
        this.type = type;
        return true;
    }

    @Implementation
    protected void addCallback(NativeBridge.Callback callback) {
        this.callback = callback;
    }

    @Implementation
    protected synchronized boolean execute() {
        if (type < 0 || output == null || (worker != null && worker.isAlive())) {
            return false;
        }
        canceled = false;
        worker = new Thread(this::run, "arveditor");
        worker.start();
        return true;
    }

    @Implementation
    protected void terminate() {
        canceled = true;
    }

    @Implementation
    protected void release() {
        canceled = true;
        Thread t = worker;
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
        type = -1;
    }

    @Implementation
    protected void setInput(String input) {
        this.input = input;
    }

    @Implementation
    protected void setOutput(String output) {
        this.output = output;
    }

    @Implementation
    protected void setOptions(String[] options) {
        this.options = options;
    }

    @Implementation
    protected void setBGM(StrategyExport.BGM bgm) {
        this.bgm = bgm;
    }

    @Implementation
    protected void setMediaItems(StrategyExport.MediaItem[] mediaItems) {
        this.mediaItems = mediaItems;
    }

    @Implementation
    protected void setTimeRange(long begin, long end) {
        this.begin = begin;
        this.end = end;
    }

    @Implementation
    protected void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    private static class Canceled extends Exception {
    }

    private void run() {
        File out = new File(output);
        try {
            if (type == Strategy.Type.Capture.getValue()) {
                capture(out);
            } else {
                Mp4.write(output, type == Strategy.Type.Export.getValue() ? export() : single());
            }
        } catch (Canceled e) {
            out.delete();
            callback.onNativeCanceled();
            return;
        } catch (IllegalArgumentException e) {
            out.delete();
            callback.onNativeError(ERROR_ARGUMENT);
            return;
        } catch (IOException e) {
            out.delete();
            callback.onNativeError(ERROR_IO);
            return;
        }
        callback.onNativeProgress(1.0);
        callback.onNativeEnd();
    }

    private List<Mp4.Track> single() throws IOException, Canceled {
        if (input == null) throw new IllegalArgumentException("no input");
        List<Mp4.Track> tracks = Mp4.read(input);
        boolean trim = type == Strategy.Type.Trim.getValue() || type == Strategy.Type.TrimAndRender.getValue();
        if (trim && (begin < 0 || end <= begin || begin >= Mp4.durationMs(tracks))) {
            throw new IllegalArgumentException("bad time range");
        }
        int size = Arrays.asList(options).indexOf("-s");
        if (type == Strategy.Type.Transcode.getValue() && size >= 0) {
            String[] wh = options[size + 1].split("x");
            Mp4.Track frames = VideoFrames.jpeg(input, 0, Long.MAX_VALUE, Integer.parseInt(wh[0]), Integer.parseInt(wh[1]));
            tracks.set(tracks.indexOf(Mp4.find(tracks, "vide")), frames);
        }
        return copy(tracks, null, trim ? begin : 0, trim ? end : Long.MAX_VALUE, 0, 1);
    }

    /**
     * Each media item's clip, one after another, then the BGM's audio over the whole length. Clips
     * that differ in size or codec are decoded and written again as JPEG frames of the first's size.
     */
    private List<Mp4.Track> export() throws IOException, Canceled {
        if (mediaItems == null || mediaItems.length == 0) throw new IllegalArgumentException("no media items");
        List<List<Mp4.Track>> clips = new ArrayList<>();
        for (StrategyExport.MediaItem item : mediaItems) clips.add(Mp4.read(item.fileUrl[0]));
        Mp4.Track first = Mp4.find(clips.get(0), "vide");
        boolean decode = first != null && clips.stream().map(c -> Mp4.find(c, "vide"))
                .anyMatch(v -> v != null && !Arrays.equals(v.stsd, first.stsd));
        List<Mp4.Track> joined = null;
        for (int i = 0; i < mediaItems.length; i++) {
            StrategyExport.MediaItem item = mediaItems[i];
            callback.onNativeUpdate(i);
            long to = item.endTime > item.startTime ? item.endTime : Long.MAX_VALUE;
            List<Mp4.Track> tracks = clips.get(i);
            Mp4.Track video = Mp4.find(tracks, "vide");
            if (decode && video != null) {
                tracks.set(tracks.indexOf(video), VideoFrames.jpeg(item.fileUrl[0], item.startTime, to, first.width, first.height));
            }
            joined = copy(tracks, joined, item.startTime, to, (double) i / mediaItems.length, 1.0 / mediaItems.length);
            long length = Mp4.durationMs(joined);
            for (Mp4.Track t : joined) { // a clip without sound gets silence
                if (Mp4.find(tracks, t.handler) == null) t.edits.add(new long[] {-1, t.toTicks(length - t.durationMs())});
            }
        }
        if (bgm != null && bgm.fileUrl != null) {
            Mp4.Track music = Mp4.find(Mp4.read(bgm.fileUrl), "soun");
            if (music == null) throw new IOException("bgm has no audio");
            long length = Mp4.durationMs(joined);
            joined.removeIf(t -> t.handler.equals("soun"));
            List<Mp4.Track> one = new ArrayList<>();
            one.add(music);
            joined.addAll(copy(one, null, 0, length, 1, 0));
        }
        return joined;
    }

    /**
     * Copies what is shown in [from, to) ms, every track from the time the video's last key frame
     * shown at or before from is shown, and appends it to the tracks of the same kind in 'onto' (or
     * to new ones). Each track keeps, in decode order, the samples from the key frame (or the sample
     * shown) at that time to the last one shown before to, so B-frames keep the later frames they
     * refer to; edits show just the range, with the source's own (its B-frame delay, AAC priming).
     */
    private List<Mp4.Track> copy(List<Mp4.Track> tracks, List<Mp4.Track> onto, long from, long to,
                                 double progress0, double progressSpan) throws Canceled {
        List<Mp4.Track> result = onto != null ? onto : new ArrayList<>();
        Mp4.Track picture = Mp4.find(result, "vide");
        long before = picture != null ? picture.durationMs() : Mp4.durationMs(result); // ms shown so far
        int total = 0, done = 0;
        for (Mp4.Track t : tracks) total += t.samples.size();
        double start = from / 1000.0; // in seconds
        Mp4.Track video = Mp4.find(tracks, "vide");
        if (video != null) {
            long key = -1;
            for (Mp4.Sample s : video.samples) {
                long at = video.shownAt(s.dts + s.cto);
                if (s.sync && at <= video.toTicks(from)) key = Math.max(key, at);
            }
            if (key >= 0) start = (double) key / video.timescale;
        }
        for (Mp4.Track t : tracks) {
            Mp4.Track dst = Mp4.find(result, t.handler);
            if (dst == null) {
                dst = t.emptyCopy();
                if (before > 0) dst.edits.add(new long[] {-1, dst.toTicks(before)});
                result.add(dst);
            }
            long lo = Math.round(start * t.timescale), hi = to == Long.MAX_VALUE ? Long.MAX_VALUE : t.toTicks(to), at = 0;
            for (long[] e : t.edits.isEmpty() ? List.of(new long[] {0, t.ctsEnd()}) : t.edits) {
                long a = Math.max(lo, at) - at, b = Math.min(hi, at + e[1]) - at; // the part shown, within the edit
                at += e[1];
                if (a >= b) continue;
                if (e[0] < 0) {
                    dst.edits.add(new long[] {-1, ticks(b - a, t, dst)});
                    continue;
                }
                long ma = e[0] + a, mb = Math.min(e[0] + b, t.ctsEnd()); // in media time
                // Sound is played in whole samples: it keeps those mostly in the range and, after another
                // clip's, starts where that one's ends, so that it stays with the picture.
                boolean whole = t != video, join = whole && !dst.samples.isEmpty();
                long want = ma + (join ? t.toTicks(dst.durationMs() - before) : 0);
                int first = 0, last = -1;
                for (int i = 0; i < t.samples.size(); i++) {
                    Mp4.Sample s = t.samples.get(i);
                    long ct = s.dts + s.cto, mid = ct + s.duration / 2;
                    if (join ? mid < want : s.sync && ct <= ma) first = join ? i + 1 : i;
                    if ((whole ? mid : ct) < mb) last = i;
                }
                if (first > last) continue;
                if (join) ma = t.samples.get(first).dts + t.samples.get(first).cto;
                if (whole) mb = t.samples.get(last).dts + t.samples.get(last).cto + t.samples.get(last).duration;
                if (ma >= mb) continue;
                // after every sample already there, so that no edit shows another piece's samples
                long off = dst.ctsEnd(), base = t.samples.get(first).dts;
                if (!dst.samples.isEmpty()) {
                    Mp4.Sample end = dst.samples.get(dst.samples.size() - 1);
                    end.duration += (int) Math.max(0, off - end.dts - end.duration);
                    off = end.dts + end.duration;
                }
                for (int i = first; i <= last; i++) {
                    Mp4.Sample s = t.samples.get(i);
                    if (canceled) throw new Canceled();
                    Mp4.Sample c = new Mp4.Sample();
                    c.data = s.data;
                    c.sync = s.sync;
                    c.cto = (int) ticks(s.cto, t, dst);
                    c.duration = (int) ticks(s.duration, t, dst);
                    c.dts = off + ticks(s.dts - base, t, dst);
                    dst.samples.add(c);
                    callback.onNativeProgress(progress0 + progressSpan * ++done / Math.max(total, 1));
                }
                long[] shown = {off + ticks(ma - base, t, dst), ticks(mb - ma, t, dst)};
                long[] prev = dst.edits.isEmpty() ? null : dst.edits.get(dst.edits.size() - 1);
                if (prev != null && prev[0] >= 0 && prev[0] + prev[1] == shown[0]) {
                    prev[1] += shown[1];
                } else {
                    dst.edits.add(shown);
                }
            }
        }
        return result;
    }

    private static long ticks(long t, Mp4.Track from, Mp4.Track to) {
        return t * to.timescale / from.timescale;
    }

    private void capture(File out) throws IOException, Canceled {
        if (input == null) throw new IllegalArgumentException("no input");
        Mp4.Track video = Mp4.find(Mp4.read(input), "vide");
        if (video == null || video.samples.isEmpty() || timestamp < 0 || timestamp >= video.durationMs()) {
            throw new IllegalArgumentException("no frame at " + timestamp);
        }
        if (canceled) throw new Canceled();
        try (FileOutputStream o = new FileOutputStream(out)) {
            o.write(VideoFrames.frameAt(input, video, timestamp));
        }
    }
}
