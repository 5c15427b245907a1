/*
 * Builds and drives one fish-eye sphere (FishEyeSphere4) for VR180 playback, with `enableLenIndex`
 * selecting which lens the sphere and the `uLenFov` uniform use. The constructor only stores
 * settings. `initModel` then prepares the renderer's seamless worker for still images, creates the
 * sphere as child "sphere", and, when `optimizeAlphaForWp` is set, builds an alpha texture from
 * left/right color-adjust maps. `initMaterial` needs that sphere: it attaches a shared
 * `SecondTextureAlphaMaterial` binder and builds one image and one video material whose shaders
 * re-read rotations, lens data and textures on every `applyParams` call. Matrix setters and
 * `updateModel` push new state into the sphere and flag its UVs dirty.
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
import com.melsatra.insta360.sdk.render.ext3d.geometry.FishEyeSphere4;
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

public class VR180SingleSphericalStitchModel extends SphericalRenderModel {

    /**
     * The same object held in `holders[0]`; null until `initModel` runs, which is why the matrix
     * setters and picking methods check it.
     */
    private FishEyeSphere4 sphereGeometry;

    /**
     * Stays null unless `optimizeAlphaForWp` is true; once built in `initModel`, it is re-added to
     * every holder's material on each texture update.
     */
    private ATexture alphaTexture;
    /**
     * Mesh tessellation passed unchanged to the sphere constructor; the shorter constructors use
     * 100 by 50.
     */
    private int widthSegments;
    private int heightSegments;
    /**
     * Fixed at construction. It decides whether the alpha texture is built, is passed to both the
     * sphere and the buffer binder, feeds the `uOptimizeAlphaForWp` uniform, and is the only field
     * compared in `typeEquals`.
     */
    private boolean optimizeAlphaForWp;


    public VR180SingleSphericalStitchModel(String tag, boolean optimizeAlphaForWp, int widthSegments, int heightSegments) {
        super(tag);
        this.widthSegments = widthSegments;
        this.heightSegments = heightSegments;
        this.optimizeAlphaForWp = optimizeAlphaForWp;
    }

    public VR180SingleSphericalStitchModel(String tag) {
        this(tag, false);
    }

    public VR180SingleSphericalStitchModel(String tag, boolean optimizeAlphaForWp) {
        this(tag, optimizeAlphaForWp, 100, 50);
    }

    /**
     * Read twice: once when `initModel` constructs the sphere, and again in every `applyParams`
     * call for `uLenFov`. Calling `setEnableLenIndex` after `initModel` therefore changes only the
     * uniform, not the already built sphere.
     */
    private int enableLenIndex = 1;

    public void setEnableLenIndex(int index) {
        this.enableLenIndex = index;
    }

    /**
     * 获取球体（第一个图层）旋转的角度（度），顺序为 z、x、y。
     */
    public double[] getRotateDegree() {
        // Index 2 of the Euler result is taken as z, 0 as x and 1 as y, then reordered to z, x, y
        // and converted from radians; the orientation comes from layer 0, not from this model.
        double[] angles = QuaternionUtils.quaternion2euler(getLayerAt(0).getOrientation());
        double z = angles[2];
        double x = angles[0];
        double y = angles[1];
        return new double[]{Math.toDegrees(z), Math.toDegrees(x), Math.toDegrees(y)};
    }

    /**
     * 获取渲染模型自身的旋转角度（度），顺序为 z、x、y。
     */
    public double[] getRenderModelRotateDegree() {
        // Same conversion as `getRotateDegree`, but it reads this model's own orientation instead
        // of its first layer's.
        double[] angles = QuaternionUtils.quaternion2euler(getOrientation());
        double z = angles[2];
        double x = angles[0];
        double y = angles[1];
        return new double[]{Math.toDegrees(z), Math.toDegrees(x), Math.toDegrees(y)};
    }

    @Override
    public void initModel(BasePanoRenderer renderer, ISource source) {
        Log.i("VR180SSphericalStitchM", "initModel");
        FishEyeMode textureVO = source.getTextureVO();

        // A single slot, so this model draws one sphere, and the texture-update loop visits
        // exactly one holder.
        holders = new FishEyeSphere4[1];
        // Only still images prime the seamless worker; other source types go straight to building
        // the sphere, which receives the same worker.
        if (source.getType() == SOURCE_TYPE.IMAGE) {
            try {
                int fw = source.getWidth();
                int fh = source.getHeight();
                String offsetList = source.getOffset();
                // Any failure here, including a failed `ImageSource` cast, is logged and swallowed
                // so the sphere is still built.
                renderer.getSeamlessWorker().init(fw, fh, offsetList);
                renderer.getSeamlessWorker().setImageSource((ImageSource) source);
            } catch (Throwable e) {
                Log.e("VR180SSphericalStitchM", e.getMessage());
            }

        }
        // The model's current `preMatrix` and `postMatrix` are handed over here; later rotation
        // changes reach the sphere through `setPreMatrix` and `setPostMatrix`, which also flag its
        // UVs dirty.
        FishEyeSphere4 sphere = new FishEyeSphere4(800,
                widthSegments, heightSegments,
                source.getOffset(),
                optimizeAlphaForWp, textureVO, preMatrix, postMatrix, renderer.getSeamlessWorker(),
                enableLenIndex);

        // Mirrors the mesh on X and turns it 90 degrees about Y, and marks it transparent so the
        // alpha written by the blend shader is blended.
        sphere.setScaleX(-1);
        sphere.setTransparent(true);
        sphere.rotate(Vector3.Axis.Y, 90);

        holders[0] = sphere;
        addChildByName("sphere", holders[0]);

        sphereGeometry = sphere;
        // The double-sided and back-sided flags are copied once here; this class does not push
        // later changes of them to the sphere.
        sphereGeometry.setDoubleSided(mDoubleSided);
        sphereGeometry.setBackSided(mBackSided);

        if (optimizeAlphaForWp) {
            // 把左右两张调色图映射到 0~255，拼成高度加倍的 alpha 纹理
            SeamlessBlender.BlenderMap[] out = new SeamlessBlender.BlenderMap[]{
                    new SeamlessBlender.BlenderMap(), new SeamlessBlender.BlenderMap()
            };
            // Each map value v becomes `(v - 1) * 255`, clamped to 0..255, then cast to byte. For
            // example, 1.0 gives 0, 1.5 gives 127.5 which truncates to 127, and 2.0 or more gives
            // 255, stored as byte -1 with bit pattern 0xFF. Values at or below 1 give 0.
            SeamlessBlender.getLeftRightColorAdjust(400, 200, source.getOffset(), out);
            // The right map's bytes are written directly after the left map's, so the buffer holds
            // the two maps stacked one above the other.
            byte[] alphaTexData = new byte[out[0].data.length + out[1].data.length];
            for (int i = 0; i < out[0].data.length; i++) {
                alphaTexData[i] = (byte) Math.min(255, Math.max(0, ((out[0].data[i] - 1.f) * 255.f)));
            }
            for (int i = 0; i < out[1].data.length; i++) {
                alphaTexData[out[0].data.length + i] = (byte) Math.min(255, Math.max(0, ((out[1].data[i] - 1.f) * 255.0f)));
            }

            ByteBuffer alphaTexBuffer = ByteBuffer.wrap(alphaTexData);
            // The width comes from the first map, and the height is doubled to cover both stacked
            // maps. The result is kept as `alphaTexture` under the uniform name `uAlphaTexture`
            // and bound to the renderer's id.
            this.alphaTexture = new org.rajawali3d.materials.textures.d(
                    renderer.getId(), "uAlphaTexture", out[0].width, out[0].height * 2, alphaTexBuffer);
        }
    }

    /**
     * Returns null before `initModel`.
     */
    public Object3D getSphere() {
        return sphereGeometry;
    }

    @Override
    public void initMaterial(String tag, ISource textureTransform) {
        imageMaterials = new Material[1];
        videoMaterials = new Material[1];
        final FishEyeMode fishEyeMode = ((ISource) textureTransform).getTextureVO();
        // Built once from lens 1. It applies a fixed -90 degree turn about Y, then the negated
        // pitch about Y, yaw about Z and roll about X, in that order. Because it is not rebuilt,
        // later lens angle changes do not reach `uRotMat`, while blend width and FOV are re-read
        // on every draw.
        final Matrix4 alphaBlendMatrix = new Matrix4();
        alphaBlendMatrix.rotate(Vector3.Y, -90.0);
        alphaBlendMatrix.rotate(Vector3.Y, -fishEyeMode.getLens(1).getPitchAngle());
        alphaBlendMatrix.rotate(Vector3.Z, -fishEyeMode.getLens(1).getYawAngle());
        alphaBlendMatrix.rotate(Vector3.X, -fishEyeMode.getLens(1).getRollAngle());

        // One binder serves both materials and is set on the sphere, so `sphereGeometry` must
        // already exist: `initModel` has to run before this method.
        SecondTextureAlphaMaterial alphaBuffer = new SecondTextureAlphaMaterial(optimizeAlphaForWp);
        alphaBuffer.setNeedsBuild(true);
        sphereGeometry.setBufferBinder(alphaBuffer);

        String vertFrameAlphaBlend = org.rajawali3d.util.RawShaderLoader.fetch(R.raw.vr180_single_uv_alpha_blend_fragment_shader);
        // Uniforms are sent on every `applyParams` call, so new pre/post matrices, a newly present
        // secondary texture and the current texture matrix are picked up per draw.
        // `uIsPlanarModel`, `uWidth` and `uHeight` stay zero here.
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
                // 1 only while a secondary texture is set, so the shader knows whether a second
                // sample is available.
                setUniform1i("uDualTexture", secondaryTexture != null ? 1 : 0);
                setUniform1f("uOptimizeAlphaForWp", optimizeAlphaForWp ? 1.f : 0.f);
                setUniform1f("uLenFov", fishEyeMode.getLens(enableLenIndex).getFieldOfView());
                // With no current texture, `uTextureMatrix` is not sent, and the uniform keeps
                // whatever value it last had.
                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", curTexture.getTextureMatrix().getFloatValues());
                }
            }
        };

        // The video variant uses the same shader source passed through `ShaderConverter`, and sets
        // exactly the same uniforms as the image variant.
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

                setUniform1f("uLenFov", fishEyeMode.getLens(enableLenIndex).getFieldOfView());
                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", curTexture.getTextureMatrix().getFloatValues());
                }
            }
        };

        imageMaterialVertAlphaBlend.setNeedsBuild(false);
        shaderVTM.setNeedsBuild(false);
        Material imageMat = new Material(tag, alphaBuffer, imageMaterialVertAlphaBlend);
        Material videoMat = new Material(tag, alphaBuffer, shaderVTM);

        // Zero color influence leaves the output to the textures alone.
        imageMat.setColorInfluence(0f);
        videoMat.setColorInfluence(0f);

        imageMaterials[0] = imageMat;
        videoMaterials[0] = videoMat;
    }

    @Override
    public void updateTextureCatchException(ATexture texture, ATexture secondTexture) throws ATexture.TextureException {
        // The base class updates the main and second textures first; only then is the alpha
        // texture added to each holder's material, which `initMaterial` must already have
        // supplied.
        super.updateTextureCatchException(texture, secondTexture);
        if (optimizeAlphaForWp && alphaTexture != null) {
            for (int i = 0; i < holders.length; i++) {
                holders[i].getMaterial().addTexture(alphaTexture);
            }
        }
    }

    @Override
    public void setPreMatrix(Matrix4 pre) {
        // The base class stores the matrix first. The sphere then takes it and flags its UVs for
        // recomputation. Before `initModel`, only the base class is updated, and the sphere later
        // receives `preMatrix` through its constructor.
        super.setPreMatrix(pre);
        if (sphereGeometry != null) {
            sphereGeometry.setPreRotation(pre);
            sphereGeometry.setUVsDirty(true);
        }
    }

    @Override
    public void setPostMatrix(Matrix4 post) {
        // Mirrors `setPreMatrix` for the post rotation.
        super.setPostMatrix(post);
        if (sphereGeometry != null) {
            sphereGeometry.setPostRotation(post);
            sphereGeometry.setUVsDirty(true);
        }
    }

    @Override
    public boolean typeEquals(RenderModel obj) {
        // Two models match only when their runtime classes are identical and they share the same
        // `optimizeAlphaForWp` value; segment counts and lens index are not compared.
        if (obj instanceof VR180SingleSphericalStitchModel
                && getClass().equals(obj.getClass())
                && optimizeAlphaForWp == ((VR180SingleSphericalStitchModel) obj).optimizeAlphaForWp) {
            return true;
        }
        return false;
    }

    @Override
    public void updateModel(BasePanoRenderer renderer, ISource source) {
        // For images, `reinit` replaces `init`, with the same width, height and offset inputs and
        // the same log-and-continue handling of failures.
        super.updateModel(renderer, source);
        if (source != null) {
            if (source.getType() == SOURCE_TYPE.IMAGE) {
                try {
                    int fw = source.getWidth();
                    int fh = source.getHeight();
                    String offsetList = source.getOffset();
                    renderer.getSeamlessWorker().reinit(fw, fh, offsetList);
                    renderer.getSeamlessWorker().setImageSource((ImageSource) source);
                } catch (Throwable e) {
                    Log.e("VR180SSphericalStitchM", e.getMessage());
                }
            }
            // Runs for every non-null source, video included, so new lens data reaches the sphere
            // and its UVs are rebuilt. A null source skips everything after the base call, and a
            // call before `initModel` leaves `sphereGeometry` null.
            sphereGeometry.setFishEyeMode(source.getTextureVO());
            sphereGeometry.setUVsDirty(true);
        }
    }

    @Override
    public synchronized Stack<Vector3> screenPointTo3D(double x, double y, int[] arrayOfInt) {
        // Both picking methods return null until `initModel` has created the sphere.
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
        // The inverses are taken on clones, so the `preMatrix` and `postMatrix` shared with the
        // shaders stay unchanged. Post is undone before pre, the reverse of how they are applied.
        // For example, an unrotated point (1, 2, 3) is returned as (1, 3, 2).
        Vector3 tempPosition = sphereGeometry.uvToVector(u, v);
        // 撤销后置和前置旋转，再交换 y、z 分量
        postMatrix.clone().inverse().rotateVector(tempPosition);
        preMatrix.clone().inverse().rotateVector(tempPosition);
        return new Vector3(tempPosition.x, tempPosition.z, tempPosition.y);
    }

}
