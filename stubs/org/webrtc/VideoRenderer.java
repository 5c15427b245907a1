package org.webrtc;

/** Stand-in for the WebRTC library's legacy renderer: a callback fed I420 frames by a track. */
public class VideoRenderer {
    /** A decoded frame: its size and rotation, no pixels. */
    public static class I420Frame {
        public final int width;
        public final int height;
        public final int rotationDegree;

        public I420Frame(int width, int height, int rotationDegree) {
            this.width = width;
            this.height = height;
            this.rotationDegree = rotationDegree;
        }
    }

    public interface Callbacks {
        void renderFrame(I420Frame frame);
    }

    final Callbacks callbacks;

    public VideoRenderer(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /** Gives the frame's buffer back; the frames here hold no native buffer. */
    public static void renderFrameDone(I420Frame frame) {
    }
}
