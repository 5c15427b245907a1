package com.melsatra.insta360.sdk.render.controller;

import com.melsatra.extradata.Euler;
import com.melsatra.insta360.sdk.render.util.QuaternionUtils;

import org.rajawali3d.math.Matrix4;

/**
 * Controller for the view turned by the user's gestures.
 */
public class GestureController extends PanoramaController {

    /**
     * The rotation a work's stored view angles (radians) stand for, as the engine's matrix
     * (toRotationMatrix, as Work.getGyroAutoMatrix makes its matrix): yaw about y,
     * pitch about x, roll about z, in the order the head tracker hands them to angleQuaternion. A
     * null Euler is no rotation.
     */
    public static Matrix4 getMatrixFromEuler(Euler euler) {
        if (euler == null) {
            return new Matrix4();
        }
        return QuaternionUtils.angleQuaternion(euler.getPitch(), euler.getYaw(), euler.getRoll()).toRotationMatrix();
    }
}
