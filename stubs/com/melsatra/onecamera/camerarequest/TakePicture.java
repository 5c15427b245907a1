// Stand-in for the camera device SDK: the still-capture request.
package com.melsatra.onecamera.camerarequest;

public class TakePicture {
    public int mode;
    public byte[] extra_metadata;
    public int[] aeb_ev_bias;
}
