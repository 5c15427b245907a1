/*
 * Robolectric integration tests that drive DataCenter against a camera whose card is a temporary
 * folder. setUp writes media files into the card's DCIM folder, names the card through the
 * "camera.card" property, connects the Camera singleton and builds a DataCenter. The tests search
 * the camera works and check listing, paging and metadata, and they run downloads through the
 * queue while checking progress codes. They also record and play a video through the OneCamera
 * SDK, and preview, shoot and render in the folded VR180 mode. WorksHost builds the files and
 * polls conditions with waitFor, and reflection resets the Camera singleton so that each test
 * connects again.
 */
package com.zaltatix.androidInterface.data;

import static com.zaltatix.androidInterface.data.WorksHost.gyro;
import static com.zaltatix.androidInterface.data.WorksHost.jpeg;
import static com.zaltatix.androidInterface.data.WorksHost.media;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.liulishuo.filedownloader.FileDownloadServiceProxy;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.extradata.protobuf.ExtraMetadata.SubMediaType;
import com.melsatra.algorithm.Offset;
import com.melsatra.arcompose.GyroType;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.sdk.render.renderer.PanoRendererTest;
import com.melsatra.insta360.sdk.render.renderer.model.VR180DualSingleSphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.VR180SingleSphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.strategy.FishEyeStrategy;
import com.melsatra.onecamera.OneCamera;
import com.melsatra.onecamera.StartStreamingParam;
import com.melsatra.onecamera.camerarequest.VideoParam;
import com.unity3d.player.UnityPlayer;
import com.zaltatix.androidInterface.InstaPlayer;
import com.zaltatix.androidInterface.camera.Camera;
import com.zaltatix.androidInterface.capture.CapturePlayerView;
import com.zaltatix.androidInterface.thumb.ThumbnailManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/** The works on the camera's card, through DataCenter and the camera stand-in (pom.xml points it at this machine). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraWorksTest {
    /**
     * Holds the card for one test only; the listing test also moves the card to another place
     * inside it to make a listing fail.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Builds the media files and polls conditions; it is closed in tearDown before the camera.
     */
    private WorksHost host;
    private DataCenter dataCenter;
    private File card;

    /**
     * Reflective access to Camera's private fields: the singleton mInstance, the SDK object
     * mCamera and the heartbeat thread.
     */
    private static Field cameraField(String name) throws Exception {
        Field field = Camera.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Each file gets a 256x128 dimension and a file group. Single files use an empty group at
     * index 0, while the HDR shots share the first shot's path as identify and take indexes 0 to
     * 2.
     */
    private static ExtraMetadata.Builder metadata(SubMediaType type, String group, int index) {
        return new ExtraMetadata.Builder().dimension(new ExtraMetadata.Vector2.Builder().x(256).y(128).build())
                .file_group_info(new ExtraMetadata.FileGroupInfo.Builder().type(type).index(index).identify(group).build());
    }

    @Before
    public void setUp() throws Exception {
        // The card path is set as the camera.card property before the host is built and the camera
        // connects.
        card = tmp.newFolder("card");
        System.setProperty("camera.card", card.getPath());
        host = new WorksHost();
        File dcim = new File(card, "DCIM");
        dcim.mkdirs();
        byte[] thumb = jpeg(128, 64, 0xff996633);
        // Only this photo carries gyro samples and a first-frame timestamp, which the listing
        // test's levelling check depends on.
        media(dcim, "IMG_20260201_100000_00_001.insp", jpeg(256, 128, 0xff336699),
                metadata(SubMediaType.PHOTO_NORMAL, "", 0).first_frame_timestamp(500L).build(), gyro(1000, 1), thumb, null);
        // 3 << 20 is 3 MiB of bytes from a seeded Random, so the transfer lasts long enough to be
        // paused and the byte comparisons see the same content each run.
        byte[] video = new byte[3 << 20];
        new Random(1).nextBytes(video);
        media(dcim, "VID_20260202_100000_00_002.insv", video, metadata(SubMediaType.VIDEO_NORMAL, "", 0).total_time(4000).build(),
                null, thumb, null);
        // Three shots of one HDR photo make one work.
        for (int i = 3; i <= 5; i++) {
            // i = 3, 4, 5 gives opaque colours with blue 120, 160 and 200, and group indexes 0, 1
            // and 2.
            media(dcim, "IMG_20260203_100000_00_00" + i + ".insp", jpeg(256, 128, 0xff000000 | i * 40),
                    metadata(SubMediaType.PHOTO_HDR, "/DCIM/IMG_20260203_100000_00_003.insp", i - 3).build(), null, thumb, null);
        }
        // The camera is connected before the DataCenter is created.
        connectCamera();
        dataCenter = new DataCenter();
    }

    private void connectCamera() throws Exception {
        // Clearing the singleton makes getInstance build a new Camera, which lets the folded test
        // reconnect under a different property.
        cameraField("mInstance").set(null, null);
        Camera camera = Camera.getInstance();
        camera.start();
        // The camera is started, then awaited as prepared for up to 10 s, then connected and
        // awaited for up to 15 s until its int status equals READY's ordinal.
        host.waitFor(camera::isPrepared, 10000);
        camera.connect();
        host.waitFor(() -> camera.getCameraStatus() == Camera.CameraStatus.READY.ordinal(), 15000);
    }

    @After
    public void tearDown() throws Exception {
        // The host is closed first and the camera after it.
        host.close();
        closeCamera();
    }

    private static void closeCamera() throws Exception {
        Camera camera = Camera.getInstance();
        Object sdk = cameraField("mCamera").get(camera);
        // The SDK's close(Object) is called reflectively with null. The heartbeat thread is
        // interrupted and mInstance is cleared so the next connectCamera starts fresh.
        sdk.getClass().getMethod("close", Object.class).invoke(sdk, (Object) null);
        camera.quit();
        ((Thread) cameraField("mHeartBeatHandlerThread").get(camera)).interrupt();
        cameraField("mInstance").set(null, null);
    }

    private List<Work> search() throws Exception {
        // false lists the camera's works; the folded test passes true to list the downloaded ones.
        dataCenter.searchWorks(false, AbstractManager.SORT_TYPE_TIME);
        host.waitFor(dataCenter::isDataUpdate, 10000);
        // Page 0 is copied into a new list, so the caller keeps this result when later searches
        // run.
        return new ArrayList<>(dataCenter.getWorksWithPage(false, 0));
    }

    private static String cameraUrl(String path) {
        // Host, file port and card path together form the URLs that the works report in getUrl1.
        return Camera.CAMERA_HOST_WIFI_AP + Camera.CAMERA_FILE_PORT + path;
    }

    @Test
    @Config(shadows = {WorksHost.ShadowGL.class, WorksHost.ShadowGLUtils.class})
    public void listsTheCameraWorks() throws Exception {
        List<Work> works = search();
        // The page's thumbnails come from the camera and become textures.
        ThumbnailManager thumbs = ThumbnailManager.getInstance();
        // Waits up to 30 s until every work on the page has a texture id above 0.
        host.waitFor(() -> works.stream().allMatch(work -> thumbs.getThumbTextureId(work) > 0), 30000);
        assertEquals(1, dataCenter.getTotalPage(false));
        assertEquals(3, works.size());
        // The works come newest first by the time in their names: the HDR group, then the video,
        // then the single photo. The three HDR shots form one work, whose URL is that of its first
        // shot.
        Work hdr = works.get(0), video = works.get(1), photo = works.get(2);
        assertEquals(cameraUrl("/DCIM/IMG_20260203_100000_00_003.insp"), hdr.getUrl1());
        assertEquals(cameraUrl("/DCIM/VID_20260202_100000_00_002.insv"), video.getUrl1());
        assertEquals("IMG_20260201_100000_00_001", photo.getName());
        // Next and previous follow page order, so the video sits between the other two works.
        assertSame(video, dataCenter.getNextWork(false, hdr));
        assertSame(video, dataCenter.getPreWork(false, photo));
        assertFalse(video.isLocal() || video.isPhoto() || video.isDual());
        assertTrue(photo.isPhoto() && hdr.isPhoto());
        assertEquals(4000, video.getDuration());
        assertEquals(256, photo.getWidth());
        assertEquals(128, photo.getHeight());
        // -1 means the work is not downloading; waitDone treats -2 as finished and -3 as failed.
        assertEquals(-1, video.getDownloadProgress());

        // The camera photo is levelled from the gyro the camera hands over.
        Quaternion turned = new Quaternion(Math.cos(0.25), Math.sin(0.25), 0, 0).multiply(new Quaternion(0, 0, 0, 1));
        // The expected orientation is a 0.5 rad turn about x (w = cos 0.25, x = sin 0.25) times
        // the quaternion (0, 0, 0, 1), a half turn about z. Entries are compared to 1e-4.
        assertArrayEquals(turned.toRotationMatrix().getDoubleValues(), photo.getGyroAutoMatrix().getDoubleValues(), 1e-4);

        // A listing that fails leaves no works behind.
        Files.move(card.toPath(), tmp.getRoot().toPath().resolve("away"));
        // With the card gone the listing fails, and the new search returns no works at all.
        assertEquals(0, search().size());
    }

    private void waitDone(Work work) throws Exception {
        // Polls for up to 20 s until the download has finished (-2) or failed (-3).
        host.waitFor(() -> work.getDownloadProgress() == -2 || work.getDownloadProgress() == -3, 20000);
    }

    private static byte[] bytes(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    @Test
    public void downloadsCameraWorks() throws Exception {
        List<Work> works = search();
        Work hdr = works.get(0), video = works.get(1), photo = works.get(2);
        File dcim = new File(card, "DCIM");
        // Downloads land in this folder under each work's getNameDisplay.
        File folder = WorksHost.worksFolder();

        // Runs with progress; a pause stops it, a resume finishes it. A work stopped while it
        // waits leaves the queue.
        dataCenter.startDownload(video);
        // Progress of 0 or more means the transfer is running.
        host.waitFor(() -> video.getDownloadProgress() >= 0, 20000);
        dataCenter.pauseDownloadAll();
        assertEquals(-1, video.getDownloadProgress());
        // The library stops its transfer, and hands over its last reports, in its own time.
        host.waitFor(() -> FileDownloadServiceProxy.getImpl().isIdle(), 10000);
        // A deadline 300 ms after the library goes idle, polled with a 1 s limit, lets late
        // reports arrive before the resume.
        long settled = System.currentTimeMillis() + 300;
        host.waitFor(() -> System.currentTimeMillis() > settled, 1000);
        dataCenter.startDownload(photo);
        assertTrue(photo.isWaitingDownload());
        dataCenter.stopDownload(photo);
        assertFalse(photo.isWaitingDownload());
        dataCenter.resumeDownload();
        waitDone(video);
        // Only the video finishes after the resume; the photo, stopped while it waited, stays at
        // -1 and has no file.
        assertEquals(-2, video.getDownloadProgress());
        assertArrayEquals(bytes(new File(dcim, "VID_20260202_100000_00_002.insv")), bytes(new File(folder, video.getNameDisplay())));
        assertEquals(-1, photo.getDownloadProgress());
        assertFalse(new File(folder, photo.getNameDisplay()).exists());

        // A download that fails takes its error path, and the queue goes on past it and past a
        // work that is already here.
        new File(dcim, "IMG_20260203_100000_00_003.insp").delete();
        dataCenter.startDownload(hdr);
        dataCenter.startDownload(video);
        dataCenter.startDownload(photo);
        assertTrue(photo.isWaitingDownload());
        waitDone(hdr);
        assertEquals(-3, hdr.getDownloadProgress());
        assertFalse(new File(folder, hdr.getNameDisplay()).exists());
        waitDone(photo);
        assertEquals(-2, photo.getDownloadProgress());
        assertArrayEquals(bytes(new File(dcim, "IMG_20260201_100000_00_001.insp")), bytes(new File(folder, photo.getNameDisplay())));

        // A work whose local copy was deleted downloads again.
        File local = new File(folder, video.getNameDisplay());
        local.delete();
        dataCenter.startDownload(video);
        // The video returns to -2 only once the file exists again with the card's bytes.
        host.waitFor(() -> local.exists() && video.getDownloadProgress() == -2, 20000);
        assertArrayEquals(bytes(new File(dcim, "VID_20260202_100000_00_002.insv")), bytes(local));

        // A video the camera records downloads and plays, its anti-shake following the camera.
        OneCamera sdk = (OneCamera) cameraField("mCamera").get(Camera.getInstance());
        // The gyro runs with the preview stream, opened for a VR360 camera as the plug-in opens it.
        StartStreamingParam stream = new StartStreamingParam();
        stream.setGyroType(GyroType.EVO3D_Z90);
        VideoParam frames = new VideoParam();
        frames.fps = 30;
        stream.setFirstVideoParam(frames);
        sdk.startStreaming(stream);
        sdk.startRecord();
        // The recording lasts 2.3 s, which covers the seeks to 500, 1000 and 2000 ms in
        // playsFollowingTheCamerasTurn.
        Thread.sleep(2300);
        sdk.stopRecord(null);
        sdk.stopStreaming(null);
        // The new recording is the first video in the fresh listing that is not the earlier video.
        Work recorded = search().stream().filter(work -> !work.isPhoto() && work != video).findFirst().get();
        dataCenter.startDownload(recorded);
        waitDone(recorded);
        playsFollowingTheCamerasTurn(recorded);
    }

    /**
     * The recorded video plays with its anti-shake following the camera's turn of 0.3 rad/s about
     * its vertical axis, which is pitch in the plug-in's matrix.
     */
    private void playsFollowingTheCamerasTurn(Work recorded) throws Exception {
        InstaPlayer player = new InstaPlayer(UnityPlayer.currentActivity);
        player.load(recorded);
        // The work must finish loading before initModel and play are called.
        host.waitFor(() -> !player.isLoading(), 10000);
        player.initModel(3, new float[]{-100, 0, 0, 100, 0, 0, 0, 0, 0}, new float[]{0, 0, 0, 0, 0, 0},
                new float[]{0, 1, 0, 1, 0, 1}, 800);
        player.play(recorded);
        // Waits for the first frame's texture and for playback to start before pausing.
        host.waitFor(() -> player.getTextureId1() >= 0 && player.isPlaying(), 10000);
        player.pause();
        for (long at : new long[]{500, 1000, 2000}) {
            player.seek(at);
            // Each seek counts as done once the time is within 50 ms of the target and a texture
            // exists.
            host.waitFor(() -> player.getTextureId1() >= 0 && Math.abs(player.getCurrentTime() - at) < 50, 10000);
            // The expected value is 0.3 rad/s times the elapsed seconds, so |matrix[7]| should be
            // 0.3 at 1000 ms and 0.6 at 2000 ms, within 0.03.
            assertEquals(0.3 * player.getCurrentTime() / 1000, Math.abs(player.getMatrix()[7]), 0.03);
        }
        player.release();
    }

    @Test
    @Config(shadows = PanoRendererTest.RecordingGLES20.class)
    public void aFoldedCameraPreviewsShootsAndRecordsIn3D() throws Exception {
        // The camera folded into its 3D state, as "camera.folded" starts the stand-in.
        closeCamera();
        // The property is read when the camera reconnects, and it is cleared in finally so other
        // tests start unfolded even if connecting fails.
        System.setProperty("camera.folded", "true");
        try {
            connectCamera();
        } finally {
            System.clearProperty("camera.folded");
        }
        Camera camera = Camera.getInstance();
        assertEquals(Camera.EvoStatusMode.VR180, camera.getEVOMode());
        CapturePlayerView view = new CapturePlayerView();
        view.startPlay(false);
        host.waitFor(() -> view.loadComplete() && view.getTextureId1() > 0, 10000);
        // The preview offset must equal the camera's 3D media offset after Offset.convertOffset
        // with 10.
        assertEquals(Offset.convertOffset(10, camera.getMediaOffset3D()), view.getOffset());
        // A photo, then a video of 2.3 s.
        view.updateMode(0);
        view.clickShutter();
        host.waitFor(() -> !view.isCapturing(), 10000);
        view.updateMode(1);
        view.clickShutter();
        Thread.sleep(2300);
        view.clickShutter();
        host.waitFor(() -> camera.getCameraWorkingStatus() == Camera.CameraWorkingStatus.IDLE, 10000);
        view.destroy();
        // On the SDK renderer the VR180 models show each lens of the shot centred ahead (drawn
        // before the works list starts its thumbnails, which draw too).
        String shot = Files.walk(card.toPath()).map(Path::toString)
                .filter(path -> path.endsWith(".insp") && !path.contains("IMG_202602")).findFirst().get();
        // The photo is rendered three ways: the single model, the dual model, and the single model
        // with only lens 0 enabled. Each is checked for a lens centred ahead at the given
        // coordinates.
        PanoRendererTest.assertLensAhead(PanoRendererTest.render(VR180SingleSphericalStitchModel::new, new FishEyeStrategy(),
                SourceFactory.create(shot), false).getRenderModel(), false, 2280, 765);
        PanoRendererTest.assertLensAhead(PanoRendererTest.render(VR180DualSingleSphericalStitchModel::new, new FishEyeStrategy(),
                SourceFactory.create(shot), false).getRenderModel(), true, 760, 765);
        PanoRendererTest.assertLensAhead(PanoRendererTest.render(id -> {
            VR180SingleSphericalStitchModel lensZero = new VR180SingleSphericalStitchModel(id);
            lensZero.setEnableLenIndex(0);
            return lensZero;
        }, new FishEyeStrategy(), SourceFactory.create(shot), false).getRenderModel(), false, 760, 765);

        // The newest two, the shot and the video, download as 3D works.
        for (Work work : search().subList(0, 2)) {
            dataCenter.startDownload(work);
            waitDone(work);
        }
        dataCenter.searchWorks(true, AbstractManager.SORT_TYPE_TIME);
        host.waitFor(dataCenter::isDataUpdate, 10000);
        List<Work> local = dataCenter.getWorksWithPage(true, 0);
        assertEquals(2, local.size());
        // The local order is not assumed; isPhoto decides which work is the video and which is the
        // photo.
        Work video = local.get(0).isPhoto() ? local.get(1) : local.get(0), photo = local.get(0).isPhoto() ? local.get(0) : local.get(1);
        assertTrue(video.isIs3d() && photo.isIs3d());
        // The 3D photo keeps an identity gyro matrix, while the video uses directional anti-shake
        // and must play following the camera's turn.
        assertArrayEquals(new Matrix4().getDoubleValues(), photo.getGyroAutoMatrix().getDoubleValues(), 1e-6);
        assertEquals(Work.AntiShakeMode.DIRECTIONAL, video.getAntiShakeMode());
        playsFollowingTheCamerasTurn(video);
    }
}
