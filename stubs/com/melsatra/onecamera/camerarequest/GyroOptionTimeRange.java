// Stand-in for the camera device SDK: a gyro time range (ms) of a file extra request; duration 0 means to the end.
package com.melsatra.onecamera.camerarequest;

public class GyroOptionTimeRange {
    public long start;
    public long duration;
}
