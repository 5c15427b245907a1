// Stand-in for the native live player: one eye's decoded frame of a dual stream, as a GL texture.
package com.melsatra.arplayer;

public class DualStreamShadowTexture {
    private final int mTextureId = ShadowTexture.sTextureIds.incrementAndGet();
    private final int mWidth, mHeight;
    private boolean mReleased;

    public DualStreamShadowTexture(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    /** The texture id, or -1 once released. */
    public int getTextureId() {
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
}
