// Stand-in for the camera device SDK: the camera's options as one options read reports them.
package com.melsatra.onecamera;

public class Options {
    /** 1, 3 and 5 mean no card, 2 a full card. */
    public int storageCardState;
    public String mediaOffset;
    public String mediaOffset3D;
    /** 1 is VR180. */
    public int evoStatusMode;
    public int videoWidth;
    public int videoFPS;
    public int secondStreamRes;
    public String fwVersion;
    public String cameraType;

    public int getStorageCardState() {
        return storageCardState;
    }

    public String getMediaOffset() {
        return mediaOffset;
    }

    public String getMediaOffset3D() {
        return mediaOffset3D;
    }

    public int getEVOStatusMode() {
        return evoStatusMode;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoFPS() {
        return videoFPS;
    }

    public int getSecodStreamRes() {
        return secondStreamRes;
    }

    public String getFWVersion() {
        return fwVersion;
    }

    public String getCameraType() {
        return cameraType;
    }
}
