/*
 * createPeerConnection takes no media constraints, and dispose frees nothing, unlike the library's
 * factory.
 */
package org.webrtc;

import java.net.SocketException;
import java.util.List;

/** Stand-in for the WebRTC library's factory of peer connections, sources, tracks and streams. */
public class PeerConnectionFactory {
    public PeerConnection createPeerConnection(List<PeerConnection.IceServer> iceServers,
                                               PeerConnection.Observer observer) {
        try {
            return new PeerConnection(iceServers, observer);
        } catch (SocketException e) {
            Logging.w("PeerConnectionFactory", "no socket for the peer connection", e);
            return null;
        }
    }

    public VideoSource createVideoSource(VideoCapturer capturer) {
        VideoSource source = new VideoSource();
        capturer.initialize(source);
        return source;
    }

    public VideoTrack createVideoTrack(String id, VideoSource source) {
        VideoTrack track = new VideoTrack(id);
        source.tracks.add(track);
        return track;
    }

    public AudioTrack createAudioTrack(String id) {
        return new AudioTrack(id);
    }

    public MediaStream createLocalMediaStream(String label) {
        return new MediaStream(label);
    }

    public void dispose() {
    }
}
