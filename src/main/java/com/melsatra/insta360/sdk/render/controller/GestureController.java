package com.melsatra.insta360.sdk.render.controller;

import com.melsatra.extradata.Euler;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalModel;
import com.melsatra.insta360.sdk.render.util.QuaternionUtils;

import org.rajawali3d.math.Matrix4;

/**
 * Controller for the view turned by the user's gestures.
 */
public class GestureController extends PanoramaController {

    /**
     * The rotation a work's stored view angles (radians) stand for, as the engine's matrix
     * (toRotationMatrix, as Work.getGyroAutoMatrix makes its matrix): yaw about y,
     * pitch about x, roll about z of the model's frame, in the order the head tracker hands them to
     * angleQuaternion, taken to the lens frame the pre matrix turns (T·R·T⁻¹). A null Euler is no
     * rotation.
     */
    public static Matrix4 getMatrixFromEuler(Euler euler) {
        if (euler == null) {
            return new Matrix4();
        }
        Matrix4 turn = QuaternionUtils.angleQuaternion(euler.getPitch(), euler.getYaw(), euler.getRoll()).toRotationMatrix();
        return SphericalModel.lensFrame().multiply(turn).multiply(SphericalModel.lensFrame().transpose());
    }
}
