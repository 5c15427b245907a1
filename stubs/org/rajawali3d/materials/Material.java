// Stand-in for the Rajawali 3D engine fork's Material (org.rajawali3d.materials): a shader program
// made of a vertex and a fragment shader, and the textures it samples. The fork names the
// renderer whose texture manager loads the textures.
package org.rajawali3d.materials;

import android.opengl.GLES20;

import org.rajawali3d.materials.shaders.FragmentShader;
import org.rajawali3d.materials.shaders.VertexShader;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.TextureManager;
import org.rajawali3d.math.Matrix4;

import java.util.ArrayList;
import java.util.List;

public class Material {
    protected final String mRendererId;
    protected VertexShader mVertexShader;
    protected FragmentShader mFragmentShader;
    protected final List<ATexture> mTextureList = new ArrayList<>();
    protected int mProgramHandle = -1;
    protected boolean mProgramBuilt;
    protected float mColorInfluence = 1;
    protected boolean mUsingVertexRSC2;

    public Material() {
        this(null, new VertexShader(), new FragmentShader());
    }

    public Material(VertexShader vertexShader, FragmentShader fragmentShader) {
        this(null, vertexShader, fragmentShader);
    }

    public Material(String rendererId, VertexShader vertexShader, FragmentShader fragmentShader) {
        mRendererId = rendererId;
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }

    /** Adds a texture, loading it through the renderer's texture manager if it has no GL id yet. */
    public void addTexture(ATexture texture) throws ATexture.TextureException {
        if (texture == null) {
            throw new ATexture.TextureException("Texture is null");
        }
        if (mTextureList.contains(texture)) {
            return;
        }
        if (texture.getTextureId() < 0) {
            TextureManager.getInstance(mRendererId).taskAdd(texture);
        }
        mTextureList.add(texture);
    }

    /** Forgets every texture; they stay loaded. */
    public void clearTexture() {
        mTextureList.clear();
    }

    public void setColorInfluence(float influence) {
        mColorInfluence = influence;
    }

    /** Set by the drawn object: whether its second rolling-shutter matrices are in use. */
    public void setUsingVertexRSC2(boolean value) {
        mUsingVertexRSC2 = value;
    }

    public boolean usingVertexRSC2() {
        return mUsingVertexRSC2;
    }

    /** Builds the program on first use, then makes it current. */
    public void useProgram() {
        if (!mProgramBuilt) {
            mVertexShader.initialize();
            mVertexShader.main();
            mFragmentShader.initialize();
            mFragmentShader.main();
            mProgramHandle = GLES20.glCreateProgram();
            int vs = compile(GLES20.GL_VERTEX_SHADER, mVertexShader.getShaderString());
            int fs = compile(GLES20.GL_FRAGMENT_SHADER, mFragmentShader.getShaderString());
            GLES20.glAttachShader(mProgramHandle, vs);
            GLES20.glAttachShader(mProgramHandle, fs);
            GLES20.glLinkProgram(mProgramHandle);
            mVertexShader.setLocations(mProgramHandle);
            mFragmentShader.setLocations(mProgramHandle);
            mProgramBuilt = true;
        }
        GLES20.glUseProgram(mProgramHandle);
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    public void bindTextures() {
        for (int i = 0; i < mTextureList.size(); i++) {
            ATexture texture = mTextureList.get(i);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(texture.getGLTextureType(), texture.getTextureId());
            GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgramHandle, texture.getTextureName()), i);
        }
    }

    public void unbindTextures() {
        for (int i = 0; i < mTextureList.size(); i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(mTextureList.get(i).getGLTextureType(), 0);
        }
    }

    public void setMVPMatrix(Matrix4 mvpMatrix) {
        mVertexShader.setUniformMatrix4fv("uMVPMatrix", mvpMatrix.getFloatValues());
    }

    public void setModelMatrix(Matrix4 modelMatrix) {
        mVertexShader.setUniformMatrix4fv("uModelMatrix", modelMatrix.getFloatValues());
    }

    /** Lets both shaders set their uniforms for the next draw. */
    public void applyParams() {
        mVertexShader.applyParams();
        mFragmentShader.applyParams();
    }
}
