package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.MODEL_TYPE;
import com.melsatra.insta360.sdk.R;
import com.melsatra.insta360.sdk.render.ext3d.binding.TextureMatrixShader;
import com.melsatra.insta360.sdk.render.renderer.BasePanoRenderer;
import com.melsatra.insta360.sdk.render.util.ShaderConverter;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.shaders.VertexShader;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.primitives.Plane;
import org.rajawali3d.util.RawShaderLoader;

/**
 * Shows a source that needs no stitching on one plane: a flat picture as it is, a stitched 2:1
 * panorama turned by the pre and post matrices, as PlanarStitchModel shows its lenses.
 */
public class PlanarModel extends PlanarRenderModel {

    public PlanarModel(String id) {
        super(id, DEFAULT_RATIO);
    }

    public PlanarModel(String id, float width, float height) {
        super(id, width / height);
        setSize(width, height);
    }

    @Override
    public void initModel(BasePanoRenderer renderer, ISource source) {
        holders = new Object3D[]{source.getModelType() == MODEL_TYPE.SPHERICAL_MONO ? new PanoramaPlane()
                : new Plane(width, height, 1, 1)};
        addChildByTag("plane", holders[0]);
        holders[0].setBackSided(mBackSided);
        holders[0].setDoubleSided(mDoubleSided);
    }

    @Override
    public void initMaterial(String id, ISource source) {
        initPlainMaterials(this, id);
    }

    @Override
    public void setPreMatrix(Matrix4 preMatrix) {
        super.setPreMatrix(preMatrix);
        if (holders != null) {
            holders[0].setUVsDirty(true);
        }
    }

    @Override
    public void setPostMatrix(Matrix4 postMatrix) {
        super.setPostMatrix(postMatrix);
        if (holders != null) {
            holders[0].setUVsDirty(true);
        }
    }

    /**
     * One image and one video material drawing the texture through its texture matrix.
     */
    static void initPlainMaterials(final RenderModel model, String id) {
        String fragment = RawShaderLoader.fetch(R.raw.simple_fragment_shader);
        VertexShader vertexShader = new VertexShader(R.raw.simple_vertex_shader);
        model.imageMaterials = new Material[]{new Material(id, vertexShader, textureMatrixShader(model, fragment))};
        model.videoMaterials = new Material[]{new Material(id, vertexShader,
                textureMatrixShader(model, ShaderConverter.convertForVideo(fragment)))};
    }

    private static TextureMatrixShader textureMatrixShader(final RenderModel model, String fragment) {
        return new TextureMatrixShader(fragment) {
            @Override
            public void applyParams() {
                super.applyParams();
                if (model.curTexture != null) {
                    setUniformMatrix4fv("uTextureMatrix", model.curTexture.getTextureMatrix().getFloatValues());
                }
            }
        };
    }

    /**
     * A 2:1 panorama's plane, laid out as PlanarStitchModel's: in the lens frame, u=0.5 ahead on
     * -x, u=0.75 on +y, the top on +z. Each point shows the picture's point of its direction turned
     * by the pre, then the post matrix. Each cell has its own corners, taken across the picture's
     * seam together, so no cell spans the whole picture.
     */
    class PanoramaPlane extends Object3D {

        PanoramaPlane() {
            updateUVs();
        }

        /**
         * Lays the picture out again under the model's matrices, before the next draw.
         */
        @Override
        protected void updateUVs() {
            int cells = DEFAULT_SEGMENTS_W * DEFAULT_SEGMENTS_H;
            float[] vertices = new float[cells * 4 * 3];
            float[] uvs = new float[cells * 4 * 2];
            int[] indices = new int[cells * 6];
            // A camera work whose gyro the camera could not hand over comes with no post matrix:
            // no turn, as a flat picture.
            Matrix4 pre = preMatrix != null ? preMatrix : new Matrix4();
            Matrix4 post = postMatrix != null ? postMatrix : new Matrix4();
            for (int cell = 0; cell < cells; cell++) {
                float low = 1;
                float high = 0;
                for (int k = 0; k < 4; k++) {
                    int v = cell * 4 + k;
                    double u = (double) (cell % DEFAULT_SEGMENTS_W + k % 2) / DEFAULT_SEGMENTS_W;
                    double t = (double) (cell / DEFAULT_SEGMENTS_W + k / 2) / DEFAULT_SEGMENTS_H;
                    // A pole has no longitude of its own: just off it, the vertex keeps its column's.
                    double polar = Math.PI * Math.min(Math.max(t, 1e-6), 1 - 1e-6);
                    Vector3 d = new Vector3(Math.sin(polar) * Math.cos(2 * Math.PI * (1 - u)),
                            Math.sin(polar) * Math.sin(2 * Math.PI * (1 - u)), Math.cos(polar));
                    pre.rotateVector(d);
                    post.rotateVector(d);
                    vertices[v * 3] = (float) ((u - 0.5) * width);
                    vertices[v * 3 + 1] = (float) ((0.5 - t) * height);
                    uvs[v * 2] = (float) (1 - (Math.atan2(d.y, d.x) / (2 * Math.PI) + 1) % 1);
                    uvs[v * 2 + 1] = (float) (Math.acos(Math.max(-1, Math.min(1, d.z))) / Math.PI);
                    low = Math.min(low, uvs[v * 2]);
                    high = Math.max(high, uvs[v * 2]);
                }
                for (int v = cell * 4; v < cell * 4 + 4 && high - low > 0.5f; v++) {
                    uvs[v * 2] += uvs[v * 2] < 0.5f ? 1 : 0;
                }
                int a = cell * 4;
                indices[cell * 6] = a;
                indices[cell * 6 + 1] = a + 2;
                indices[cell * 6 + 2] = a + 1;
                indices[cell * 6 + 3] = a + 1;
                indices[cell * 6 + 4] = a + 2;
                indices[cell * 6 + 5] = a + 3;
            }
            mGeometry.destroy();
            setData(vertices, null, uvs, null, indices, true);
        }
    }
}
