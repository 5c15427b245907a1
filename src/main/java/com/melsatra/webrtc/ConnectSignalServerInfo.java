package com.melsatra.webrtc;

/** Whether the local side makes the offer, and its socket id on the signal server. */
public class ConnectSignalServerInfo {
    public boolean bLocalCaller;
    public String sockId;
}
