// Stand-in for the GPUImage fork's base filter (com.melsatra.android.gpuimage.GPUImageFilter).
// A GPU filter draws a texture through a shader program; this plain stand-in keeps its state and
// draws nothing.
package com.melsatra.android.gpuimage;

import java.nio.FloatBuffer;

public class GPUImageFilter {

    private boolean mIsInitialized;
    protected int mOutputWidth;
    protected int mOutputHeight;

    public void init() {
        mIsInitialized = true;
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public void onOutputSizeChanged(int width, int height) {
        mOutputWidth = width;
        mOutputHeight = height;
    }

    public int getOutputWidth() {
        return mOutputWidth;
    }

    public int getOutputHeight() {
        return mOutputHeight;
    }

    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
    }

    public void destroy() {
        mIsInitialized = false;
    }
}
