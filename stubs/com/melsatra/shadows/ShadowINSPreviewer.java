// Robolectric shadow standing in for the native previewer library (libarvpreviewer) behind
// INSPreviewer. It reads the media items' MP4 files to lay them out on one timeline, then plays
// that timeline on a clock thread (no frames are drawn): prepare, play, pause, resume, seek and
// completion are reported through the callback given to nativeAddCallback. The native methods
// left out here (init, surface, GL target, BGM and decoder switches) do nothing.
package com.melsatra.shadows;

import com.melsatra.arplayer.Mp4;
import com.melsatra.arvpreviewer.INSPreviewer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.util.List;

@Implements(INSPreviewer.class)
public class ShadowINSPreviewer {

    /** Error codes reported through onError. */
    public static final int ERROR_IO = -1;
    public static final int ERROR_STATE = -2;

    private volatile INSPreviewer.Callback callback;
    private INSPreviewer.MediaItem[] items;
    private Mp4.Track[] videoTracks;
    private Mp4.Track[] audioTracks;
    private long[] starts;       // timeline position (ms) where each item starts; last = duration
    private boolean prepared, playing;
    private int currentItem = -1;
    private double position;     // ms on the timeline
    private double speed = 1.0;
    private Thread clock;

    @Implementation
    protected void nativeAddCallback(INSPreviewer.Callback callback) {
        this.callback = callback;
    }

    @Implementation
    protected synchronized void setMediaItems(INSPreviewer.MediaItem[] items) {
        this.items = items;
        prepared = false;
    }

    @Implementation
    protected void prepare() {
        final INSPreviewer.MediaItem[] list;
        synchronized (this) {
            list = items;
        }
        new Thread(() -> {
            if (list == null || list.length == 0) {
                callback.onError(ERROR_STATE);
                return;
            }
            Mp4.Track[] video = new Mp4.Track[list.length];
            Mp4.Track[] audio = new Mp4.Track[list.length];
            long[] at = new long[list.length + 1];
            try {
                for (int i = 0; i < list.length; i++) {
                    List<Mp4.Track> tracks = Mp4.read(list[i].fileUrl);
                    video[i] = Mp4.find(tracks, "vide");
                    audio[i] = Mp4.find(tracks, "soun");
                    at[i + 1] = at[i] + Math.max(0, clipEnd(list[i], Mp4.durationMs(tracks)) - list[i].startTime);
                }
            } catch (IOException e) {
                callback.onError(ERROR_IO);
                return;
            }
            synchronized (this) {
                videoTracks = video;
                audioTracks = audio;
                starts = at;
                position = 0;
                currentItem = -1;
                prepared = true;
            }
            callback.onPrepared();
        }, "arvpreviewer-prepare").start();
    }

    private static long clipEnd(INSPreviewer.MediaItem item, long fileDuration) {
        return item.endTime > item.startTime ? Math.min(item.endTime, fileDuration) : fileDuration;
    }

    @Implementation
    protected synchronized void start() {
        if (!prepared) {
            callback.onError(ERROR_STATE);
            return;
        }
        playing = true;
        // reported while holding the clock back, so onPlaying comes before what playing brings
        callback.onPlaying();
        if (clock == null) {
            clock = new Thread(this::tick, "arvpreviewer-clock");
            clock.start();
        }
    }

    @Implementation
    protected void pause() {
        synchronized (this) {
            if (!playing) return;
            playing = false;
        }
        callback.onPaused();
    }

    @Implementation
    protected void resume() {
        start();
    }

    @Implementation
    protected void seekTo(long pts) {
        int entered;
        synchronized (this) {
            if (!prepared || pts < 0 || pts > starts[starts.length - 1]) {
                entered = -2;
            } else {
                position = pts;
                entered = enterItem();
            }
        }
        if (entered == -2) {
            callback.onSeekIgnored(pts);
            return;
        }
        if (entered >= 0) callback.onNewItem(entered);
        callback.onSeekComplete(pts);
    }

    /** Moves currentItem to the item under position; returns it if it changed, else -1. */
    private int enterItem() {
        int i = 0;
        while (i + 1 < items.length && position >= starts[i + 1]) i++;
        if (i == currentItem) return -1;
        currentItem = i;
        return i;
    }

    private void tick() {
        // Robolectric redirects System.nanoTime/currentTimeMillis to its paused clock; play in real time
        java.time.Clock wall = java.time.Clock.systemUTC();
        long last = wall.millis();
        while (true) {
            int entered = -1;
            boolean done = false;
            synchronized (this) {
                if (clock != Thread.currentThread()) return;
                long now = wall.millis();
                if (playing) {
                    position = Math.min(position + (now - last) * speed, starts[starts.length - 1]);
                    entered = enterItem();
                    if (position >= starts[starts.length - 1]) {
                        playing = false;
                        clock = null;
                        done = true;
                    }
                }
                last = now;
            }
            if (entered >= 0) callback.onNewItem(entered);
            if (done) {
                callback.onCompletion();
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Implementation
    protected synchronized void stop() {
        playing = false;
        clock = null;
        position = 0;
        currentItem = -1;
    }

    @Implementation
    protected void release() {
        stop();
        synchronized (this) {
            prepared = false;
            items = null;
        }
    }

    @Implementation
    protected synchronized long getCurrentPosition() {
        return (long) position;
    }

    @Implementation
    protected synchronized long getDuration() {
        return prepared ? starts[starts.length - 1] : 0;
    }

    @Implementation
    protected synchronized long getVideoDuration() {
        return trackDuration(videoTracks);
    }

    @Implementation
    protected synchronized long getAudioDuration() {
        return trackDuration(audioTracks);
    }

    private long trackDuration(Mp4.Track[] tracks) {
        long d = 0;
        for (int i = 0; prepared && i < items.length; i++) {
            if (tracks[i] != null) d += Math.max(0, clipEnd(items[i], tracks[i].durationMs()) - items[i].startTime);
        }
        return d;
    }

    @Implementation
    protected synchronized void setPlaybackSpeed(double speed) {
        this.speed = speed;
    }

    /**
     * Fills in the file pts (ms) of the video frame shown now and returns that frame's place on
     * the timeline, or -1 when no frame is shown.
     */
    @Implementation
    protected synchronized long getFrameInfo(INSPreviewer.FrameInfo frameInfo) {
        if (!prepared) return -1;
        int i = 0;
        while (i + 1 < items.length && position >= starts[i + 1]) i++;
        Mp4.Track video = videoTracks[i];
        if (video == null || video.samples.isEmpty()) return -1;
        long filePts = items[i].startTime + (long) position - starts[i];
        frameInfo.rawPts = video.toMs(video.samples.get(video.indexAt(filePts)).dts);
        return starts[i] + Math.max(0, frameInfo.rawPts - items[i].startTime);
    }
}
