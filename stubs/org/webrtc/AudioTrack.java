package org.webrtc;

/** Stand-in for the WebRTC library's audio track. No audio is carried here. */
public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
