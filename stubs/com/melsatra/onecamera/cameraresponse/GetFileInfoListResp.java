// Stand-in for the camera device SDK: the answer to a card listing (notification 76).
package com.melsatra.onecamera.cameraresponse;

import java.util.ArrayList;
import java.util.List;

public class GetFileInfoListResp {
    public long requestID;
    public List<FileInfo> mFileInfoList = new ArrayList<>();
}
