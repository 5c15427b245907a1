/*
 * Renders a VR180 3D frame from fisheye input onto one planar mesh driven by a chosen lens index
 * and a middle-region flag, with an optional per-pixel alpha map. initModel must run first. It
 * prepares the renderer's seamless worker for image sources and builds the single FishEyeSphere6
 * mesh in holders[0], passing it the current lens index and middle flag. When optimizeAlpha is
 * set, it also bakes alphaTexture. initMaterial casts that mesh, attaches a shared
 * SecondTextureAlphaMaterial, and pairs it with ARGB and converted YUV fragment shaders that
 * re-upload identical uniforms each draw. Later matrix and source updates go into the mesh and
 * mark its UVs dirty.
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
import com.melsatra.insta360.sdk.render.ext3d.geometry.FishEyeSphere6;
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

public class VR180_3DSingleLenModel extends PlanarRenderModel {

    /**
     * Mesh resolution passed to FishEyeSphere6; the short constructors use 100 columns by 50 rows.
     */
    private int gridColumns;
    private int gridRows;
    /**
     * Controls baking and attaching alphaTexture, the typeEquals result and the
     * uOptimizeAlphaForWp uniform.
     */
    private boolean optimizeAlpha = false;

    private FishEyeSphere6 singleLenGeometry;
    /**
     * Stays null unless optimizeAlpha was true when initModel ran.
     */
    private ATexture alphaTexture;
    /**
     * Lens whose field of view feeds uLenFov; default 1.
     */
    private int enabledLenIndex = 1;
    /**
     * Sent to the shaders as uMiddle, 1 or 0; default true.
     */
    private boolean enableMiddle = true;

    /**
     * The mesh receives this index only in its constructor, so a change after initModel reaches
     * the shaders' uLenFov on the next draw but not the mesh.
     */
    public void setEnableLenIndex(int enabledLenIndex) {
        this.enabledLenIndex = enabledLenIndex;
    }

    /**
     * As with the lens index, the mesh only sees this value at construction; after initModel the
     * change still reaches uMiddle on the next draw.
     */
    public void setEnableMiddle(boolean enableMiddle) {
        this.enableMiddle = enableMiddle;
    }

    /**
     * Defaults: alpha optimization off, 2 layers, a 100 by 50 grid.
     */
    public VR180_3DSingleLenModel(String id) {
        this(id, false, 2, 100, 50);
    }

    public VR180_3DSingleLenModel(String id, boolean optimizeAlpha, int layerCount) {
        this(id, optimizeAlpha, layerCount, 100, 50);
    }

    public VR180_3DSingleLenModel(String id, boolean optimizeAlpha) {
        this(id, optimizeAlpha, 2, 100, 50);
    }

    public VR180_3DSingleLenModel(String id, boolean optimizeAlpha, int cols, int rows) {
        this(id, optimizeAlpha, 2, cols, rows);
    }

    /**
     * Every other constructor delegates here; layerCount goes to the base class, and the grid size
     * is read later by initModel.
     */
    public VR180_3DSingleLenModel(String id, boolean optimizeAlpha, int layerCount, int cols, int rows) {
        super(id, layerCount);
        gridColumns = cols;
        gridRows = rows;
        this.optimizeAlpha = optimizeAlpha;
    }

    /**
     * Must run before initMaterial, which casts holders[0], and before updateModel, which uses
     * singleLenGeometry without a null check; lens index and middle flag should be set before this
     * call.
     */
    @Override
    public void initModel(BasePanoRenderer mRenderer, ISource mSource) {
        Log.i("VR180Model", "source:" + mSource.toString());
        FishEyeMode textureVO = mSource.getTextureVO();
        holders = new FishEyeSphere6[1];
        // Only image sources prime the seamless worker; any Throwable, including a failed
        // ImageSource cast, is logged and swallowed so the mesh is still built.
        if (mSource.getType() == SOURCE_TYPE.IMAGE) {
            try {
                mRenderer.getSeamlessWorker().init(mSource.getWidth(), mSource.getHeight(), mSource.getOffset());
                mRenderer.getSeamlessWorker().setImageSource((ImageSource) mSource);
            } catch (Throwable e) {
                Log.e("PlanarStitchModel", String.valueOf(e.getMessage()));
            }
        }
        // Built with the base model's current height and pre/post matrices plus the lens index and
        // middle flag as they stand now.
        singleLenGeometry = new FishEyeSphere6(
                mSource.getOffset(),
                optimizeAlpha,
                textureVO,
                height,
                gridColumns, gridRows,
                preMatrix, postMatrix,
                mRenderer.getSeamlessWorker(),
                enabledLenIndex,
                enableMiddle
        );
        singleLenGeometry.setTransparent(true);
        holders[0] = singleLenGeometry;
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
                // Each value v becomes (v - 1) * 255 clamped to 0..255. For example, v = 1.25
                // gives 63.75, truncated to 63. v = 2 gives 255, stored as byte -1, bit pattern
                // 0xFF. Any v at or below 1 gives 0.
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
     * Fills one image and one video material sharing one SecondTextureAlphaMaterial; they differ
     * only in the fragment shader.
     */
    @Override
    public void initMaterial(String id, final ISource mSource) {
        imageMaterials = new Material[1];
        videoMaterials = new Material[1];

        final FishEyeMode fishEyeMode = mSource.getTextureVO();
        // Computed once here from lens 1, not from enabledLenIndex: a fixed -90 degree turn about
        // Y, then negated pitch about Y, yaw about Z and roll about X, in that order.
        final Matrix4 lensRotation = new Matrix4();
        lensRotation.rotate(Vector3.Y, -90);
        lensRotation.rotate(Vector3.Y, -fishEyeMode.getLens(1).getPitchAngle());
        lensRotation.rotate(Vector3.Z, -fishEyeMode.getLens(1).getYawAngle());
        lensRotation.rotate(Vector3.X, -fishEyeMode.getLens(1).getRollAngle());

        FishEyeSphere6 sphere = (FishEyeSphere6) holders[0];

        SecondTextureAlphaMaterial basicMaterial = new SecondTextureAlphaMaterial(optimizeAlpha);
        sphere.setBufferBinder(basicMaterial);

        String srcFragment = RawShaderLoader.fetch(R.raw.vr180_3d_single_len_fragment_shader);
        // applyParams runs at each draw, so preMatrix, postMatrix, width, height, textures,
        // enabledLenIndex and enableMiddle are read live from the model.
        FragmentShader argbFragMaterial = new FragmentShader(srcFragment) {
            @Override
            public void applyParams() {
                super.applyParams();
                // Blend width always comes from lens 1 of the FishEyeMode captured in this method.
                setUniform1f("uBlendAngle", fishEyeMode.getLens(1).getBlendWidth());
                setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());
                setUniformMatrix4fv("uRotMat", lensRotation.getFloatValues());
                setUniform1i("uAlphaRecalculate", singleLenGeometry.needsLegacyUVs() ? 1 : 0);
                setUniform1i("uIsPlanarModel", 1);
                setUniform1f("uWidth", width);
                setUniform1f("uHeight", height);
                setUniform1i("uDualTexture", secondaryTexture == null ? 0 : 1);
                setUniform1f("uOptimizeAlphaForWp", optimizeAlpha ? 1 : 0);

                // Unlike the other lens values, the field of view comes from enabledLenIndex; with
                // the default of 1, every lens value here comes from the same lens.
                setUniform1f("uLenFov", fishEyeMode.getLens(enabledLenIndex).getFieldOfView());
                setUniform1f("uMiddle", enableMiddle ? 1 : 0);


                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", curTexture.getTextureMatrix().getFloatValues());
                }
            }
        };

        // Same source passed through ShaderConverter for video frames; it sets the same uniforms,
        // so a change to one shader's uniforms must be copied to the other.
        String finalFragMent = ShaderConverter.convert(srcFragment);
        FragmentShader yuvFragMaterial = new FragmentShader(finalFragMent) {
            @Override
            public void applyParams() {
                super.applyParams();

                setUniform1f("uBlendAngle", fishEyeMode.getLens(1).getBlendWidth());
                setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());
                setUniformMatrix4fv("uRotMat", lensRotation.getFloatValues());
                setUniform1i("uAlphaRecalculate", singleLenGeometry.needsLegacyUVs() ? 1 : 0);
                setUniform1i("uIsPlanarModel", 1);
                setUniform1f("uWidth", width);
                setUniform1f("uHeight", height);
                setUniform1i("uDualTexture", secondaryTexture == null ? 0 : 1);
                setUniform1f("uOptimizeAlphaForWp", optimizeAlpha ? 1 : 0);

                setUniform1f("uLenFov", fishEyeMode.getLens(enabledLenIndex).getFieldOfView());
                setUniform1f("uMiddle", enableMiddle ? 1 : 0);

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
     * True only for the exact same class with equal width, height and optimizeAlpha. Lens index,
     * middle flag, grid size and layer count are not compared.
     */
    @Override
    public boolean typeEquals(RenderModel other) {
        boolean equals = false;
        if (other instanceof VR180_3DSingleLenModel) {
            equals = getClass().equals(other.getClass());
            if (equals) {
                equals = ((VR180_3DSingleLenModel) other).getWidth() == width
                        && ((VR180_3DSingleLenModel) other).getHeight() == height
                        && optimizeAlpha == ((VR180_3DSingleLenModel) other).optimizeAlpha;
            }
        }
        return equals;
    }

    /**
     * Before initModel the mesh is null, so only the base class keeps the matrix, which the mesh
     * constructor reads later; afterwards the mesh gets the matrix and its UVs are marked dirty.
     */
    @Override
    public void setPreMatrix(Matrix4 preMatrix) {
        super.setPreMatrix(preMatrix);
        if (singleLenGeometry != null) {
            singleLenGeometry.setPreMatrix(preMatrix);
            singleLenGeometry.setUVsDirty(true);
        }
    }

    @Override
    public void setPostMatrix(Matrix4 postMatrix) {
        super.setPostMatrix(postMatrix);
        if (singleLenGeometry != null) {
            singleLenGeometry.setPostMatrix(postMatrix);
            singleLenGeometry.setUVsDirty(true);
        }
    }

    /**
     * A null source runs only the base update; otherwise initModel must already have built
     * singleLenGeometry.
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
            // and field of view still use the FishEyeMode captured in initMaterial.
            singleLenGeometry.setFishEyeMode(mSource.getTextureVO());
            singleLenGeometry.setUVsDirty(true);
        }
    }

}
