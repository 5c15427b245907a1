// Stand-in for the Rajawali 3D engine's RenderTargetTexture (org.rajawali3d.materials.textures):
// the colour texture a render target draws into.
package org.rajawali3d.materials.textures;

import android.opengl.GLES20;

public class RenderTargetTexture extends ATexture {

    public RenderTargetTexture(String textureName, int width, int height) {
        super(TextureType.RENDER_TARGET, textureName);
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected void add() throws TextureException {
        super.add();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        // Unlike Rajawali's, whose format, filtering and wrapping are settable, this stub always
        // allocates RGBA bytes with linear filtering.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mWidth, mHeight, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
}
