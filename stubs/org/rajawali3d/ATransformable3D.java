// Stand-in for the Rajawali 3D engine's ATransformable3D (org.rajawali3d): a position, an
// orientation and a scale.
package org.rajawali3d;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

public abstract class ATransformable3D {
    protected final Vector3 mPosition = new Vector3();
    protected final Vector3 mScale = new Vector3(1, 1, 1);
    protected final Quaternion mOrientation = new Quaternion();
    protected final Matrix4 mMMatrix = new Matrix4();

    /** The position itself: changes to it move the object. */
    public Vector3 getPosition() {
        return mPosition;
    }

    public ATransformable3D setPosition(Vector3 position) {
        mPosition.setAll(position);
        return this;
    }

    public ATransformable3D setPosition(double x, double y, double z) {
        mPosition.setAll(x, y, z);
        return this;
    }

    public void setX(double x) {
        mPosition.x = x;
    }

    public void setY(double y) {
        mPosition.y = y;
    }

    public void setZ(double z) {
        mPosition.z = z;
    }

    public double getZ() {
        return mPosition.z;
    }

    /** A copy of the orientation. */
    public Quaternion getOrientation() {
        return mOrientation.clone();
    }

    public ATransformable3D setOrientation(Quaternion quat) {
        mOrientation.setAll(quat);
        return this;
    }

    /** Turns the object by angle degrees about axis, after its current orientation. */
    public ATransformable3D rotate(Vector3.Axis axis, double angle) {
        mOrientation.multiply(new Quaternion().fromAngleAxis(axis, angle));
        return this;
    }

    public ATransformable3D rotate(Vector3 axis, double angle) {
        mOrientation.multiply(new Quaternion().fromAngleAxis(axis, angle));
        return this;
    }

    public ATransformable3D setScale(double scale) {
        mScale.setAll(scale, scale, scale);
        return this;
    }

    public ATransformable3D setScaleX(double x) {
        mScale.x = x;
        return this;
    }

    /** Recomputes and returns the model matrix: translation * rotation * scale. */
    public Matrix4 calculateModelMatrix(Matrix4 parentMatrix) {
        mMMatrix.setAll(mPosition, mScale, mOrientation);
        if (parentMatrix != null) {
            mMMatrix.leftMultiply(parentMatrix);
        }
        return mMMatrix;
    }
}
