// Stand-in for the Rajawali 3D engine fork's AShader (org.rajawali3d.materials.shaders): a GLSL
// shader, its declared attributes and varyings, and the uniforms it sets on its program.
package org.rajawali3d.materials.shaders;

import android.opengl.GLES20;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AShader extends AShaderBase {

    public enum ShaderType {
        VERTEX, FRAGMENT
    }

    protected final ShaderType mShaderType;
    protected String mShaderString;
    protected int mProgramHandle;
    protected boolean mNeedsBuild = true;
    protected final Map<String, ShaderVar> mAttributes = new LinkedHashMap<>();
    protected final Map<String, ShaderVar> mVaryings = new LinkedHashMap<>();

    protected AShader(ShaderType shaderType) {
        mShaderType = shaderType;
    }

    protected AShader(ShaderType shaderType, String shaderString) {
        mShaderType = shaderType;
        mShaderString = shaderString;
    }

    /** Declares what the shader uses; called before main() when the program is built. */
    public void initialize() {
    }

    /** Writes the body of the shader's main(). */
    public void main() {
    }

    public ShaderVar addAttribute(String name, DataType dataType) {
        ShaderVar v = getInstanceForDataType(name, dataType);
        mAttributes.put(name, v);
        return v;
    }

    public ShaderVar addVarying(String name, DataType dataType) {
        ShaderVar v = getInstanceForDataType(name, dataType);
        mVaryings.put(name, v);
        return v;
    }

    public void setNeedsBuild(boolean needsBuild) {
        mNeedsBuild = needsBuild;
    }

    /** The GLSL text: the given source, or one built from the declarations and main(). */
    public String getShaderString() {
        if (mShaderString != null) {
            return mShaderString;
        }
        StringBuilder s = new StringBuilder("precision mediump float;\n");
        String qualifier = mShaderType == ShaderType.VERTEX ? "attribute " : "varying ";
        if (mShaderType == ShaderType.VERTEX) {
            for (ShaderVar v : mAttributes.values()) {
                s.append(qualifier).append(v.getDataType().getTypeString()).append(' ').append(v.getName()).append(";\n");
            }
        }
        for (ShaderVar v : mVaryings.values()) {
            s.append("varying ").append(v.getDataType().getTypeString()).append(' ').append(v.getName()).append(";\n");
        }
        s.append("void main() {\n").append(mMainBody).append("}\n");
        return s.toString();
    }

    public void setLocations(int programHandle) {
        mProgramHandle = programHandle;
    }

    /** Sets this shader's uniforms on its program before a draw. */
    public void applyParams() {
    }

    protected int getUniformLocation(int programHandle, String name) {
        return GLES20.glGetUniformLocation(programHandle, name);
    }

    protected int getAttribLocation(int programHandle, String name) {
        return GLES20.glGetAttribLocation(programHandle, name);
    }

    public void setUniform1i(String name, int value) {
        GLES20.glUniform1i(getUniformLocation(mProgramHandle, name), value);
    }

    public void setUniform1f(String name, float value) {
        GLES20.glUniform1f(getUniformLocation(mProgramHandle, name), value);
    }

    public void setUniformMatrix4fv(String name, float[] value) {
        GLES20.glUniformMatrix4fv(getUniformLocation(mProgramHandle, name), 1, false, value, 0);
    }
}
