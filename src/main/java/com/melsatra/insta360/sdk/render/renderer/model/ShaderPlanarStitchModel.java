/*
 * Draws a two-lens fisheye source stitched onto a flat plane, with the stitching done in GPU
 * shaders. initModel reads the lens data from the source, builds a rotation matrix per lens, packs
 * lens 0 mapping values and both lens circles into one matrix, optionally builds an alpha texture,
 * and creates a single Plane holder. initMaterial then builds an image and a video material that
 * share a vertex shader and upload those matrices and flags as uniforms on every draw. updateModel
 * refreshes the lens data without rebuilding geometry, and getTexCoord repeats the
 * sphere-to-fisheye mapping on the CPU for a point on the plane.
 */
package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.algorithm.SeamlessBlender;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.vo.FishEyeMode;
import com.melsatra.insta360.arutils.vo.IFishEyeLens;
import com.melsatra.insta360.sdk.R;
import com.melsatra.insta360.sdk.render.renderer.BasePanoRenderer;
import com.melsatra.insta360.sdk.render.util.ShaderConverter;

import java.nio.ByteBuffer;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.shaders.FragmentShader;
import org.rajawali3d.materials.shaders.VertexShader;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector2;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.primitives.Plane;
import org.rajawali3d.util.RawShaderLoader;

public class ShaderPlanarStitchModel extends PlanarRenderModel {

    private Plane plane;

    private FishEyeMode fishEyeMode;
    private ATexture alphaTexture;

    private org.rajawali3d.math.Matrix4 mapParamsMatrix;

    private Matrix4 leftOffsetMatrix = null;
    private Matrix4 rightOffsetMatrix = null;

    private boolean optimizeAlphaForWp = false;

    /**
     * Set to true when lens 0 reports an offset version equal to 5, and sent to the shader as
     * uLeftCircleMirror.
     */
    protected boolean leftCircleMirror = false;

    private int segmentsW;
    private int segmentsH;

    /**
     * The shorter constructors fill in 2 layers and the 100 by 50 default segment counts.
     */
    public ShaderPlanarStitchModel(String cameraType, boolean optimizeAlphaForWp, int layerCount, int segmentsW, int segmentsH){
        super(cameraType,layerCount);
        this.segmentsW = segmentsW;
        this.segmentsH = segmentsH;
        this.optimizeAlphaForWp = optimizeAlphaForWp;
    }

    public ShaderPlanarStitchModel(String cameraType, boolean optimizeAlphaForWp, int layerCount) {
        this(cameraType,optimizeAlphaForWp,layerCount,DEFAULT_SEGMENTS_W, DEFAULT_SEGMENTS_H);
    }

    public ShaderPlanarStitchModel(String cameraType, boolean optimizeAlphaForWp){
        this(cameraType,optimizeAlphaForWp, 2);
    }

    public ShaderPlanarStitchModel(String cameraType) {
        this(cameraType,false, 2);
    }

    public ShaderPlanarStitchModel(String cameraType, boolean optimizeAlphaForWp, int segmentsW, int segmentsH) {
        this(cameraType,optimizeAlphaForWp, 2,segmentsW,segmentsH);
    }

    @Override
    public void initModel(BasePanoRenderer renderer, ISource source) {
        // fishEyeMode must be set before prepareLensParams, which reads lenses 0 and 1 from it.
        this.fishEyeMode = source.getTextureVO();

        leftCircleMirror = fishEyeMode.getLens(0).getOffsetVersion() == 5;
        prepareLensParams(renderer,source);
        holders = new Object3D[1];
        // Uses the inherited width and height, so the plane matches the size the shaders receive
        // as uWidth and uHeight.
        plane = new Plane(width, height, segmentsW, segmentsH);
        plane.setTransparent(true);

        holders[0] = plane;
        // Attaches the plane under the deepest layer with tag plane; this single plane is the only
        // holder.
        addChildByTag("plane", holders[0]);
        holders[0].setBackSided(mBackSided);
        holders[0].setDoubleSided(mDoubleSided);
    }

    /**
     * Lens 1 feeds leftOffsetMatrix and lens 0 feeds rightOffsetMatrix. Each applies, in order,
     * -90 degrees about Y, then negative pitch about Y, yaw about Z and roll about X, the same
     * sequence getTexCoord builds for a single lens.
     */
    private void prepareLensParams(BasePanoRenderer renderer, ISource source){
        leftOffsetMatrix = new Matrix4();
        IFishEyeLens lens1 = fishEyeMode.getLens(1);
        leftOffsetMatrix.rotate(Vector3.Y, -90d);
        leftOffsetMatrix.rotate(Vector3.Y, -lens1.getPitchAngle());
        leftOffsetMatrix.rotate(Vector3.Z, -lens1.getYawAngle());
        leftOffsetMatrix.rotate(Vector3.X, -lens1.getRollAngle());

        rightOffsetMatrix = new Matrix4();
        IFishEyeLens lens0 = fishEyeMode.getLens(0);
        rightOffsetMatrix.rotate(Vector3.Y, -90d);
        rightOffsetMatrix.rotate(Vector3.Y, -lens0.getPitchAngle());
        rightOffsetMatrix.rotate(Vector3.Z, -lens0.getYawAngle());
        rightOffsetMatrix.rotate(Vector3.X, -lens0.getRollAngle());

        double mapParams[] = fishEyeMode.getLens(0).getMapParams();

        // Slots 0 to 4 take lens 0 mapParams, which therefore needs at least five entries; 5 to 8
        // hold lens 0 field of view, blend width and original size; 9 to 11 and 12 to 14 hold the
        // circle centre and radius of lens 1 and lens 0; slot 15 stays 0.
        float[] data = new float[16];
        data[0] = (float) mapParams[0];
        data[1] = (float) mapParams[1];
        data[2] = (float) mapParams[2];
        data[3] = (float) mapParams[3];
        data[4] = (float) mapParams[4];
        data[5] = (float) fishEyeMode.getLens(0).getFieldOfView();
        data[6] = (float) fishEyeMode.getLens(0).getBlendWidth();
        data[7] = (float) fishEyeMode.getLens(0).getOriginWidth();
        data[8] = (float) fishEyeMode.getLens(0).getOriginHeight();
        data[9] = (float) fishEyeMode.getLens(1).getCenterX();
        data[10] = (float) fishEyeMode.getLens(1).getCenterY();
        data[11] = (float) fishEyeMode.getLens(1).getCenterR();
        data[12] = (float) fishEyeMode.getLens(0).getCenterX();
        data[13] = (float) fishEyeMode.getLens(0).getCenterY();
        data[14] = (float) fishEyeMode.getLens(0).getCenterR();

        mapParamsMatrix = new Matrix4(data);

        // Each blender value v becomes clamp((v - 1) * 255, 0, 255) cast to a byte; for example
        // 1.5 gives 127.5, stored as 127, while any v at or below 1 gives 0 and any at or above 2
        // gives 255. Values above 127 wrap to negative Java bytes but keep the same unsigned bit
        // pattern.
        if(optimizeAlphaForWp){
            SeamlessBlender.BlenderMap[] blenderMap = new SeamlessBlender.BlenderMap[]{new SeamlessBlender.BlenderMap(), new SeamlessBlender.BlenderMap()};
            SeamlessBlender.getLeftRightColorAdjust(401, 201, source.getOffset(), blenderMap);

            // Map 0 fills the first part of the buffer and map 1 follows. The texture takes its
            // size from map 0 alone, twice its height, so both maps must share the same width and
            // height.
            byte[] datas = new byte[blenderMap[0].data.length + blenderMap[1].data.length];
            for (int i = 0; i < blenderMap[0].data.length; i++) {
                float val = Math.min(255f, Math.max(0f, (blenderMap[0].data[i] - 1) * 255f));
                datas[i] = (byte) val;
            }
            for (int i = 0; i < blenderMap[1].data.length; i++) {
                float val = Math.min(255f, Math.max(0f, (blenderMap[1].data[i] - 1) * 255f));
                datas[blenderMap[0].data.length + i] = (byte) val;
            }
            ByteBuffer buffer = ByteBuffer.wrap(datas);
            // Named uAlphaTexture for shader binding; it is only attached to a material later, in
            // updateTextureCatchException.
            alphaTexture = new org.rajawali3d.materials.textures.d(renderer.getId(), "uAlphaTexture", blenderMap[0].width, blenderMap[0].height * 2, buffer);
        }
    }

    @Override
    public void initMaterial(String id, ISource source) {
        imageMaterials = new Material[1];
        videoMaterials = new Material[1];

        Matrix4 rightRotMat = new Matrix4();
        Matrix4 leftRotMat = new Matrix4();

        // Only the right matrix gets a 180 degree turn about Z, as getTexCoord does for lens 0;
        // leftRotMat stays identity.
        rightRotMat.rotate(Vector3.Z, 180d);

        // uUseRSC is read from the plane's material on each apply, so the plane from initModel
        // must exist before these shaders run.
        VertexShader v = new VertexShader(R.raw.stitch_plane_image_vertex_shader_with_uv_blend) {
            @Override
            public void applyParams() {
                super.applyParams();
                setUniform1i("uUseRSC", plane.getMaterial().usingVertexRSC2() ? 1 : 0);
                setUniform1i("uOptimizeAlphaForWp", optimizeAlphaForWp ? 1 : 0);
            }
        };

        String sourceStr = RawShaderLoader.fetch(R.raw.stitch_plane_image_fragment_shader_with_uv_blend);
        // Every uniform is read from the current fields at each draw, so new pre and post matrices
        // or lens data from updateModel take effect without rebuilding materials. uDualTexture is
        // 1 only when the last texture update passed a secondary texture.
        FragmentShader f = new FragmentShader(sourceStr) {
            @Override
            public void applyParams() {
                super.applyParams();
                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", curTexture.getTextureMatrix().getFloatValues());
                }
                setUniform1f("uWidth", width);
                setUniform1f("uHeight", height);

                setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());

                setUniformMatrix4fv("uLeftRotMat", leftRotMat.getFloatValues());
                setUniformMatrix4fv("uLeftOffsetMatrix", leftOffsetMatrix.getFloatValues());
                setUniformMatrix4fv("uRightRotMat", rightRotMat.getFloatValues());
                setUniformMatrix4fv("uRightOffsetMatrix", rightOffsetMatrix.getFloatValues());
                setUniformMatrix4fv("uMapParams", mapParamsMatrix.getFloatValues());

                setUniform1i("uLeftCircleMirror", leftCircleMirror ? 1 : 0);
                setUniform1i("uAlphaRecalculate", 1);

                setUniform1i("uDualTexture", secondaryTexture == null ? 0 : 1);

                setUniform1i("uOptimizeAlphaForWp", optimizeAlphaForWp ? 1 : 0);
            }
        };
        // The video fragment shader is generated from the same image shader source and uploads an
        // identical set of uniforms.
        String videoShaderStr = ShaderConverter.convert(sourceStr);
        FragmentShader videoFrag = new FragmentShader(videoShaderStr) {
            @Override
            public void applyParams() {
                super.applyParams();
                if (curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", curTexture.getTextureMatrix().getFloatValues());
                }
                setUniform1f("uWidth", width);
                setUniform1f("uHeight", height);

                setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());

                setUniformMatrix4fv("uLeftRotMat", leftRotMat.getFloatValues());
                setUniformMatrix4fv("uLeftOffsetMatrix", leftOffsetMatrix.getFloatValues());
                setUniformMatrix4fv("uRightRotMat", rightRotMat.getFloatValues());
                setUniformMatrix4fv("uRightOffsetMatrix", rightOffsetMatrix.getFloatValues());
                setUniformMatrix4fv("uMapParams", mapParamsMatrix.getFloatValues());

                setUniform1i("uLeftCircleMirror", leftCircleMirror ? 1 : 0);
                setUniform1i("uAlphaRecalculate", 1);

                setUniform1i("uDualTexture", secondaryTexture == null ? 0 : 1);

                setUniform1i("uOptimizeAlphaForWp", optimizeAlphaForWp ? 1 : 0);
            }
        };

        v.setNeedsBuild(false);
        f.setNeedsBuild(false);
        videoFrag.setNeedsBuild(false);
        // Both materials share vertex shader v; colour influence 0 leaves the output colour to the
        // textures alone.
        Material imageMat = new Material(id, v, f);
        imageMat.setColorInfluence(0f);
        this.imageMaterials[0] = imageMat;

        Material videoMat = new Material(id, v, videoFrag);
        videoMat.setColorInfluence(0f);
        this.videoMaterials[0] = videoMat;
    }

    /**
     * Geometry is built only once, but lens params and leftCircleMirror are refreshed on every
     * call.
     */
    @Override
    public void updateModel(BasePanoRenderer renderer, ISource source) {
        // When optimizeAlphaForWp is set, prepareLensParams also builds a new alpha texture, but
        // it reaches the material only on the next texture update.
        super.updateModel(renderer, source);
        fishEyeMode = source.getTextureVO();
        leftCircleMirror = fishEyeMode.getLens(0).getOffsetVersion() == 5;
        prepareLensParams(renderer,source);
    }

    @Override
    public void updateTextureCatchException(ATexture texture, ATexture secondaryTexture) throws ATexture.TextureException {
        // The alpha texture is added after super, because super clears every texture from both
        // materials first and would remove it otherwise.
        super.updateTextureCatchException(texture, secondaryTexture);
        if(optimizeAlphaForWp && alphaTexture != null){
            for (int i = 0; i < holders.length; i++) {
                holders[i].getMaterial().addTexture(alphaTexture);
            }
        }
    }

    @Override
    public boolean typeEquals(RenderModel model) {
        // Equal only for the same class with matching width, height and optimizeAlphaForWp;
        // segment and layer counts are not compared.
        if(model instanceof ShaderPlanarStitchModel && getClass().equals(model.getClass())){
            ShaderPlanarStitchModel planarModel = (ShaderPlanarStitchModel) model;
            if(planarModel.getWidth() == this.width && planarModel.getHeight() == this.height && optimizeAlphaForWp == planarModel.optimizeAlphaForWp){
                return true;
            }
        }
        return false;
    }

    /**
     * Maps a plane position to a texture coordinate in lens index: the position becomes a unit
     * sphere direction, which is rotated by the pre, post and lens matrices and then projected
     * into that lens's circle.
     */
    @Override
    public Vector2 getTexCoord(Vector3 pos, int index) {
        IFishEyeLens lens = fishEyeMode.getLens(index);

        Matrix4 mat = new Matrix4();
        if (index == 0) {
            mat.rotate(Vector3.Z, 180d);
        }
        Matrix4 offsetMatrix = new Matrix4();
        offsetMatrix.rotate(Vector3.Y, -90d);
        offsetMatrix.rotate(Vector3.Y, -lens.getPitchAngle());
        offsetMatrix.rotate(Vector3.Z, -lens.getYawAngle());
        offsetMatrix.rotate(Vector3.X, -lens.getRollAngle());

        // Plane coordinates are centred, so x from -width/2 to width/2 gives u from 0 to 1; the
        // centre (0, 0) gives u = v = 0.5, theta = pi/2 and phi = pi, the direction (-1, 0, 0).
        double u = (pos.x / width + 0.5);
        double v = (pos.y / height + 0.5);

        double theta = v * Math.PI;
        double phi = (1 - u) * Math.PI * 2;

        double x = Math.sin(theta) * Math.cos(phi);
        double y = Math.sin(theta) * Math.sin(phi);
        double z = -Math.cos(theta);

        Vector3 sphericalVector = new Vector3(x, y, z);
        preMatrix.rotateVector(sphericalVector);
        postMatrix.rotateVector(sphericalVector);
        mat.rotateVector(sphericalVector);
        offsetMatrix.rotateVector(sphericalVector);

        // The polar angle is capped at half of (blend width + 180) plus 10 degrees; a blend width
        // of 10 gives a cap of 105 degrees.
        double maxBlendTheta = Math.toRadians((lens.getBlendWidth() + 180.f) / 2.f + 10);
        double p = Math.sqrt(sphericalVector.x * sphericalVector.x + sphericalVector.y * sphericalVector.y);
        double theta2 = Math.atan2(p, (double) sphericalVector.z);
        theta2 = Math.min(theta2, maxBlendTheta);
        double phi2 = Math.atan2(sphericalVector.y, sphericalVector.x);

        //计算偏移
        theta2 = theta2 / Math.PI * 180;
        // The polar angle, now in degrees, goes through the lens map and is divided by the mapped
        // half field of view, giving 1 at the circle's rim; that ratio scales centerR around the
        // circle centre.
        double curTheta2 = lens.map(theta2);
        double maxTheta2 = lens.map(lens.getFieldOfView() / 2);
        double curR = curTheta2 / maxTheta2;
        double offsetX = curR * lens.getCenterR() * Math.cos(phi2) + lens.getCenterX();
        double offsetY = curR * lens.getCenterR() * Math.sin(phi2) + lens.getCenterY();

        // Dividing by the original image size turns the pixel offset into a 0 to 1 texture
        // coordinate.
        double texturePosX = (float) offsetX / lens.getOriginWidth();
        double texturePosY = (float) offsetY / lens.getOriginHeight();
        return new Vector2(texturePosX, texturePosY);
    }

}
