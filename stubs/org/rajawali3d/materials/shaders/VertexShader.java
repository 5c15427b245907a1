// Stand-in for the Rajawali 3D engine's VertexShader (org.rajawali3d.materials.shaders).
package org.rajawali3d.materials.shaders;

import org.rajawali3d.util.RawShaderLoader;

public class VertexShader extends AShader {

    public VertexShader() {
        super(ShaderType.VERTEX);
    }

    /** A shader whose text is the raw resource resourceId. */
    public VertexShader(int resourceId) {
        super(ShaderType.VERTEX, RawShaderLoader.fetch(resourceId));
    }

    public VertexShader(String shaderString) {
        super(ShaderType.VERTEX, shaderString);
    }
}
