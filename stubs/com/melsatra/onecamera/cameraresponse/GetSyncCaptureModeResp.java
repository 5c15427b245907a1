// Stand-in for the camera device SDK: the answer to a capture mode read (notification 94).
package com.melsatra.onecamera.cameraresponse;

public class GetSyncCaptureModeResp {
    public long requestID;
    private final int mode;

    public GetSyncCaptureModeResp(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
