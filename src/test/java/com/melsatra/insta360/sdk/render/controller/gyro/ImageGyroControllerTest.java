package com.melsatra.insta360.sdk.render.controller.gyro;

import static org.junit.Assert.assertEquals;

import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.Gyro;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.extradata.protobuf.PBGyroDataType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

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

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Samples every 5 ms for 2 s from time 0 (ms), gravity on z, turning 90 degrees a second about z. */
    private static byte[] turningGyro(double gravityZ) {
        ByteBuffer gyro = ByteBuffer.allocate(401 * 56).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i <= 400; i++) {
            gyro.putLong(i * 5).putDouble(0).putDouble(0).putDouble(gravityZ)
                    .putDouble(0).putDouble(0).putDouble(Math.PI / 2);
        }
        return gyro.array();
    }

    /** A shot whose extra data holds this gyro block, its first frame 1 s into it. */
    private String shot(byte[] gyroBlock) throws Exception {
        File gyro = tmp.newFile();
        File shot = tmp.newFile("IMG.insp");
        try (FileOutputStream out = new FileOutputStream(gyro)) {
            out.write(gyroBlock);
        }
        try (FileOutputStream out = new FileOutputStream(shot)) {
            out.write(new byte[64]);
        }
        ARObject.write(shot.getPath(), ExtraMetadata.ADAPTER.encode(new ExtraMetadata.Builder()
                        .camera_type("Insta360 Air").first_frame_timestamp(1000L).build()),
                gyro.getPath(), null, null, null, null, 0);
        return shot.getPath();
    }

    @Test
    public void aShotIsLevelledByItsGyroAtTheFirstFrameTurnedHalfWayRound() throws Exception {
        String path = shot(turningGyro(9.8));
        // 1 s of turning by the first frame, then the half turn about z.
        assertQuaternion(turn(270), new BiImageGyroController(path).getGyroQuaternion());
        // The camera's gyro handed in, AIR's: its x and z axes are flipped, so it is level at -z.
        ByteString gyro = ByteString.of(turningGyro(-9.8));
        assertQuaternion(turn(90), new BiImageGyroController(path, gyro, 1000, PBGyroDataType.PBGyroDataType_air.getValue()).getGyroQuaternion());
        assertQuaternion(new Quaternion(), new BiImageGyroController(path, ByteString.EMPTY, 1000, 0).getGyroQuaternion());
    }

    @Test
    public void aShotWithoutAWholeGyroSampleStaysAsShot() throws Exception {
        assertQuaternion(new Quaternion(), new BiImageGyroController(shot(new byte[20])).getGyroQuaternion());
    }

    private static Quaternion turn(double degrees) {
        return new Quaternion().fromAngleAxis(Vector3.Axis.Z, degrees);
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

    /** The same rotation: q and -q are one. */
    private static void assertQuaternion(Quaternion expected, Quaternion actual) {
        assertEquals(1, Math.abs(expected.dot(actual)), 1e-6);
    }
}
