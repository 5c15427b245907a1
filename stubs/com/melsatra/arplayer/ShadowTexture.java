// Stand-in for the native live player: one decoded preview frame held as a GL texture, with the
// frame's extras (its gyro matrix under "gyroMatrix").
package com.melsatra.arplayer;

import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

public class ShadowTexture {
    static final AtomicInteger sTextureIds = new AtomicInteger();

    private final int mTextureId = sTextureIds.incrementAndGet();
    private final int mWidth, mHeight;
    private final Bundle mOpaque = new Bundle();
    private boolean mReleased;

    public ShadowTexture(int width, int height, float[] gyroMatrix) {
        mWidth = width;
        mHeight = height;
        mOpaque.putFloatArray("gyroMatrix", gyroMatrix);
    }

    /** The texture id, or -1 once released. */
    public int acquire() {
        return mReleased ? -1 : mTextureId;
    }

    public void directRelease() {
        mReleased = true;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public Bundle getOpaqueObject() {
        return mOpaque;
    }
}
