/*
 * Builds a cylinder mesh sized by the source's aspect ratio, plus the two materials that texture
 * it. initModel works out the cylinder height from the radius, the scale and the source
 * width-to-height ratio. It then turns and lifts the mesh and adds it as the single holder.
 * initMaterial makes one image material and one video material. Both share a vertex shader and
 * push the texture matrix at draw time. Any failure in initModel is caught and only logged.
 */
package com.melsatra.insta360.sdk.render.renderer.model;

import android.util.Log;

import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.sdk.R;
import com.melsatra.insta360.sdk.render.ext3d.binding.TextureMatrixShader;
import com.melsatra.insta360.sdk.render.ext3d.geometry.CylinderGeometry;
import com.melsatra.insta360.sdk.render.renderer.BasePanoRenderer;
import com.melsatra.insta360.sdk.render.util.ShaderConverter;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.Material;
import org.rajawali3d.math.vector.Vector3;

/**
 * 圆柱体渲染模型
 */
public class CylinderRenderModel extends SphericalStitchModel {

    private float mRadius = 400.f;
    private float mScale;
    private float yOffset = 0;

    public CylinderRenderModel(String name, float scale, float radius, float yOffset) {
        super(name, false);
        mScale = scale;
        mRadius = radius;
        this.yOffset = yOffset;
    }

    @Override
    public void initModel(BasePanoRenderer renderer, ISource source) {
        try {
            // Width over height, so a 2000x1000 source gives 2.0. This is float division: a zero
            // height gives infinity, or NaN if both sides are zero, rather than an exception.
            float rate = source.getWidth() * 1.f / source.getHeight();
            Log.i("eeeeee", "textureRate:" + rate);
            // The covered arc (2*pi*radius*scale) is divided by the aspect ratio, then 2 percent
            // is added. Radius 400, scale 1 and rate 2 give pi*400*1.02, about 1281.8.
            float height = (float) Math.PI / rate * 2 * mRadius * 1.02f * mScale;

            holders = new Object3D[1];
            // The integer argument is 100/scale truncated, so scale 1 gives 100 and scale 0.5
            // gives 200.
            holders[0] = new CylinderGeometry(mRadius, (int) (100 / mScale), height, mScale);
            Log.i("eeeeee", "height:" + height);
            holders[0].setTransparent(true);
            // Turns about Y by half the uncovered fraction of a full turn. Scale 0.5 gives -90
            // degrees and scale 1 gives no turn.
            holders[0].rotate(Vector3.Axis.Y, -(1 - mScale) * 360 / 2f);
            // Lifts the mesh by half its height above yOffset.
            holders[0].setY(yOffset + height / 2);
            addChildByTag("cylinder", holders[0]);
            holders[0].setBackSided(mBackSided);
            holders[0].setDoubleSided(mDoubleSided);
        } catch (Throwable e) {
            Log.e("CylinderRenderModel", e.getMessage());
        }
    }

    @Override
    public void initMaterial(String mMaterialName, ISource mSource) {
        imageMaterials = new Material[1];
        videoMaterials = new Material[1];

        org.rajawali3d.materials.shaders.VertexShader vertexShaderFragment = new org.rajawali3d.materials.shaders.VertexShader(
                R.raw.simple_vertex_shader);
        // setNeedsBuild(false) stops Rajawali from assembling the shader, so the loaded source is
        // used as is.
        vertexShaderFragment.setNeedsBuild(false);

        String fragment = org.rajawali3d.util.RawShaderLoader.fetch(R.raw.simple_fragment_shader);
        TextureMatrixShader fragmentShaderFragment = new TextureMatrixShader(fragment) {
            @Override
            public void applyParams() {
                super.applyParams();
                // The texture matrix is skipped until a texture is bound to the shader.
                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", curTexture.getTextureMatrix().getFloatValues());
                }
            }
        };
        fragmentShaderFragment.setNeedsBuild(false);

        // The image shader was already made from the raw source, so this conversion only reaches
        // the video shader. Moving this line earlier would give both materials the converted code.
        fragment = ShaderConverter.convertForVideo(fragment);
        TextureMatrixShader alphaShaderFragment = new TextureMatrixShader(fragment) {
            @Override
            public void applyParams() {
                super.applyParams();
                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", curTexture.getTextureMatrix().getFloatValues());
                }
            }
        };
        alphaShaderFragment.setNeedsBuild(false);

        // The same vertex shader instance serves both materials; only the fragment stage differs
        // between the image and video variants.
        Material material1 = new Material(mMaterialName, vertexShaderFragment, fragmentShaderFragment);
        material1.setColorInfluence(0);
        imageMaterials[0] = material1;

        Material material2 = new Material(mMaterialName, vertexShaderFragment, alphaShaderFragment);
        material2.setColorInfluence(0);
        videoMaterials[0] = material2;
    }
}
