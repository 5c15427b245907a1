// Stand-in for the camera device SDK: the answer to a time-lapse options read (notification 61).
package com.melsatra.onecamera.cameraresponse;

import com.melsatra.onecamera.camerarequest.TimelapseOptionsInfo;

public class GetTimelapseOptionsResp {
    public long requestID;
    public TimelapseOptionsInfo timelapse_options;
}
