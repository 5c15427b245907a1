/*
 * Events the signalling client raises toward the call: room and peer status, reconnects and socket
 * errors, and the remote session descriptions and ICE candidates, each tagged with a socket id,
 * that the call must feed into its peer connection.
 */
package com.melsatra.webrtc;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/** What the signalling client reports to the call. */
public interface OneSignalingEvents {
    void onRoomDeny(String message);

    void onHangup(String message);

    void onRemoteOnline(ConnectSignalServerInfo info);

    void onRemoteNull();

    void onLocalNull();

    void onReconnect(int attempt);

    void onSocketError();

    void onConnectedSignalServer();

    void onRemoteDescription(SessionDescription sdp, String sockId);

    void onRemoteIceCandidate(IceCandidate candidate, String sockId);

    void onRemoteIceCandidatesRemoved(IceCandidate[] candidates);

    void onChannelError(String description);
}
