/*
 * Builds a flat plane whose proportions follow the source's aspect ratio, plus the image and video
 * materials that texture it. initModel sizes the plane from the radius and scale, places it at
 * yOffset and adds it as the single holder. initMaterial makes two materials that share one vertex
 * shader. The video fragment shader is derived from the image one. Any failure in initModel is
 * caught and only logged.
 */
package com.melsatra.insta360.sdk.render.renderer.model;

import android.util.Log;

import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.sdk.R;
import com.melsatra.insta360.sdk.render.ext3d.binding.TextureMatrixShader;
import com.melsatra.insta360.sdk.render.renderer.BasePanoRenderer;
import com.melsatra.insta360.sdk.render.util.ShaderConverter;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.Material;

/**
 * 平面渲染模型
 */
public class PerPlanarRenderModel extends SphericalStitchModel {

    private float radius = 400.f;
    private float scale;
    private float yOffset = 0;

    public PerPlanarRenderModel(String name, float scale, float radius, float yOffset) {
        super(name, false);
        this.scale = scale;
        this.radius = radius;
        this.yOffset = yOffset;
    }

    @Override
    public void initModel(BasePanoRenderer renderer, ISource source) {
        try {
            // Width over height as a float, so a zero height gives infinity instead of throwing.
            float rate = source.getWidth() * 1.f / source.getHeight();
            Log.i("eeeeee", "textureRate:" + rate);
            // Width is radius times scale, and height keeps the source ratio. Radius 400, scale 1
            // and a 1920x1080 source (rate about 1.78) give a 400 by 225 plane.
            float width = radius * scale;
            float height = width / rate;

            holders = new Object3D[1];
            // The plane is split into 100 by 50 segments whatever its size.
            holders[0] = new org.rajawali3d.primitives.Plane(width, height, 100, 50);
            Log.i("eeeeee", "height:" + height);
            holders[0].setTransparent(true);
            // The cylinder model lifts by half its height, but this one does not, so yOffset
            // places the plane's center.
            holders[0].setY(yOffset);
            addChildByTag("plane", holders[0]);
            holders[0].setBackSided(mBackSided);
            holders[0].setDoubleSided(mDoubleSided);
        } catch (Throwable e) {
            Log.e("PerPlanarRenderModel", e.getMessage());
        }
    }

    @Override
    public void initMaterial(String mMaterialName, ISource mSource) {
        imageMaterials = new Material[1];
        videoMaterials = new Material[1];

        org.rajawali3d.materials.shaders.VertexShader vertexShaderFragment = new org.rajawali3d.materials.shaders.VertexShader(
                R.raw.simple_vertex_shader);
        // Without a build step, Rajawali compiles the loaded shader source as is.
        vertexShaderFragment.setNeedsBuild(false);

        String fragment = org.rajawali3d.util.RawShaderLoader.fetch(R.raw.simple_fragment_shader);
        TextureMatrixShader fragmentShaderFragment = new TextureMatrixShader(fragment) {
            @Override
            public void applyParams() {
                super.applyParams();
                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", curTexture.getTextureMatrix().getFloatValues());
                }
            }
        };
        fragmentShaderFragment.setNeedsBuild(false);

        // The image shader was already made from the raw text, so only the video shader receives
        // the converted code.
        fragment = ShaderConverter.convertForVideo(fragment);
        TextureMatrixShader alphaShaderFragment = new TextureMatrixShader(fragment) {
            @Override
            public void applyParams() {
                super.applyParams();
                // The texture matrix uniform is only set once a texture is bound.
                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", curTexture.getTextureMatrix().getFloatValues());
                }
            }
        };
        alphaShaderFragment.setNeedsBuild(false);

        // One vertex shader instance is shared by the image and video materials.
        Material material1 = new Material(mMaterialName, vertexShaderFragment, fragmentShaderFragment);
        material1.setColorInfluence(0);
        imageMaterials[0] = material1;

        Material material2 = new Material(mMaterialName, vertexShaderFragment, alphaShaderFragment);
        material2.setColorInfluence(0);
        videoMaterials[0] = material2;
    }
}
