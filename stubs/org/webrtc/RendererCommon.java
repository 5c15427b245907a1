package org.webrtc;

/** Stand-in for the WebRTC library's renderer helpers: the renderer event callback. */
public class RendererCommon {
    public interface RendererEvents {
        void onFirstFrameRendered();

        void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation);
    }
}
