package com.melsatra.webrtc;

/** Video sent and received in one stats interval: bits and frames. */
public class VideoInfoUpdate {
    public int localBitrate;
    public int localFps;
    public int remoteBitrate;
    public int remoteFps;
}
