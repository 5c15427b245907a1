// Stand-in for the camera device SDK: the callbacks of the camera link, captures and recordings,
// called on the handler given to OneCamera.
package com.melsatra.onecamera;

import com.melsatra.onecamera.cameraresponse.TakePictureResponse;
import com.melsatra.onecamera.cameraresponse.VideoResult;

public interface OneCallbacks {
    void onRecordComplete(RecordType type, String url);

    void onRecordError(int error, RecordType type, String url);

    void onError(int method, int error, String message);

    void onDetached();

    void onPhotoCaptured(int error, String url);

    void onStillImageCaptured(int error, String url);

    void onOpenComplete();

    void onStillImageWithStorageNotify(TakePictureResponse response);

    /** state 0 started, 1 to 3 ended. */
    void onRecordVideoStateNotify(int state, VideoResult result);

    /** state 0 started, 1 or 2 ended. */
    void onTimelapseNotify(int state, VideoResult result);

    /** state 0 is link up. */
    void onUsbState(int state, int param);

    void onUsbSpeedTest(String data);
}
