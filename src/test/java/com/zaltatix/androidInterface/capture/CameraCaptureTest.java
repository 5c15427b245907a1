/*
 * Exercises Camera, CapturePlayerView and CaptureSettingUtils against a camera service on the
 * loopback address, whose card is a temporary folder. Each test starts from a fresh Camera
 * singleton. setUp picks ports if none are set, points camera.card at a new folder, installs a
 * plain Activity as UnityPlayer.currentActivity and clears the instance. tearDown closes the SDK
 * link, quits the camera, interrupts its heartbeat thread and clears the instance again. Most
 * tests go through startCamera, which waits for isPrepared, and connect, which also waits for
 * READY, before issuing requests. Results are awaited by polling every 10 ms for up to 30 s, or
 * through CountDownLatch callbacks.
 */
package com.zaltatix.androidInterface.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.melsatra.algorithm.Offset;
import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.sdk.render.renderer.PanoRendererTest;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.strategy.FishEyeStrategy;
import com.melsatra.onecamera.OneCamera;
import com.melsatra.onecamera.cameraresponse.FileInfo;

import com.unity3d.player.UnityPlayer;
import com.zaltatix.androidInterface.camera.Camera;
import com.zaltatix.androidInterface.capture.CaptureSettingUtils.CaptureMode;
import com.zaltatix.androidInterface.capture.CaptureSettingUtils.Mode;
import com.zaltatix.androidInterface.capture.data.CameraStreamResolution;
import com.zaltatix.androidInterface.capture.data.Exposure;
import com.zaltatix.androidInterface.capture.data.Shutter;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The camera through its SDK stand-in, which listens on this machine and keeps its card in a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public class CameraCaptureTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The current test's card folder; files written here before connecting show up in the camera's
     * file list.
     */
    private File card;

    @Before
    public void setUp() throws Exception {
        // Once set, the address is kept, so every test in this JVM uses the same two ports.
        if (System.getProperty("camera.address") == null) {
            System.setProperty("camera.address", "127.0.0.1:" + freePort() + ":" + freePort());
        }
        card = tmp.newFolder("card");
        // A new folder per test, so file counts on the card start from zero.
        System.setProperty("camera.card", card.getPath());
        // setup() runs create, start and resume on a plain Activity, which becomes Unity's current
        // activity.
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears any Camera left by an earlier test.
        setInstance(null);
    }

    @After
    public void tearDown() throws Exception {
        Camera camera = Camera.getInstance();
        Object sdk = field("mCamera").get(camera);
        if (sdk != null) {
            // close takes one Object parameter; the cast passes a single null argument rather than
            // a null varargs array.
            sdk.getClass().getMethod("close", Object.class).invoke(sdk, (Object) null);
        }
        camera.quit();
        ((Thread) field("mHeartBeatHandlerThread").get(camera)).interrupt();
        setInstance(null);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static Field field(String name) throws Exception {
        // getDeclaredField finds fields declared on Camera itself, private ones included;
        // setAccessible lifts the access check.
        Field field = Camera.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    private static void setInstance(Camera camera) throws Exception {
        // mInstance is static, so the receiver is null.
        field("mInstance").set(null, camera);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            // Fails the test once 30 s pass without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    private static Camera startCamera() throws InterruptedException {
        Camera camera = Camera.getInstance();
        // start() only prepares the camera; isPrepared is polled until it reports true.
        camera.start();
        waitFor(camera::isPrepared);
        return camera;
    }

    private static Camera connect() throws InterruptedException {
        Camera camera = startCamera();
        // connect() is called only after preparation, then the status is polled until READY.
        camera.connect();
        waitFor(() -> camera.getCameraStatus() == Camera.CameraStatus.READY.ordinal());
        return camera;
    }

    private static boolean sync(Camera camera) throws InterruptedException {
        // The latch counts down on either callback, and ok records which one ran; the array lets
        // the anonymous class write it.
        CountDownLatch latch = new CountDownLatch(1);
        boolean[] ok = new boolean[1];
        camera.syncCamera(new Camera.SyncAllCallback() {
            @Override
            public void onError() {
                latch.countDown();
            }

            @Override
            public void onSuccess() {
                ok[0] = true;
                latch.countDown();
            }
        });
        // Fails if neither callback arrives within 30 s.
        assertTrue(latch.await(30, TimeUnit.SECONDS));
        return ok[0];
    }

    @Test
    public void connectsAndReadsTheCameraOptions() throws Exception {
        Camera camera = startCamera();
        // Prepared but not yet connected, the status is PLUGIN.
        assertEquals(Camera.CameraStatus.PLUGIN.ordinal(), camera.getCameraStatus());
        camera.connect();
        waitFor(() -> camera.getCameraStatus() == Camera.CameraStatus.READY.ordinal());
        assertTrue(camera.isEvo());
        assertEquals("v1.3.0", camera.getFWVersion());
        assertTrue(camera.isSupportCapturePreview());
        assertTrue(camera.isSdCardInsert());
        assertEquals(0, camera.getStorageCardState());
        assertEquals(Camera.EvoStatusMode.VR360, camera.getEVOMode());
        // Only the offset's leading part is fixed here.
        assertTrue(camera.getMediaOffset().startsWith("2_"));
        assertEquals(CameraStreamResolution.CAMERA_STREAM_2880P, camera.getVideoResolution());
        assertEquals(CameraStreamResolution.CAMERA_STREAM_240P, camera.getSecondStreamResolution());
        assertEquals(Camera.PreviewStatus.CLOSED, camera.getPreviewStatus());
    }

    @Test
    public void reconnectsAfterTheLinkDrops() throws Exception {
        Camera camera = connect();
        ((OneCamera) field("mCamera").get(camera)).close(null);
        waitFor(() -> camera.getCameraStatus() == Camera.CameraStatus.PLUGIN.ordinal());
        // A second connect() brings the same Camera instance back to READY.
        camera.connect();
        waitFor(() -> camera.getCameraStatus() == Camera.CameraStatus.READY.ordinal());
    }

    @Test
    public void syncReadsBackTheOptionsSentPerFunctionMode() throws Exception {
        Camera camera = connect();
        // Manual still exposure for capture (function 6), auto video exposure for record (function 7).
        camera.updateAllOptions(6, 3, 400, 1.0 / 120, 0, 5, 4, false, true, null, false);
        // Two different function modes get different values, so the read-back below shows the
        // options are kept per function.
        camera.updateAllOptions(7, 0, 800, 1.0 / 60, 1600, -10, 1, true, false, null, true);
        // The values are read back only after a sync succeeds.
        assertTrue(sync(camera));
        assertEquals(3, camera.getExposureMode(6, false));
        assertEquals(400, camera.getISO(6, false));
        assertEquals(1.0 / 120, camera.getShutter(6, false), 1e-9);
        assertEquals(4, camera.getWhiteBalance(6));
        assertTrue(camera.isPluginCaptureRaw(6));
        assertEquals(0, camera.getExposureMode(7, true));
        assertEquals(1600, camera.getVideoISOTopLimit(7));
        assertEquals(-10, camera.getExposureEV(7));
        assertTrue(camera.isPluginRecordLog(7));
        assertEquals(60, camera.getTimelapseParams(true).mDurationInS);
        assertEquals(3000, camera.getTimelapseParams(false).mIntervalInMs);

        // The plug-in's settings take the synced values, per exposure program.
        CaptureSettingUtils.syncCameraSettings();
        assertEquals(Exposure.MANUAL, CaptureSettingUtils.getExposure(Mode.CAPTURE_NORMAL));
        // getISO's result is cast to int for assertEquals.
        assertEquals(400, (int) CaptureSettingUtils.getISO(Mode.CAPTURE_NORMAL, Exposure.MANUAL));
        // The synced 1/120 s shutter maps to the matching Shutter constant.
        assertEquals(Shutter.SHUTTER_1_120, CaptureSettingUtils.getShutter(Mode.CAPTURE_NORMAL, Exposure.MANUAL));
        assertTrue(CaptureSettingUtils.getIsRawMode(Mode.CAPTURE_NORMAL));
        assertEquals(Exposure.AUTO, CaptureSettingUtils.getExposure(Mode.RECORD_NORMAL));
        assertEquals(1600, (int) CaptureSettingUtils.getISOTopLimit(Mode.RECORD_NORMAL));
        assertEquals(-10, CaptureSettingUtils.getEVSetting(Mode.RECORD_NORMAL));
        assertTrue(CaptureSettingUtils.getIsLogMode(Mode.RECORD_NORMAL));
        // The record resolution follows the camera's 2880P video stream.
        assertEquals(CameraStreamResolution.CAMERA_STREAM_2880P, CaptureSettingUtils.getCaptureResolution(Mode.RECORD_NORMAL));
    }

    @Test
    public void requestsWhileNotReadyTakeTheirErrorPath() throws Exception {
        // Prepared but not connected, so requests cannot reach the camera.
        Camera camera = startCamera();
        AtomicInteger errors = new AtomicInteger();
        camera.getFileList(new Camera.ListFileCallback() {
            @Override
            public void onError(int error) {
                errors.incrementAndGet();
            }

            @Override
            public void onSuccess(List<FileInfo> fileInfos) {
            }
        });
        Camera.GetThumbDataCallback thumb = new Camera.GetThumbDataCallback() {
            @Override
            public void onSuccess(byte[] data) {
            }

            @Override
            public void onError(int error) {
                errors.incrementAndGet();
            }
        };
        camera.getFileExtraThumb("/a.insp", false, thumb);
        // Both error callbacks have run by this line, so the count is exactly 2 without waiting.
        assertEquals(2, errors.get());
        // With no link to the camera the sync fails instead of waiting for ever.
        assertFalse(sync(camera));
        // No sync has succeeded, so the sync capture mode reads -1.
        assertEquals(-1, camera.getSyncCaptureMode());
        // No options cached: the preview reads the media offset, which is not known yet.
        assertNull(new CapturePlayerView().getOffset());
    }

    @Test
    public void captureModeCodesRoundTripThroughTheCamera() throws Exception {
        Camera camera = connect();
        // Each row holds a top-level mode, a mode, and the code the camera reports for that pair,
        // 1 to 6.
        Object[][] codes = {{CaptureMode.CAPTURE, Mode.CAPTURE_NORMAL, 1}, {CaptureMode.RECORD, Mode.RECORD_NORMAL, 2},
                {CaptureMode.CAPTURE, Mode.HDR_CAPTURE, 3}, {CaptureMode.RECORD, Mode.HDR_RECORD, 4},
                {CaptureMode.CAPTURE, Mode.INTERVAL, 5}, {CaptureMode.RECORD, Mode.TIMELAPSE, 6}};
        for (Object[] code : codes) {
            CaptureSettingUtils.setMode((CaptureMode) code[0], (Mode) code[1]);
            // The code is read back after setCaptureMode, once both the mode and its top-level
            // mode are set.
            CaptureSettingUtils.setCaptureMode((CaptureMode) code[0]);
            assertEquals(code[2], camera.getSyncCaptureMode());
        }
        // The camera reports its mode back in the sync, which selects the mode of its top-level mode.
        CaptureSettingUtils.setMode(CaptureMode.CAPTURE, Mode.HDR_CAPTURE);
        CaptureSettingUtils.setCaptureMode(CaptureMode.CAPTURE);
        // Only the local choice changes to normal capture; the last code sent was HDR capture's 3.
        CaptureSettingUtils.setMode(CaptureMode.CAPTURE, Mode.CAPTURE_NORMAL);
        assertTrue(sync(camera));
        assertEquals(CaptureMode.CAPTURE, CaptureSettingUtils.getCaptureMode());
        // After the sync the camera's HDR capture replaces the local choice.
        assertEquals(Mode.HDR_CAPTURE, CaptureSettingUtils.getMode(CaptureMode.CAPTURE));
    }

    private CapturePlayerView preview(boolean dual) throws InterruptedException {
        CapturePlayerView view = new CapturePlayerView();
        // The flag picks the single stream (false) or the dual one (true).
        view.startPlay(dual);
        // Ready means loaded, a positive first texture id and a gyro quaternion.
        waitFor(() -> view.loadComplete() && view.getTextureId1() > 0 && view.getGyroQuaternion() != null);
        return view;
    }

    @Test
    public void livePreviewGivesTexturesAndTheCameraTurn() throws Exception {
        Camera camera = connect();
        CapturePlayerView view = preview(false);
        assertEquals(Camera.PreviewStatus.OPENED, camera.getPreviewStatus());
        // The single stream is 2176x1088, a 2:1 frame.
        assertEquals(2176, view.getWidth());
        assertEquals(1088, view.getHeight());
        assertFalse(view.is3d());
        // The view's offset is the camera's media offset passed through Offset.convertOffset with
        // 10.
        assertEquals(Offset.convertOffset(10, camera.getMediaOffset()), view.getOffset());
        float[] first = view.getGyroQuaternion();
        // A unit quaternion: the square root of the sum of squares is 1 within 0.001.
        assertEquals(1, Math.sqrt(first[0] * first[0] + first[1] * first[1] + first[2] * first[2] + first[3] * first[3]), 1e-3);
        int texture = view.getTextureId1();
        // Later frames raise the texture id and change the quaternion, so both keep updating.
        waitFor(() -> view.getTextureId1() > texture && !Arrays.equals(first, view.getGyroQuaternion()));
        view.destroy();
        // destroy() unloads the view and closes the camera's preview.
        assertFalse(view.loadComplete());
        assertEquals(Camera.PreviewStatus.CLOSED, camera.getPreviewStatus());

        // The dual stream hands both eyes at the first stream's size.
        CapturePlayerView dual = preview(true);
        waitFor(() -> dual.getTextureId2() > 0);
        assertEquals(5760, dual.getWidth());
        assertTrue(dual.getTextureId2() != dual.getTextureId1());
        dual.destroy();
    }

    private static String[] card(File card) {
        // list() has no defined order, so the names are sorted before being indexed.
        String[] names = card.list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void shootsEachModeIntoTheCard() throws Exception {
        Camera camera = connect();
        CapturePlayerView view = preview(false);
        // Photo, then HDR photo: three bracketed shots.
        CaptureSettingUtils.setMode(CaptureMode.CAPTURE, Mode.CAPTURE_NORMAL);
        view.updateMode(0);
        view.clickShutter();
        assertTrue(view.isCapturing());
        waitFor(() -> !view.isCapturing());
        // One file on the card after the photo.
        assertEquals(1, card.list().length);
        // The shot stitches on the sphere: every direction falls on the picture (the lens rims,
        // past 180 degrees, reach just over its edges).
        RenderModel sphere = PanoRendererTest.render(SphericalStitchModel::new, new FishEyeStrategy(),
                SourceFactory.create(card.listFiles()[0].getPath()), false).getRenderModel();
        // Texture coordinates of the first holder's geometry, checked one float at a time.
        FloatBuffer uvs = sphere.getHolders()[0].getGeometry().getTextureCoords();
        for (int i = 0; i < uvs.capacity(); i++) {
            assertTrue(uvs.get(i) > -0.05 && uvs.get(i) < 1.05);
        }
        CaptureSettingUtils.setMode(CaptureMode.CAPTURE, Mode.HDR_CAPTURE);
        view.updateMode(0);
        // updateMode sends HDR capture, code 3 as in the mode-code table.
        assertEquals(3, camera.getSyncCaptureMode());
        view.clickShutter();
        waitFor(() -> !view.isCapturing());
        // Three bracketed files take the count from 1 to 4.
        assertEquals(4, card.list().length);
        // Interval shots: the first is taken at once.
        CaptureSettingUtils.setMode(CaptureMode.CAPTURE, Mode.INTERVAL);
        view.updateMode(0);
        view.clickShutter();
        assertTrue(view.isInternalShutting());
        waitFor(() -> view.getIntervalShootingCount() == 1);
        // A second click stops the series.
        view.clickShutter();
        assertFalse(view.isInternalShutting());
        // The card is counted only once the camera is IDLE again, after the stop has finished.
        waitFor(() -> camera.getCameraWorkingStatus() == Camera.CameraWorkingStatus.IDLE);
        // The interval series left one file, making 5.
        assertEquals(5, card.list().length);
        // Video, time-lapse and HDR video each start on one click and stop on the next.
        Object[][] videos = {{Mode.RECORD_NORMAL, (BooleanSupplier) view::isNormalRecording},
                {Mode.TIMELAPSE, (BooleanSupplier) view::isTimeLapseRecording}, {Mode.HDR_RECORD, (BooleanSupplier) view::isHdrRecording}};
        for (Object[] video : videos) {
            CaptureSettingUtils.setMode(CaptureMode.RECORD, (Mode) video[0]);
            // 1 selects record, which getCaptureMode's ordinal then confirms.
            view.updateMode(1);
            assertEquals(CaptureMode.RECORD.ordinal(), view.getCaptureMode());
            view.clickShutter();
            BooleanSupplier recording = (BooleanSupplier) video[1];
            assertTrue(recording.getAsBoolean() && view.isRecroding());
            // The counter text is empty until the camera's start notice arrives.
            assertEquals("", view.getShuttingTime());
            // The counter ticks on the main looper from the camera's start notice.
            waitFor(() -> {
                // Each poll idles 300 ms of looper time so the counter's posted ticks run.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                // Any value from 00:01 to 00:09 shows at least one second was counted.
                return view.getShuttingTime().matches("00:0[1-9]");
            });
            view.clickShutter();
            assertFalse(view.isRecroding());
            waitFor(() -> camera.getCameraWorkingStatus() == Camera.CameraWorkingStatus.IDLE);
        }
        String[] names = card(card);
        // 1 photo, 3 HDR shots, 1 interval shot and 3 videos make 8 files.
        assertEquals(8, names.length);
        // After sorting, IMG_ names come before VID_ names, so the first name is a photo and the
        // last a video.
        assertTrue(names[0].startsWith("IMG_") && names[0].endsWith(".insp"));
        assertTrue(names[7].startsWith("VID_") && names[7].endsWith(".insv"));
        view.destroy();
    }

    @Test
    public void listsTheCardWithEachFilesMetadataAndExtras() throws Exception {
        // A photo under DCIM and a text file at the card root; only the photo is expected in the
        // listing.
        File photo = new File(card, "DCIM/IMG_20260101_120000_00_001.insp");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        Files.write(new File(card, "notes.txt").toPath(), new byte[]{1});
        ARObject meta = ARObject.create(null);
        meta.setCameraType("Insta360 EVO");
        meta.setCreationTime(1767268800000L);
        byte[] metadata = ExtraMetadata.ADAPTER.encode(ARObject.bundleToExtraMetadata(meta));
        // 112 zero bytes except the first, so the returned gyro data can be matched byte for byte.
        byte[] gyro = new byte[56 * 2];
        gyro[0] = 7;
        // The plug-in's own writer keeps metadata and gyro; this file has no thumbnail.
        ARObject.write(photo.getPath(), metadata, gyro, null, ARObject.FORMAT_AIR);

        Camera camera = connect();
        List<FileInfo> files = new ArrayList<>();
        CountDownLatch listed = new CountDownLatch(1);
        camera.getFileList(new Camera.ListFileCallback() {
            @Override
            public void onError(int error) {
            }

            @Override
            public void onSuccess(List<FileInfo> fileInfos) {
                files.addAll(fileInfos);
                listed.countDown();
            }
        });
        assertTrue(listed.await(30, TimeUnit.SECONDS));
        assertEquals(1, files.size());
        // The URL is relative to the card root and starts with a slash.
        assertEquals("/DCIM/IMG_20260101_120000_00_001.insp", files.get(0).mUrl);
        ARObject read = ARObject.create(null);
        // extraData holds the encoded metadata, which decodes back to the camera type and creation
        // time written above.
        ARObject.readFromExtraMetadata(ExtraMetadata.ADAPTER.decode(files.get(0).extraData), read);
        assertEquals("Insta360 EVO", read.getCameraType());
        assertEquals(1767268800000L, read.getCreationTime());

        byte[][] got = new byte[3][];
        int[] thumbError = {0};
        // Three requests, each counting down once on success or on error.
        CountDownLatch extras = new CountDownLatch(3);
        String uri = files.get(0).mUrl;
        camera.getFileExtraMetaData(uri, new Camera.GetMetaDataCallback() {
            public void onSuccess(byte[] data) { got[0] = data; extras.countDown(); }
            public void onError(int error) { extras.countDown(); }
        });
        camera.getFileGyroData(0, 0, uri, new Camera.GetGyroDataCallback() {
            public void onSuccess(byte[] data) { got[1] = data; extras.countDown(); }
            public void onError(int error) { extras.countDown(); }
        });
        camera.getFileExtraThumb(uri, false, new Camera.GetThumbDataCallback() {
            public void onSuccess(byte[] data) { got[2] = data; extras.countDown(); }
            public void onError(int error) { thumbError[0] = error; extras.countDown(); }
        });
        assertTrue(extras.await(30, TimeUnit.SECONDS));
        // The metadata request returns the same bytes as the listing's extraData.
        assertArrayEquals(files.get(0).extraData, got[0]);
        assertArrayEquals(gyro, got[1]);
        // With no thumbnail in the file, the thumbnail request fails with -1.
        assertEquals(-1, thumbError[0]);
    }

    @Test
    public void supportedListsFollowModeExposureAndResolution() {
        assertEquals(Arrays.asList(Mode.CAPTURE_NORMAL, Mode.HDR_CAPTURE, Mode.INTERVAL), CaptureSettingUtils.getSupportedModeList(CaptureMode.CAPTURE));
        assertEquals(Arrays.asList(Mode.RECORD_NORMAL, Mode.TIMELAPSE, Mode.HDR_RECORD), CaptureSettingUtils.getSupportedModeList(CaptureMode.RECORD));
        // HDR capture offers no manual exposure.
        assertFalse(CaptureSettingUtils.getSupportedExposureList(Mode.HDR_CAPTURE).contains(Exposure.MANUAL));
        assertEquals(Arrays.asList(Exposure.AUTO, Exposure.MANUAL), CaptureSettingUtils.getSupportedExposureList(Mode.TIMELAPSE));

        // Manual record exposure in VR360 lists the eight settings below, ISO and shutter among
        // them.
        CaptureSettingUtils.setExposure(Mode.RECORD_NORMAL, Exposure.MANUAL);
        assertEquals(Arrays.asList(CaptureSetting.MODE, CaptureSetting.RESOLUTION, CaptureSetting.EXPOSURE, CaptureSetting.ISO,
                CaptureSetting.SHUTTER, CaptureSetting.WB, CaptureSetting.LOG, CaptureSetting.GSV),
                CaptureSettingUtils.getSupportedCaptureSettingList(Mode.RECORD_NORMAL, Camera.EvoStatusMode.VR360));
        CaptureSettingUtils.setExposure(Mode.RECORD_NORMAL, Exposure.AUTO);
        // Auto exposure in VR180 lists an ISO top limit and a shutter mode, but neither ISO nor
        // GSV.
        List<CaptureSetting> auto180 = CaptureSettingUtils.getSupportedCaptureSettingList(Mode.RECORD_NORMAL, Camera.EvoStatusMode.VR180);
        assertTrue(auto180.contains(CaptureSetting.ISO_TOP_LIMIT) && auto180.contains(CaptureSetting.SHUTTER_MODE));
        assertFalse(auto180.contains(CaptureSetting.GSV) || auto180.contains(CaptureSetting.ISO));
        CaptureSettingUtils.setExposure(Mode.HDR_CAPTURE, Exposure.SHUTTER_FIRST);
        // A null status mode is accepted; shutter-first exposure for HDR capture brings in
        // EV_INTERVAL.
        assertTrue(CaptureSettingUtils.getSupportedCaptureSettingList(Mode.HDR_CAPTURE, null).contains(CaptureSetting.EV_INTERVAL));

        // Record shutters stop at the frame time of the resolution; only normal record offers 100 fps.
        assertTrue(CaptureSettingUtils.getSupportedCaptureResolutionList(Mode.RECORD_NORMAL).contains(CameraStreamResolution.CAMERA_STREAM_1504P_100FPS));
        assertFalse(CaptureSettingUtils.getSupportedCaptureResolutionList(Mode.TIMELAPSE).contains(CameraStreamResolution.CAMERA_STREAM_1920P_50FPS));
        // At 100 fps the last record shutter offered is 1/100.
        CaptureSettingUtils.setCaptureResolution(Mode.RECORD_NORMAL, CameraStreamResolution.CAMERA_STREAM_1504P_100FPS);
        List<Shutter> fast = CaptureSettingUtils.getSupportedShutterList(Mode.RECORD_NORMAL, Exposure.MANUAL);
        assertEquals(Shutter.SHUTTER_1_100, fast.get(fast.size() - 1));
        // At 2880P the list ends at 1/30 instead.
        CaptureSettingUtils.setCaptureResolution(Mode.RECORD_NORMAL, CameraStreamResolution.CAMERA_STREAM_2880P);
        List<Shutter> slow = CaptureSettingUtils.getSupportedShutterList(Mode.RECORD_NORMAL, Exposure.MANUAL);
        assertEquals(Shutter.SHUTTER_1_30, slow.get(slow.size() - 1));
        // Photos in auto exposure get an empty shutter list.
        assertTrue(CaptureSettingUtils.getSupportedShutterList(Mode.CAPTURE_NORMAL, Exposure.AUTO).isEmpty());
        // Interval's manual list ends at SHUTTER_55, while with shutter first it ends at
        // SHUTTER_2.
        assertEquals(Shutter.SHUTTER_55, last(CaptureSettingUtils.getSupportedShutterList(Mode.INTERVAL, Exposure.MANUAL)));
        assertEquals(Shutter.SHUTTER_2, last(CaptureSettingUtils.getSupportedShutterList(Mode.INTERVAL, Exposure.SHUTTER_FIRST)));

        // Function mode ids the camera keeps options under.
        int[] funcs = new int[Mode.values().length];
        // Stored by ordinal, so the expected array follows Mode's declaration order.
        for (Mode mode : Mode.values()) {
            funcs[mode.ordinal()] = CaptureSettingUtils.getFuncMode(mode);
        }
        assertArrayEquals(new int[]{6, 8, 1, 3, 7, 4, 2, 9}, funcs);
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list.
        return list.get(list.size() - 1);
    }
}
