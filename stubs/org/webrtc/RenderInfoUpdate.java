package org.webrtc;

/** Stand-in for the custom renderer's frame-rate callback of the WebRTC build the SDK used. */
public interface RenderInfoUpdate {
    void onInfoFps(float fps);
}
