// Stand-in for the GPUImage fork's motion-blur blend (com.melsatra.android.gpuimage): it mixes
// the blur texture (earlier frames) into the frame by mixPercent.
package com.melsatra.android.gpuimage;

import android.content.Context;

public class GPUImageMotionBlurBlendFilter extends GPUImageFilter {

    private float mMixPercent;
    private int mBlurTexture;

    public GPUImageMotionBlurBlendFilter(Context context) {
    }

    public void setMixPercent(float mixPercent) {
        mMixPercent = mixPercent;
    }

    public float getMixPercent() {
        return mMixPercent;
    }

    public void setBlurTexture(int textureId) {
        mBlurTexture = textureId;
    }

    public int getBlurTexture() {
        return mBlurTexture;
    }
}
