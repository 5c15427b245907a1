package org.webrtc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the WebRTC library's video track. A local track hands the frames of its source to
 * its sinks and to the peer connections that send it; a remote track hands received frames to
 * its renderers.
 */
public class VideoTrack extends MediaStreamTrack {
    private final List<VideoSink> sinks = new CopyOnWriteArrayList<>();
    private final List<VideoRenderer> renderers = new CopyOnWriteArrayList<>();
    final List<PeerConnection> senders = new CopyOnWriteArrayList<>();

    VideoTrack(String id) {
        super(id);
    }

    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    public void addRenderer(VideoRenderer renderer) {
        renderers.add(renderer);
    }

    void deliver(VideoFrame frame) {
        if (!enabled()) {
            return;
        }
        for (VideoSink sink : sinks) {
            sink.onFrame(frame);
        }
        for (VideoRenderer renderer : renderers) {
            renderer.callbacks.renderFrame(
                    new VideoRenderer.I420Frame(frame.getWidth(), frame.getHeight(), frame.getRotation()));
        }
        for (PeerConnection pc : senders) {
            pc.sendFrame(frame);
        }
    }
}
