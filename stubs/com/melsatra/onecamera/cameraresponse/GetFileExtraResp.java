// Stand-in for the camera device SDK: the answer to a file extra request (notification 57).
package com.melsatra.onecamera.cameraresponse;

public class GetFileExtraResp {
    public long requestID;
    public byte[] extraData;
}
