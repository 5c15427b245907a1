/*
 * Both frame entry points, onFrame and renderFrame, feed one synchronized frameArrived, which
 * ignores frames before init sets the events callback and after release clears it; init zeroes the
 * stored size and the frame-rate window, whose rate is frames counted over at least one second.
 */
package org.webrtc;

import android.view.Surface;

/**
 * Stand-in for the custom surface renderer of the WebRTC build the SDK used. It draws nothing
 * (there is no EGL here) but tells, as the real one does, the first frame, each change of frame
 * size and the frame rate it gets, once a second.
 */
public class SurfaceEglRendererNew implements VideoSink, VideoRenderer.Callbacks {
    private final String name;
    private final RenderInfoUpdate infoUpdate;
    private RendererCommon.RendererEvents events;
    private Surface surface;
    private float layoutAspectRatio;
    private boolean mirror;
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;
    private int framesInWindow;
    private long windowStartNs;

    public SurfaceEglRendererNew(String name, RenderInfoUpdate infoUpdate) {
        this.name = name;
        this.infoUpdate = infoUpdate;
    }

    public synchronized void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events,
                                  int[] configAttributes, GlRectDrawer drawer) {
        this.events = events;
        frameWidth = 0;
        frameHeight = 0;
        framesInWindow = 0;
        windowStartNs = 0;
    }

    public synchronized void setSurface(Surface surface) {
        this.surface = surface;
    }

    public synchronized void setLayoutAspectRatio(float ratio) {
        layoutAspectRatio = ratio;
    }

    public synchronized void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public synchronized void release() {
        events = null;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        frameArrived(frame.getWidth(), frame.getHeight(), frame.getRotation());
    }

    @Override
    public void renderFrame(VideoRenderer.I420Frame frame) {
        frameArrived(frame.width, frame.height, frame.rotationDegree);
        VideoRenderer.renderFrameDone(frame);
    }

    private synchronized void frameArrived(int width, int height, int rotation) {
        if (events == null) {
            return;
        }
        if (frameWidth == 0) {
            events.onFirstFrameRendered();
        }
        if (width != frameWidth || height != frameHeight || rotation != frameRotation) {
            frameWidth = width;
            frameHeight = height;
            frameRotation = rotation;
            events.onFrameResolutionChanged(width, height, rotation);
        }
        long now = System.nanoTime();
        if (windowStartNs == 0) {
            windowStartNs = now;
        }
        framesInWindow++;
        if (now - windowStartNs >= 1_000_000_000L) {
            infoUpdate.onInfoFps(framesInWindow * 1e9f / (now - windowStartNs));
            framesInWindow = 0;
            windowStartNs = now;
        }
    }
}
