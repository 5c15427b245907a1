package com.melsatra.webrtc;

/** Frame rates and sizes of the two renderers, and the bitrates and frame rates of the call. */
public interface RTCInfoListener {
    void onPipFPS(float fps);

    void onFullFPS(float fps);

    void onPipFrameResolutionChanged(int width, int height, int rotation);

    void onFullFrameResolutionChanged(int width, int height, int rotation);

    void onRTCVideoInfoUpdate(VideoInfoUpdate update);
}
