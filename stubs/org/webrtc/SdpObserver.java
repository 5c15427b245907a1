package org.webrtc;

/** Stand-in for the WebRTC library's callback of SDP creation and application. */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
