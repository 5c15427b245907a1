// Stand-in for the Rajawali 3D engine fork's Camera (org.rajawali3d.cameras): a perspective camera
// looking down -Z from its position. The fork adds a VR mode and an auto-resize switch.
package org.rajawali3d.cameras;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.math.Matrix4;

public class Camera extends ATransformable3D {
    protected final Matrix4 mProjMatrix = new Matrix4();
    protected final Matrix4 mViewMatrix = new Matrix4();
    protected double mFieldOfView = 45;
    protected double mNearPlane = 1;
    protected double mFarPlane = 1200;
    protected int mLastWidth;
    protected int mLastHeight;
    protected boolean mVRMode;
    protected boolean mNeedAutoResize = true;

    public Camera() {
    }

    /** The inverse of the camera's placement. */
    public Matrix4 getViewMatrix() {
        mViewMatrix.setAll(calculateModelMatrix(null)).inverse();
        return mViewMatrix;
    }

    public Matrix4 getProjectionMatrix() {
        return mProjMatrix;
    }

    public void setProjectionMatrix(int width, int height) {
        mLastWidth = width;
        mLastHeight = height;
        updateProjection();
    }

    protected void updateProjection() {
        if (mLastWidth > 0 && mLastHeight > 0) {
            mProjMatrix.setToPerspective(mNearPlane, mFarPlane, mFieldOfView, (double) mLastWidth / mLastHeight);
        }
    }

    public void setFarPlane(double farPlane) {
        mFarPlane = farPlane;
        updateProjection();
    }

    /** Vertical field of view in degrees. */
    public void setFieldOfView(double fieldOfView) {
        mFieldOfView = fieldOfView;
        updateProjection();
    }

    public double getFieldOfView() {
        return mFieldOfView;
    }

    public void setNearPlane(double nearPlane) {
        mNearPlane = nearPlane;
        updateProjection();
    }

    public void setVRMode(boolean vrMode) {
        mVRMode = vrMode;
    }

    public boolean isVRMode() {
        return mVRMode;
    }

    /** Whether the renderer resets the projection when the surface size changes. */
    public void setNeedAutoResize(boolean needAutoResize) {
        mNeedAutoResize = needAutoResize;
    }

    public boolean isNeedAutoResize() {
        return mNeedAutoResize;
    }
}
