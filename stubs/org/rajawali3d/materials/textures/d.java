// Stand-in for the Rajawali 3D engine fork's raw-bytes texture (org.rajawali3d.materials.textures.d;
// the fork keeps this short name): one byte per texel, uploaded as a luminance texture.
package org.rajawali3d.materials.textures;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

public class d extends ATexture {
    private final String mRendererId;
    private final ByteBuffer mData;

    public d(String rendererId, String textureName, int width, int height, ByteBuffer data) {
        super(TextureType.ALPHA, textureName);
        mRendererId = rendererId;
        mWidth = width;
        mHeight = height;
        mData = data;
    }

    @Override
    protected void add() throws TextureException {
        if (mData == null || mData.capacity() < mWidth * mHeight) {
            throw new TextureException("Texture data holds fewer than " + (mWidth * mHeight) + " bytes");
        }
        super.add();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
        mData.position(0);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, mWidth, mHeight, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, mData);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }
}
