// Stand-in for the camera device SDK: the result of a recording.
package com.melsatra.onecamera.cameraresponse;

public class VideoResult {
    public int error_code;
    public MediaFile video;
}
