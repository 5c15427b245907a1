// Stand-in for the Rajawali 3D engine's FragmentShader (org.rajawali3d.materials.shaders).
package org.rajawali3d.materials.shaders;

import org.rajawali3d.util.RawShaderLoader;

public class FragmentShader extends AShader {

    public FragmentShader() {
        super(ShaderType.FRAGMENT);
    }

    /** A shader whose text is the raw resource resourceId. */
    public FragmentShader(int resourceId) {
        super(ShaderType.FRAGMENT, RawShaderLoader.fetch(resourceId));
    }

    public FragmentShader(String shaderString) {
        super(ShaderType.FRAGMENT, shaderString);
    }
}
