/*
 * Builds and keeps one textured fish-eye sphere that blends two lens images into a panorama, with
 * optional per-side color correction. initModel must run before initMaterial. It creates the
 * sphere, stores it as the only holder under the child name "sphere", and prepares the renderer's
 * seamless worker for still images. When optimizeAlphaForWp is set, it also packs two color-adjust
 * maps into alphaTexture. initMaterial then pairs one vertex material with image and video
 * fragment shaders whose uniforms are read again from preMatrix, postMatrix, the lens settings and
 * the eye flags. Later rotation or source changes are pushed into the sphere and mark its UVs
 * dirty, while picking and projection are handed to the sphere.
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
import com.melsatra.insta360.sdk.render.ext3d.geometry.FishEyeSphere;
import com.melsatra.insta360.sdk.render.renderer.BasePanoRenderer;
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

public class SphericalStitchModel extends SphericalRenderModel {

    private FishEyeSphere sphere;
    /**
     * Both eye flags start false and reach the shaders only as 1 or 0, through uDisableLeftEye and
     * uDisableRightEye.
     */
    protected boolean disableLeftEye = false;
    protected boolean disableRightEye = false;
    /**
     * Fixed at construction. It decides whether alphaTexture is built and bound, is sent to both
     * shaders, and is compared in typeEquals.
     */
    private boolean optimizeAlphaForWp;
    private int verticalSegments;
    private int horizontalSegments;
    private ATexture alphaTexture;

    public SphericalStitchModel(String modelName) {
        this(modelName, false);
    }

    public SphericalStitchModel(String modelName, boolean optimizeAlphaForWp) {
        // Uses a mesh of 100 horizontal by 50 vertical segments unless the four-argument
        // constructor is called.
        this(modelName, optimizeAlphaForWp, 100, 50);
    }

    public SphericalStitchModel(String modelName, boolean optimizeAlphaForWp, int horizontalSegments, int verticalSegments) {
        super(modelName);
        this.horizontalSegments = horizontalSegments;
        this.verticalSegments = verticalSegments;
        this.optimizeAlphaForWp = optimizeAlphaForWp;
    }

    @Override
    public void initModel(BasePanoRenderer renderer, ISource source) {
        Log.i("SphericalStitchModel", "initModel");
        FishEyeMode stiching = source.getTextureVO();
        holders = new FishEyeSphere[1];
        // Only image sources set up the seamless worker. Any failure is logged and swallowed, so
        // the sphere below is still built.
        if (source.getType() == SOURCE_TYPE.IMAGE) {
            try {
                int width = source.getWidth();
                int height = source.getHeight();
                String currentMode = source.getOffset();
                renderer.getSeamlessWorker().init(width, height, currentMode);
                renderer.getSeamlessWorker().setImageSource((ImageSource) source);
            } catch (Throwable e) {
                Log.e("SphericalStitchModel", e.getMessage());
            }
        }
        // The sphere receives the same preMatrix, postMatrix and seamless worker objects that the
        // shader uniforms and the rotation setters use later.
        FishEyeSphere fishEyeSphere = new FishEyeSphere(800, horizontalSegments, verticalSegments, source.getOffset(), optimizeAlphaForWp, stiching, preMatrix, postMatrix, renderer.getSeamlessWorker());
        // Mirrored on X and turned +90 degrees about Y; rotMat in initMaterial begins with the
        // opposite -90 degree turn about Y.
        fishEyeSphere.setScaleX(-1);
        fishEyeSphere.setTransparent(true);
        fishEyeSphere.rotate(Vector3.Axis.Y, 90);
        holders[0] = fishEyeSphere;
        addChildByName("sphere", holders[0]);
        this.sphere = fishEyeSphere;
        // The sided flags are copied as they stand now, so later changes to mDoubleSided or
        // mBackSided do not reach this sphere through this method.
        fishEyeSphere.setDoubleSided(mDoubleSided);
        fishEyeSphere.setBackSided(mBackSided);
        if (optimizeAlphaForWp) {
            SeamlessBlender.BlenderMap[] maps = {new SeamlessBlender.BlenderMap(), new SeamlessBlender.BlenderMap()};
            SeamlessBlender.getLeftRightColorAdjust(400, 200, source.getOffset(), maps);
            // Both color-adjust maps are packed into one texture, first map on top
            byte[] datas = new byte[maps[0].data.length + maps[1].data.length];
            for (int i = 0; i < maps[0].data.length; i++) {
                // Each factor has 1 subtracted, is scaled by 255 and is clamped. A factor of 1.0
                // or less gives 0, 1.5 gives 127.5 which the cast truncates to 127, and 2.0 or
                // more gives 255, stored as the signed byte -1 (bits 0xFF).
                datas[i] = (byte) Math.min(255, Math.max(0, (maps[0].data[i] - 1.0f) * 255));
            }
            for (int i = 0; i < maps[1].data.length; i++) {
                // The second map starts right after the first map's last byte, so it fills the
                // lower half of the packed buffer.
                datas[maps[0].data.length + i] = (byte) Math.min(255, Math.max(0, (maps[1].data[i] - 1.0f) * 255));
            }
            ByteBuffer buffer = ByteBuffer.wrap(datas);
            // The height is twice the first map's height, which fits the buffer only when both
            // maps have the same size. The texture is bound to the material in
            // updateTextureCatchException, not here.
            alphaTexture = new d(renderer.getId(), "uAlphaTexture", maps[0].width, maps[0].height * 2, buffer);
        }
    }

    public Object3D getSphere() {
        return sphere;
    }

    @Override
    public void initMaterial(String textureType, ISource source) {
        // Each array holds a single material because the model has exactly one holder.
        imageMaterials = new Material[1];
        videoMaterials = new Material[1];
        final FishEyeMode fishEyeMode = source.getTextureVO();
        // rotMat is computed once from lens 1's pitch, yaw and roll as they are at this call, and
        // is captured by both shaders.
        final Matrix4 rotMat = new Matrix4();
        rotMat.rotate(Vector3.Y, -90);
        rotMat.rotate(Vector3.Y, -fishEyeMode.getLens(1).getPitchAngle());
        rotMat.rotate(Vector3.Z, -fishEyeMode.getLens(1).getYawAngle());
        rotMat.rotate(Vector3.X, -fishEyeMode.getLens(1).getRollAngle());
        // One vertex material is shared by the image and video materials. It is built by the
        // engine, unlike the fragment shaders, which are marked below not to be built.
        SecondTextureAlphaMaterial vertexMaterial = new SecondTextureAlphaMaterial(optimizeAlphaForWp);
        vertexMaterial.setNeedsBuild(true);
        // Needs the sphere from initModel; called earlier, this line throws a
        // NullPointerException.
        sphere.setBufferBinder(vertexMaterial);
        String imageFragmentString = RawShaderLoader.fetch(R.raw.dual_uv_alpha_blend_fragment_shader);

        // applyParams runs whenever the shader's parameters are applied, so every value below is
        // read fresh each time rather than cached.
        FragmentShader imageShaderMaterial = new FragmentShader(imageFragmentString) {
            @Override
            public void applyParams() {
                super.applyParams();
                setUniform1f("uBlendAngle", fishEyeMode.getLens(1).getBlendWidth());
                setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());
                setUniformMatrix4fv("uRotMat", rotMat.getFloatValues());
                // Tells the shader to recalculate alpha whenever the sphere reports that it uses
                // normal UVs.
                setUniform1i("uAlphaRecalculate", sphere.usesNormalUVs() ? 1 : 0);
                setUniform1i("uIsPlanarModel", 0);
                // Width and height are sent as 0 because uIsPlanarModel is 0 for this spherical
                // model.
                setUniform1f("uWidth", 0);
                setUniform1f("uHeight", 0);
                // uDualTexture follows whether a secondary texture is currently set, so it can
                // change between frames.
                setUniform1i("uDualTexture", secondaryTexture != null ? 1 : 0);
                setUniform1f("uOptimizeAlphaForWp", optimizeAlphaForWp ? 1 : 0);
                setUniform1f("uDisableLeftEye", disableLeftEye ? 1 : 0);
                setUniform1f("uDisableRightEye", disableRightEye ? 1 : 0);
                // Before any texture has been set there is no texture matrix, and uTextureMatrix
                // is left unchanged.
                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", curTexture.getTextureMatrix().getFloatValues());
                }
            }
        };
        // The video shader source is derived from the image source, and its applyParams sets the
        // same uniforms as the image shader's.
        String videoFragmentString = ShaderConverter.toVideoShader(imageFragmentString);
        FragmentShader videoShaderMaterial = new FragmentShader(videoFragmentString) {
            @Override
            public void applyParams() {
                super.applyParams();
                setUniform1f("uBlendAngle", fishEyeMode.getLens(1).getBlendWidth());
                setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());
                setUniformMatrix4fv("uRotMat", rotMat.getFloatValues());
                setUniform1i("uAlphaRecalculate", sphere.usesNormalUVs() ? 1 : 0);
                setUniform1i("uIsPlanarModel", 0);
                setUniform1f("uWidth", 0);
                setUniform1f("uHeight", 0);
                setUniform1i("uDualTexture", secondaryTexture != null ? 1 : 0);
                setUniform1f("uOptimizeAlphaForWp", optimizeAlphaForWp ? 1 : 0);
                setUniform1f("uDisableLeftEye", disableLeftEye ? 1 : 0);
                setUniform1f("uDisableRightEye", disableRightEye ? 1 : 0);
                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", curTexture.getTextureMatrix().getFloatValues());
                }
            }
        };
        imageShaderMaterial.setNeedsBuild(false);
        videoShaderMaterial.setNeedsBuild(false);
        Material imageMaterial = new Material(textureType, vertexMaterial, imageShaderMaterial);
        Material videoMaterial = new Material(textureType, vertexMaterial, videoShaderMaterial);
        // A color influence of 0 leaves the sampled texture as the only source of the output
        // color.
        imageMaterial.setColorInfluence(0);
        videoMaterial.setColorInfluence(0);
        imageMaterials[0] = imageMaterial;
        videoMaterials[0] = videoMaterial;
    }

    @Override
    public void updateTextureCatchException(ATexture first, ATexture second) throws ATexture.TextureException {
        super.updateTextureCatchException(first, second);
        // alphaTexture exists only if initModel ran with optimizeAlphaForWp. It is added to the
        // one holder's material after the parent class has bound the textures.
        if (optimizeAlphaForWp && alphaTexture != null) {
            for (int i = 0; i < holders.length; i++) {
                holders[i].getMaterial().addTexture(alphaTexture);
            }
        }
    }


    @Override
    public void setPreMatrix(Matrix4 preMatrix) {
        // The null check covers calls made before initModel. Marking the UVs dirty makes the
        // sphere recompute them with the new rotation.
        super.setPreMatrix(preMatrix);
        if (sphere != null) {
            sphere.setRotation(preMatrix);
            sphere.setUVsDirty(true);
        }

    }

    @Override
    public void setPostMatrix(Matrix4 postMatrix) {
        super.setPostMatrix(postMatrix);
        if (sphere != null) {
            sphere.setExtraRotation(postMatrix);
            sphere.setUVsDirty(true);
        }

    }

    @Override
    public boolean typeEquals(RenderModel renderModel) {

        // The classes must match exactly, so a subclass never matches its parent, and models that
        // differ in optimizeAlphaForWp do not count as the same type.
        return renderModel instanceof SphericalStitchModel &&
                this.getClass().equals(renderModel.getClass()) &&
                optimizeAlphaForWp == ((SphericalStitchModel) renderModel).optimizeAlphaForWp;
    }
    

    @Override
    public void updateModel(BasePanoRenderer renderer, ISource source) {
        super.updateModel(renderer, source);
        // With a null source only the parent update runs. Otherwise still images reinitialize the
        // seamless worker, and the sphere takes the new FishEyeMode with its UVs marked for
        // recomputation.
        if (source != null) {
            if (source.getType() == SOURCE_TYPE.IMAGE) {
                try {
                    int width = source.getWidth();
                    int height = source.getHeight();
                    String currentMode = source.getOffset();
                    renderer.getSeamlessWorker().reinit(width, height, currentMode);
                    renderer.getSeamlessWorker().setImageSource((ImageSource) source);
                } catch (Throwable e) {
                    Log.e("SphericalStitchModel", e.getMessage());
                }
            }

            sphere.setFishEyeMode(source.getTextureVO());
            sphere.setUVsDirty(true);
        }
    }

    @Override
    public synchronized Stack<Vector3> screenPointTo3D(double sx, double sy, int[] viewportSize) {
        // Returns null until initModel has created the sphere.
        if (sphere != null) {
            return sphere.intersectRay(sx, sy, viewportSize);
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
        // There is no null check here, so this must be called only after initModel.
        Vector3 vector3 = sphere.uvToVector(u, v);
        // Undo the post and pre rotations, then swap y and z
        postMatrix.clone().inverse().rotateVector(vector3);
        // Working on clones keeps the shared preMatrix and postMatrix unchanged, because inverse()
        // alters the matrix it is called on.
        preMatrix.clone().inverse().rotateVector(vector3);
        Vector3 vector = new Vector3(vector3.x, vector3.z, vector3.y);
        return vector;
    }
}
