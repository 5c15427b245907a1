// Stand-in for the camera device SDK: time-lapse options (duration in s, interval in ms).
package com.melsatra.onecamera.camerarequest;

public class TimelapseOptionsInfo {
    public int durationS;
    public int lapseTimeMs;
}
