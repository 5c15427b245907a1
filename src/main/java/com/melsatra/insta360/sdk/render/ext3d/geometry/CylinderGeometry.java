package com.melsatra.insta360.sdk.render.ext3d.geometry;

import org.rajawali3d.Object3D;

/**
 * The inside of an upright cylinder, height tall, its base at y = -height and its top at y = 0,
 * covering scale of a full turn (1 = all round) in segments steps and ending behind (+Z). u runs
 * along the arc towards +X and v from the top (0) to the bottom (1), so a stitched panorama's
 * middle band wraps onto it; CylinderRenderModel's turn then puts u = 0.5 ahead (-Z).
 */
public class CylinderGeometry extends Object3D {

    public CylinderGeometry(float radius, int segments, float height, float scale) {
        int columns = segments + 1;
        float[] vertices = new float[columns * 2 * 3];
        float[] normals = new float[columns * 2 * 3];
        float[] uvs = new float[columns * 2 * 2];
        int[] indices = new int[segments * 6];
        for (int i = 0; i <= segments; i++) {
            double phi = Math.PI + 2 * Math.PI * scale * ((double) i / segments - 1);
            float x = (float) (radius * Math.sin(phi));
            float z = (float) (-radius * Math.cos(phi));
            for (int row = 0; row < 2; row++) {
                int v = row * columns + i;
                vertices[v * 3] = x;
                vertices[v * 3 + 1] = -row * height;
                vertices[v * 3 + 2] = z;
                normals[v * 3] = -x / radius;
                normals[v * 3 + 2] = -z / radius;
                uvs[v * 2] = (float) i / segments;
                uvs[v * 2 + 1] = row;
            }
        }
        int k = 0;
        for (int i = 0; i < segments; i++) {
            indices[k++] = i;
            indices[k++] = i + columns;
            indices[k++] = i + 1;
            indices[k++] = i + 1;
            indices[k++] = i + columns;
            indices[k++] = i + columns + 1;
        }
        setData(vertices, normals, uvs, null, indices, true);
    }
}
