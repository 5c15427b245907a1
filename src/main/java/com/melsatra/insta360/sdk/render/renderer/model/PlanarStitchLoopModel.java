/*
 * Renders the stitched fish-eye image as three identical tiles side by side, so the picture
 * repeats sideways when panned past an edge. initModel reads lens 0 of the source's fish-eye mode
 * and builds three loop geometries at x = -width, 0 and +width. initMaterial must run after it,
 * because it casts each holder to that geometry and gives each tile its own image and video shader
 * pair. The shaders read the pre and post matrices and the mirror flag at every draw. So
 * setPreMatrix, setPostMatrix and updateModel change the picture without rebuilding materials,
 * while the blend width and rotation are captured once.
 */
package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.vo.FishEyeMode;
import com.melsatra.insta360.sdk.R;
import com.melsatra.insta360.sdk.render.ext3d.geometry.StitchLoopGeometry;
import com.melsatra.insta360.sdk.render.renderer.BasePanoRenderer;
import com.melsatra.insta360.sdk.render.util.ShaderConverter;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.Material;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;

/**
 * 图像拼接渲染模型 循环渲染三个Plane实现延展渲染
 */
public class PlanarStitchLoopModel extends PlanarRenderModel {

    /**
     * Mesh grid used for every tile. The two-argument constructor keeps 100 columns by 50 rows.
     */
    protected int gridCols = 100;
    protected int gridRows = 50;
    /**
     * Follows lens 0's offset version, set in initModel and updateModel.
     */
    protected boolean leftCircleMirror = false;

    public PlanarStitchLoopModel(String name, float ratio) {
        super(name, ratio);
    }

    public PlanarStitchLoopModel(String name, float ratio, int gridCols, int gridRows) {
        super(name, ratio);
        this.gridCols = gridCols;
        this.gridRows = gridRows;
    }

    @Override
    public void initModel(BasePanoRenderer renderer, ISource source) {
        final FishEyeMode modeVO = source.getTextureVO();
        // The mirror flag is on only when lens 0 reports offset version 5; updateModel recomputes
        // it the same way.
        leftCircleMirror = modeVO.getLens(0).getOffsetVersion() == 5;

        holders = new Object3D[3];
        for (int i = 0; i < holders.length; i++) {
            // All three tiles get the model's height, grid counts and the same pre and post matrix
            // objects.
            holders[i] = new StitchLoopGeometry(modeVO, height, gridCols, gridRows, preMatrix, postMatrix);
            // Tiles i = 0, 1 and 2 land at x = -width, 0 and +width, so the middle tile is
            // centered with one copy on each side.
            holders[i].setX((i - 1) * width);
            addChildByTag("plane." + i, holders[i]);
        }
    }

    @Override
    public void initMaterial(String mMaterialName, ISource mSource) {
        final FishEyeMode fishEyeMode = mSource.getTextureVO();
        imageMaterials = new Material[3];
        videoMaterials = new Material[3];

        for (int i = 0; i < 3; i++) {
            // Relies on initModel having filled holders with three loop geometries; any other
            // length or type fails on the index or the cast.
            final StitchLoopGeometry geometry = (StitchLoopGeometry) holders[i];
            // The blend width is read once from lens 0 and captured by both shaders. A new
            // fish-eye mode from updateModel does not change it until materials are rebuilt.
            final float blendAngle = fishEyeMode.getLens(0).getBlendWidth();
            final Matrix4 rotation = new Matrix4();
            // A fixed -90 degree turn about Y is sent as uRotMat. Unlike the single-plane stitch
            // model, no lens angles are added.
            rotation.rotate(Vector3.Y, -90);

            org.rajawali3d.materials.shaders.VertexShader vertexShaderFragment = new org.rajawali3d.materials.shaders.VertexShader(
                    R.raw.simple_vertex_shader);
            String imageFragment, imageShader;
            imageShader = imageFragment = org.rajawali3d.util.RawShaderLoader.fetch(R.raw.stitch_plane_image_fragment_shader);
            org.rajawali3d.materials.shaders.FragmentShader imageShaderFragment = new org.rajawali3d.materials.shaders.FragmentShader(imageFragment) {
                @Override
                public void applyParams() {
                    super.applyParams();
                    // Size comes from this tile's geometry at draw time. The matrix fields and the
                    // mirror flag are also read live, so later setter calls show on the next
                    // frame.
                    setUniform1f("uWidth", geometry.getWidth());
                    setUniform1f("uHeight", geometry.getHeight());
                    setUniform1f("uBlendAngle", blendAngle);
                    setUniformMatrix4fv("uRotMat", rotation.getFloatValues());
                    setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                    setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());
                    setUniform1i("uLeftCircleMirror", leftCircleMirror ? 1 : 0);
                    // This model always asks the shader to recalculate alpha.
                    setUniform1i("uAlphaRecalculate", 1);
                    if (curTexture != null) {
                        setUniformMatrix4fv("uTextureMatrix", curTexture.getTextureMatrix().getFloatValues());
                    }
                }
            };
            // The video variant is converted from the same image shader text and sets identical
            // uniforms.
            String alphaFragment = ShaderConverter.convertForVideo(imageShader);
            org.rajawali3d.materials.shaders.FragmentShader alphaShaderFragment = new org.rajawali3d.materials.shaders.FragmentShader(alphaFragment) {
                @Override
                public void applyParams() {
                    super.applyParams();
                    setUniform1f("uWidth", geometry.getWidth());
                    setUniform1f("uHeight", geometry.getHeight());
                    setUniform1f("uBlendAngle", blendAngle);
                    setUniformMatrix4fv("uRotMat", rotation.getFloatValues());
                    setUniformMatrix4fv("uPreRotation", preMatrix.getFloatValues());
                    setUniformMatrix4fv("uPostRotation", postMatrix.getFloatValues());
                    setUniform1i("uLeftCircleMirror", leftCircleMirror ? 1 : 0);
                    setUniform1i("uAlphaRecalculate", 1);
                    if (curTexture != null) {
                        setUniformMatrix4fv("uTextureMatrix", curTexture.getTextureMatrix().getFloatValues());
                    }
                }
            };
            // All three shaders skip the Rajawali build step and compile their loaded source as
            // is.
            vertexShaderFragment.setNeedsBuild(false);
            imageShaderFragment.setNeedsBuild(false);
            alphaShaderFragment.setNeedsBuild(false);

            Material material1 = new Material(mMaterialName, vertexShaderFragment, imageShaderFragment);
            material1.setColorInfluence(0);
            imageMaterials[i] = material1;

            Material material2 = new Material(mMaterialName, vertexShaderFragment, alphaShaderFragment);
            material2.setColorInfluence(0);
            videoMaterials[i] = material2;
        }
    }

    @Override
    public void setPreMatrix(Matrix4 preMatrix) {
        super.setPreMatrix(preMatrix);
        // Before initModel there are no tiles, so only the base class stores the matrix. After it,
        // every tile gets the matrix and its UVs are flagged for recomputation.
        if (holders != null) {
            for (Object3D o : holders) {
                if (o != null) ((StitchLoopGeometry) o).setPreMatrix(preMatrix);
                if (o != null) o.setUVsDirty(true);
            }
        }
    }

    @Override
    public void setPostMatrix(Matrix4 postMatrix) {
        super.setPostMatrix(postMatrix);
        if (holders != null) {
            for (Object3D o : holders) {
                // Same pattern as setPreMatrix: each existing tile takes the new matrix and has
                // its UVs flagged dirty.
                if (o != null) ((StitchLoopGeometry) o).setPostMatrix(postMatrix);
                if (o != null) o.setUVsDirty(true);
            }
        }
    }

    @Override
    public void updateModel(BasePanoRenderer renderer, ISource source) {
        super.updateModel(renderer, source);
        if (source != null && holders != null) {
            // The mirror flag and each tile's fish-eye mode follow the new source. The materials
            // and their captured blend width stay as they were.
            leftCircleMirror = source.getTextureVO().getLens(0).getOffsetVersion() == 5;
            for (Object3D o : holders) {
                if (o != null) {
                    ((StitchLoopGeometry) o).setFishEyeMode(source.getTextureVO());
                }
            }
        }
    }
}
