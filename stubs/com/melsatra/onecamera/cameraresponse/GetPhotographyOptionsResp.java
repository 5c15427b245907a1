// Stand-in for the camera device SDK: the answer to a photo options read (notification 56).
package com.melsatra.onecamera.cameraresponse;

import com.melsatra.onecamera.PhotoOptions;

public class GetPhotographyOptionsResp {
    public long requestID;
    public PhotoOptions result;
}
