// Stand-in for the Rajawali 3D engine fork's RenderTarget (org.rajawali3d.renderer): a framebuffer
// with a colour texture. The fork names the renderer whose texture manager holds the texture.
package org.rajawali3d.renderer;

import android.opengl.GLES20;
import android.util.Log;

import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.RenderTargetTexture;
import org.rajawali3d.materials.textures.TextureManager;

public class RenderTarget {
    protected final String mRendererId;
    protected final String mName;
    protected int mWidth;
    protected int mHeight;
    protected int mFrameBufferHandle = -1;
    protected RenderTargetTexture mTexture;

    public RenderTarget(String rendererId, String name, int width, int height) {
        mRendererId = rendererId;
        mName = name;
        mWidth = width;
        mHeight = height;
        mTexture = new RenderTargetTexture(name + "FBTex", width, height);
    }

    /** Makes the texture and the framebuffer that draws into it. */
    public void create() {
        TextureManager.getInstance(mRendererId).taskAdd(mTexture);
        int[] handles = new int[1];
        GLES20.glGenFramebuffers(1, handles, 0);
        mFrameBufferHandle = handles[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBufferHandle);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, mTexture.getTextureId(), 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /** create(), logging instead of throwing. */
    public boolean createAndCatchException() {
        try {
            create();
            return true;
        } catch (RuntimeException e) {
            Log.e("RenderTarget", "create " + mName + ": " + e.getMessage());
            return false;
        }
    }

    /** Frees the framebuffer; the texture goes through the texture manager. */
    public void deinit() {
        if (mFrameBufferHandle > 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{mFrameBufferHandle}, 0);
        }
        mFrameBufferHandle = -1;
    }

    public void bind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBufferHandle);
    }

    public void unbind() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public String getName() {
        return mName;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public int getFrameBufferHandle() {
        return mFrameBufferHandle;
    }

    public ATexture getTexture() {
        return mTexture;
    }
}
