// Stand-in for the camera device SDK: the camera stopped a recording itself (notification 8).
package com.melsatra.onecamera.cameranotification;

import com.melsatra.onecamera.cameraresponse.MediaFile;

public class NotificationCaptureStopped {
    public MediaFile mVideo;
}
