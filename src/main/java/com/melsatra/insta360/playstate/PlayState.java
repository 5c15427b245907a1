package com.melsatra.insta360.playstate;

/**
 * A key view of a video: the view to show at a time (milliseconds of the video).
 */
public class PlayState extends StatePoint {
    private final long timeMs;

    public PlayState(long timeMs, double fov, double distance, double yaw, double pitch, double roll) {
        super(fov, distance, yaw, pitch, roll);
        this.timeMs = timeMs;
    }

    public long getTimeMs() {
        return timeMs;
    }
}
