package org.webrtc;

/** Stand-in for the WebRTC library's video frame sink. */
public interface VideoSink {
    void onFrame(VideoFrame frame);
}
