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
     */
    static class EquirectSphere extends Object3D {
        EquirectSphere(float radius, int segmentsW, int segmentsH) {
            int columns = segmentsW + 1;
            float[] vertices = new float[columns * (segmentsH + 1) * 3];
            float[] uvs = new float[columns * (segmentsH + 1) * 2];
            int[] indices = new int[segmentsW * segmentsH * 6];
            for (int j = 0; j <= segmentsH; j++) {
                double theta = Math.PI * j / segmentsH;
                for (int i = 0; i <= segmentsW; i++) {
                    double phi = 2 * Math.PI * i / segmentsW;
                    int v = j * columns + i;
                    vertices[v * 3] = (float) (-radius * Math.sin(theta) * Math.sin(phi));
                    vertices[v * 3 + 1] = (float) (radius * Math.cos(theta));
                    vertices[v * 3 + 2] = (float) (radius * Math.sin(theta) * Math.cos(phi));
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
            setData(vertices, vertices.clone(), uvs, null, indices, true);
        }
    }
}
