/*
 * Builds and keeps one fish-eye sphere for VR180 content and tells its shader which single lens to
 * use, through lenIndex. initModel must run before initMaterial. It creates the sphere, stores it
 * as the only holder, prepares the seamless worker for still images and, when optimizeAlphaForWp
 * is set, packs two color-adjust maps into alphaTexture. initMaterial builds image and video
 * materials that share one vertex material. Their fragment shaders read preMatrix, postMatrix,
 * lens settings and lenIndex each time parameters are applied. Rotation and source updates are
 * pushed into the sphere and flag its UVs for recomputation. Two helpers report orientations as
 * Euler angles in degrees.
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
import com.melsatra.insta360.sdk.render.ext3d.geometry.FishEyeSphereGeometry;
import com.melsatra.insta360.sdk.render.renderer.BasePanoRenderer;
import com.melsatra.insta360.sdk.render.util.QuaternionUtils;
import com.melsatra.insta360.sdk.render.util.ShaderConverter;

import java.nio.ByteBuffer;
import java.util.Stack;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.shaders.FragmentShader;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.materials.textures.d;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.util.RawShaderLoader;

public class VR180DualSingleSphericalStitchModel extends SphericalRenderModel {

    private FishEyeSphereGeometry sphere;
    private boolean optimizeAlphaForWp;
    private int verticalSegments;
    private int horizontalSegments;
    /**
     * Starts at 0 and is read on every shader parameter pass, so changing it takes effect on the
     * next frame without rebuilding the materials.
     */
    private int lenIndex;
    private ATexture alphaTexture;

    public VR180DualSingleSphericalStitchModel(String modelName) {
        this(modelName, false);
    }

    public VR180DualSingleSphericalStitchModel(String modelName, boolean optimizeAlphaForWp) {
        // Uses a 100 by 50 segment mesh unless the four-argument constructor is called.
        this(modelName, optimizeAlphaForWp, 100, 50);
    }

    public VR180DualSingleSphericalStitchModel(String modelName, boolean optimizeAlphaForWp, int horizontalSegments, int verticalSegments) {
        super(modelName);
        this.horizontalSegments = horizontalSegments;
        this.verticalSegments = verticalSegments;
        this.optimizeAlphaForWp = optimizeAlphaForWp;
    }

    public void setEnableLenIndex(int lenIndex) {
        this.lenIndex = lenIndex;
    }

    /**
     * Converts the first layer's orientation to Euler angles and reorders them. For angles {a0,
     * a1, a2} in radians it returns {deg(a2), deg(a0), deg(a1)}, so {pi/2, 0, pi} becomes {180,
     * 90, 0}.
     */
    public double[] getRotateDegree() {
        double[] angles = QuaternionUtils.quaternion2euler(getLayerAt(0).getOrientation());
        double x = Math.toDegrees(angles[2]);
        double y = Math.toDegrees(angles[0]);
        double z = Math.toDegrees(angles[1]);
        return new double[]{x, y, z};
    }

    /**
     * Uses the same conversion and reordering as getRotateDegree, but on this model's own
     * orientation rather than its first layer's.
     */
    public double[] getRenderModelRotateDegree() {
        double[] angles = QuaternionUtils.quaternion2euler(getOrientation());
        double x = Math.toDegrees(angles[2]);
        double y = Math.toDegrees(angles[0]);
        double z = Math.toDegrees(angles[1]);
        return new double[]{x, y, z};
    }

    @Override
    public void initModel(BasePanoRenderer renderer, ISource source) {
        Log.i("VR180DSphericalStitch", "initModel");
        FishEyeMode stiching = source.getTextureVO();
        holders = new FishEyeSphereGeometry[1];
        // Only image sources prepare the seamless worker. Errors are logged and do not stop the
        // sphere from being built.
        if (source.getType() == SOURCE_TYPE.IMAGE) {
            try {
                int width = source.getWidth();
                int height = source.getHeight();
                String currentMode = source.getOffset();
                renderer.getSeamlessWorker().init(width, height, currentMode);
                renderer.getSeamlessWorker().setImageSource((ImageSource) source);
            } catch (Throwable e) {
                Log.e("VR180DSphericalStitch", e.getMessage());
            }
        }
        // Shares preMatrix, postMatrix and the seamless worker with the geometry, which are the
        // same objects later read by the shaders and the rotation setters.
        FishEyeSphereGeometry fishEyeSphere = new FishEyeSphereGeometry(800, horizontalSegments, verticalSegments, source.getOffset(), optimizeAlphaForWp, stiching, preMatrix, postMatrix, renderer.getSeamlessWorker());
        fishEyeSphere.setScaleX(-1);
        fishEyeSphere.setTransparent(true);
        // The +90 degree turn about Y is balanced by the -90 degree start of rotMat in
        // initMaterial.
        fishEyeSphere.rotate(Vector3.Axis.Y, 90);
        holders[0] = fishEyeSphere;
        addChildByName("sphere", holders[0]);
        this.sphere = fishEyeSphere;
        // The current double-sided and back-sided flags are copied onto the new sphere.
        fishEyeSphere.setDoubleSided(mDoubleSided);
        fishEyeSphere.setBackSided(mBackSided);
        if (optimizeAlphaForWp) {
            SeamlessBlender.BlenderMap[] maps = {new SeamlessBlender.BlenderMap(), new SeamlessBlender.BlenderMap()};
            SeamlessBlender.getLeftRightColorAdjust(400, 200, source.getOffset(), maps);
            // Both color-adjust maps are packed into one texture, first map on top
            byte[] datas = new byte[maps[0].data.length + maps[1].data.length];
            for (int i = 0; i < maps[0].data.length; i++) {
                // Factors are mapped with (f - 1) * 255, clamped to 0..255, then cast. For example
                // 1.2 gives 51, 0.8 gives 0, and 3.0 gives 255, which is held as byte -1.
                datas[i] = (byte) Math.min(255, Math.max(0, (maps[0].data[i] - 1.0f) * 255));
            }
            for (int i = 0; i < maps[1].data.length; i++) {
                // The second map is written after the first, giving a buffer laid out as two
                // stacked maps.
                datas[maps[0].data.length + i] = (byte) Math.min(255, Math.max(0, (maps[1].data[i] - 1.0f) * 255));
            }
            ByteBuffer buffer = ByteBuffer.wrap(datas);
            // Doubling the first map's height fits the packed buffer only when both maps are the
            // same size. The texture is bound in updateTextureCatchException.
            alphaTexture = new d(renderer.getId(), "uAlphaTexture", maps[0].width, maps[0].height * 2, buffer);
        }
    }

    public Object3D getSphere() {
        return sphere;
    }

    @Override
    public void initMaterial(String textureType, ISource source) {
        imageMaterials = new Material[1];
        videoMaterials = new Material[1];
        final FishEyeMode fishEyeMode = source.getTextureVO();
        // Built once from lens 1's angles at this call and captured by both shaders. A later
        // source change through updateModel does not rebuild it.
        final Matrix4 rotMat = new Matrix4();
        rotMat.rotate(Vector3.Y, -90);
        rotMat.rotate(Vector3.Y, -fishEyeMode.getLens(1).getPitchAngle());
        rotMat.rotate(Vector3.Z, -fishEyeMode.getLens(1).getYawAngle());
        rotMat.rotate(Vector3.X, -fishEyeMode.getLens(1).getRollAngle());
        SecondTextureAlphaMaterial vertexMaterial = new SecondTextureAlphaMaterial(optimizeAlphaForWp);
        vertexMaterial.setNeedsBuild(true);
        // Depends on the sphere created in initModel, so calling initMaterial first fails with a
        // NullPointerException.
        sphere.setBufferListener(vertexMaterial);
        // The raw shader source is used as loaded, so both fragment shaders are marked below not
        // to be built, while the vertex material is.
        String imageFragmentString = RawShaderLoader.fetch(R.raw.vr180_dual_single_uv_alpha_blend_fragment_shader);

        FragmentShader imageShaderMaterial = new FragmentShader(imageFragmentString) {
            @Override
            public void applyParams() {
                super.applyParams();
                setUniform1f("uBlendAngle", fishEyeMode.getLens(1).getBlendWidth());
                setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());
                setUniformMatrix4fv("uRotMat", rotMat.getFloatValues());
                // Alpha is recalculated in the shader whenever the geometry reports legacy UVs.
                setUniform1i("uAlphaRecalculate", sphere.usesLegacyUVs() ? 1 : 0);
                setUniform1i("uIsPlanarModel", 0);
                setUniform1f("uWidth", 0);
                setUniform1f("uHeight", 0);
                setUniform1i("uDualTexture", secondaryTexture != null ? 1 : 0);
                setUniform1f("uOptimizeAlphaForWp", optimizeAlphaForWp ? 1 : 0);
                // The field of view comes from the lens selected by lenIndex, while the blend
                // width always comes from lens 1. An index that FishEyeMode does not hold surfaces
                // here, on each parameter pass.
                setUniform1i("uLenIndex", lenIndex);
                setUniform1f("uLenFov", fishEyeMode.getLens(lenIndex).getFieldOfView());
                // uTextureMatrix is set only once a current texture exists.
                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", curTexture.getTextureMatrix().getFloatValues());
                }
            }
        };
        // The video shader is converted from the same source and must receive the same uniforms,
        // so its applyParams repeats the image shader's.
        String videoFragmentString = ShaderConverter.toVideoShader(imageFragmentString);
        FragmentShader videoShaderMaterial = new FragmentShader(videoFragmentString) {
            @Override
            public void applyParams() {
                super.applyParams();
                setUniform1f("uBlendAngle", fishEyeMode.getLens(1).getBlendWidth());
                setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());
                setUniformMatrix4fv("uRotMat", rotMat.getFloatValues());
                setUniform1i("uAlphaRecalculate", sphere.usesLegacyUVs() ? 1 : 0);
                setUniform1i("uIsPlanarModel", 0);
                setUniform1f("uWidth", 0);
                setUniform1f("uHeight", 0);
                setUniform1i("uDualTexture", secondaryTexture != null ? 1 : 0);
                setUniform1f("uOptimizeAlphaForWp", optimizeAlphaForWp ? 1 : 0);
                setUniform1i("uLenIndex", lenIndex);
                setUniform1f("uLenFov", fishEyeMode.getLens(lenIndex).getFieldOfView());
                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", curTexture.getTextureMatrix().getFloatValues());
                }
            }
        };
        imageShaderMaterial.setNeedsBuild(false);
        videoShaderMaterial.setNeedsBuild(false);
        Material imageMaterial = new Material(textureType, vertexMaterial, imageShaderMaterial);
        Material videoMaterial = new Material(textureType, vertexMaterial, videoShaderMaterial);
        // A color influence of 0 lets the texture alone determine the color.
        imageMaterial.setColorInfluence(0);
        videoMaterial.setColorInfluence(0);
        imageMaterials[0] = imageMaterial;
        videoMaterials[0] = videoMaterial;
    }

    @Override
    public void updateTextureCatchException(ATexture first, ATexture second) throws ATexture.TextureException {
        super.updateTextureCatchException(first, second);
        // Binds the packed color-adjust texture to the single holder's material after the parent
        // has attached the primary and secondary textures.
        if (optimizeAlphaForWp && alphaTexture != null) {
            for (int i = 0; i < holders.length; i++) {
                holders[i].getMaterial().addTexture(alphaTexture);
            }
        }
    }

    @Override
    public void setPreMatrix(Matrix4 preMatrix) {
        super.setPreMatrix(preMatrix);
        // Before initModel the sphere is null and only the parent stores the matrix. Afterwards
        // the geometry also gets the rotation, and its UVs are flagged for recomputation.
        if (sphere != null) {
            sphere.setInputRotation(preMatrix);
            sphere.setUVsDirty(true);
        }

    }

    @Override
    public void setPostMatrix(Matrix4 postMatrix) {
        super.setPostMatrix(postMatrix);
        // Handles the post-rotation in the same way as setPreMatrix handles the pre-rotation,
        // through the geometry's output rotation.
        if (sphere != null) {
            sphere.setOutputRotation(postMatrix);
            sphere.setUVsDirty(true);
        }

    }

    @Override
    public boolean typeEquals(RenderModel renderModel) {

        // Equal only for the exact same class with the same optimizeAlphaForWp value.
        return renderModel instanceof VR180DualSingleSphericalStitchModel &&
                this.getClass().equals(renderModel.getClass()) &&
                optimizeAlphaForWp == ((VR180DualSingleSphericalStitchModel) renderModel).optimizeAlphaForWp;
    }
    

    @Override
    public void updateModel(BasePanoRenderer renderer, ISource source) {
        super.updateModel(renderer, source);
        // A null source skips everything after the parent update. Image sources call reinit on the
        // seamless worker rather than init.
        if (source != null) {
            if (source.getType() == SOURCE_TYPE.IMAGE) {
                try {
                    int width = source.getWidth();
                    int height = source.getHeight();
                    String currentMode = source.getOffset();
                    renderer.getSeamlessWorker().reinit(width, height, currentMode);
                    renderer.getSeamlessWorker().setImageSource((ImageSource) source);
                } catch (Throwable e) {
                    Log.e("VR180DSphericalStitch", e.getMessage());
                }
            }

            // The geometry takes the new FishEyeMode here, but the shaders keep reading the
            // FishEyeMode captured in initMaterial.
            sphere.setFishEyeMode(source.getTextureVO());
            sphere.setUVsDirty(true);
        }
    }

    @Override
    public synchronized Stack<Vector3> screenPointTo3D(double sx, double sy, int[] viewportSize) {
        // Returns null while no sphere exists, that is, before initModel.
        if (sphere != null) {
            return sphere.pickVertices(sx, sy, viewportSize);
        }
        return null;
    }

    @Override
    public synchronized double[] object3DToScreenPoint(Vector3 intersect, int[] viewportSize, Matrix4 modelMatrix) {
        if (sphere != null) {
            return sphere.projectToScreen(intersect, viewportSize, modelMatrix);
        }
        return null;
    }

    @Override
    public synchronized Vector3 uvTo3DPosition(float u, float v) {
        // This dereferences the sphere without a check, so it is valid only after initModel.
        Vector3 vector3 = sphere.uvToSphereDirection(u, v);
        // Undo the post and pre rotations, then swap y and z
        postMatrix.clone().inverse().rotateVector(vector3);
        // The inverses are taken on clones so that the shared rotation matrices stay unchanged.
        // Post is undone before pre, the reverse of the order they are applied.
        preMatrix.clone().inverse().rotateVector(vector3);
        Vector3 vector = new Vector3(vector3.x, vector3.z, vector3.y);
        return vector;
    }
}
