// Stand-in for the camera device SDK: the result of a still capture, with the bracketed images of an HDR capture.
package com.melsatra.onecamera.cameraresponse;

public class TakePictureResponse {
    public int error_code;
    public MediaFile image;
    public MediaFile[] aeb_images;
}
