package com.melsatra.webrtc;

import org.webrtc.PeerConnection;

import java.util.ArrayList;
import java.util.List;

/** The ICE (TURN) servers a peer connection is made with. */
public class PeerConnectionInfo {
    public final List<PeerConnection.IceServer> iceServers;

    public PeerConnectionInfo(List<PeerConnection.IceServer> iceServers) {
        this.iceServers = iceServers != null ? iceServers : new ArrayList<PeerConnection.IceServer>();
    }
}
