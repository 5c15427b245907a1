package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.sdk.render.renderer.BasePanoRenderer;

import java.util.Collections;
import java.util.Stack;

import org.rajawali3d.Object3D;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.d;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.util.GLU;

/**
 * Shows a stitched 2:1 (equirectangular) source on the inside of a sphere.
 */
public class SphericalModel extends SphericalRenderModel {

    public SphericalModel(String id) {
        super(id);
    }

    /**
     * T, the turn from the model's frame (y up, u=0.5 ahead on -Z, u=0.75 on +X) to the lens frame
     * (z up, u=0.5 ahead on -x, u=0.75 on +y) in which the stitched spheres apply their pre and post
     * matrices: the inverse of the stitched sphere's own transform.
     */
    public static Matrix4 lensFrame() {
        return new Matrix4(new double[]{0, 1, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1});
    }

    /**
     * A turn of the lens frame, as it turns the model's frame: T⁻¹·M·T. No matrix is no turn.
     */
    public static Matrix4 toModelFrame(Matrix4 matrix) {
        if (matrix == null) {
            return new Matrix4();
        }
        return lensFrame().transpose().multiply(matrix).multiply(lensFrame());
    }

    @Override
    public void initModel(BasePanoRenderer renderer, ISource source) {
        holders = new Object3D[]{new EquirectSphere(DEFAULT_RADIUS, DEFAULT_SEGMENTS_W, DEFAULT_SEGMENTS_H)};
        addChildByName("sphere", holders[0]);
        holders[0].setBackSided(mBackSided);
        holders[0].setDoubleSided(mDoubleSided);
    }

    @Override
    public void initMaterial(String id, ISource source) {
        PlanarModel.initPlainMaterials(this, id);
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
     * The ray through the screen point meets the picture's sphere twice; index 1 is the point ahead.
     */
    @Override
    public synchronized Stack<Vector3> screenPointTo3D(double x, double y, int[] viewport) {
        Stack<Vector3> points = new Stack<>();
        Vector3[] hits = d.a(d.a(x / viewport[2], y / viewport[3], mVPMatrix), new Vector3(), DEFAULT_RADIUS);
        if (hits != null) {
            Collections.addAll(points, hits);
        }
        return points;
    }

    /**
     * Window x and y (y flipped to a top-left origin) and depth of a point turned by modelMatrix.
     */
    @Override
    public synchronized double[] object3DToScreenPoint(Vector3 point, int[] viewport, Matrix4 modelMatrix) {
        double[] projected = new double[4];
        GLU.gluProject(point.x, point.y, point.z, modelMatrix.getDoubleValues(), 0, mVPMatrix.getDoubleValues(), 0,
                viewport, 0, projected, 0);
        return new double[]{projected[0], viewport[3] - projected[1], projected[2]};
    }

    /**
     * A latitude-longitude sphere seen from inside: u runs once round the equator, v from the top
     * (0) to the bottom (1); u=0.5 lies on -Z and u=0.75 on +X, as on the plane and the stickers.
     * Like a sticker, each point of the picture is then taken to the model's frame (undoing the
     * post, then the pre matrix, each a turn of the lens frame), so the picture shows post(pre(d))
     * in direction d, as the stitched sphere does, and turns with its stickers. Moving the points
     * rather than the UVs keeps the picture's seam on a seam.
     */
    class EquirectSphere extends Object3D {
        private final float radius;
        private final int segmentsW;
        private final int segmentsH;

        EquirectSphere(float radius, int segmentsW, int segmentsH) {
            this.radius = radius;
            this.segmentsW = segmentsW;
            this.segmentsH = segmentsH;
            updateUVs();
        }

        /**
         * Lays the picture out again under the model's matrices, before the next draw.
         */
        @Override
        protected void updateUVs() {
            Matrix4 inversePost = toModelFrame(postMatrix).inverse();
            Matrix4 inversePre = toModelFrame(preMatrix).inverse();
            int columns = segmentsW + 1;
            float[] vertices = new float[columns * (segmentsH + 1) * 3];
            float[] uvs = new float[columns * (segmentsH + 1) * 2];
            int[] indices = new int[segmentsW * segmentsH * 6];
            for (int j = 0; j <= segmentsH; j++) {
                double theta = Math.PI * j / segmentsH;
                for (int i = 0; i <= segmentsW; i++) {
                    double phi = 2 * Math.PI * i / segmentsW;
                    int v = j * columns + i;
                    Vector3 point = new Vector3(-Math.sin(theta) * Math.sin(phi), Math.cos(theta), Math.sin(theta) * Math.cos(phi));
                    inversePost.rotateVector(point);
                    inversePre.rotateVector(point);
                    vertices[v * 3] = (float) (radius * point.x);
                    vertices[v * 3 + 1] = (float) (radius * point.y);
                    vertices[v * 3 + 2] = (float) (radius * point.z);
                    uvs[v * 2] = (float) i / segmentsW;
                    uvs[v * 2 + 1] = (float) j / segmentsH;
                }
            }
            int k = 0;
            for (int j = 0; j < segmentsH; j++) {
                for (int i = 0; i < segmentsW; i++) {
                    int a = j * columns + i;
                    int c = a + columns;
                    indices[k++] = a;
                    indices[k++] = c;
                    indices[k++] = a + 1;
                    indices[k++] = a + 1;
                    indices[k++] = c;
                    indices[k++] = c + 1;
                }
            }
            mGeometry.destroy();
            setData(vertices, vertices.clone(), uvs, null, indices, true);
        }
    }
}
