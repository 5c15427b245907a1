// Stand-in for the Rajawali 3D engine fork's Object3D (org.rajawali3d): a scene-graph node with
// geometry, a material and children. The fork adds a second UV set, rolling-shutter matrices, a
// UV refresh hook and per-object texture-coordinate lookup.
package org.rajawali3d;

import android.opengl.GLES20;

import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector2;
import org.rajawali3d.math.vector.Vector3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Object3D extends ATransformable3D {

    protected static final boolean DEBUG = false;

    protected Geometry3D mGeometry = new Geometry3D();
    protected Material mMaterial;
    protected final List<Object3D> mChildren = Collections.synchronizedList(new ArrayList<Object3D>());
    protected Object3D mParent;
    protected String mName;
    protected int mDrawingMode = GLES20.GL_TRIANGLES;
    protected boolean mDoubleSided = false;
    protected boolean mBackSided = false;
    protected boolean mTransparent = false;
    protected boolean mIsVisible = true;
    protected int mColor = 0xff000000;
    protected Matrix4 mVPMatrix = new Matrix4();
    protected Matrix4 mMVPMatrix = new Matrix4();
    protected Matrix4 mParentMatrix;
    protected Matrix4 mMVPRotate;
    protected boolean mUVsDirty = false;
    protected boolean mVertexRSCEnabled = false;
    protected boolean mVertexRSC2Enabled = false;

    public Object3D() {
    }

    public Object3D(String name) {
        mName = name;
    }

    public void setData(float[] vertices, float[] normals, float[] textureCoords, float[] colors,
                        int[] indices, boolean createVBOs) {
        setData(vertices, normals, textureCoords, null, colors, indices, createVBOs);
    }

    public void setData(float[] vertices, float[] normals, float[] textureCoords, float[] textureCoords2,
                        float[] colors, int[] indices, boolean createVBOs) {
        mGeometry.setData(vertices, normals, textureCoords, textureCoords2, colors, indices, createVBOs);
    }

    public Geometry3D getGeometry() {
        return mGeometry;
    }

    /**
     * Draws this object and then its children. The model matrix is taken under parentMatrix;
     * dirty UVs are refreshed first through updateUVs.
     */
    public void render(Camera camera, Matrix4 vpMatrix, Matrix4 projMatrix, Matrix4 vMatrix,
                       Matrix4 parentMatrix, Material sceneMaterial) {
        // This stub checks only visibility. Rajawali can also skip an object that lies outside the
        // camera frustum when frustum testing is on.
        if (!mIsVisible) {
            return;
        }
        if (mUVsDirty) {
            mUVsDirty = false;
            updateUVs();
        }
        mParentMatrix = parentMatrix;
        calculateModelMatrix(parentMatrix);
        mVPMatrix = vpMatrix.clone();
        mMVPMatrix = vpMatrix.clone().multiply(mMMatrix);
        if (mMVPRotate != null) {
            mMVPMatrix.multiply(mMVPRotate);
        }
        Material material = sceneMaterial != null ? sceneMaterial : mMaterial;
        // This stub hands no vertex, normal, texture-coordinate or colour buffers to the material,
        // and mTransparent sets up no blending. Rajawali passes the geometry's buffers to the
        // material and enables blending for transparent objects.
        if (material != null && mGeometry.getNumVertices() > 0) {
            if (mDoubleSided) {
                GLES20.glDisable(GLES20.GL_CULL_FACE);
            } else {
                GLES20.glEnable(GLES20.GL_CULL_FACE);
                GLES20.glCullFace(mBackSided ? GLES20.GL_FRONT : GLES20.GL_BACK);
            }
            material.setUsingVertexRSC2(mVertexRSC2Enabled && mGeometry.hasRSCMatrices2());
            material.useProgram();
            material.bindTextures();
            material.setMVPMatrix(mMVPMatrix);
            material.setModelMatrix(mMMatrix);
            material.applyParams();
            BufferInfo indices = mGeometry.getIndexBufferInfo();
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indices.bufferHandle);
            GLES20.glDrawElements(mDrawingMode, mGeometry.getNumIndices(), GLES20.GL_UNSIGNED_INT, 0);
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
            material.unbindTextures();
        }
        synchronized (mChildren) {
            for (Object3D child : mChildren) {
                child.render(camera, vpMatrix, projMatrix, vMatrix, mMMatrix, sceneMaterial);
            }
        }
    }

    public void render(Camera camera, Matrix4 vpMatrix, Matrix4 projMatrix, Matrix4 vMatrix, Material sceneMaterial) {
        render(camera, vpMatrix, projMatrix, vMatrix, null, sceneMaterial);
    }

    /** Called before drawing after setUVsDirty(true). */
    protected void updateUVs() {
    }

    public void setUVsDirty(boolean dirty) {
        mUVsDirty = dirty;
    }

    public Matrix4 getParentMatrix() {
        return mParentMatrix;
    }

    /** A rotation applied after the model-view-projection matrix. */
    public void setMVPRotate(Matrix4 rotate) {
        mMVPRotate = rotate;
    }

    public void setVertexRSCEnabled(boolean enabled) {
        mVertexRSCEnabled = enabled;
    }

    public void setVertexRSC2Enabled(boolean enabled) {
        mVertexRSC2Enabled = enabled;
    }

    public void setRSCMatrices(float[] matrices) {
        mGeometry.setRSCMatrices(matrices);
    }

    public void setRSCMatrices2(float[] matrices) {
        mGeometry.setRSCMatrices2(matrices);
    }

    /** The texture coordinate a point of the object maps to in one lens; none here. */
    public Vector2 getTexCoord(Vector3 position, int lensIndex) {
        return null;
    }

    public void addChild(Object3D child) {
        if (child.mParent != null) {
            child.mParent.removeChild(child);
        }
        mChildren.add(child);
        child.mParent = this;
    }

    public boolean removeChild(Object3D child) {
        boolean removed = mChildren.remove(child);
        if (removed) {
            child.mParent = null;
        }
        return removed;
    }

    public Object3D getChildAt(int index) {
        return mChildren.get(index);
    }

    public int getNumChildren() {
        return mChildren.size();
    }

    public Object3D getChildByName(String name) {
        synchronized (mChildren) {
            for (Object3D child : mChildren) {
                if (name != null && name.equals(child.getName())) {
                    return child;
                }
            }
        }
        return null;
    }

    public Object3D getParent() {
        return mParent;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public Material getMaterial() {
        return mMaterial;
    }

    public void setMaterial(Material material) {
        mMaterial = material;
    }

    public void setTransparent(boolean value) {
        mTransparent = value;
    }

    public void setDoubleSided(boolean value) {
        mDoubleSided = value;
    }

    public void setBackSided(boolean value) {
        mBackSided = value;
    }

    public void setVisible(boolean visible) {
        mIsVisible = visible;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public void destroy() {
        if (mGeometry != null) {
            mGeometry.destroy();
        }
        synchronized (mChildren) {
            for (Object3D child : mChildren) {
                child.destroy();
            }
            mChildren.clear();
        }
    }
}
