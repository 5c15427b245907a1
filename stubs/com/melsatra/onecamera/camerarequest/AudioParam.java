// Stand-in for the camera device SDK: the audio parameters of a stream.
package com.melsatra.onecamera.camerarequest;

public class AudioParam {
    public int codec;
    public boolean enable;
}
