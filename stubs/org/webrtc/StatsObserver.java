package org.webrtc;

/** Stand-in for the WebRTC library's stats callback. */
public interface StatsObserver {
    void onComplete(StatsReport[] reports);
}
