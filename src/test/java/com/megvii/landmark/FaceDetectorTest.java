/*
 * Robolectric tests of FaceDetector's failure paths. In this runtime the licence request is
 * refused, and each detection must end in exactly one NoResult: one from a file, one from a frame
 * buffer, one from an undecodable file with an SDK instance put in place, and one cut short by
 * release. Callbacks write into lists that the tests read after awaitResult has run the main
 * looper.
 */
package com.megvii.landmark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.megvii.facepp.sdk.Facepp;
import com.megvii.facepp.sdk.Facepp.Face;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

@RunWith(RobolectricTestRunner.class)
public class FaceDetectorTest {

    private Context context;
    private FaceDetector detector;
    /**
     * Outcomes of the licence callback, in the order they arrive.
     */
    private final List<String> licence = new ArrayList<>();
    private final List<FaceDetector.DetectState> results = new ArrayList<>();

    private final FaceDetector.OnLicenseCallback licenceCallback = new FaceDetector.OnLicenseCallback() {
        @Override public void onSuccess() { licence.add("success"); }
        @Override public void onFailed() { licence.add("failed"); }
    };

    private final FaceDetector.OnDetectCallback detectCallback = new FaceDetector.OnDetectCallback() {
        @Override public void result(FaceDetector.DetectState state) { results.add(state); }
        @Override public void detect(int width, int height, Face[] faces) { }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // A new detector for each test, so no licence or SDK state carries over between tests.
        detector = new FaceDetector(context, 100, 4);
    }

    /** Runs the main looper until a detection result arrives, for at most 5 s. */
    private FaceDetector.DetectState awaitResult() throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            // Idling the main looper runs callbacks posted to it, and the sleep gives background
            // work time to move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails on a timeout, when the list is still empty, and also when more than one result has
        // come in by then.
        assertEquals("one result, in time", 1, results.size());
        return results.get(0);
    }

    @Test
    public void takeLicenseIsRefusedAndInitialisesNoSdk() {
        detector.takeLicense(licenceCallback);
        // Asserted without idling the looper, so the refusal must be reported before takeLicense
        // returns.
        assertEquals(List.of("failed"), licence);
        assertNull(ReflectionHelpers.getField(detector, "mFacepp"));
    }

    @Test
    public void detectFileAfterRefusedLicenceReportsNoResult() throws Exception {
        File photo = new File(context.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        detector.takeLicense(licenceCallback);
        detector.detect(photo, detectCallback);
        assertEquals(FaceDetector.DetectState.NoResult, awaitResult());
    }

    @Test
    public void detectFrameAfterRefusedLicenceReportsNoResult() throws Exception {
        detector.takeLicense(licenceCallback);
        // A 256-byte buffer (8 × 8 × 4) passed as an 8 × 8 frame.
        detector.detect(new byte[8 * 8 * 4], 8, 8, detectCallback);
        assertEquals(FaceDetector.DetectState.NoResult, awaitResult());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void detectUndecodableFileReportsNoResult() throws Exception {
        File junk = new File(context.getCacheDir(), "junk.jpg");
        try (FileOutputStream out = new FileOutputStream(junk)) {
            out.write(new byte[] {1, 2, 3});
        }
        // Sets the private fields directly, giving the detector an SDK instance and one permit
        // without a licence.
        ReflectionHelpers.setField(detector, "mFacepp", new Facepp());
        ReflectionHelpers.setField(detector, "mSemaphore", new Semaphore(1));
        detector.detect(junk, detectCallback);
        assertEquals(FaceDetector.DetectState.NoResult, awaitResult());
    }

    @Test
    public void releaseFreesADetectionWaitingForTheLicence() throws Exception {
        // Starts a detection without taking a licence, then releases the detector.
        detector.detect(new byte[8 * 8 * 4], 8, 8, detectCallback);
        detector.release();
        assertEquals(FaceDetector.DetectState.NoResult, awaitResult());
        // release must produce the NoResult without raising any licence callback.
        assertTrue(licence.isEmpty());
    }
}
