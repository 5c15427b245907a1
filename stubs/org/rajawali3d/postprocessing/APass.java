// Stand-in for the Rajawali 3D engine's APass (org.rajawali3d.postprocessing): what passes share.
package org.rajawali3d.postprocessing;

public abstract class APass implements IPass {
    protected boolean mEnabled = true;
    protected boolean mRotated;
    protected int mWidth;
    protected int mHeight;

    @Override
    public boolean isEnabled() {
        return mEnabled;
    }

    @Override
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    @Override
    public void setRotated(boolean rotated) {
        mRotated = rotated;
    }

    @Override
    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }
}
