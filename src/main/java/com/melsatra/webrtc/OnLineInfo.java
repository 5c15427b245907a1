package com.melsatra.webrtc;

/** The action, message and target of an online event. */
public class OnLineInfo {
    public String action;
    public String message;
    public String target;
}
