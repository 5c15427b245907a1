// Robolectric shadow standing in for the native media previewer library (libmediapreviewer) behind
// MediaPreviewer. It reads the media items' MP4 files to lay them out on one timeline and plays it
// in real time on a clock thread. Each video frame it reaches is "drawn" into the VideoTexture
// given: render gets a texture id (one per stream of the item), the frame's time on the timeline
// and its pts in the file. Prepare, seek, completion and errors come back through the Java side's
// onNative* methods, as the native library calls them. The native methods left out here (init,
// callback registration, GL context, speed, volume, time conversion, position) do nothing.
package com.melsatra.shadows;

import android.opengl.GLES20;

import com.melsatra.arplayer.Mp4;
import com.melsatra.arvmedia.MediaItem;
import com.melsatra.arvmedia.previewer.MediaPreviewer;
import com.melsatra.arvmedia.previewer.VideoTexture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.IOException;

@Implements(MediaPreviewer.class)
public class ShadowMediaPreviewer {

    /** Error codes reported through onError. */
    public static final int ERROR_IO = -1;
    public static final int ERROR_STATE = -2;

    @RealObject
    private MediaPreviewer real;

    private MediaItem[] items;
    private VideoTexture texture;
    private Mp4.Track[] videoTracks;
    private long[] starts;       // timeline position (ms) where each item starts; last = duration
    private int[] textureIds;
    private boolean prepared, playing;
    private double position;     // ms on the timeline
    private long shownFrame = -1;
    private Thread clock;

    @Implementation
    protected synchronized void nativeSetDataSource(MediaItem[] items, MediaItem[] secItems, float secVolume,
                                                    boolean hwaccel) {
        this.items = items;
        prepared = false;
    }

    @Implementation
    protected synchronized void nativeSetVideoTexture(VideoTexture vt) {
        texture = vt;
    }

    @Implementation
    protected void nativePrepare(long startMillis) {
        final MediaItem[] list;
        synchronized (this) {
            list = items;
        }
        new Thread(() -> {
            if (list == null || list.length == 0) {
                call("onNativeError", ERROR_STATE);
                return;
            }
            Mp4.Track[] video = new Mp4.Track[list.length];
            long[] at = new long[list.length + 1];
            int streams = 1;
            try {
                for (int i = 0; i < list.length; i++) {
                    java.util.List<Mp4.Track> tracks = Mp4.read(list[i].fileUrl[0]);
                    for (int s = 1; s < list[i].fileUrl.length; s++) Mp4.read(list[i].fileUrl[s]);
                    video[i] = Mp4.find(tracks, "vide");
                    long end = list[i].endTime > list[i].startTime
                            ? Math.min(list[i].endTime, Mp4.durationMs(tracks)) : Mp4.durationMs(tracks);
                    at[i + 1] = at[i] + Math.max(0, end - list[i].startTime);
                    streams = Math.max(streams, list[i].fileUrl.length);
                }
            } catch (IOException | RuntimeException e) {
                call("onNativeError", ERROR_IO);
                return;
            }
            int[] ids = new int[streams];
            GLES20.glGenTextures(streams, ids, 0);
            synchronized (this) {
                videoTracks = video;
                starts = at;
                textureIds = ids;
                position = Math.max(0, Math.min(startMillis, at[list.length]));
                shownFrame = -1;
                prepared = true;
            }
            call("onNativePrepared");
        }, "mediapreviewer-prepare").start();
    }

    @Implementation
    protected synchronized void nativeStart() {
        if (!prepared) {
            call("onNativeError", ERROR_STATE);
            return;
        }
        playing = true;
        if (clock == null) {
            clock = new Thread(this::tick, "mediapreviewer-clock");
            clock.start();
        }
    }

    @Implementation
    protected synchronized void nativePause() {
        playing = false;
    }

    @Implementation
    protected void nativeSeekTo(long startMillis) {
        synchronized (this) {
            if (!prepared) return;
            position = Math.max(0, Math.min(startMillis, starts[starts.length - 1]));
            shownFrame = -1;
            draw();
        }
        call("onNativeSeekComplete", startMillis);
    }

    @Implementation
    protected synchronized void nativeStop() {
        playing = false;
        clock = null;
        position = 0;
        shownFrame = -1;
    }

    @Implementation
    protected void nativeRelease() {
        nativeStop();
        synchronized (this) {
            prepared = false;
            items = null;
            texture = null;
        }
    }

    @Implementation
    protected synchronized long nativeGetDuration() {
        return prepared ? starts[starts.length - 1] : 0;
    }

    private void tick() {
        // Robolectric redirects System.nanoTime/currentTimeMillis to its paused clock; play in real time
        java.time.Clock wall = java.time.Clock.systemUTC();
        long last = wall.millis();
        while (true) {
            boolean done = false;
            synchronized (this) {
                if (clock != Thread.currentThread()) return;
                long now = wall.millis();
                if (playing) {
                    double end = starts[starts.length - 1];
                    position = Math.min(position + (now - last), end);
                    draw();
                    if (position >= end) {
                        playing = false;
                        clock = null;
                        done = true;
                    }
                }
                last = now;
            }
            if (done) {
                call("onNativeCompletion");
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Draws the frame under position into the texture, unless it is the one shown already. */
    private void draw() {
        int i = 0;
        while (i + 1 < items.length && position >= starts[i + 1]) i++;
        Mp4.Track video = videoTracks[i];
        if (video == null || video.samples.isEmpty() || texture == null) return;
        long filePts = items[i].startTime + Math.min((long) position - starts[i], starts[i + 1] - starts[i] - 1);
        int index = video.indexAt(filePts);
        long frame = ((long) i << 32) | index;
        if (frame == shownFrame) return;
        shownFrame = frame;
        long pts = video.toMs(video.samples.get(index).dts);
        int sec = items[i].fileUrl.length > 1 ? textureIds[1] : -1;
        texture.render(textureIds[0], sec, starts[i] + Math.max(0, pts - items[i].startTime), pts);
    }

    /** Calls one of the Java side's private onNative* methods, as the native library does. */
    private void call(String method, Object... args) {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) types[i] = args[i] instanceof Integer ? int.class : long.class;
        try {
            java.lang.reflect.Method m = MediaPreviewer.class.getDeclaredMethod(method, types);
            m.setAccessible(true);
            m.invoke(real, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(method, e);
        }
    }
}
