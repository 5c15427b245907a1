package com.melsatra.insta360.sdk.render.ext3d.binding;

import org.rajawali3d.materials.shaders.FragmentShader;

/**
 * A fragment shader given as text that samples its texture through uTextureMatrix, the
 * texture's own transform (a video frame's, for instance). It starts out as the identity; the
 * models send the current texture's matrix from applyParams.
 */
public class TextureMatrixShader extends FragmentShader {
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    public TextureMatrixShader(String shaderString) {
        super(shaderString);
    }

    @Override
    public void applyParams() {
        super.applyParams();
        setUniformMatrix4fv("uTextureMatrix", IDENTITY);
    }
}
