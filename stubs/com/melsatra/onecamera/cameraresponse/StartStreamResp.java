// Stand-in for the camera device SDK: the answer to a stream start (notification 50).
package com.melsatra.onecamera.cameraresponse;

public class StartStreamResp {
    public long requestID;
}
