// Stand-in for the camera device SDK: a gyro sample index range of a file extra request.
package com.melsatra.onecamera.camerarequest;

public class GyroOptionIndexRange {
}
