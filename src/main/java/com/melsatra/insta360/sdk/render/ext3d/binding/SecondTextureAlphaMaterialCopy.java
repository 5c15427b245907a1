package com.melsatra.insta360.sdk.render.ext3d.binding;

import android.opengl.GLES20;

import org.rajawali3d.materials.shaders.VertexShader;
import org.rajawali3d.materials.shaders.AShaderBase.RVec2;
import org.rajawali3d.materials.shaders.AShaderBase.RVec3;

/**
 * Adds a second texture coordinate and an alpha attribute, each passed to a varying of the same
 * type. An optional three-component coordinate is added when useWpAlpha is set at construction.
 */
public class SecondTextureAlphaMaterialCopy extends VertexShader {

    private RVec2 secondTextureCoordAttribute;
    private RVec2 alphaAttribute;

    private RVec2 secondTextureCoordVarying;
    private RVec2 alphaVarying;

    private int secondTextureCoordBuffer;
    private int alphaBuffer;

    private int secondTextureCoordLocation;
    private int alphaLocation;

    private RVec3 wpAlphaCoordAttribute;
    private RVec3 wpAlphaCoordVarying;

    private int wpAlphaCoordBuffer = -1;
    private int wpAlphaCoordLocation = -1;

    private boolean useWpAlpha = false;

    public SecondTextureAlphaMaterialCopy(boolean useWpAlpha) {
        this.useWpAlpha = useWpAlpha;
    }

    @Override
    public void initialize() {
        super.initialize();
        this.secondTextureCoordAttribute = (RVec2) addAttribute("aSecondTextureCoord", org.rajawali3d.materials.shaders.AShaderBase.DataType.VEC2);
        this.alphaAttribute = (RVec2) addAttribute("aAlpha", org.rajawali3d.materials.shaders.AShaderBase.DataType.VEC2);

        this.alphaVarying = (RVec2) addVarying("vAlpha", org.rajawali3d.materials.shaders.AShaderBase.DataType.VEC2);
        this.secondTextureCoordVarying = (RVec2) addVarying("vSecondTextureCoord", org.rajawali3d.materials.shaders.AShaderBase.DataType.VEC2);

        // The wp attribute and varying are declared whatever useWpAlpha is. Only the location
        // lookup, buffer binding and varying step depend on the flag.
        this.wpAlphaCoordAttribute = (RVec3) addAttribute("aWpAlphaCoord", org.rajawali3d.materials.shaders.AShaderBase.DataType.VEC3);
        this.wpAlphaCoordVarying = (RVec3) addVarying("vWpAlphaCoord", org.rajawali3d.materials.shaders.AShaderBase.DataType.VEC3);
    }

    @Override
    public void setLocations(int programHandle) {
        this.secondTextureCoordLocation = getAttribLocation(programHandle, "aSecondTextureCoord");
        this.alphaLocation = getAttribLocation(programHandle, "aAlpha");

        if(useWpAlpha) {
            this.wpAlphaCoordLocation = getAttribLocation(programHandle, "aWpAlphaCoord");
        }

        super.setLocations(programHandle);
    }

    @Override
    public void applyParams() {
        super.applyParams();
        // Each buffer is read tightly packed from offset 0: two floats per vertex for the second
        // coordinates and for alpha. The buffers must be set through the setters before drawing.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, secondTextureCoordBuffer);
        GLES20.glEnableVertexAttribArray(secondTextureCoordLocation);
        GLES20.glVertexAttribPointer(secondTextureCoordLocation, 2, GLES20.GL_FLOAT, false, 0, 0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, alphaBuffer);
        GLES20.glEnableVertexAttribArray(alphaLocation);
        GLES20.glVertexAttribPointer(alphaLocation, 2, GLES20.GL_FLOAT, false, 0, 0);

        // With useWpAlpha, three floats per vertex are read, and wpAlphaCoordBuffer stays -1 until
        // setWpAlphaCoordBuffer is called.
        if(useWpAlpha) {
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, wpAlphaCoordBuffer);
            GLES20.glEnableVertexAttribArray(wpAlphaCoordLocation);
            GLES20.glVertexAttribPointer(wpAlphaCoordLocation, 3, GLES20.GL_FLOAT, false, 0, 0);
        }
    }

    @Override
    public void main() {
        super.main();
        secondTextureCoordVarying.assign(secondTextureCoordAttribute);
        alphaVarying.assign(alphaAttribute);

        if(useWpAlpha) {
            wpAlphaCoordVarying.assign(wpAlphaCoordAttribute);
        }
    }

    public void setAlphaBuffer(int alphaBuffer) {
        this.alphaBuffer = alphaBuffer;
    }

    public void setWpAlphaCoordBuffer(int wpAlphaCoordBuffer) {
        this.wpAlphaCoordBuffer = wpAlphaCoordBuffer;
    }

    public void setSecondTextureCoordBuffer(int secondTextureCoordBuffer) {
        this.secondTextureCoordBuffer = secondTextureCoordBuffer;
    }
}
