package com.zaltatix.androidInterface.capture.data;

/**
 * The camera's 2:1 stream resolutions. mVideoResolutionId is the id the camera's options report
 * for a stream.
 */
public enum CameraStreamResolution {
    CAMERA_STREAM_2880P(5760, 2880, 30, 1),
    CAMERA_STREAM_1920P(3840, 1920, 30, 2),
    CAMERA_STREAM_1920P_50FPS(3840, 1920, 50, 3),
    CAMERA_STREAM_1504P_100FPS(3008, 1504, 100, 4),
    CAMERA_STREAM_1088P(2176, 1088, 30, 5),
    CAMERA_STREAM_240P(480, 240, 30, 6);

    public int mWidth;
    public int mHeight;
    public int mFps;
    public int mVideoResolutionId;

    CameraStreamResolution(int width, int height, int fps, int videoResolutionId) {
        mWidth = width;
        mHeight = height;
        mFps = fps;
        mVideoResolutionId = videoResolutionId;
    }
}
