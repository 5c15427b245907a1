package org.webrtc;

/** Stand-in for the WebRTC library's GL drawer of video frames. Nothing is drawn here. */
public class GlRectDrawer {
}
