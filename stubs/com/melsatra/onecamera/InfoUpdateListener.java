// Stand-in for the camera device SDK: the listener of the camera's notifications and responses, by type.
package com.melsatra.onecamera;

public interface InfoUpdateListener {
    void onCameraInfoNotify(int type, int error_code, Object payload);

    void onRecordFpsUpdate(int fps);

    void onLivePushStarted(String url);
}
