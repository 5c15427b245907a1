// Stand-in for the camera device SDK: the answer to a capture status read (notification 72).
package com.melsatra.onecamera.cameraresponse;

public class GetCurrentCaptureStatusResp {
    public long requestID;
    public CameraCaptureStatus status;
}
