// Stand-in for the camera device SDK: the parameters of a preview stream.
package com.melsatra.onecamera;

import com.melsatra.arcompose.GyroType;
import com.melsatra.onecamera.camerarequest.AudioParam;
import com.melsatra.onecamera.camerarequest.VideoParam;

/**
 * Setters only store their values in package-private fields; nothing here checks or reads them.
 */
public class StartStreamingParam {
    boolean dualStream;
    GyroType gyroType;
    VideoParam firstVideoParam, secVideoParam;
    AudioParam audioParam;
    int previewNum;

    public void setDualStream(boolean dual) {
        dualStream = dual;
    }

    public void setGyroType(GyroType type) {
        gyroType = type;
    }

    public void setFirstVideoParam(VideoParam param) {
        firstVideoParam = param;
    }

    public void setSecVideoParam(VideoParam param) {
        secVideoParam = param;
    }

    public void setAudioParam(AudioParam param) {
        audioParam = param;
    }

    public void setPreviewNum(int num) {
        previewNum = num;
    }
}
