// Stand-in for the native live player: a render target that hands each preview frame to its
// callback on the render thread.
package com.melsatra.arplayer;

public class GlTarget {
    public interface OnFrameRenderCallback {
        void onFrameRender(GlTarget target, ShadowTexture texture);
    }

    private volatile OnFrameRenderCallback mCallback;
    private volatile boolean mReleased;

    public void setOnFrameRenderCallback(OnFrameRenderCallback callback) {
        mCallback = callback;
    }

    public void release() {
        mReleased = true;
    }

    /** Called by the stream for each frame. */
    public void renderFrame(int width, int height, float[] gyroMatrix) {
        OnFrameRenderCallback callback = mCallback;
        if (!mReleased && callback != null) {
            callback.onFrameRender(this, new ShadowTexture(width, height, gyroMatrix));
        }
    }
}
