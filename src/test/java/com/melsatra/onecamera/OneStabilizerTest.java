/*
 * Feeds OneStabilizer a made-up gyro stream, a steady 90 degree per second turn about z, and
 * checks the matrices it gives back, how recorded samples are rebased and trimmed, and the text
 * dump. Samples reach the stabilizer's handler thread through setMsgFeedGyroData, so each test
 * calls sync before reading any result that depends on them.
 */
package com.melsatra.onecamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OneStabilizerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Built with a null second argument and 0. The rebase test builds its own instance with a 3x3
     * matrix instead.
     */
    private final OneStabilizer stabilizer = new OneStabilizer(RuntimeEnvironment.getApplication(), null, 0);

    @After
    public void tearDown() {
        stabilizer.release();
    }

    /** 101 samples 10 ms apart turning at 90 degrees a second about z. */
    private static LinkedList<OneGyroField> turn() {
        LinkedList<OneGyroField> list = new LinkedList<>();
        // i runs from 0 to 100 inclusive, so the timestamps run from 0 to exactly 1 s, the last
        // sample the tests probe.
        for (int i = 0; i <= 100; i++) {
            OneGyroField field = new OneGyroField();
            field.timestampNs = i * 10_000_000L;
            field.gyros = new double[]{0, 0, Math.PI / 2};
            field.accels = new double[]{0, 0, 9.8};
            list.add(field);
        }
        return list;
    }

    /** Waits until the handler thread has handled every message sent so far. */
    private void sync() {
        stabilizer.updateGyroRebaseMatrix(null);
    }

    /** The turn about z, 0 to 360 degrees, of a column-major matrix: its first column. */
    private static double degreesAboutZ(float[] m) {
        // atan2 gives -180 to 180; adding 360 and then taking the remainder maps that to 0 to 360,
        // so -135 becomes 225.
        return (Math.toDegrees(Math.atan2(m[1], m[0])) + 360) % 360;
    }

    @Test
    public void fedGyroGivesStabilizerMatrices() {
        float[] out = new float[16];
        // Nothing has been fed yet, so no matrix is available.
        assertFalse(stabilizer.getStabilizerMatrix(0, out, true));
        stabilizer.calculateMatrix(true, false);
        stabilizer.setMsgFeedGyroData(turn());
        sync();

        // the turn so far, then the fixed half turn about z: 45 + 180 degrees at 0.5 s
        assertTrue(stabilizer.getStabilizerMatrix(500_000_000L, out, false));
        assertEquals(225, degreesAboutZ(out), 1e-3);
        // out[10] is the z-to-z element; it staying 1 shows that the turn is about z only.
        assertEquals(1, out[10], 1e-4f);
        // a time between two samples turns halfway between them
        assertTrue(stabilizer.getStabilizerMatrix(505_000_000L, out, false));
        // 90 degrees a second for 0.505 s is 45.45, plus the 180.
        assertEquals(225.45, degreesAboutZ(out), 1e-3);
        assertTrue(stabilizer.getStabilizerMatrix(1_000_000_000L, out, false));
        assertEquals(270, degreesAboutZ(out), 1e-3);
        // 2 s lies past the last sample at 1 s, so no matrix is given.
        assertFalse(stabilizer.getStabilizerMatrix(2_000_000_000L, out, false));
        // A query 5 ms past the last sample still answers with that sample.
        assertEquals(1_000_000_000L, stabilizer.getLatestIDRGyro(1_005_000_000L).timestampNs);
    }

    @Test
    public void eachRecordingRebasesItsSamplesOnce() {
        // This matrix swaps the first two axes, so accels {1, 2, 3} should come out as {2, 1, 3}.
        OneStabilizer swapped = new OneStabilizer(RuntimeEnvironment.getApplication(), new float[]{0, 1, 0, 1, 0, 0, 0, 0, 1}, 0);
        LinkedList<OneGyroField> samples = turn();
        samples.forEach(field -> field.accels = new double[]{1, 2, 3});
        swapped.setMsgFeedGyroData(samples);
        // Both recordings of the same fed samples give {2, 1, 3}; rebasing a second time would
        // swap them back to {1, 2, 3}.
        for (int i = 0; i < 2; i++) {
            swapped.startRecordGyro(0);
            assertArrayEquals(new double[]{2, 1, 3}, swapped.stopRecordGyro().gyroFields.get(0).accels, 1e-9);
        }
        swapped.release();
    }

    @Test
    public void recordsSamplesFromTheFirstFrameAndDumpsThem() throws Exception {
        // With the first frame at 995 ms, only the sample at 1 s comes after it, which the
        // assertions below expect.
        stabilizer.startRecordGyro(995_000_000L);
        File dump = tmp.newFile("gyro.txt");
        stabilizer.startDumpData(dump.getPath());
        // The dump is opened on the handler thread before any sample is fed.
        sync();
        stabilizer.setMsgFeedGyroData(turn());
        sync();
        // Stopped only after sync, once every fed sample has been handled.
        stabilizer.stopDumpData();

        List<OneGyroField> recorded = stabilizer.stopRecordGyro().gyroFields;
        assertEquals(1, recorded.size());
        assertEquals(1_000_000_000L, recorded.get(0).timestampNs);
        List<String> lines = Files.readAllLines(dump.toPath());
        // The dump holds all 101 fed samples, not just the one that was recorded.
        assertEquals(101, lines.size());
        // Index 1 is the second sample: its timestamp, the three gyro values and then the three
        // accels, joined by underscores in Double.toString form.
        assertEquals("10000000_0.0_0.0_" + Math.PI / 2 + "_0.0_0.0_9.8", lines.get(1));
    }
}
