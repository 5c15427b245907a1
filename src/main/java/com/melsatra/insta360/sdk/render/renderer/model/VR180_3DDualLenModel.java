/*
 * Renders a VR180 3D frame from dual-lens fisheye input onto one planar mesh, with an optional
 * per-pixel alpha map. initModel must run first. It prepares the renderer's seamless worker for
 * image sources and builds the single FishEyeSphere5 mesh kept in holders[0]. When optimizeAlpha
 * is set, it also bakes alphaTexture. initMaterial then casts that mesh and attaches a shared
 * SecondTextureAlphaMaterial. It pairs that material with an ARGB shader and a converted YUV
 * fragment shader, which upload the same uniforms on every draw. Later matrix and source updates
 * are pushed into the mesh and mark its UVs dirty, and texture updates re-attach the alpha
 * texture.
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
import com.melsatra.insta360.sdk.render.ext3d.geometry.FishEyeSphere5;
import com.melsatra.insta360.sdk.render.renderer.BasePanoRenderer;
import com.melsatra.insta360.sdk.render.util.ShaderConverter;

import java.nio.ByteBuffer;

import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.shaders.FragmentShader;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.d;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.util.RawShaderLoader;

public class VR180_3DDualLenModel extends PlanarRenderModel {

    /**
     * Mesh resolution handed to FishEyeSphere5 in initModel; the short constructors use 100
     * columns by 50 rows.
     */
    private int gridColumns;
    private int gridRows;
    /**
     * Decides whether initModel bakes alphaTexture and texture updates attach it; also compared in
     * typeEquals and sent to the shaders as uOptimizeAlphaForWp.
     */
    private boolean optimizeAlpha = false;

    private FishEyeSphere5 dualLenGeometry;
    /**
     * Stays null unless optimizeAlpha was true when initModel ran.
     */
    private ATexture alphaTexture;

    /**
     * Defaults: alpha optimization off, 2 layers, a 100 by 50 grid.
     */
    public VR180_3DDualLenModel(String id) {
        this(id, false, 2, 100, 50);
    }

    public VR180_3DDualLenModel(String id, boolean optimizeAlpha,int layerCount) {
        this(id, optimizeAlpha, layerCount, 100, 50);
    }

    public VR180_3DDualLenModel(String id, boolean optimizeAlpha) {
        this(id, optimizeAlpha, 2, 100, 50);
    }

    public VR180_3DDualLenModel(String id, boolean optimizeAlpha, int cols, int rows) {
        this(id, optimizeAlpha, 2, cols, rows);
    }

    /**
     * Every other constructor delegates here; layerCount goes to the base class, and the grid size
     * is only read when initModel builds the mesh.
     */
    public VR180_3DDualLenModel(String id, boolean optimizeAlpha, int layerCount, int cols, int rows) {
        super(id, layerCount);
        gridColumns = cols;
        gridRows = rows;
        this.optimizeAlpha = optimizeAlpha;
    }

    /**
     * Must run before initMaterial, which casts holders[0], and before updateModel, which uses
     * dualLenGeometry without a null check.
     */
    @Override
    public void initModel(BasePanoRenderer mRenderer, ISource mSource) {
        Log.i("VR180Model", "source:" + mSource.toString());
        FishEyeMode textureVO = mSource.getTextureVO();
        holders = new FishEyeSphere5[1];
        // Only image sources prime the seamless worker; any Throwable, including a failed
        // ImageSource cast, is logged and swallowed so the mesh below is still built.
        if (mSource.getType() == SOURCE_TYPE.IMAGE) {
            try {
                mRenderer.getSeamlessWorker().init(mSource.getWidth(), mSource.getHeight(), mSource.getOffset());
                mRenderer.getSeamlessWorker().setImageSource((ImageSource) mSource);
            } catch (Throwable e) {
                Log.e("PlanarStitchModel", String.valueOf(e.getMessage()));
            }
        }
        // The mesh is built with the base model's current height and pre/post matrices; later
        // matrix changes reach it through setPreMatrix and setPostMatrix.
        dualLenGeometry = new FishEyeSphere5(
                mSource.getOffset(),
                optimizeAlpha,
                textureVO,
                height,
                gridColumns, gridRows,
                preMatrix, postMatrix,
                mRenderer.getSeamlessWorker()
        );
        dualLenGeometry.setTransparent(true);
        holders[0] = dualLenGeometry;
        // Registered under the tag plane, with back- and double-sided flags taken from the base
        // model.
        addChildByTag("plane", holders[0]);
        holders[0].setBackSided(mBackSided);
        holders[0].setDoubleSided(mDoubleSided);

        if (optimizeAlpha) {
            SeamlessBlender.BlenderMap[] ba = new SeamlessBlender.BlenderMap[]{new SeamlessBlender.BlenderMap(), new SeamlessBlender.BlenderMap()};
            // Fills both blend maps from the source offset; 400 and 200 are fixed literals, not
            // taken from the source size.
            SeamlessBlender.getLeftRightColorAdjust(400, 200, mSource.getOffset(), ba);

            // The two maps are packed back to back into one byte array, first map then second.
            byte[] bytes = new byte[ba[0].data.length + ba[1].data.length];
            for (int i = 0; i < ba[0].data.length; i++) {
                // Each value v becomes (v - 1) * 255 clamped to 0..255. For example, v = 1.5 gives
                // 127.5, truncated to 127. v = 2 gives 255, stored as byte -1, bit pattern 0xFF.
                // Any v at or below 1 gives 0.
                float value = Math.min(255, Math.max(0, (ba[0].data[i] - 1) * 255));
                bytes[i] = (byte) value;
            }
            for (int i = 0; i < ba[1].data.length; i++) {
                float value = Math.min(255, Math.max(0, (ba[1].data[i] - 1) * 255));
                bytes[ba[0].data.length + i] = (byte) value;
            }
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            // Named uAlphaTexture, sized with the first map's width and twice its height to hold
            // the two stacked maps.
            alphaTexture = new d(mRenderer.getId(), "uAlphaTexture", ba[0].width, ba[0].height * 2, buffer);
        }
    }

    /**
     * Fills one image and one video material that share the same SecondTextureAlphaMaterial and
     * differ only in the fragment shader.
     */
    @Override
    public void initMaterial(String id, final ISource mSource) {
        imageMaterials = new Material[1];
        videoMaterials = new Material[1];

        final FishEyeMode fishEyeMode = mSource.getTextureVO();
        // Computed once here: a fixed -90 degree turn about Y, then lens 1's pitch about Y, yaw
        // about Z and roll about X, each negated, in that order.
        final Matrix4 lensRotation = new Matrix4();
        lensRotation.rotate(Vector3.Y, -90);
        lensRotation.rotate(Vector3.Y, -fishEyeMode.getLens(1).getPitchAngle());
        lensRotation.rotate(Vector3.Z, -fishEyeMode.getLens(1).getYawAngle());
        lensRotation.rotate(Vector3.X, -fishEyeMode.getLens(1).getRollAngle());

        FishEyeSphere5 sphere = (FishEyeSphere5) holders[0];
        SecondTextureAlphaMaterial basicMaterial = new SecondTextureAlphaMaterial(optimizeAlpha);
        sphere.setBufferBinder(basicMaterial);

        String srcFragment = RawShaderLoader.fetch(R.raw.vr180_3d_dual_len_fragment_shader);
        // applyParams runs at each draw, so preMatrix, postMatrix, width, height and the textures
        // are read live. Blend width comes from lens 1 of the FishEyeMode captured above.
        FragmentShader argbFragMaterial = new FragmentShader(srcFragment) {
            @Override
            public void applyParams() {
                super.applyParams();

                setUniform1f("uBlendAngle", fishEyeMode.getLens(1).getBlendWidth());
                setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());
                setUniformMatrix4fv("uRotMat", lensRotation.getFloatValues());
                setUniform1i("uAlphaRecalculate", dualLenGeometry.requiresLegacyUvs() ? 1 : 0);
                setUniform1i("uIsPlanarModel", 1);
                setUniform1f("uWidth", width);
                setUniform1f("uHeight", height);
                setUniform1i("uDualTexture", secondaryTexture == null ? 0 : 1);
                setUniform1f("uOptimizeAlphaForWp", optimizeAlpha ? 1 : 0);

                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", curTexture.getTextureMatrix().getFloatValues());
                }
            }
        };

        // Same source passed through ShaderConverter for video frames; it sets the same uniforms,
        // so a uniform added or changed must be changed in both shaders.
        String finalFragMent = ShaderConverter.convert(srcFragment);
        FragmentShader yuvFragMaterial = new FragmentShader(finalFragMent) {
            @Override
            public void applyParams() {
                super.applyParams();

                setUniform1f("uBlendAngle", fishEyeMode.getLens(1).getBlendWidth());
                setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());
                setUniformMatrix4fv("uRotMat", lensRotation.getFloatValues());
                setUniform1i("uAlphaRecalculate", dualLenGeometry.requiresLegacyUvs() ? 1 : 0);
                setUniform1i("uIsPlanarModel", 1);
                setUniform1f("uWidth", width);
                setUniform1f("uHeight", height);
                setUniform1i("uDualTexture", secondaryTexture == null ? 0 : 1);
                setUniform1f("uOptimizeAlphaForWp", optimizeAlpha ? 1 : 0);

                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", curTexture.getTextureMatrix().getFloatValues());
                }
            }
        };

        // Only the shared material is flagged to be built; the two fragment shaders are not.
        basicMaterial.setNeedsBuild(true);
        argbFragMaterial.setNeedsBuild(false);
        yuvFragMaterial.setNeedsBuild(false);

        // Color influence 0 keeps the object color out of both materials.
        Material mImageMaterial = new Material(id, basicMaterial, argbFragMaterial);
        mImageMaterial.setColorInfluence(0);
        imageMaterials[0] = mImageMaterial;
        Material mVideoMaterial = new Material(id, basicMaterial, yuvFragMaterial);
        mVideoMaterial.setColorInfluence(0);
        videoMaterials[0] = mVideoMaterial;
    }

    /**
     * After the base update, adds alphaTexture to each holder's material, but only when
     * optimizeAlpha is on and initModel has built the texture.
     */
    @Override
    public void updateTextureCatchException(ATexture curTexture, ATexture secondaryTexture) throws ATexture.TextureException {
        super.updateTextureCatchException(curTexture, secondaryTexture);
        if (optimizeAlpha && alphaTexture != null) {
            for (int i = 0; i < holders.length; i++) {
                holders[i].getMaterial().addTexture(alphaTexture);
            }
        }
    }

    /**
     * True only for the exact same class with equal width, height and optimizeAlpha; grid size and
     * layer count are not compared.
     */
    @Override
    public boolean typeEquals(RenderModel other) {
        boolean equals = false;
        if (other instanceof VR180_3DDualLenModel) {
            equals = getClass().equals(other.getClass());
            if (equals) {
                equals = ((VR180_3DDualLenModel) other).getWidth() == width
                        && ((VR180_3DDualLenModel) other).getHeight() == height
                        && optimizeAlpha == ((VR180_3DDualLenModel) other).optimizeAlpha;
            }
        }
        return equals;
    }

    /**
     * Before initModel the mesh is null, so only the base class keeps the matrix and the mesh
     * constructor reads it later; afterwards the mesh gets the matrix and its UVs are marked
     * dirty.
     */
    @Override
    public void setPreMatrix(Matrix4 preMatrix) {
        super.setPreMatrix(preMatrix);
        if (dualLenGeometry != null) {
            dualLenGeometry.setPreRotation(preMatrix);
            dualLenGeometry.setUVsDirty(true);
        }
    }

    @Override
    public void setPostMatrix(Matrix4 postMatrix) {
        super.setPostMatrix(postMatrix);
        if (dualLenGeometry != null) {
            dualLenGeometry.setPostRotation(postMatrix);
            dualLenGeometry.setUVsDirty(true);
        }
    }

    /**
     * A null source runs only the base update; otherwise initModel must already have built
     * dualLenGeometry.
     */
    @Override
    public void updateModel(BasePanoRenderer mRenderer, ISource mSource) {
        super.updateModel(mRenderer, mSource);
        if (mSource != null) {
            if (mSource.getType() == SOURCE_TYPE.IMAGE) {
                try {
                    // Image sources reinit the worker with the new size and offset; failures are
                    // logged and swallowed as in initModel.
                    mRenderer.getSeamlessWorker().reinit(mSource.getWidth(), mSource.getHeight(), mSource.getOffset());
                    mRenderer.getSeamlessWorker().setImageSource((ImageSource) mSource);
                } catch (Throwable e) {
                    Log.e("PlanarStitchModel", String.valueOf(e.getMessage()));
                }
            }

            // The new FishEyeMode goes only to the mesh; lensRotation and the shaders' blend width
            // still use the FishEyeMode captured in initMaterial.
            dualLenGeometry.setFishEyeMode(mSource.getTextureVO());
            dualLenGeometry.setUVsDirty(true);
        }
    }
}
