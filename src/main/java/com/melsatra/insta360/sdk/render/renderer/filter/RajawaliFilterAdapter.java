package com.melsatra.insta360.sdk.render.renderer.filter;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.rajawali3d.postprocessing.APass;
import org.rajawali3d.renderer.RajawaliRenderer;
import org.rajawali3d.renderer.RenderTarget;
import org.rajawali3d.scene.RajawaliScene;

/**
 * Runs a GPU image filter as a post-processing pass: it draws the previous pass's output through
 * the filter into the next target (or the output framebuffer), upside down when rotated.
 */
public class RajawaliFilterAdapter extends APass {
    private static final float[] CUBE = {-1, -1, 1, -1, -1, 1, 1, 1};
    private static final float[] TEXTURE = {0, 0, 1, 0, 0, 1, 1, 1};
    private static final float[] TEXTURE_ROTATED = {0, 1, 1, 1, 0, 0, 1, 0};

    private final GPUImageFilter mFilter;
    private final FloatBuffer mCube = toBuffer(CUBE);
    private final FloatBuffer mTexture = toBuffer(TEXTURE);
    private final FloatBuffer mTextureRotated = toBuffer(TEXTURE_ROTATED);
    // A filter may be handed to several renderers (an export's filters are), so each pass sets it
    // up in its own renderer's GL context before its first draw.
    private boolean mFilterInitialized;

    /**
     * @param renderer the renderer whose post-processing chain the pass joins
     */
    public RajawaliFilterAdapter(Insta360PanoRenderer renderer, GPUImageFilter filter) {
        mFilter = filter;
    }

    public GPUImageFilter getFilter() {
        return mFilter;
    }

    @Override
    public void setSize(int width, int height) {
        super.setSize(width, height);
        if (mFilterInitialized) {
            mFilter.onOutputSizeChanged(width, height);
        }
    }

    @Override
    public void render(RajawaliScene scene, RajawaliRenderer renderer, RenderTarget writeTarget, RenderTarget readTarget,
                       int targetFb, long elapsedTime, double deltaTime) {
        if (!mFilterInitialized) {
            mFilter.init();
            mFilter.onOutputSizeChanged(mWidth, mHeight);
            mFilterInitialized = true;
        }
        if (writeTarget != null) {
            writeTarget.bind();
        }
        int input = readTarget == null ? 0 : readTarget.getTexture().getTextureId();
        mFilter.onDraw(input, mCube, mRotated ? mTextureRotated : mTexture);
        if (writeTarget != null) {
            writeTarget.unbind();
        }
    }

    private static FloatBuffer toBuffer(float[] values) {
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        buffer.put(values).position(0);
        return buffer;
    }
}
