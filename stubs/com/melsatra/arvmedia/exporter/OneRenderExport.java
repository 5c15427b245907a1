// Stand-in for the native video exporter (FFmpeg decode, GL render, encode) behind
// arvmedia.exporter.OneRenderExport. It works on MP4 files through the MP4 stand-in: it reads the
// video samples of each clip in its time range, hands each frame to the TextureFilter on its own
// thread (init, filter, deinit), and writes an MP4 of the export size. H.264 is decoded to JPEG
// frames with JCodec (VideoFrames). Frames stored as JPEG are decoded, passed through tail clearing,
// scaled to the export size, given the dashboard image and the water mark, and encoded again; other
// samples are copied. The audio is the BGM's, else the source's. It reports cancel, error and
// completion through its callback.
package com.melsatra.arvmedia.exporter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;

import com.melsatra.arplayer.Mp4;
import com.melsatra.arplayer.VideoFrames;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public class OneRenderExport extends OneExport {

    public static final int ERROR_READ = -10;
    public static final int ERROR_FORMAT = -11;
    public static final int ERROR_WRITE = -12;
    public static final int ERROR_FILTER = -13;
    /** Frames rendered off screen between two output frames, at most, for motion blur. */
    private static final int MAX_BLUR_FRAMES = 4;

    private final FileClip[] mClips;
    private final FileClip[] mBgm;
    private final ExportInfo mInfo;
    private final TextureFilter mFilter;
    private OneExportCallback mCallback;
    private Handler mHandler;
    private Thread mWorker;
    private volatile boolean mCanceled;
    private volatile double mProgress;
    private volatile long mSize;

    public OneRenderExport(FileClip[] clips, FileClip[] bgm, float bgmWeight, ExportInfo info, TextureFilter filter) {
        mClips = clips;
        mBgm = bgm;
        mInfo = info;
        mFilter = filter;
    }

    public void setStateCallback(OneExportCallback callback, Handler handler) {
        mCallback = callback;
        mHandler = handler;
    }

    @Override
    public synchronized void start() {
        if (mWorker != null) {
            return;
        }
        mWorker = new Thread(this::run, "OneRenderExport");
        mWorker.start();
    }

    @Override
    public void cancel() {
        mCanceled = true;
    }

    @Override
    public void release() {
        mCanceled = true;
    }

    @Override
    public long getEstimateSize() {
        return mSize;
    }

    @Override
    public double getProgress() {
        return mProgress;
    }

    private static final class Frame {
        Mp4.Sample sample;
        long srcMs;
        long outMs;
        boolean jpeg;
    }

    private void run() {
        List<Frame> frames = new ArrayList<>();
        List<Mp4.Track> audio = new ArrayList<>();
        Mp4.Track video = null;
        try {
            long outBase = 0;
            for (FileClip clip : mClips) {
                for (int i = 1; i < clip.getmUrl().length; i++) {
                    Mp4.read(clip.getmUrl()[i]);
                }
                List<Mp4.Track> tracks = Mp4.read(clip.getmUrl()[0]);
                Mp4.Track v = Mp4.find(tracks, "vide");
                if (v == null) {
                    notifyState(0, new ExportError(ERROR_FORMAT, "Demuxer", "no video track: " + clip.getmUrl()[0]));
                    return;
                }
                if (VideoFrames.h264(v)) {
                    v = VideoFrames.jpeg(clip.getmUrl()[0], clip.getmStartMs(), clip.getmEndMs(), 0, 0);
                }
                video = video == null ? v : video;
                boolean jpeg = new String(v.stsd, 0, v.stsd.length, "ISO-8859-1").contains("jpeg");
                long last = outBase;
                for (Mp4.Sample s : v.samples) {
                    long ms = v.toMs(s.dts);
                    if (ms < clip.getmStartMs() || ms >= clip.getmEndMs()) {
                        continue;
                    }
                    Frame f = new Frame();
                    f.sample = s;
                    f.srcMs = ms;
                    f.outMs = outBase + scaled(clip, clip.getmStartMs(), ms);
                    f.jpeg = jpeg;
                    frames.add(f);
                    last = f.outMs;
                }
                outBase = frames.isEmpty() ? outBase : last + 1;
                if (mBgm == null && Mp4.find(tracks, "soun") != null) {
                    audio.add(cut(Mp4.find(tracks, "soun"), clip.getmStartMs(), clip.getmEndMs()));
                }
            }
            if (mBgm != null) {
                for (FileClip clip : mBgm) {
                    Mp4.Track a = Mp4.find(Mp4.read(clip.getmUrl()[0]), "soun");
                    if (a != null) {
                        audio.add(cut(a, clip.getmStartMs(), clip.getmEndMs()));
                    }
                }
            }
        } catch (IOException | RuntimeException e) {
            notifyState(0, new ExportError(ERROR_READ, "Demuxer", String.valueOf(e.getMessage())));
            return;
        }

        int w = mInfo.getWidth();
        int h = mInfo.getHeight();
        ExportInfo.EdgeInsets edge = mInfo.getEdge();
        int tw = w + (edge == null ? 0 : edge.getLeft() + edge.getRight());
        int th = h + (edge == null ? 0 : edge.getTop() + edge.getBottom());
        GLThread gl = new GLThread(tw, th);
        try {
            render(frames, audio, video, w, h, tw, th);
        } finally {
            gl.release();
        }
    }

    private void render(List<Frame> frames, List<Mp4.Track> audio, Mp4.Track video, int w, int h, int tw, int th) {
        // Decoded video frames come in external (OES) textures.
        int res = mFilter.init(mInfo.getSrcWidth(), mInfo.getSrcHeight(), tw, th, true, 0, false);
        if (res != 0) {
            mFilter.deinit();
            notifyState(0, new ExportError(ERROR_FILTER, "TextureFilter", "init returned " + res));
            return;
        }
        Mp4.Track out = video == null ? new Mp4.Track() : video.emptyCopy();
        out.timescale = 1000;
        out.width = w;
        out.height = h;
        boolean jpegOut = !frames.isEmpty() && frames.get(0).jpeg;
        if (jpegOut) {
            out.stsd = Mp4.videoSampleEntry("jpeg", w, h);
        }
        double step = mInfo.getPriorityFpsNum() > 0 && mInfo.getPriorityFpsDen() > 0
                ? 1000.0 * mInfo.getPriorityFpsDen() / mInfo.getPriorityFpsNum()
                : mInfo.getFps() > 0 ? 1000.0 / mInfo.getFps() : 0;
        double nextSlot = frames.isEmpty() ? 0 : frames.get(0).outMs;
        int blurIndex = 0;
        for (int i = 0; i < frames.size(); i++) {
            if (mCanceled) {
                mFilter.deinit();
                notifyState(1, null);
                return;
            }
            Frame f = frames.get(i);
            // the frame nearest to the slot fills it (after the last frame, one more at the same step)
            long next = i + 1 < frames.size() ? frames.get(i + 1).outMs : i > 0 ? 2 * f.outMs - frames.get(i - 1).outMs : f.outMs;
            boolean output = f.outMs + 0.5 >= nextSlot || next - nextSlot > nextSlot - f.outMs;
            if (!output && !mInfo.isMotionBlur()) {
                continue;
            }
            Bitmap picture = null;
            if (f.jpeg) {
                picture = BitmapFactory.decodeByteArray(f.sample.data, 0, f.sample.data.length);
                if (picture != null && mInfo.isTailClear()) {
                    Bitmap copy = picture.copy(Bitmap.Config.ARGB_8888, true);
                    ByteBuffer rgba = ByteBuffer.allocateDirect(copy.getByteCount());
                    copy.copyPixelsToBuffer(rgba);
                    mFilter.tailClearRGBA(rgba, copy.getWidth(), copy.getHeight());
                    rgba.rewind();
                    copy.copyPixelsFromBuffer(rgba);
                    picture = copy;
                }
            }
            TextureFilter.Frame frame = new TextureFilter.Frame();
            frame.textureId = 1;
            frame.secTextureId = mClips[0].getmUrl().length > 1 ? 2 : 0;
            frame.rawPtsMs = f.srcMs;
            frame.renderTarget = output;
            frame.waterMarkOff = !output;
            frame.blurIndex = Math.min(blurIndex, MAX_BLUR_FRAMES);
            mFilter.filter(frame);
            if (!output) {
                blurIndex++;
                continue;
            }
            blurIndex = 0;
            nextSlot = step > 0 ? nextSlot + step * Math.max(1, Math.floor((f.outMs - nextSlot) / step) + 1) : f.outMs + 1;
            Mp4.Sample s = new Mp4.Sample();
            s.dts = f.outMs;
            s.sync = true;
            s.data = picture == null ? f.sample.data : encode(picture, w, h, f.srcMs);
            out.samples.add(s);
            mSize += s.data.length;
            mProgress = (i + 1.0) / frames.size();
        }
        mFilter.deinit();
        for (int i = 0; i < out.samples.size(); i++) {
            Mp4.Sample s = out.samples.get(i);
            long next = i + 1 < out.samples.size() ? out.samples.get(i + 1).dts : s.dts + Math.max(1, Math.round(step));
            s.duration = (int) (next - s.dts);
        }
        List<Mp4.Track> tracks = new ArrayList<>();
        tracks.add(out);
        if (!audio.isEmpty()) {
            Mp4.Track a = audio.get(0).emptyCopy();
            for (Mp4.Track t : audio) {
                a.samples.addAll(t.samples);
            }
            long dts = 0;
            for (Mp4.Sample s : a.samples) {
                s.dts = dts;
                dts += s.duration;
            }
            tracks.add(a);
        }
        try {
            File file = new File(mInfo.getUrl());
            if (file.getParentFile() != null) {
                file.getParentFile().mkdirs();
            }
            Mp4.write(mInfo.getUrl(), tracks);
            mSize = file.length();
        } catch (IOException | RuntimeException e) {
            notifyState(0, new ExportError(ERROR_WRITE, "Muxer", String.valueOf(e.getMessage())));
            return;
        }
        mProgress = 1;
        notifyState(2, null);
    }

    /** Output time of source time ms, from the clip start, after the clip's time scales. */
    private static long scaled(FileClip clip, long start, long ms) {
        double out = ms - start;
        if (clip.getmTimeScales() != null) {
            for (FileClip.TimeScale t : clip.getmTimeScales()) {
                long overlap = Math.min(ms, t.getEndTimeMs()) - Math.max(start, t.getStartTimeMs());
                if (overlap > 0) {
                    out += overlap * (t.getFactor() - 1);
                }
            }
        }
        return Math.round(out);
    }

    private static Mp4.Track cut(Mp4.Track t, long startMs, long endMs) {
        Mp4.Track c = t.emptyCopy();
        for (Mp4.Sample s : t.samples) {
            long ms = t.toMs(s.dts);
            if (ms >= startMs && ms < endMs) {
                c.samples.add(s);
            }
        }
        return c;
    }

    /** The frame at the export size with the dashboard image and the water mark drawn over it. */
    private byte[] encode(Bitmap picture, int w, int h, long ptsMs) {
        Bitmap target = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(target);
        canvas.drawBitmap(picture, null, new Rect(0, 0, w, h), null);
        if (mInfo.isDashBoard()) {
            TextureFilter.DashBoardImage image = mFilter.getDashboardData(ptsMs);
            Bitmap overlay = image == null ? null : pixels(image.getData(), image.getWidth(), image.getHeight());
            if (overlay != null) {
                canvas.drawBitmap(overlay, null, new Rect(0, 0, w, h), null);
            }
        }
        ExportInfo.Watermark mark = mInfo.getWatermark();
        if (mark != null && mark.getmRect() != null) {
            Bitmap overlay = pixels(mark.getmWaterMask(), mark.getmWaterWidth(), mark.getmWaterHeight());
            ExportInfo.Rect r = mark.getmRect();
            if (overlay != null) {
                canvas.drawBitmap(overlay, null, new Rect(r.getX(), r.getY(), r.getX() + r.getWidth(), r.getY() + r.getHeight()), null);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        target.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        return jpeg.toByteArray();
    }

    private static Bitmap pixels(byte[] data, int w, int h) {
        if (data == null || w <= 0 || h <= 0 || data.length < w * h * 4) {
            return null;
        }
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.copyPixelsFromBuffer(ByteBuffer.wrap(data, 0, w * h * 4));
        return b;
    }

    private void notifyState(int what, ExportError error) {
        OneExportCallback callback = mCallback;
        if (callback == null) {
            return;
        }
        if (mHandler != null) {
            mHandler.post(() -> callback.onExportStateNotify(what, error));
        } else {
            callback.onExportStateNotify(what, error);
        }
    }
}
