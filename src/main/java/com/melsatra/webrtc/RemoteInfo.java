package com.melsatra.webrtc;

/** The other client of the room, as the online event tells it. */
public class RemoteInfo {
    public String socketId;
    public String role;
    public String userId;
}
