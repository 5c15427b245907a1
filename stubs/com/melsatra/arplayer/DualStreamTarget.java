// Stand-in for the native live player: a target for a directly decoded dual stream, handing each
// frame pair and its gyro matrix to its callback on the render thread.
package com.melsatra.arplayer;

public class DualStreamTarget {
    public interface OnDualStreamFrameRenderCallback {
        void onDualStreamFrameRender(DualStreamTarget target, DualShadowObj frame);

        void onDualStreamSurfaceRender(DualStreamTarget target, DualExtra extra);
    }

    public static class DualExtra {
        private final float[] mGyroMatrix;

        public DualExtra(float[] gyroMatrix) {
            mGyroMatrix = gyroMatrix;
        }

        public float[] getGyroMatrix() {
            return mGyroMatrix;
        }
    }

    public static class DualShadowObj {
        public DualStreamShadowTexture mLeft, mRight;
        public DualExtra mDualExtra;
    }

    private final OnDualStreamFrameRenderCallback mCallback;

    public DualStreamTarget(OnDualStreamFrameRenderCallback callback) {
        mCallback = callback;
    }

    /** Called by the stream for each frame. */
    public void renderFrame(int width, int height, float[] gyroMatrix) {
        DualShadowObj frame = new DualShadowObj();
        frame.mLeft = new DualStreamShadowTexture(width, height);
        frame.mRight = new DualStreamShadowTexture(width, height);
        frame.mDualExtra = new DualExtra(gyroMatrix);
        mCallback.onDualStreamFrameRender(this, frame);
    }
}
