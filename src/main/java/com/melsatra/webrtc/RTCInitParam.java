package com.melsatra.webrtc;

/** The settings a peer connection is made with. A size or frame rate of 0 takes the default. */
public class RTCInitParam {
    public boolean videoCallEnabled = true;
    public boolean loopback;
    public boolean tracing;
    public int videoWidth;
    public int videoHeight;
    public int videoFps;
    /** kbps; 0 leaves the default. */
    public int videoMaxBitrate;
    public String videoCodec = "VP8";
    public boolean videoCodecHwAcceleration = true;
    public boolean videoFlexfecEnabled;
    public int audioStartBitrate;
    public String audioCodec = "OPUS";
    public boolean noAudioProcessing;
    public boolean aecDump;
    public boolean useOpenSLES;
    public boolean disableBuiltInAEC;
    public boolean disableBuiltInAGC;
    public boolean disableBuiltInNS;
    public boolean enableLevelControl;
    public boolean disableWebRtcAGCAndHPF;
    public PeerConnectionClient.DataChannelParameters dataChannelParameters;
}
