/*
 * Builds and drives one fish-eye sphere (FishEyeSphere3) for VR180 playback using the dual-lens
 * alpha-blend shader, with `blendAlpha` passed through to the sphere. The constructor only stores
 * settings. `initModel` primes the renderer's seamless worker for still images, creates the sphere
 * as child "sphere", and, when `optimizeAlphaForWp` is set, builds an alpha texture from
 * left/right color-adjust maps. `initMaterial`, which needs that sphere, attaches a shared buffer
 * binder and builds one image and one video material whose shaders re-send rotations and textures
 * on every draw. Matrix setters and `updateModel` push new state into the sphere and flag its UVs
 * dirty.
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
import com.melsatra.insta360.sdk.render.ext3d.geometry.FishEyeSphere3;
import com.melsatra.insta360.sdk.render.renderer.BasePanoRenderer;
import com.melsatra.insta360.sdk.render.util.QuaternionUtils;
import com.melsatra.insta360.sdk.render.util.ShaderConverter;

import java.nio.ByteBuffer;
import java.util.Stack;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;

public class VR180SphericalStitchModel extends SphericalRenderModel {

    /**
     * Same object as `holders[0]`; null until `initModel`, hence the null checks in the setters
     * and picking methods.
     */
    private FishEyeSphere3 sphereGeometry;
    /**
     * Read only when `initModel` constructs the sphere; changing it afterwards has no path to the
     * sphere in this class.
     */
    private boolean blendAlpha;

    /**
     * Fixed at construction. It controls the alpha texture build, the binder and sphere setup, the
     * `uOptimizeAlphaForWp` uniform, and `typeEquals`.
     */
    private boolean optimizeAlphaForWp;
    /**
     * Null unless `optimizeAlphaForWp` is set; once built, it is re-added to every holder's
     * material on each texture update.
     */
    private ATexture alphaTexture;
    /**
     * Tessellation handed to the sphere constructor; the shorter constructors default to 100 by
     * 50.
     */
    private int widthSegments;
    private int heightSegments;

    /**
     * Defaults `optimizeAlphaForWp` to false.
     */
    public VR180SphericalStitchModel(String tag, boolean blendAlpha) {
        this(tag, false, blendAlpha);
    }

    public VR180SphericalStitchModel(String tag, boolean optimizeAlphaForWp, boolean blendAlpha) {
        this(tag, optimizeAlphaForWp, 100, 50, blendAlpha);
    }

    public VR180SphericalStitchModel(String tag, boolean optimizeAlphaForWp, int widthSegments, int heightSegments, boolean blendAlpha) {
        super(tag);
        this.widthSegments = widthSegments;
        this.heightSegments = heightSegments;
        this.optimizeAlphaForWp = optimizeAlphaForWp;
        this.blendAlpha = blendAlpha;
    }

    /**
     * 获取球体（第一个图层）旋转的角度（度），顺序为 z、x、y。
     */
    public double[] getRotateDegree() {
        // Index 2 of the Euler result is read as z, 0 as x and 1 as y, reordered to z, x, y and
        // converted from radians; the orientation is that of layer 0.
        double[] angles = QuaternionUtils.quaternion2euler(getLayerAt(0).getOrientation());
        double z = angles[2];
        double x = angles[0];
        double y = angles[1];
        return new double[]{Math.toDegrees(z), Math.toDegrees(x), Math.toDegrees(y)};
    }

    @Override
    public void initModel(BasePanoRenderer renderer, ISource source) {
        Log.i("VR180SphericalStitchM", "initModel");
        FishEyeMode textureVO = source.getTextureVO();

        // One slot, so the texture-update loop touches only this sphere.
        holders = new FishEyeSphere3[1];
        // Only still images set up the seamless worker; any exception, including the `ImageSource`
        // cast, is logged and the sphere is built regardless.
        if (source.getType() == SOURCE_TYPE.IMAGE) {
            try {
                int fw = source.getWidth();
                int fh = source.getHeight();
                String offsetList = source.getOffset();
                renderer.getSeamlessWorker().init(fw, fh, offsetList);
                renderer.getSeamlessWorker().setImageSource((ImageSource) source);
            } catch (Throwable e) {
                Log.e("VR180SphericalStitchM", e.getMessage());
            }

        }
        // The current `preMatrix` and `postMatrix` are passed at construction; later changes
        // arrive through the matrix setters, which also mark the UVs dirty.
        FishEyeSphere3 sphere = new FishEyeSphere3(800,
                this.widthSegments, this.heightSegments,
                source.getOffset(),
                this.optimizeAlphaForWp, textureVO, this.preMatrix, this.postMatrix, renderer.getSeamlessWorker(), this.blendAlpha);

        // Mirrors the mesh on X, turns it 90 degrees about Y, and enables transparency so the
        // shader's alpha is blended.
        sphere.setScaleX(-1);
        sphere.setTransparent(true);
        sphere.rotate(Vector3.Axis.Y, 90f);

        holders[0] = sphere;
        addChildByName("sphere", holders[0]);

        sphereGeometry = sphere;
        // Culling flags are copied once; later changes to them are not forwarded here.
        sphereGeometry.setDoubleSided(this.mDoubleSided);
        sphereGeometry.setBackSided(this.mBackSided);

        if (this.optimizeAlphaForWp) {
            // 把左右两张调色图映射到 0~255，拼成高度加倍的 alpha 纹理
            SeamlessBlender.BlenderMap[] out = new SeamlessBlender.BlenderMap[]{
                    new SeamlessBlender.BlenderMap(), new SeamlessBlender.BlenderMap()
            };
            // Each value v maps to `(v - 1) * 255`, clamped to 0..255 and cast to byte. So 1.25
            // yields 63.75, stored as 63; values at or below 1 give 0; values of 2 or more give
            // 255, stored as byte -1.
            SeamlessBlender.getLeftRightColorAdjust(400, 200, source.getOffset(), out);
            // The left map's bytes come first and the right map's follow immediately, stacking the
            // two maps vertically.
            byte[] alphaTexData = new byte[out[0].data.length + out[1].data.length];
            for (int i = 0; i < out[0].data.length; i++) {
                alphaTexData[i] = (byte) (Math.min(255, Math.max(0, ((out[0].data[i] - 1.f) * 255.f))));
            }
            for (int i = 0; i < out[1].data.length; i++) {
                alphaTexData[out[0].data.length + i] = (byte) (Math.min(255, Math.max(0, ((out[1].data[i] - 1.f) * 255.0f))));
            }

            ByteBuffer alphaTexBuffer = ByteBuffer.wrap(alphaTexData);
            // The height is twice the left map's height, to hold both stacked maps. It is stored
            // as `alphaTexture` under the uniform name `uAlphaTexture`.
            this.alphaTexture = new org.rajawali3d.materials.textures.d(
                    renderer.getId(), "uAlphaTexture", out[0].width, out[0].height * 2, alphaTexBuffer);
        }
    }

    /**
     * Null before `initModel`.
     */
    public Object3D getSphere() {
        return sphereGeometry;
    }

    @Override
    public void initMaterial(String tag, ISource textureTransform) {
        imageMaterials = new Material[1];
        videoMaterials = new Material[1];
        final FishEyeMode fishEyeMode = textureTransform.getTextureVO();
        // Computed once from lens 1: a fixed -90 degree turn about Y, then the negated pitch about
        // Y, yaw about Z and roll about X. Lens angle edits made later do not reach `uRotMat`.
        final Matrix4 alphaBlendMatrix = new Matrix4();
        alphaBlendMatrix.rotate(Vector3.Y, -90.0);
        alphaBlendMatrix.rotate(Vector3.Y, -fishEyeMode.getLens(1).getPitchAngle());
        alphaBlendMatrix.rotate(Vector3.Z, -fishEyeMode.getLens(1).getYawAngle());
        alphaBlendMatrix.rotate(Vector3.X, -fishEyeMode.getLens(1).getRollAngle());

        // The binder is shared by both materials and set on the sphere, so `initModel` must come
        // first or `sphereGeometry` is null.
        SecondTextureAlphaMaterial alphaBuffer = new SecondTextureAlphaMaterial(this.optimizeAlphaForWp);
        alphaBuffer.setNeedsBuild(true);
        this.sphereGeometry.setBufferBinder(alphaBuffer);

        String vertFrameAlphaBlend = org.rajawali3d.util.RawShaderLoader.fetch(R.raw.vr180_dual_uv_alpha_blend_fragment_shader);
        // Each `applyParams` call resends every uniform, so rotation and texture changes apply on
        // the next draw. Unlike the single-lens model, no lens FOV uniform is set.
        org.rajawali3d.materials.shaders.FragmentShader imageMaterialVertAlphaBlend = new org.rajawali3d.materials.shaders.FragmentShader(vertFrameAlphaBlend) {
            @Override
            public void applyParams() {
                super.applyParams();
                setUniform1f("uBlendAngle", fishEyeMode.getLens(1).getBlendWidth());
                setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());
                setUniformMatrix4fv("uRotMat", alphaBlendMatrix.getFloatValues());
                setUniform1i("uAlphaRecalculate", sphereGeometry.usesLegacyUVs() ? 1 : 0);
                setUniform1i("uIsPlanarModel", 0);
                setUniform1f("uWidth", 0.f);
                setUniform1f("uHeight", 0.f);
                // 1 only while a secondary texture exists.
                setUniform1i("uDualTexture", secondaryTexture != null ? 1 : 0);
                setUniform1f("uOptimizeAlphaForWp", optimizeAlphaForWp ? 1.f : 0.f);
                // If no current texture exists, `uTextureMatrix` is skipped and keeps its previous
                // value.
                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", curTexture.getTextureMatrix().getFloatValues());
                }
            }
        };

        // The video material uses the `ShaderConverter` output of the same source, with identical
        // uniforms.
        String vertFrameTransformMode = ShaderConverter.convert(vertFrameAlphaBlend);
        org.rajawali3d.materials.shaders.FragmentShader shaderVTM = new org.rajawali3d.materials.shaders.FragmentShader(vertFrameTransformMode) {
            @Override
            public void applyParams() {
                super.applyParams();
                setUniform1f("uBlendAngle", fishEyeMode.getLens(1).getBlendWidth());
                setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());
                setUniformMatrix4fv("uRotMat", alphaBlendMatrix.getFloatValues());
                setUniform1i("uAlphaRecalculate", sphereGeometry.usesLegacyUVs() ? 1 : 0);
                setUniform1i("uIsPlanarModel", 0);
                setUniform1f("uWidth", 0.f);
                setUniform1f("uHeight", 0.f);
                setUniform1i("uDualTexture", secondaryTexture != null ? 1 : 0);
                setUniform1f("uOptimizeAlphaForWp", optimizeAlphaForWp ? 1.f : 0.f);

                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", curTexture.getTextureMatrix().getFloatValues());
                }
            }
        };

        imageMaterialVertAlphaBlend.setNeedsBuild(false);
        shaderVTM.setNeedsBuild(false);
        Material imageMat = new Material(tag, alphaBuffer, imageMaterialVertAlphaBlend);
        Material videoMat = new Material(tag, alphaBuffer, shaderVTM);

        // With zero color influence, only the textures determine the color.
        imageMat.setColorInfluence(0f);
        videoMat.setColorInfluence(0f);

        imageMaterials[0] = imageMat;
        videoMaterials[0] = videoMat;
    }

    @Override
    public void updateTextureCatchException(ATexture texture, ATexture secondTexture) throws ATexture.TextureException {
        // The base class swaps in the new textures first; the alpha texture is then added to each
        // holder's material, so `initMaterial` must have run.
        super.updateTextureCatchException(texture, secondTexture);
        if (optimizeAlphaForWp && alphaTexture != null) {
            for (int i = 0; i < holders.length; i++) {
                holders[i].getMaterial().addTexture(alphaTexture);
            }
        }
    }

    @Override
    public void setPreMatrix(Matrix4 pre) {
        // The base class stores the matrix first; the sphere then gets it and recomputes UVs.
        // Before `initModel`, only the base class changes.
        super.setPreMatrix(pre);
        if (sphereGeometry != null) {
            sphereGeometry.setPreRotation(pre);
            sphereGeometry.setUVsDirty(true);
        }
    }

    @Override
    public void setPostMatrix(Matrix4 post) {
        // Same pattern for the post rotation.
        super.setPostMatrix(post);
        if (sphereGeometry != null) {
            sphereGeometry.setPostRotation(post);
            sphereGeometry.setUVsDirty(true);
        }
    }

    @Override
    public boolean typeEquals(RenderModel obj) {
        // A match requires the identical runtime class and an equal `optimizeAlphaForWp`; no other
        // field is compared.
        if (obj instanceof VR180SphericalStitchModel
                && getClass().equals(obj.getClass())
                && this.optimizeAlphaForWp == ((VR180SphericalStitchModel) obj).optimizeAlphaForWp) {
            return true;
        }
        return false;
    }

    @Override
    public void updateModel(BasePanoRenderer renderer, ISource source) {
        super.updateModel(renderer, source);
        // A null source leaves the model untouched after the base call. Still images reinitialize
        // the worker with the new width, height and offsets, and log any failure.
        if (source != null) {
            if (source.getType() == SOURCE_TYPE.IMAGE) {
                try {
                    int fw = source.getWidth();
                    int fh = source.getHeight();
                    String offsetList = source.getOffset();
                    renderer.getSeamlessWorker().reinit(fw, fh, offsetList);
                    renderer.getSeamlessWorker().setImageSource((ImageSource) source);
                } catch (Throwable e) {
                    Log.e("VR180SphericalStitchM", e.getMessage());
                }
            }
            // Applies to video as well, so changed lens data reaches the sphere and its UVs are
            // rebuilt.
            sphereGeometry.setFishEyeMode(source.getTextureVO());
            sphereGeometry.setUVsDirty(true);
        }
    }

    @Override
    public synchronized Stack<Vector3> screenPointTo3D(double x, double y, int[] arrayOfInt) {
        // Both picking helpers return null until the sphere exists.
        if (sphereGeometry != null) {
            return sphereGeometry.pickPoints(x, y, arrayOfInt);
        }
        return null;
    }

    @Override
    public synchronized double[] object3DToScreenPoint(Vector3 tempPosition, int[] arrayOfInt, Matrix4 mvp) {
        if (sphereGeometry != null) {
            return sphereGeometry.projectToScreen(tempPosition, arrayOfInt, mvp);
        }
        return null;
    }

    @Override
    public synchronized Vector3 uvTo3DPosition(float u, float v) {
        // Clones are inverted so the shared matrices read by the shaders stay unchanged, and post
        // is undone before pre. An unrotated result of (4, 5, 6) is returned as (4, 6, 5).
        Vector3 tempPosition = sphereGeometry.uvToVector(u, v);
        // 撤销后置和前置旋转，再交换 y、z 分量
        postMatrix.clone().inverse().rotateVector(tempPosition);
        preMatrix.clone().inverse().rotateVector(tempPosition);
        return new Vector3(tempPosition.x, tempPosition.z, tempPosition.y);
    }

}
