// Stand-in for the camera device SDK: the video parameters of a stream.
package com.melsatra.onecamera.camerarequest;

public class VideoParam {
    public int bitrate;
    public int fps;
    public int width;
    public int height;
    public boolean enableGyro;
}
