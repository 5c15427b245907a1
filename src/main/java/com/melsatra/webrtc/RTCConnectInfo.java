package com.melsatra.webrtc;

import org.webrtc.PeerConnection;

import java.util.List;

/** Where and as whom a call connects: the signal server, the room, the role and the TURN servers. */
public class RTCConnectInfo {
    public boolean bOpenCamera;
    public String roomId;
    public String userId;
    /** OneRTCConstants.ROLE.CALLER or CALLEE. */
    public String role;
    /** The signal server's socket.io URL. */
    public String url;
    public List<PeerConnection.IceServer> turnServers;
    public boolean reconnection;
    public int reconnectionAttempts;
    public long reconnectionDelay;
    public long reconnectionDelayMax;
}
