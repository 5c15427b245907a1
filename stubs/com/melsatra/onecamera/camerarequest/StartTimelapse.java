// Stand-in for the camera device SDK: the time-lapse start request (mode 1 time-lapse video, 2 interval photos).
package com.melsatra.onecamera.camerarequest;

public class StartTimelapse {
    public int mode;
    public byte[] extraData;
}
