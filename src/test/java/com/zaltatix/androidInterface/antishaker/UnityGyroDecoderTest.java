package com.zaltatix.androidInterface.antishaker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.opengl.Matrix;

import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.ExtraMetadata;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UnityGyroDecoderTest {
    private static final double H = Math.sqrt(0.5);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Quaternion <x,y,z,w> of a turn by degrees about a unit axis. */
    private static double[] turn(double degrees, double x, double y, double z) {
        double half = Math.toRadians(degrees) / 2;
        return new double[] {x * Math.sin(half), y * Math.sin(half), z * Math.sin(half), Math.cos(half)};
    }

    @Test
    public void quaternionToYawPitchRoll() {
        assertArrayEquals(new float[] {0, 0, 0}, UnityGyroDecoder.quaternion2euler(new double[] {0, 0, 0, 1}), 1e-6f);
        float a = (float) Math.toRadians(30);
        // yaw about y, pitch about z (sign flipped), roll about x
        assertArrayEquals(new float[] {a, 0, 0}, UnityGyroDecoder.quaternion2euler(turn(30, 0, 1, 0)), 1e-6f);
        assertArrayEquals(new float[] {0, -a, 0}, UnityGyroDecoder.quaternion2euler(turn(30, 0, 0, 1)), 1e-6f);
        assertArrayEquals(new float[] {0, 0, a}, UnityGyroDecoder.quaternion2euler(turn(30, 1, 0, 0)), 1e-6f);
        // at the poles the pitch is fixed and the roll folds into the yaw
        float half = (float) (Math.PI / 2);
        assertArrayEquals(new float[] {0, -half, 0}, UnityGyroDecoder.quaternion2euler(new double[] {0, 0, H, H}), 1e-6f);
        assertArrayEquals(new float[] {0, half, 0}, UnityGyroDecoder.quaternion2euler(new double[] {0, 0, -H, H}), 1e-6f);
        assertArrayEquals(new float[] {2 * (float) Math.atan2(0.5, 0.5), -half, 0},
                UnityGyroDecoder.quaternion2euler(new double[] {0.5, 0.5, 0.5, 0.5}), 1e-6f);
    }

    @Test
    public void rotationMatrixRowsAndQuaternionFromGlMatrix() {
        // toRotationMatrix writes rows: a quarter turn about z takes x to y
        assertArrayEquals(new float[] {0, -1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1},
                UnityGyroDecoder.toRotationMatrix(new float[] {0, 0, (float) H, (float) H}), 1e-6f);
        // fromAxes reads a GL (column-major) matrix; each branch: trace >= 0, then x, y or z largest
        double[][] axes = {{0, 0, 1}, {1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
        double[] degrees = {60, 150, 150, 150};
        for (int i = 0; i < axes.length; i++) {
            float[] m = new float[16];
            Matrix.setRotateM(m, 0, (float) degrees[i], (float) axes[i][0], (float) axes[i][1], (float) axes[i][2]);
            assertArrayEquals(turn(degrees[i], axes[i][0], axes[i][1], axes[i][2]), UnityGyroDecoder.fromAxes(m), 1e-6);
        }
    }

    @Test
    public void exposureSearchAtAndBetweenSamples() throws Exception {
        File file = tmp.newFile("VID_1.mp4");
        Files.write(file.toPath(), new byte[64]);
        // frames every 33 ms from the first at 1000 ms; shutter 4, 4, 8, 10, 10 ms
        double[] shutter = {0.004, 0.004, 0.008, 0.010, 0.010};
        ByteBuffer exposure = ByteBuffer.allocate(shutter.length * 16).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < shutter.length; i++) {
            exposure.putLong(1000 + i * 33).putDouble(shutter[i]);
        }
        ARObject.write(file.getPath(), ExtraMetadata.ADAPTER.encode(new ExtraMetadata.Builder()
                .first_frame_timestamp(1000L).build()), null, null, exposure.array(), null, null, 0);

        UnityExposureFinder finder = new UnityExposureFinder(file.getPath());
        // at a change of shutter, and at the last frame
        assertEquals(4, finder.search(0));
        assertEquals(8, finder.search(66));
        assertEquals(10, finder.search(99));
        assertEquals(10, finder.search(132));
        // between changes: the shutter in effect since the change before
        assertEquals(4, finder.search(50));
        assertEquals(10, finder.search(100));
        // outside the frames, and without exposure data
        assertEquals(0, finder.search(-1));
        assertEquals(0, finder.search(133));
        assertEquals(0, new UnityExposureFinder(tmp.newFile("none.mp4").getPath()).search(0));
    }
}
