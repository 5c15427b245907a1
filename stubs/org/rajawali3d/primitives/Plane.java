// Stand-in for the Rajawali 3D engine's Plane (org.rajawali3d.primitives): a width × height grid
// in the XY plane, facing +Z, centred on the origin.
package org.rajawali3d.primitives;

import org.rajawali3d.Object3D;

public class Plane extends Object3D {
    protected final float mWidth;
    protected final float mHeight;
    protected final int mSegmentsW;
    protected final int mSegmentsH;

    public Plane(float width, float height, int segmentsW, int segmentsH) {
        mWidth = width;
        mHeight = height;
        mSegmentsW = segmentsW;
        mSegmentsH = segmentsH;
        init();
    }

    private void init() {
        int columns = mSegmentsW + 1;
        int rows = mSegmentsH + 1;
        float[] vertices = new float[columns * rows * 3];
        float[] normals = new float[columns * rows * 3];
        float[] uvs = new float[columns * rows * 2];
        // This stub always fills an opaque white colour per vertex; Rajawali's four-argument Plane
        // builds no colour buffer.
        float[] colors = new float[columns * rows * 4];
        int[] indices = new int[mSegmentsW * mSegmentsH * 6];
        for (int j = 0; j < rows; j++) {
            for (int i = 0; i < columns; i++) {
                int v = j * columns + i;
                float u = (float) i / mSegmentsW;
                float t = (float) j / mSegmentsH;
                vertices[v * 3] = (u - 0.5f) * mWidth;
                vertices[v * 3 + 1] = (t - 0.5f) * mHeight;
                normals[v * 3 + 2] = 1;
                uvs[v * 2] = u;
                uvs[v * 2 + 1] = 1 - t;
                for (int c = 0; c < 4; c++) {
                    colors[v * 4 + c] = 1;
                }
            }
        }
        int k = 0;
        for (int j = 0; j < mSegmentsH; j++) {
            for (int i = 0; i < mSegmentsW; i++) {
                int a = j * columns + i;
                int b = a + 1;
                int c = a + columns;
                int d = c + 1;
                indices[k++] = a;
                indices[k++] = b;
                indices[k++] = d;
                indices[k++] = a;
                indices[k++] = d;
                indices[k++] = c;
            }
        }
        setData(vertices, normals, uvs, colors, indices, true);
    }
}
