package com.melsatra.arvmedia;

/**
 * A part of a MediaItem, from startTime to endTime in milliseconds, played at speed (2 is twice
 * as fast).
 */
public class MediaSpeedSection {
    public long startTime;
    public long endTime;
    public double speed;
}
