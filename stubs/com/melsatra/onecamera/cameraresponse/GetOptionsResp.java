// Stand-in for the camera device SDK: the answer to an options read (notification 54).
package com.melsatra.onecamera.cameraresponse;

import com.melsatra.onecamera.Options;

public class GetOptionsResp {
    public long requestID;
    public Options result;
}
