package org.webrtc;

/** Stand-in for the WebRTC library's video capturer: it hands frames to the observer its source gives it. */
public interface VideoCapturer {
    interface CapturerObserver {
        void onFrameCaptured(VideoFrame frame);
    }

    void initialize(CapturerObserver observer);

    void startCapture(int width, int height, int framerate);

    void stopCapture();

    void changeCaptureFormat(int width, int height, int framerate);

    void dispose();
}
