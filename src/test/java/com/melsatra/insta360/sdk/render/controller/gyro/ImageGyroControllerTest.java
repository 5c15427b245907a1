package com.melsatra.insta360.sdk.render.controller.gyro;

import static org.junit.Assert.assertEquals;

import com.melsatra.extradata.Gyro;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;
import org.robolectric.RobolectricTestRunner;

import okio.ByteString;

@RunWith(RobolectricTestRunner.class)
public class ImageGyroControllerTest {

    private static void assertVector(double x, double y, double z, Vector3 v) {
        assertEquals(x, v.x, 1e-6);
        assertEquals(y, v.y, 1e-6);
        assertEquals(z, v.z, 1e-6);
    }

    private static Quaternion photo(String gravity, Gyro.GyroType type) {
        Gyro gyro = Gyro.create(ByteString.encodeUtf8(gravity), type);
        return new CImageGyroController(gyro.getGyro(), type).getGyroQuaternion();
    }

    @Test
    public void aPhotosGravityIsTurnedToTheWorldsUp() {
        // A camera tilted 45 degrees: its up axis reads gravity on y and z. The camera's x and z
        // axes point the other way from the renderer's.
        Quaternion q = photo("0.0, 6.9367, 6.9367", Gyro.GyroType.ONEX);
        Vector3 measured = new Vector3(0, 6.9367, -6.9367);
        measured.normalize();
        assertVector(0, 1, 0, q.multiply(measured));

        // An AIR reads it in the phone's axes: x and y swapped and turned.
        Quaternion air = photo("-6.9367 0 -6.9367", Gyro.GyroType.AIR);
        assertQuaternion(q, air);
    }

    @Test
    public void withoutThreeReadableNumbersThePhotoStaysAsShot() {
        assertQuaternion(new Quaternion(), photo("", Gyro.GyroType.ONEX));
        assertQuaternion(new Quaternion(), photo("0.0 9.81", Gyro.GyroType.ONE));
        assertQuaternion(new Quaternion(), photo("up 9.81 0", Gyro.GyroType.ONE));
        assertQuaternion(new Quaternion(), new CImageGyroController(null, Gyro.GyroType.AIR).getGyroQuaternion());
    }

    private static void assertQuaternion(Quaternion expected, Quaternion actual) {
        assertEquals(expected.w, actual.w, 1e-6);
        assertEquals(expected.x, actual.x, 1e-6);
        assertEquals(expected.y, actual.y, 1e-6);
        assertEquals(expected.z, actual.z, 1e-6);
    }
}
