package com.melsatra.webrtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * The signalling side of a call: joins the signal server's room, sends the local SDP and ICE
 * candidates to the remote side, and leaves.
 */
public interface AppRTCClient {
    /** The parameters of a room joined by URL. Rooms here are joined through RTCConnectInfo. */
    class RoomConnectionParameters {
    }

    void connectToRoom(RoomConnectionParameters connectionParameters);

    void connectToSignalServer(RTCConnectInfo connectInfo);

    void sendOfferSdp(SessionDescription sdp);

    void sendAnswerSdp(SessionDescription sdp);

    void sendLocalIceCandidate(IceCandidate candidate);

    void sendLocalIceCandidateRemovals(IceCandidate[] candidates);

    void disconnectFromRoom();
}
