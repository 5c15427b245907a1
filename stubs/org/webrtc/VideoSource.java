package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the WebRTC library's video source: it hands the capturer's frames to its tracks. */
public class VideoSource implements VideoCapturer.CapturerObserver {
    final List<VideoTrack> tracks = new CopyOnWriteArrayList<>();

    @Override
    public void onFrameCaptured(VideoFrame frame) {
        for (VideoTrack track : tracks) {
            track.deliver(frame);
        }
    }

    public void dispose() {
        tracks.clear();
    }
}
