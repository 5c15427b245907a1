/*
 * Names each capture setting a caller can address, from shooting mode to dashboard.
 */
package com.zaltatix.androidInterface.capture;

public enum CaptureSetting {
    MODE,
    BITRATE,
    EXPOSURE,
    LATENCY,
    EV,
    EV_INTERVAL,
    WB,
    SHUTTER,
    ISO,
    ISO_TOP_LIMIT,
    SHUTTER_MODE,
    RESOLUTION,
    LOG,
    RAW,
    INTERVAL,
    FPS,
    BURST_RATE,
    GSV,
    DASHBOARD
}
