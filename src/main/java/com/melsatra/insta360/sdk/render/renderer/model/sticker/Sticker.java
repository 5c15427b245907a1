/*
 * Builds a double-sided, transparent grid mesh of a faded bitmap and lays it over the panorama.
 * The constructor fades the bitmap, uploads it through an RGBA texture and material, and builds
 * the vertices once. The matrix setters only store their matrices; a caller must also call
 * setVerticesDirty(true), and the next render rebuilds the mesh before drawing. buildVertices
 * turns each grid point into a direction of the scene, then either scales it onto a sphere or maps
 * it by equirectangular longitude and latitude onto the plane set by setPlaneSize.
 */
package com.melsatra.insta360.sdk.render.renderer.model.sticker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.util.Log;

import com.melsatra.insta360.sdk.R;
import com.melsatra.insta360.sdk.render.ext3d.binding.TextureMatrixShader;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalModel;

import java.nio.ByteBuffer;

import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.shaders.VertexShader;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.util.RawShaderLoader;

/**
 * A picture spanning angle degrees of the panorama around a direction of the scene, turned by
 * rotation degrees about it. On a sphere it lies just inside the model's sphere; on a flat model
 * it lies on the picture, where the equirectangular projection puts that patch.
 */
class Sticker extends Object3D implements ISticker {
    /**
     * 16 by 16 cells: 17 by 17 vertices and 16*16*6 = 1536 indices.
     */
    static final int SEGMENTS = 16;
    /**
     * Just inside the model's sphere, so from the centre the sticker lies in front of the picture.
     */
    static final float SPHERE_RADIUS = RenderModel.DEFAULT_RADIUS * 0.98f;

    private final boolean planar;
    private final float angle;
    private final float aspect;
    private final Vector3 center;
    private final float rotation;
    private Matrix4 preMatrix = new Matrix4();
    private Matrix4 postMatrix = new Matrix4();
    /**
     * The default 4 by 2 matches a 2:1 flat model of height 2; a new size shows only after the
     * vertices are rebuilt.
     */
    private float planeWidth = 4;
    private float planeHeight = 2;
    private boolean verticesDirty = true;

    Sticker(String rendererId, Bitmap bitmap, boolean planar, float angle, Vector3 center, float rotation, float alpha) {
        this.planar = planar;
        this.angle = angle;
        // Height over width, scaling the pitch span: a 200x100 bitmap with angle 60 spans 60
        // degrees across and 30 down.
        this.aspect = (float) bitmap.getHeight() / bitmap.getWidth();
        this.center = center.clone();
        // A normalized copy, so only the direction counts and the caller's vector is not changed.
        this.center.normalize();
        this.rotation = rotation;
        final ATexture texture = new BitmapTexture("uTexture", fade(bitmap, alpha));
        Material material = new Material(rendererId, new VertexShader(R.raw.simple_vertex_shader),
                new TextureMatrixShader(RawShaderLoader.fetch(R.raw.simple_fragment_shader)) {
                    @Override
                    public void applyParams() {
                        super.applyParams();
                        setUniformMatrix4fv("uTextureMatrix", texture.getTextureMatrix().getFloatValues());
                    }
                });
        try {
            material.addTexture(texture);
        } catch (ATexture.TextureException e) {
            Log.e("Sticker", e.getMessage());
        }
        setMaterial(material);
        setTransparent(true);
        setDoubleSided(true);
        buildVertices();
    }

    private static Bitmap fade(Bitmap bitmap, float alpha) {
        Bitmap faded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // Alpha is clamped to 0..1, then scaled to 0..255; 0.5 gives Math.round(127.5) = 128.
        paint.setAlpha(Math.round(Math.max(0, Math.min(1, alpha)) * 255));
        new Canvas(faded).drawBitmap(bitmap, 0, 0, paint);
        return faded;
    }

    void setPlaneSize(float width, float height) {
        planeWidth = width;
        planeHeight = height;
    }

    @Override
    public void setPreMatrix(Matrix4 preMatrix) {
        this.preMatrix = preMatrix;
    }

    @Override
    public void setPostMatrix(Matrix4 postMatrix) {
        this.postMatrix = postMatrix;
    }

    @Override
    public void setVerticesDirty(boolean dirty) {
        verticesDirty = dirty;
    }

    @Override
    public void render(Camera camera, Matrix4 vpMatrix, Matrix4 projMatrix, Matrix4 vMatrix, Matrix4 parentMatrix,
                       Material sceneMaterial) {
        // Rebuilding here lets matrix or plane-size changes made since the last frame show in this
        // frame.
        if (verticesDirty) {
            buildVertices();
        }
        super.render(camera, vpMatrix, projMatrix, vMatrix, parentMatrix, sceneMaterial);
    }

    /**
     * The patch is laid out facing -Z, turned about its centre, turned to the centre direction,
     * then taken from the picture's frame to the model's (undoing the post, then the pre matrix,
     * each a turn of the lens frame, as the stitched sphere turns its picture).
     */
    private void buildVertices() {
        verticesDirty = false;
        int n = SEGMENTS + 1;
        float[] vertices = new float[n * n * 3];
        float[] uvs = new float[n * n * 2];
        int[] indices = new int[SEGMENTS * SEGMENTS * 6];
        Quaternion roll = new Quaternion().fromAngleAxis(Vector3.Axis.Z, rotation);
        Quaternion toCenter = Quaternion.createFromRotationBetween(new Vector3(0, 0, -1), center);
        Matrix4 inversePost = SphericalModel.toModelFrame(postMatrix).inverse();
        Matrix4 inversePre = SphericalModel.toModelFrame(preMatrix).inverse();
        // Half the span in radians: angle 90 gives pi/4.
        double halfWidth = Math.toRadians(angle) / 2;
        for (int j = 0; j < n; j++) {
            for (int i = 0; i < n; i++) {
                // i and j run 0..SEGMENTS, so yaw runs from -halfWidth to +halfWidth and pitch
                // over that times aspect; i = j = 8 gives yaw 0 and pitch 0, the -Z direction.
                double yaw = (2.0 * i / SEGMENTS - 1) * halfWidth;
                double pitch = (2.0 * j / SEGMENTS - 1) * halfWidth * aspect;
                // The roll is applied while the patch still faces -Z and only then swung to the
                // centre, so rotation spins the sticker about its own centre.
                Vector3 v = toCenter.multiply(roll.multiply(
                        new Vector3(Math.sin(yaw) * Math.cos(pitch), Math.sin(pitch), -Math.cos(yaw) * Math.cos(pitch))));
                // Post is undone before pre, the reverse of the order in which the picture applies
                // them.
                inversePost.rotateVector(v);
                inversePre.rotateVector(v);
                int k = (j * n + i) * 3;
                if (planar) {
                    // Longitude puts -Z at u=0.5 and +X at u=0.75, as on the spherical model; t
                    // runs from +Y at 0 to -Y at 1, and clamping v.y keeps asin from returning NaN
                    // when rounding passes 1.
                    double u = 0.5 + Math.atan2(v.x, -v.z) / (2 * Math.PI);
                    double t = 0.5 - Math.asin(Math.max(-1, Math.min(1, v.y))) / Math.PI;
                    vertices[k] = (float) ((u - 0.5) * planeWidth);
                    vertices[k + 1] = (float) ((0.5 - t) * planeHeight);
                    // A small z offset keeps the sticker off the picture's plane.
                    vertices[k + 2] = 0.01f;
                } else {
                    vertices[k] = (float) v.x * SPHERE_RADIUS;
                    vertices[k + 1] = (float) v.y * SPHERE_RADIUS;
                    vertices[k + 2] = (float) v.z * SPHERE_RADIUS;
                }
                uvs[(j * n + i) * 2] = (float) i / SEGMENTS;
                // The v coordinate is flipped so v=0, the bitmap's first row, sits at j =
                // SEGMENTS, the patch's top (positive pitch).
                uvs[(j * n + i) * 2 + 1] = 1 - (float) j / SEGMENTS;
            }
        }
        int k = 0;
        for (int j = 0; j < SEGMENTS; j++) {
            for (int i = 0; i < SEGMENTS; i++) {
                int a = j * n + i;
                // Two triangles per cell, (a, a+1, a+n+1) and (a, a+n+1, a+n); the mesh is
                // double-sided, so neither face is culled.
                indices[k++] = a;
                indices[k++] = a + 1;
                indices[k++] = a + n + 1;
                indices[k++] = a;
                indices[k++] = a + n + 1;
                indices[k++] = a + n;
            }
        }
        // Drops the previous geometry's buffers before setData creates new ones from the fresh
        // arrays.
        mGeometry.destroy();
        setData(vertices, null, uvs, null, indices, true);
    }

    /**
     * A picture uploaded as an RGBA texture.
     */
    private static class BitmapTexture extends ATexture {
        private final Bitmap bitmap;

        BitmapTexture(String name, Bitmap bitmap) {
            super(TextureType.DIFFUSE, name);
            this.bitmap = bitmap;
            mWidth = bitmap.getWidth();
            mHeight = bitmap.getHeight();
        }

        @Override
        protected void add() throws TextureException {
            super.add();
            // An ARGB_8888 bitmap, as fade makes, is stored as R, G, B, A bytes, which matches
            // GL_RGBA with GL_UNSIGNED_BYTE.
            ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(pixels);
            // Rewound so glTexImage2D reads from the first pixel.
            pixels.position(0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, mWidth, mHeight, 0, GLES20.GL_RGBA,
                    GLES20.GL_UNSIGNED_BYTE, pixels);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // Unbinding keeps later texture calls from changing this texture.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
    }
}
