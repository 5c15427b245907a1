// Stand-in for the camera device SDK: a file the camera wrote, by its path from the card root.
package com.melsatra.onecamera.cameraresponse;

public class MediaFile {
    public String uri;

    public MediaFile(String uri) {
        this.uri = uri;
    }
}
