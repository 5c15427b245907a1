/*
 * Renders a two-lens fish-eye source stitched onto one plane, optionally with a precomputed seam
 * alpha texture. For image sources, initModel prepares the renderer's seamless worker and builds
 * one fish-eye geometry from the source offset and mode. When optimizeAlphaForWp is set, it also
 * turns two left/right color-adjust maps into a stacked alpha texture. initMaterial relies on that
 * geometry: it binds a custom vertex stage to it and builds image and video fragment shaders that
 * push rotation, matrices, size and flags on every draw. updateTextureCatchException later
 * attaches the alpha texture, and updateModel reinitializes the worker and swaps in the new
 * fish-eye mode.
 */
package com.melsatra.insta360.sdk.render.renderer.model;

import android.util.Log;

import com.melsatra.algorithm.SeamlessBlender;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.ImageSource;
import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.arutils.vo.FishEyeMode;
import com.melsatra.insta360.sdk.R;
import com.melsatra.insta360.sdk.render.ext3d.binding.SecondTextureAlphaMaterial;
import com.melsatra.insta360.sdk.render.ext3d.geometry.FishEyeSphere2;
import com.melsatra.insta360.sdk.render.renderer.BasePanoRenderer;
import com.melsatra.insta360.sdk.render.util.ShaderConverter;

import java.nio.ByteBuffer;

import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;

/**
 * 图像拼接渲染模型
 */
public class PlanarStitchModel extends PlanarRenderModel {

    private int gridCols;
    private int gridRows;
    private FishEyeSphere2 stitchGeometry;
    private boolean optimizeAlphaForWp = false;
    private ATexture alphaTexture;

    public PlanarStitchModel(String name) {
        // Every shorter constructor leads into the five-argument one. The defaults are ratio 2 and
        // a 100 by 50 grid, with the alpha optimization off unless passed in.
        this(name, false, 2, 100, 50);
    }

    public PlanarStitchModel(String name, boolean optimizeAlphaForWp) {
        this(name, optimizeAlphaForWp, 2, 100, 50);
    }

    public PlanarStitchModel(String name, boolean optimizeAlphaForWp, int gridCols, int gridRows) {
        this(name, optimizeAlphaForWp, 2, gridCols, gridRows);
    }

    public PlanarStitchModel(String name, boolean optimizeAlphaForWp, int ratio) {
        this(name, optimizeAlphaForWp, ratio, 100, 50);
    }

    public PlanarStitchModel(String name, boolean optimizeAlphaForWp, int ratio, int gridCols, int gridRows) {
        super(name, (float) ratio);
        this.gridCols = gridCols;
        this.gridRows = gridRows;
        this.optimizeAlphaForWp = optimizeAlphaForWp;
    }

    @Override
    public void initModel(BasePanoRenderer renderer, ISource source) {
        Log.i("stitch", "source:" + source.toString());
        final FishEyeMode modeVO = source.getTextureVO();
        holders = new FishEyeSphere2[1];
        // Only image sources drive the seamless worker; other source types go straight to building
        // the geometry.
        if (source.getType() == SOURCE_TYPE.IMAGE) {
            try {
                // These locals shadow the model's width and height fields. The geometry below is
                // built with the field height, not the source's pixel height.
                int width = source.getWidth();
                int height = source.getHeight();
                String offsetStr = source.getOffset();
                // Worker failures are logged and swallowed, so the geometry is still built even if
                // the worker could not start.
                renderer.getSeamlessWorker().init(width, height, offsetStr);
                renderer.getSeamlessWorker().setImageSource((ImageSource)source);
            } catch (Throwable e) {
                Log.e("PlanarStitchModel", e.getMessage());
            }
        }

        // The geometry is kept both in holders and in stitchGeometry, so the setters, updateModel
        // and the shaders can reach it without a cast. The worker is passed in even for non-image
        // sources, where it was not initialized here.
        holders[0] = stitchGeometry = new FishEyeSphere2(source.getOffset(), optimizeAlphaForWp, modeVO, height, gridCols, gridRows, preMatrix, postMatrix,
                renderer.getSeamlessWorker());
        holders[0].setTransparent(true);
        addChildByTag("plane", holders[0]);
        holders[0].setBackSided(mBackSided);
        holders[0].setDoubleSided(mDoubleSided);

        if (optimizeAlphaForWp) {
            SeamlessBlender.BlenderMap[] blenderMaps = new SeamlessBlender.BlenderMap[]{new SeamlessBlender.BlenderMap(), new SeamlessBlender.BlenderMap()};
            // The maps are filled in place from the fixed arguments 400 and 200 and the source
            // offset.
            SeamlessBlender.getLeftRightColorAdjust(400, 200, source.getOffset(), blenderMaps);
            // 左右两张颜色调整图映射到 0~255 后上下拼成一张高度加倍的 alpha 纹理
            byte[] resultData = new byte[blenderMaps[0].data.length + blenderMaps[1].data.length];
            for (int i = 0; i < blenderMaps[0].data.length; i++) {
                // Maps each value v to clamp((v - 1) * 255, 0, 255): 1.5 gives 127, 0.8 gives 0
                // and 2.2 gives 255. Results above 127 turn into negative bytes but keep the same
                // unsigned bit pattern.
                float v = Math.min(255.f, Math.max(0.f, (blenderMaps[0].data[i] - 1.f) * 255f));
                resultData[i] = (byte) (int) v;
            }
            for (int i = 0; i < blenderMaps[1].data.length; i++) {
                float v = Math.min(255.f, Math.max(0.f, (blenderMaps[1].data[i] - 1.f) * 255f));
                // The right map is written straight after the left one, so the buffer holds all
                // left rows, then all right rows.
                resultData[blenderMaps[0].data.length + i] = (byte) (int) v;
            }
            ByteBuffer bb = ByteBuffer.wrap(resultData);
            // The texture size uses the first map's width and doubles its height, which assumes
            // both maps have the same size.
            alphaTexture = new org.rajawali3d.materials.textures.d(renderer.getId(), "uAlphaTexture",
                    blenderMaps[0].width, blenderMaps[0].height * 2, bb);
        }
    }

    @Override
    public void initMaterial(String mMaterialName, ISource mSource) {
        imageMaterials = new Material[1];
        videoMaterials = new Material[1];
        final FishEyeMode fishEyeMode = mSource.getTextureVO();

        // The rotation applies, in order, a fixed -90 degrees about Y, then the negated lens 1
        // pitch about Y, yaw about Z and roll about X. Changing the order changes the result. It
        // is computed once, so a later mode from updateModel keeps the old angles.
        final Matrix4 rotation = new Matrix4();
        rotation.rotate(Vector3.Y, -90);
        rotation.rotate(Vector3.Y, -fishEyeMode.getLens(1).getPitchAngle());
        rotation.rotate(Vector3.Z, -fishEyeMode.getLens(1).getYawAngle());
        rotation.rotate(Vector3.X, -fishEyeMode.getLens(1).getRollAngle());

        final FishEyeSphere2 geometry = (FishEyeSphere2) holders[0];
        SecondTextureAlphaMaterial vertexShaderFragment;
        vertexShaderFragment = new SecondTextureAlphaMaterial(optimizeAlphaForWp);
        // The custom vertex stage also acts as the geometry's buffer binder. Unlike the fragment
        // shaders, it is left for Rajawali to build.
        geometry.setBufferBinder(vertexShaderFragment);
        final String imageFragment = org.rajawali3d.util.RawShaderLoader.fetch(R.raw.dual_uv_alpha_blend_fragment_shader);
        org.rajawali3d.materials.shaders.FragmentShader imageShaderFragment = new org.rajawali3d.materials.shaders.FragmentShader(imageFragment) {
            @Override
            public void applyParams() {
                super.applyParams();

                // The blend width is read on each draw from the mode captured when the material
                // was made. Size, matrices and the secondary texture come from fields, so they
                // follow later changes.
                setUniform1f("uBlendAngle", fishEyeMode.getLens(1).getBlendWidth());
                setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());
                setUniformMatrix4fv("uRotMat", rotation.getFloatValues());
                // Alpha recalculation follows whether the geometry uses the legacy offset, and
                // dual-texture mode is on only while a secondary texture is set.
                setUniform1i("uAlphaRecalculate", stitchGeometry.usesLegacyOffset() ? 1 : 0);
                setUniform1i("uIsPlanarModel", 1);
                setUniform1f("uWidth", width);
                setUniform1f("uHeight", height);
                setUniform1i("uDualTexture", secondaryTexture == null ? 0 : 1);
                // Sent as a float 1 or 0, while the other flags are sent as integers.
                setUniform1f("uOptimizeAlphaForWp", optimizeAlphaForWp ? 1.f : 0.f);

                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", curTexture.getTextureMatrix().getFloatValues());
                }
            }

        };
        // The video shader uses the converted image source and pushes the same uniforms as the
        // image shader.
        String alphaFragment = ShaderConverter.convertForVideo(imageFragment);
        org.rajawali3d.materials.shaders.FragmentShader alphaShaderFragment = new org.rajawali3d.materials.shaders.FragmentShader(alphaFragment) {
            @Override
            public void applyParams() {
                super.applyParams();
                setUniform1f("uBlendAngle", fishEyeMode.getLens(1).getBlendWidth());
                setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());
                setUniformMatrix4fv("uRotMat", rotation.getFloatValues());
                setUniform1i("uAlphaRecalculate", stitchGeometry.usesLegacyOffset() ? 1 : 0);
                setUniform1i("uIsPlanarModel", 1);
                setUniform1f("uWidth", width);
                setUniform1f("uHeight", height);
                setUniform1i("uDualTexture", secondaryTexture == null ? 0 : 1);
                setUniform1f("uOptimizeAlphaForWp", optimizeAlphaForWp ? 1.f : 0.f);

                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", curTexture.getTextureMatrix().getFloatValues());
                }
            }

        };

        vertexShaderFragment.setNeedsBuild(true);
        imageShaderFragment.setNeedsBuild(false);
        alphaShaderFragment.setNeedsBuild(false);

        Material material1 = new Material(mMaterialName, vertexShaderFragment, imageShaderFragment);
        material1.setColorInfluence(0);
        imageMaterials[0] = material1;

        Material material2 = new Material(mMaterialName, vertexShaderFragment, alphaShaderFragment);
        material2.setColorInfluence(0);
        videoMaterials[0] = material2;

    }

    @Override
    public void updateTextureCatchException(ATexture mainTexture, ATexture subTexture) throws ATexture.TextureException {
        super.updateTextureCatchException(mainTexture, subTexture);
        // After the base update, the alpha texture is added to each holder's material, but only
        // when initModel built one.
        if (optimizeAlphaForWp && alphaTexture != null) {
            for (int i = 0; i < holders.length; i++) {
                holders[i].getMaterial().addTexture(alphaTexture);
            }
        }
    }

    @Override
    public boolean typeEquals(RenderModel typeModel) {
        // Needs the exact same class, so a subclass never matches this one. It then needs equal
        // width, height and optimization flag; grid counts are not compared.
        if (typeModel instanceof PlanarStitchModel && this.getClass().equals(typeModel.getClass())) {
            PlanarStitchModel psm = (PlanarStitchModel) typeModel;
            return psm.getWidth() == width &&
                    psm.getHeight() == height &&
                    optimizeAlphaForWp == psm.optimizeAlphaForWp;
        }
        return false;
    }

    @Override
    public void setPreMatrix(Matrix4 preMatrix) {
        super.setPreMatrix(preMatrix);
        // stitchGeometry is null until initModel runs, and then only the base class keeps the
        // matrix.
        if (stitchGeometry != null) {
            stitchGeometry.setPreMatrix(preMatrix);
            stitchGeometry.setUVsDirty(true);
        }
    }

    @Override
    public void setPostMatrix(Matrix4 postMatrix) {
        super.setPostMatrix(postMatrix);
        // As in setPreMatrix, an existing geometry gets the matrix and has its UVs flagged for
        // recomputation.
        if (stitchGeometry != null) {
            stitchGeometry.setPostMatrix(postMatrix);
            stitchGeometry.setUVsDirty(true);
        }
    }


    @Override
    public void updateModel(BasePanoRenderer renderer, ISource source) {
        // Expects initModel to have run already, since stitchGeometry is used below without a null
        // check.
        super.updateModel(renderer, source);

        if (source != null) {
            if (source.getType() == SOURCE_TYPE.IMAGE) {
                try {
                    int width = source.getWidth();
                    int height = source.getHeight();
                    String offsetStr = source.getOffset();
                    // Calls reinit rather than init, and failures are logged and swallowed as in
                    // initModel.
                    renderer.getSeamlessWorker().reinit(width, height, offsetStr);
                    renderer.getSeamlessWorker().setImageSource((ImageSource)source);
                } catch (Throwable e) {
                    Log.e("PlanarStitchModel", e.getMessage());
                }
            }
            // The new mode reaches the geometry and its UVs are flagged dirty. The material's
            // rotation and the alpha texture are not rebuilt.
            stitchGeometry.setFishEyeMode(source.getTextureVO());
            stitchGeometry.setUVsDirty(true);
        }
    }
}
