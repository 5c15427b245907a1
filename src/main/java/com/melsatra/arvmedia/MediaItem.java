package com.melsatra.arvmedia;

/**
 * One media clip handed to the previewer and the exporter: its file(s), a time range in
 * milliseconds and optional speed sections. Two file urls mean a dual-stream source.
 */
public class MediaItem {
    public String[] fileUrl;
    public long startTime;
    public long endTime;
    public MediaSpeedSection[] speedSections;
}
