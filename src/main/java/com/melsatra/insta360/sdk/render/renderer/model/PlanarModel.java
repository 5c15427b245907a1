package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.sdk.R;
import com.melsatra.insta360.sdk.render.ext3d.binding.TextureMatrixShader;
import com.melsatra.insta360.sdk.render.renderer.BasePanoRenderer;
import com.melsatra.insta360.sdk.render.util.ShaderConverter;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.shaders.VertexShader;
import org.rajawali3d.primitives.Plane;
import org.rajawali3d.util.RawShaderLoader;

/**
 * Shows a source that needs no stitching (a stitched 2:1 panorama or a flat picture) as it is, on
 * one plane.
 */
public class PlanarModel extends PlanarRenderModel {

    public PlanarModel(String id) {
        super(id, DEFAULT_RATIO);
    }

    public PlanarModel(String id, float width, float height) {
        super(id, width / height);
        setSize(width, height);
    }

    @Override
    public void initModel(BasePanoRenderer renderer, ISource source) {
        holders = new Object3D[]{new Plane(width, height, 1, 1)};
        addChildByTag("plane", holders[0]);
        holders[0].setBackSided(mBackSided);
        holders[0].setDoubleSided(mDoubleSided);
    }

    @Override
    public void initMaterial(String id, ISource source) {
        initPlainMaterials(this, id);
    }

    /**
     * One image and one video material drawing the texture through its texture matrix.
     */
    static void initPlainMaterials(final RenderModel model, String id) {
        String fragment = RawShaderLoader.fetch(R.raw.simple_fragment_shader);
        VertexShader vertexShader = new VertexShader(R.raw.simple_vertex_shader);
        model.imageMaterials = new Material[]{new Material(id, vertexShader, textureMatrixShader(model, fragment))};
        model.videoMaterials = new Material[]{new Material(id, vertexShader,
                textureMatrixShader(model, ShaderConverter.convertForVideo(fragment)))};
    }

    private static TextureMatrixShader textureMatrixShader(final RenderModel model, String fragment) {
        return new TextureMatrixShader(fragment) {
            @Override
            public void applyParams() {
                super.applyParams();
                if (model.curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", model.curTexture.getTextureMatrix().getFloatValues());
                }
            }
        };
    }
}
