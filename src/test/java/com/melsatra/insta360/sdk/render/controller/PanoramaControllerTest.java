/*
 * Checks two GestureController operations on rajawali quaternions: levelling the holders'
 * orientations, and turning a stored Euler record into a pre-rotation matrix. Orientations are
 * compared by their rotation rather than by their components.
 */
package com.melsatra.insta360.sdk.render.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.melsatra.extradata.Euler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rajawali3d.Object3D;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import okio.ByteString;

@RunWith(RobolectricTestRunner.class)
public class PanoramaControllerTest {

    /**
     * Unit quaternions q and -q are the same rotation, so an absolute dot product of 1 (within
     * 1e-9) counts as equal either way.
     */
    private static void assertQuaternion(Quaternion expected, Quaternion actual) {
        assertEquals(1, Math.abs(expected.dot(actual)), 1e-9);
    }

    private static Quaternion turn(Vector3.Axis axis, double degrees) {
        return new Quaternion().fromAngleAxis(axis, degrees);
    }

    @Test
    public void levellingTheViewKeepsOnlyItsHeading() {
        Object3D left = new Object3D();
        Object3D right = new Object3D();
        // Turned 40 degrees about y, then tilted 17 degrees about its own x.
        left.setOrientation(turn(Vector3.Axis.Y, 40).multiply(turn(Vector3.Axis.X, 17)));
        // Right only rolls 25 degrees about z, with no heading, so levelling should leave it at
        // identity.
        right.setOrientation(turn(Vector3.Axis.Z, 25));
        GestureController controller = new GestureController();
        controller.setHolders(left, right);

        // Left should keep its 40 degree turn about y and lose its 17 degree tilt.
        controller.resetHoldersPitchAndRoll();
        assertQuaternion(turn(Vector3.Axis.Y, 40), left.getOrientation());
        assertQuaternion(new Quaternion(), right.getOrientation());

        left.setOrientation(turn(Vector3.Axis.X, 30));
        // resetHolders takes a pure 30 degree tilt back to identity as well.
        controller.resetHolders();
        assertQuaternion(new Quaternion(), left.getOrientation());
    }

    @Test
    public void aWorksStoredViewAnglesGiveItsPreMatrix() {
        // Three little-endian doubles fill the 24 bytes: 90 and 20 degrees in radians, then 0.
        ByteBuffer angles = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN);
        angles.putDouble(Math.toRadians(90)).putDouble(Math.toRadians(20)).putDouble(0);
        Euler euler = Euler.create(ByteString.of(angles.array()));

        // Yaw about the lens frame's up (z), then pitch about its y: a turn of the view sideways.
        Quaternion expected = turn(Vector3.Axis.Z, 90).multiply(turn(Vector3.Axis.Y, 20));
        assertArrayEquals(expected.toRotationMatrix().getDoubleValues(),
                GestureController.getMatrixFromEuler(euler).getDoubleValues(), 1e-9);
        // A default Euler gives the identity matrix.
        assertArrayEquals(new Quaternion().toRotationMatrix().getDoubleValues(),
                GestureController.getMatrixFromEuler(new Euler()).getDoubleValues(), 1e-9);
    }
}
