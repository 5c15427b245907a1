// Stand-in for the Rajawali 3D engine fork's ATexture (org.rajawali3d.materials.textures): a GL
// texture, the sampler name shaders read it under, and (fork) its texture matrix.
package org.rajawali3d.materials.textures;

import android.opengl.GLES20;

import org.rajawali3d.math.Matrix4;

public abstract class ATexture {

    public enum TextureType {
        DIFFUSE, ALPHA, VIDEO_TEXTURE, RENDER_TARGET
    }

    public static class TextureException extends Exception {
        public TextureException(String message) {
            super(message);
        }

        public TextureException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    protected int mTextureId = -1;
    protected String mTextureName;
    protected TextureType mTextureType;
    protected int mWidth;
    protected int mHeight;
    protected int mGLTextureType = GLES20.GL_TEXTURE_2D;
    protected boolean mShouldRecycle;
    protected final Matrix4 mTextureMatrix = new Matrix4();

    protected ATexture(TextureType textureType, String textureName) {
        mTextureType = textureType;
        mTextureName = textureName;
    }

    /** Makes the GL texture; the TextureManager calls it on the GL thread. */
    protected void add() throws TextureException {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        mTextureId = ids[0];
    }

    protected void remove() throws TextureException {
        if (mTextureId > 0) {
            GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
        }
        mTextureId = -1;
    }

    /** Drops the GL texture after its context is lost. */
    protected void reset() throws TextureException {
        mTextureId = -1;
    }

    public int getTextureId() {
        return mTextureId;
    }

    public void setTextureId(int textureId) {
        mTextureId = textureId;
    }

    public String getTextureName() {
        return mTextureName;
    }

    public void setTextureName(String textureName) {
        mTextureName = textureName;
    }

    public TextureType getTextureType() {
        return mTextureType;
    }

    public int getGLTextureType() {
        return mGLTextureType;
    }

    public void shouldRecycle(boolean value) {
        mShouldRecycle = value;
    }

    /** The transform applied to texture coordinates (identity unless a source sets it). */
    public Matrix4 getTextureMatrix() {
        return mTextureMatrix;
    }
}
