// Stand-in for the Rajawali 3D engine fork's PostProcessingManager (org.rajawali3d.postprocessing):
// runs its passes in order, each reading the one before; the last writes to the target
// framebuffer. The fork lets the caller pick that framebuffer and offset the output in it.
package org.rajawali3d.postprocessing;

import android.opengl.GLES20;

import org.rajawali3d.renderer.RajawaliRenderer;
import org.rajawali3d.renderer.RenderTarget;

import java.util.ArrayList;
import java.util.List;

public class PostProcessingManager {
    protected final RajawaliRenderer mRenderer;
    protected final List<IPostProcessingComponent> mComponents = new ArrayList<>();
    protected int mWidth;
    protected int mHeight;
    protected int mTargetFb;
    protected int mTargetFbOffsetX;
    protected int mTargetFbOffsetY;
    protected RenderTarget mWriteTarget;
    protected RenderTarget mReadTarget;

    public PostProcessingManager(RajawaliRenderer renderer, int width, int height) {
        mRenderer = renderer;
        mWidth = width;
        mHeight = height;
    }

    public void addPass(IPass pass) {
        pass.setSize(mWidth, mHeight);
        mComponents.add(pass);
    }

    public List<IPostProcessingComponent> getComponents() {
        return mComponents;
    }

    public void setTargetFb(int framebuffer) {
        mTargetFb = framebuffer;
    }

    public void setTargetFbOffsetX(int offsetX) {
        mTargetFbOffsetX = offsetX;
    }

    public void setTargetFbOffsetY(int offsetY) {
        mTargetFbOffsetY = offsetY;
    }

    public void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        for (IPostProcessingComponent c : mComponents) {
            if (c instanceof IPass) {
                ((IPass) c).setSize(width, height);
            }
        }
    }

    public void render(long elapsedTime, double deltaTime) {
        List<IPass> passes = new ArrayList<>();
        for (IPostProcessingComponent c : mComponents) {
            if (c instanceof IPass && c.isEnabled()) {
                passes.add((IPass) c);
            }
        }
        // Creates the two targets on the first render that has more than one pass; Rajawali's
        // manager makes them in its constructor.
        if (passes.size() > 1 && mWriteTarget == null) {
            mWriteTarget = new RenderTarget(mRenderer.getRendererId(), "ppWrite", mWidth, mHeight);
            mReadTarget = new RenderTarget(mRenderer.getRendererId(), "ppRead", mWidth, mHeight);
            mWriteTarget.create();
            mReadTarget.create();
        }
        RenderTarget read = null;
        for (int i = 0; i < passes.size(); i++) {
            boolean last = i == passes.size() - 1;
            RenderTarget write = last ? null : mWriteTarget;
            if (last) {
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mTargetFb);
                GLES20.glViewport(mTargetFbOffsetX, mTargetFbOffsetY, mWidth, mHeight);
            }
            passes.get(i).render(mRenderer.getCurrentScene(), mRenderer, write, read, mTargetFb, elapsedTime, deltaTime);
            // Swaps after every pass but the last; Rajawali's manager swaps only after a pass
            // whose needsSwap() is true.
            if (!last) {
                RenderTarget t = mWriteTarget;
                mWriteTarget = mReadTarget;
                mReadTarget = t;
                read = t;
            }
        }
    }
}
