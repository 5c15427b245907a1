/*
 * Holds per-vertex data for a sphere seen through two fisheye lenses and moves it into GPU buffers
 * that a SecondTextureAlphaMaterial reads. A subclass fills leftUVs, rightUVs, alphas and, when
 * hasPositions is set, positions. It then calls createBuffers once to create the extra vertex
 * buffers, and updateBuffers after each refill. The left UVs go into the geometry's ordinary
 * texture-coordinate buffer, while the right UVs, blend weights and positions get their own
 * BufferInfo objects whose GL handles notifyBinder passes to the material. destroy deletes those
 * handles and drops the arrays before the base cleanup runs.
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

public class FishEyeGeometryBase extends Object3D {
    /**
     * Material that receives the handles of the extra buffers; it is null until setBufferBinder is
     * called, and notifyBinder does nothing while it is null.
     */
    protected SecondTextureAlphaMaterial renderBinder;
    /**
     * When false, positions and positionBuffer are never allocated, and every step guarded by this
     * flag skips them.
     */
    protected boolean hasPositions = false;
    protected String name;
    protected int widthSegments;
    protected int heightSegments;
    protected BufferInfo alphaBuffer;
    protected BufferInfo rightUVBuffer;
    protected BufferInfo positionBuffer;
    protected float[] leftUVs;
    protected float[] rightUVs;
    /**
     * Two floats per vertex, filled by the subclass as a blend weight followed by its complement.
     */
    protected float[] alphas;
    protected float[] positions;

    public FishEyeGeometryBase(int widthSegments, int heightSegments, String name, boolean hasPositions) {
        super();

        this.widthSegments = widthSegments;
        this.heightSegments = heightSegments;
        this.name = name;

        // One vertex per grid corner, so a 4 by 2 grid gives 5 * 3 = 15 vertices, 30 floats of UVs
        // and 45 floats of positions.
        int uvNumber = (this.widthSegments + 1) * (this.heightSegments + 1);
        leftUVs = new float[uvNumber * 2];
        rightUVs = new float[uvNumber * 2];

        this.hasPositions = hasPositions;
        if (this.hasPositions) {
            positions = new float[uvNumber * 3];
            this.positionBuffer = new BufferInfo();
            this.positionBuffer.target = GLES20.GL_ARRAY_BUFFER;
            this.positionBuffer.bufferType = Geometry3D.BufferType.FLOAT_BUFFER;
        }
        // Alphas also take two floats per vertex, so they are sized like the UV arrays.
        this.alphas = new float[uvNumber * 2];

        // Only the descriptors are made here; their GPU buffers are created later by
        // createBuffers.
        rightUVBuffer = new BufferInfo();
        alphaBuffer = new BufferInfo();
        rightUVBuffer.target = GLES20.GL_ARRAY_BUFFER;
        rightUVBuffer.bufferType = Geometry3D.BufferType.FLOAT_BUFFER;
        alphaBuffer.target = GLES20.GL_ARRAY_BUFFER;
        alphaBuffer.bufferType = Geometry3D.BufferType.FLOAT_BUFFER;
    }

    /**
     * Copies the current arrays into fresh direct buffers in native byte order, four bytes per
     * float, and replaces the data of GPU buffers that already exist, so createBuffers must have
     * run first.
     */
    protected void updateBuffers() {
        Log.i("Geometry", "updateBuffers");
        FloatBuffer buffer = ByteBuffer
                .allocateDirect(
                        leftUVs.length * 4
                )
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer.put(leftUVs);
        // Left UVs reuse the geometry's own texture-coordinate buffer, which setData filled,
        // rather than a separate BufferInfo.
        mGeometry.changeBufferData(mGeometry.getTexCoordBufferInfo(), buffer, 0);
        FloatBuffer bufferR = ByteBuffer
                .allocateDirect(
                        rightUVs.length * 4
                )
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        bufferR.put(rightUVs);
        mGeometry.changeBufferData(rightUVBuffer, bufferR, 0);
        FloatBuffer buffer2 = ByteBuffer
                .allocateDirect(
                        alphas.length * 4
                )
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        buffer2.put(alphas);
        mGeometry.changeBufferData(alphaBuffer, buffer2, 0);
        if (hasPositions) {
            FloatBuffer buffer3 = ByteBuffer
                    .allocateDirect(
                            positions.length * 4
                    )
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            buffer3.put(positions);
            mGeometry.changeBufferData(positionBuffer, buffer3, 0);
        }
    }

    /**
     * Each extra GL buffer is deleted by handle and its client-side buffer released before the
     * arrays are dropped and the base object frees the rest; the GL calls need the thread that
     * holds the context.
     */
    @Override
    public void destroy() {
        if (rightUVBuffer != null) {
            GLES20.glDeleteBuffers(1, new int[]{rightUVBuffer.bufferHandle}, 0);
            if (rightUVBuffer.buffer != null) {
                rightUVBuffer.buffer.clear();
                rightUVBuffer.buffer = null;
            }
            rightUVBuffer = null;
        }
        if (alphaBuffer != null) {
            GLES20.glDeleteBuffers(1, new int[]{alphaBuffer.bufferHandle}, 0);
            if (alphaBuffer.buffer != null) {
                alphaBuffer.buffer.clear();
                alphaBuffer.buffer = null;
            }
            alphaBuffer = null;
        }
        // Null when hasPositions is false, in which case this block is skipped.
        if (positionBuffer != null) {
            GLES20.glDeleteBuffers(1, new int[]{positionBuffer.bufferHandle}, 0);
            if (positionBuffer.buffer != null) {
                positionBuffer.buffer.clear();
                positionBuffer.buffer = null;
            }
            positionBuffer = null;
        }
        positions = null;
        leftUVs = null;
        alphas = null;
        rightUVs = null;
        super.destroy();
    }

    /**
     * Wraps each array in a direct buffer, attaches it to its descriptor and has the geometry
     * create a GPU buffer for it, which fills the descriptor's bufferHandle. The arrays must
     * already hold their values, since they become the initial buffer data.
     */
    protected void createBuffers() {
        FloatBuffer rightUVBuffer = ByteBuffer
                .allocateDirect(
                        rightUVs.length * 4
                )
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        FloatBuffer alphaBuffer = ByteBuffer
                .allocateDirect(
                        alphas.length * 4
                )
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        rightUVBuffer.put(rightUVs);
        alphaBuffer.put(alphas);

        // The locals shadow the fields of the same name, so the this prefix is needed to reach the
        // descriptors.
        this.rightUVBuffer.buffer = rightUVBuffer;
        this.alphaBuffer.buffer = alphaBuffer;

        // notifyBinder below reads bufferHandle, so it must come after these calls.
        mGeometry.createBuffer(this.rightUVBuffer);
        mGeometry.createBuffer(this.alphaBuffer);
        if (hasPositions) {

            FloatBuffer positionBuffer = ByteBuffer
                    .allocateDirect(
                            positions.length * 4
                    )
                    .order(ByteOrder.nativeOrder())
                    .asFloatBuffer();
            positionBuffer.put(positions);
            this.positionBuffer.buffer = positionBuffer;

            mGeometry.createBuffer(this.positionBuffer);
        }
        notifyBinder();
    }

    /**
     * Hands the buffer handles to the material. createBuffers calls this at its end so that the
     * material gets the handles only after they are filled.
     */
    protected void notifyBinder() {
        if (renderBinder != null) {
            renderBinder.setAlphaBuffer(alphaBuffer.bufferHandle);
            renderBinder.setSecondTextureCoordBuffer(rightUVBuffer.bufferHandle);
            if (hasPositions) {
                renderBinder.setWpAlphaCoordBuffer(positionBuffer.bufferHandle);
            }
        }
    }

    /**
     * Because createBuffers also calls notifyBinder, setting the binder before or after buffer
     * creation both end with the material holding the created handles.
     */
    public void setBufferBinder(SecondTextureAlphaMaterial binder) {
        this.renderBinder = binder;
        notifyBinder();
    }
}
