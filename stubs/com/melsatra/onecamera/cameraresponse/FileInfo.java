// Stand-in for the camera device SDK: one card file, its path from the card root and its ExtraMetadata bytes.
package com.melsatra.onecamera.cameraresponse;

public class FileInfo {
    public String mUrl;
    public byte[] extraData;
}
