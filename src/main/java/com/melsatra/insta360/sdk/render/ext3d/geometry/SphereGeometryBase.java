/*
 * Keeps the per-vertex data a fisheye sphere needs beyond Rajawali's standard geometry: a second
 * UV set, a pair of blend alphas and optional normals, each with its own GL array buffer. The
 * constructor sizes the arrays; a subclass fills them, passes leftUVs through setData as the
 * ordinary texture coordinates, calls uploadBuffers once to create the extra buffers, and calls
 * updateBuffers later to rewrite them. bindBuffers hands the buffer handles to the
 * SecondTextureAlphaMaterial after each upload and whenever a listener is set, so the listener
 * ends up with the created handles in either order. destroy deletes the extra buffers and drops
 * the arrays.
 */
package com.melsatra.insta360.sdk.render.ext3d.geometry;

import android.opengl.GLES20;
import android.util.Log;

import com.melsatra.insta360.sdk.render.ext3d.binding.SecondTextureAlphaMaterial;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.rajawali3d.BufferInfo;
import org.rajawali3d.Geometry3D;
import org.rajawali3d.Object3D;

public class SphereGeometryBase extends Object3D{

    /**
     * Two floats per vertex: the left-image weight, then the right-image weight.
     */
    protected float[] alphas;

    protected boolean hasNormals = false;

    protected String name;

    protected  BufferInfo rightUVBufferInfo;
    protected  BufferInfo alphaBufferInfo;
    protected  BufferInfo normalBufferInfo;

    /**
     * Allocated only when hasNormals is true; otherwise null.
     */
    protected float[] normals;
    /**
     * leftUVs go to the geometry's standard texture coordinate buffer and rightUVs to
     * rightUVBufferInfo; each holds two floats per vertex.
     */
    protected float[] leftUVs;
    protected float[] rightUVs;
    protected int widthSegments;
    protected int heightSegments;

    /**
     * Receives the extra buffer handles; when null, bindBuffers does nothing.
     */
    protected SecondTextureAlphaMaterial bufferListener;

    public SphereGeometryBase(int segWidth, int segHeight, String name, boolean hasNormals){
        this.widthSegments = segWidth;
        this.heightSegments = segHeight;
        this.name = name;
        // Sized to match the subclass mesh, which repeats the seam column and keeps both pole
        // rows; W = 4, H = 3 gives 20 vertices and 40 UV floats.
        int numVertices = (widthSegments + 1) * (heightSegments + 1);
        leftUVs = new float[2 * numVertices];
        rightUVs = new float[2 * numVertices];
        this.hasNormals = hasNormals;


        if (this.hasNormals) {
            normals = new float[3 * numVertices];
            normalBufferInfo = new BufferInfo();
            normalBufferInfo.target = GLES20.GL_ARRAY_BUFFER;
            normalBufferInfo.bufferType = Geometry3D.BufferType.FLOAT_BUFFER;
        }
        alphas = new float[2 * numVertices];

        rightUVBufferInfo = new BufferInfo();
        alphaBufferInfo = new BufferInfo();

        rightUVBufferInfo.target = GLES20.GL_ARRAY_BUFFER;
        rightUVBufferInfo.bufferType = Geometry3D.BufferType.FLOAT_BUFFER;

        alphaBufferInfo.target = GLES20.GL_ARRAY_BUFFER;
        alphaBufferInfo.bufferType = Geometry3D.BufferType.FLOAT_BUFFER;

    }

    /**
     * Rewrites existing buffers at offset 0, so uploadBuffers must have run first, the arrays must
     * keep their upload sizes, and destroy must not have run, since it nulls the arrays.
     */
    protected void updateBuffers(){
        Log.i("Geometry","updateBuffers");

        // GL reads vertex data from direct buffers in native byte order.
        FloatBuffer uv1Buffer = ByteBuffer.allocateDirect(leftUVs.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        uv1Buffer.put(leftUVs);
        mGeometry.changeBufferData(mGeometry.getTexCoordBufferInfo(), uv1Buffer, 0);

        FloatBuffer rightUVBuffer = ByteBuffer.allocateDirect(rightUVs.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        rightUVBuffer.put(rightUVs);
        mGeometry.changeBufferData(rightUVBufferInfo, rightUVBuffer, 0);

        FloatBuffer alphaBuffer = ByteBuffer.allocateDirect(alphas.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        alphaBuffer.put(alphas);
        mGeometry.changeBufferData(alphaBufferInfo, alphaBuffer, 0);

        if (hasNormals) {
            FloatBuffer normalBuffer = ByteBuffer.allocateDirect(normals.length * Float.BYTES)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            normalBuffer.put(normals);
            mGeometry.changeBufferData(normalBufferInfo, normalBuffer, 0);
        }
    }

    @Override
    public void destroy(){
        // glDeleteBuffers needs the GL context current on the calling thread; each info is nulled
        // after deletion, so a repeated call skips it.
        if (rightUVBufferInfo != null) {
            GLES20.glDeleteBuffers(1, new int[] {
                    rightUVBufferInfo.bufferHandle
            }, 0);
            if (rightUVBufferInfo.buffer != null) {
                rightUVBufferInfo.buffer.clear();
                rightUVBufferInfo.buffer = null;
            }
            rightUVBufferInfo = null;
        }

        if (alphaBufferInfo != null) {
            GLES20.glDeleteBuffers(1, new int[] {
                    alphaBufferInfo.bufferHandle
            }, 0);
            if (alphaBufferInfo.buffer != null) {
                alphaBufferInfo.buffer.clear();
                alphaBufferInfo.buffer = null;
            }
            alphaBufferInfo = null;
        }

        if (normalBufferInfo != null) {
            GLES20.glDeleteBuffers(1, new int[] {
                    normalBufferInfo.bufferHandle
            }, 0);
            if (normalBufferInfo.buffer != null) {
                normalBufferInfo.buffer.clear();
                normalBufferInfo.buffer = null;
            }
            normalBufferInfo = null;
        }

        leftUVs = null;
        alphas = null;
        rightUVs = null;
        super.destroy();
    }

    /**
     * bufferHandle is only meaningful after createBuffer, which is why bindBuffers runs last.
     */
    protected void uploadBuffers(){
        final FloatBuffer uvBuffers = ByteBuffer.allocateDirect(rightUVs.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        final FloatBuffer alphaBuffer = ByteBuffer.allocateDirect(alphas.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        uvBuffers.put(rightUVs);
        alphaBuffer.put(alphas);

        rightUVBufferInfo.buffer = uvBuffers;
        alphaBufferInfo.buffer = alphaBuffer;

        mGeometry.createBuffer(rightUVBufferInfo);
        mGeometry.createBuffer(alphaBufferInfo);

        if (hasNormals) {
            FloatBuffer normalBuffer = ByteBuffer.allocateDirect(normals.length * Float.BYTES)
                    .order(ByteOrder.nativeOrder()).asFloatBuffer();
            normalBuffer.put(normals);
            normalBufferInfo.buffer = normalBuffer;
            mGeometry.createBuffer(normalBufferInfo);
        }

        bindBuffers();
    }

    /**
     * The normal buffer handle is passed through setWpAlphaCoordBuffer.
     */
    protected void bindBuffers() {
        if (bufferListener != null) {
            bufferListener.setAlphaBuffer(alphaBufferInfo.bufferHandle);
            bufferListener.setSecondTextureCoordBuffer(rightUVBufferInfo.bufferHandle);
            if (hasNormals) {
                bufferListener.setWpAlphaCoordBuffer(normalBufferInfo.bufferHandle);
            }
        }
    }

    public void setBufferListener(SecondTextureAlphaMaterial bufferListener) {
        this.bufferListener = bufferListener;
        bindBuffers();
    }
}
