// Stand-in for the camera device SDK: the capture status (state 0 idle, 1 record, 2 time-lapse, 3 interval, 4 capture, 5 HDR capture,
// 7 bullet time, 8 options changed, 9 HDR record; capture_time in s, or the shot count).
package com.melsatra.onecamera.cameraresponse;

public class CameraCaptureStatus {
    public int state;
    public int capture_time;
}
