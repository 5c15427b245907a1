package com.melsatra.insta360.sdk.render.controller;

import com.melsatra.extradata.Euler;
import com.melsatra.insta360.sdk.render.util.QuaternionUtils;

import org.rajawali3d.math.Matrix4;

/**
 * Controller for the view turned by the user's gestures.
 */
public class GestureController extends PanoramaController {

    /**
     * The rotation a work's stored view angles (radians) stand for, as a matrix. A null Euler is
     * no rotation.
     */
    public static Matrix4 getMatrixFromEuler(Euler euler) {
        if (euler == null) {
            return new Matrix4();
        }
        return QuaternionUtils.angleQuaternion(euler.getYaw(), euler.getPitch(), euler.getRoll()).toRotationMatrix();
    }
}
