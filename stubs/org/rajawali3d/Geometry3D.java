// Stand-in for the Rajawali 3D engine fork's Geometry3D (org.rajawali3d): the vertex data of an
// object, kept in buffers and uploaded to GL buffers. The fork adds a second texture-coordinate
// set and per-vertex rolling-shutter matrices.
package org.rajawali3d;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class Geometry3D {

    public enum BufferType {
        FLOAT_BUFFER, INT_BUFFER, SHORT_BUFFER, BYTE_BUFFER
    }

    protected int mNumVertices;
    protected int mNumIndices;
    protected final BufferInfo mVertexBufferInfo = new BufferInfo();
    protected final BufferInfo mNormalBufferInfo = new BufferInfo();
    protected final BufferInfo mTexCoordBufferInfo = new BufferInfo();
    protected final BufferInfo mTexCoord2BufferInfo = new BufferInfo();
    protected final BufferInfo mColorBufferInfo = new BufferInfo();
    protected final BufferInfo mIndexBufferInfo = new BufferInfo();
    protected FloatBuffer mRSCMatrices;
    protected FloatBuffer mRSCMatrices2;

    public void setData(float[] vertices, float[] normals, float[] textureCoords, float[] textureCoords2,
                        float[] colors, int[] indices, boolean createVBOs) {
        mNumVertices = vertices == null ? 0 : vertices.length / 3;
        mNumIndices = indices == null ? 0 : indices.length;
        setFloats(mVertexBufferInfo, vertices, GLES20.GL_ARRAY_BUFFER);
        setFloats(mNormalBufferInfo, normals, GLES20.GL_ARRAY_BUFFER);
        setFloats(mTexCoordBufferInfo, textureCoords, GLES20.GL_ARRAY_BUFFER);
        setFloats(mTexCoord2BufferInfo, textureCoords2, GLES20.GL_ARRAY_BUFFER);
        setFloats(mColorBufferInfo, colors, GLES20.GL_ARRAY_BUFFER);
        mIndexBufferInfo.target = GLES20.GL_ELEMENT_ARRAY_BUFFER;
        // Indices are always kept as ints here, and Object3D draws them as GL_UNSIGNED_INT.
        // Rajawali itself can keep them as shorts on devices that support only short indices.
        mIndexBufferInfo.bufferType = BufferType.INT_BUFFER;
        if (indices != null) {
            IntBuffer ib = ByteBuffer.allocateDirect(indices.length * 4).order(ByteOrder.nativeOrder()).asIntBuffer();
            ib.put(indices).position(0);
            mIndexBufferInfo.buffer = ib;
        }
        if (createVBOs) {
            createBuffers();
        }
    }

    private static void setFloats(BufferInfo info, float[] data, int target) {
        info.target = target;
        info.bufferType = BufferType.FLOAT_BUFFER;
        if (data != null) {
            FloatBuffer fb = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            fb.put(data).position(0);
            info.buffer = fb;
        }
    }

    public void createBuffers() {
        for (BufferInfo info : new BufferInfo[]{mVertexBufferInfo, mNormalBufferInfo, mTexCoordBufferInfo,
                mTexCoord2BufferInfo, mColorBufferInfo, mIndexBufferInfo}) {
            if (info.buffer != null) {
                createBuffer(info);
            }
        }
    }

    /** Makes a GL buffer for info and uploads its data. */
    public void createBuffer(BufferInfo info) {
        int[] handles = new int[1];
        GLES20.glGenBuffers(1, handles, 0);
        info.bufferHandle = handles[0];
        Buffer buffer = info.buffer;
        int byteSize = buffer == null ? 0 : buffer.capacity() * bytesPer(info.bufferType);
        info.byteSize = byteSize;
        if (buffer != null) {
            buffer.position(0);
        }
        GLES20.glBindBuffer(info.target, info.bufferHandle);
        // In this stub the usage is fixed at GL_DYNAMIC_DRAW and info.usage is ignored. Rajawali
        // uploads with the buffer's own usage, which is GL_STATIC_DRAW unless set otherwise.
        GLES20.glBufferData(info.target, byteSize, buffer, GLES20.GL_DYNAMIC_DRAW);
        GLES20.glBindBuffer(info.target, 0);
    }

    /** Replaces the data of info from the element index on. */
    public void changeBufferData(BufferInfo info, Buffer newData, int index) {
        newData.position(0);
        int bytes = bytesPer(info.bufferType);
        if (info.buffer == null || newData.capacity() > info.buffer.capacity()) {
            info.buffer = newData;
            createBuffer(info);
            return;
        }
        copyInto(info.buffer, newData, index);
        GLES20.glBindBuffer(info.target, info.bufferHandle);
        GLES20.glBufferSubData(info.target, index * bytes, newData.capacity() * bytes, newData);
        GLES20.glBindBuffer(info.target, 0);
    }

    private static void copyInto(Buffer target, Buffer source, int index) {
        if (target instanceof FloatBuffer && source instanceof FloatBuffer) {
            FloatBuffer t = ((FloatBuffer) target).duplicate();
            t.position(index);
            FloatBuffer s = ((FloatBuffer) source).duplicate();
            s.position(0);
            t.put(s);
        } else if (target instanceof IntBuffer && source instanceof IntBuffer) {
            IntBuffer t = ((IntBuffer) target).duplicate();
            t.position(index);
            IntBuffer s = ((IntBuffer) source).duplicate();
            s.position(0);
            t.put(s);
        }
    }

    private static int bytesPer(BufferType type) {
        if (type == BufferType.SHORT_BUFFER) {
            return 2;
        }
        return type == BufferType.BYTE_BUFFER ? 1 : 4;
    }

    public int getNumVertices() {
        return mNumVertices;
    }

    public int getNumIndices() {
        return mNumIndices;
    }

    public FloatBuffer getVertices() {
        return (FloatBuffer) mVertexBufferInfo.buffer;
    }

    public FloatBuffer getTextureCoords() {
        return (FloatBuffer) mTexCoordBufferInfo.buffer;
    }

    public FloatBuffer getTextureCoords2() {
        return (FloatBuffer) mTexCoord2BufferInfo.buffer;
    }

    public BufferInfo getTexCoordBufferInfo() {
        return mTexCoordBufferInfo;
    }

    public BufferInfo getIndexBufferInfo() {
        return mIndexBufferInfo;
    }

    public void setRSCMatrices(float[] matrices) {
        mRSCMatrices = toBuffer(matrices);
    }

    public void setRSCMatrices2(float[] matrices) {
        mRSCMatrices2 = toBuffer(matrices);
    }

    private static FloatBuffer toBuffer(float[] data) {
        if (data == null) {
            return null;
        }
        FloatBuffer fb = ByteBuffer.allocateDirect(data.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        fb.put(data).position(0);
        return fb;
    }

    public boolean hasRSCMatrices() {
        return mRSCMatrices != null;
    }

    public FloatBuffer getRSCMatrices() {
        return mRSCMatrices;
    }

    public boolean hasRSCMatrices2() {
        return mRSCMatrices2 != null;
    }

    public FloatBuffer getRSCMatrices2() {
        return mRSCMatrices2;
    }

    public void destroy() {
        for (BufferInfo info : new BufferInfo[]{mVertexBufferInfo, mNormalBufferInfo, mTexCoordBufferInfo,
                mTexCoord2BufferInfo, mColorBufferInfo, mIndexBufferInfo}) {
            if (info.bufferHandle > 0) {
                GLES20.glDeleteBuffers(1, new int[]{info.bufferHandle}, 0);
            }
            info.bufferHandle = -1;
            info.buffer = null;
        }
        mRSCMatrices = null;
        mRSCMatrices2 = null;
    }
}
