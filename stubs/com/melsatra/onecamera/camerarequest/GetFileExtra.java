// Stand-in for the camera device SDK: the file extra request (extra_type 1 metadata, 2 thumbnail, 3 gyro, 5 second thumbnail).
package com.melsatra.onecamera.camerarequest;

public class GetFileExtra {
    public String uri;
    public int extra_type;
    public GyroOptionIndexRange mGyroOptionIndexRange;
    public GyroOptionTimeRange mGyroOptionTimeRange;
}
