// Stand-in for the camera device SDK: the time-lapse options read request.
package com.melsatra.onecamera.camerarequest;

public class GetTimelapseOptions {
    public int mode;
}
