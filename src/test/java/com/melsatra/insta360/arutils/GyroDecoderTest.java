/*
 * Checks the gyro stabilizer decoders and ExposureFinder on an MP4 whose trailer is written with a
 * known steady turn. video() builds that file through SourceFactoryTest.mp4 and ARObject.write,
 * choosing whether the gyro block is present and which calibrate mode the metadata carries. Each
 * test then builds decoders on the path and compares getMatrix against QUARTER_TURN, or expects
 * null when gyro is missing or switched off.
 */
package com.melsatra.insta360.arutils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.insta360.arutils.utils.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

@RunWith(RobolectricTestRunner.class)
public class GyroDecoderTest {
    /** A quarter turn about z, column-major as Matrix4 reads it: columns in 0-2, 4-6, 8-10. */
    private static final float[] QUARTER_TURN = {0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    /**
     * Gyro and exposure timestamps start here, and the metadata's first_frame_timestamp matches
     * this value.
     */
    private static final long FIRST_FRAME_MS = 1000;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A video whose gyro turns at 90 degrees a second about z for 2 s from its first frame, with
     * a 6 ms shutter over the first 3 s.
     */
    private String video(boolean withGyro, int calibrateMode) throws Exception {
        File file = SourceFactoryTest.mp4(tmp.newFile(), 3040, 1520);
        // records: timestamp (ms) then gravity and rotation x y z, or shutter time (s)
        ByteBuffer gyro = ByteBuffer.allocate(401 * 56).order(ByteOrder.LITTLE_ENDIAN);
        // i runs from 0 to 400, so timestamps go from 1000 to 3000 ms in 5 ms steps, and the z
        // rotation is π/2 rad/s.
        for (int i = 0; i <= 400; i++) {
            gyro.putLong(FIRST_FRAME_MS + i * 5).putDouble(0).putDouble(0).putDouble(9.8)
                    .putDouble(0).putDouble(0).putDouble(Math.PI / 2);
        }
        // There are 91 records of 16 bytes, 33 ms apart, reaching 3970 ms, each with a 0.006 s
        // shutter.
        ByteBuffer exposure = ByteBuffer.allocate(91 * 16).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i <= 90; i++) {
            exposure.putLong(FIRST_FRAME_MS + i * 33).putDouble(0.006);
        }
        File gyroFile = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(gyroFile)) {
            out.write(gyro.array());
        }
        // The gyro goes in through a file path, or not at all when withGyro is false; no
        // thumbnails are written.
        ARObject.write(file.getPath(), ExtraMetadata.ADAPTER.encode(new ExtraMetadata.Builder()
                        .offset(SourceFactoryTest.OFFSET).camera_type("Insta360 Air")
                        .first_frame_timestamp(FIRST_FRAME_MS)
                        .user_options(new ExtraMetadata.ExtraUserOptions.Builder().gyro_calibrate_mode(calibrateMode).build())
                        .build()),
                withGyro ? gyroFile.getPath() : null, null,
                exposure.array(), null, null, 0);
        return file.getPath();
    }

    @Test
    public void decodersTurnGyroIntoStabilizationMatrices() throws Exception {
        String path = video(true, ARObject.CALIBRATE_MODE_DEFAULT);
        IGyroStabilizerDecoder[] decoders = {
                new GyroStabilizerDecoder(path, IGyroStabilizerDecoder.INPUT_TYPE_DEFAULT),
                new GyroStabilizerDecoder(path, IGyroStabilizerDecoder.INPUT_TYPE_SEGMENT),
                new BidirectionalGyroStabilizerDecoder(path),
                new BidirectionalGyroStabilizerDecoder(path, 1, false),
                new BidirectionalGyroStabilizerDecoder(path, 2, false),
                new FulldataGyroStabilizerDecoder(path)};
        for (IGyroStabilizerDecoder decoder : decoders) {
            // CALIBRATE_MODE_DEFAULT makes each of these decoders apply by default.
            assertTrue(decoder.isDefaultApplyed());
            // frame at 1 s: gyro time 1000 + 1000 + 3 ms bias - half the 6 ms shutter = 1 s of turn
            // the full-data decoder too: its footage filter smooths a steady turn to itself
            assertArrayEquals(decoder.getClass().getSimpleName(), QUARTER_TURN, decoder.getMatrix(1_000_000, true), 1e-3f);
            // Asking again for the same pts must give the same matrix.
            assertArrayEquals(QUARTER_TURN, decoder.getMatrix(1_000_000, true), 1e-3f);
            decoder.forceApply(false);
            // Once switched off, the decoder gives no matrix.
            assertNull(decoder.getMatrix(1_000_000, true));
        }
        // quaternions asked one after the other stay apart
        BidirectionalGyroStabilizerDecoder twice = new BidirectionalGyroStabilizerDecoder(path);
        double[] pre = twice.getQuaternion(500_000, false);
        double[] post = twice.getQuaternion(1_000_000, false);
        assertNotEquals(pre[2], post[2], 0.1);
        // nor does a matrix cached before a quaternion moved on to another pts
        twice.getMatrix(500_000, true);
        twice.getQuaternion(1_000_000, false);
        assertArrayEquals(QUARTER_TURN, twice.getMatrix(1_000_000, true), 1e-3f);
    }

    @Test
    public void exposureFinderGivesShutterTimeInsideItsTable() throws Exception {
        ExposureFinder finder = new ExposureFinder(video(false, ARObject.CALIBRATE_MODE_DEFAULT));
        // 500 falls inside the exposure table and gives 6, the 0.006 s shutter in milliseconds;
        // -10 and 5000 fall outside and give 0.
        assertEquals(6, finder.getShutterSpeed2(500));
        assertEquals(0, finder.getShutterSpeed2(-10));
        assertEquals(0, finder.getShutterSpeed2(5000));
    }

    @Test
    public void fileWithoutGyroGivesNoMatrixEvenWhenForced() throws Exception {
        String path = video(false, ARObject.CALIBRATE_MODE_DEFAULT);
        IGyroStabilizerDecoder[] decoders = {new GyroStabilizerDecoder(path, IGyroStabilizerDecoder.INPUT_TYPE_DEFAULT),
                new BidirectionalGyroStabilizerDecoder(path), new FulldataGyroStabilizerDecoder(path)};
        for (IGyroStabilizerDecoder decoder : decoders) {
            // Forcing apply cannot make up for missing gyro data.
            decoder.forceApply(true);
            assertNull(decoder.getMatrix(1_000_000, true));
        }
        // A plain MP4 with no trailer has no exposure table, so the lookup gives 0.
        assertEquals(0, new ExposureFinder(SourceFactoryTest.mp4(tmp.newFile(), 8, 8).getPath()).getShutterSpeed2(500));
    }

    @Test
    public void gyroSwitchedOffInTheFileAppliesOnlyWhenForced() throws Exception {
        GyroStabilizerDecoder decoder = new GyroStabilizerDecoder(video(true, ARObject.CALIBRATE_MODE_NO), IGyroStabilizerDecoder.INPUT_TYPE_SEGMENT);
        // CALIBRATE_MODE_NO in the metadata turns default apply off, so there is no matrix until
        // forceApply(true).
        assertFalse(decoder.isDefaultApplyed());
        assertNull(decoder.getMatrix(1_000_000, true));
        decoder.forceApply(true);
        assertArrayEquals(QUARTER_TURN, decoder.getMatrix(1_000_000, true), 1e-3f);
    }
}
