/*
 * Runs one end-to-end session against the camera and prints each result instead of asserting it.
 * First the media files are copied into a temporary external storage. Then MainActivity starts and
 * frames() waits for the preview. In order it prints strings, camera status and info, and takes
 * one photo whose new card files are found by listing the card before and after. It then reads the
 * capture settings reflectively, lists local and camera works with thumbnails, and downloads one
 * camera work. Last it plays a local photo and video, prints auto-level matrices and deletes the
 * downloaded copy. Every wait goes through frames(), which draws with the renderer field, so that
 * field must be set before the first wait.
 */
package com.zaltatix.androidInterface;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.ViewGroup;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.unity3d.player.UnityPlayer;
import com.zaltatix.androidInterface.camera.Camera;
import com.zaltatix.androidInterface.capture.CapturePlayerView;
import com.zaltatix.androidInterface.capture.CaptureSettingUtils;
import com.zaltatix.androidInterface.capture.CaptureSettingUtils.CaptureMode;
import com.zaltatix.androidInterface.data.AbstractManager;
import com.zaltatix.androidInterface.data.DataCenter;
import com.zaltatix.androidInterface.data.Work;
import com.zaltatix.androidInterface.thumb.ThumbnailManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start: plays Unity's part for the plug-in and no more. It sets UnityPlayer.currentActivity
 * to MainActivity before its onCreate, starts it, draws its GL frames as the GL thread would (there
 * is no EGL here) until the camera is READY and the live preview is open, then makes the calls
 * Unity makes for each job and prints one line for what each returns. README gives the command;
 * it passes "start.media" (media for the local works, copied into the works folder) and
 * "camera.card" (the camera stand-in's card folder), and may pass "camera.folded".
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnityStart {
    /**
     * Set in start() from the GLSurfaceView; every frames() call draws through it.
     */
    private GLSurfaceView.Renderer renderer;

    private static void print(String job, Object result) {
        // Each line starts with [start] so the run's results stand apart from other output.
        System.out.println("[start] " + job + ": " + result);
    }

    /**
     * Draws frames and runs the main looper (starting the services the app asks for, as Android
     * does) until the condition holds or the time is up.
     */
    private boolean frames(BooleanSupplier condition, long ms) throws InterruptedException {
        // The deadline is wall-clock time checked between frames, so a wait can run one frame past
        // ms; false means it timed out.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Intent service;
            // Drains every service start queued since the last frame; only the file-download
            // service is created and given a start command, other intents are dropped.
            while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                if (service.getComponent().getClassName().equals(FileDownloadService.SharedMainProcessService.class.getName())) {
                    // startCommand(0, 1) passes flags 0 and start id 1.
                    Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, service).create().startCommand(0, 1);
                }
            }
            renderer.onDrawFrame(null);
            // Idling 16 ms of looper time per real 16 ms sleep keeps posted main-thread work at
            // about one frame's pace, roughly 60 per second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(16);
        }
        // A condition that already holds returns true on the first check, without drawing a frame.
        return true;
    }

    /** Calls a static method of the capture settings by name, as Unity's AndroidJavaClass does. */
    private static Object settings(String name, Object... args) throws Exception {
        // Only the name and argument count are matched, as the arguments arrive untyped; the first
        // method found that fits is invoked.
        for (Method method : CaptureSettingUtils.class.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                // The receiver is null because the settings methods are static; an exception they
                // throw arrives wrapped in InvocationTargetException.
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private List<Work> works(DataCenter data, boolean local) throws InterruptedException {
        // The search result is not returned here; isDataUpdate is polled through frames() until it
        // reports new data.
        data.searchWorks(local, AbstractManager.SORT_TYPE_TIME);
        frames(data::isDataUpdate, 30000);
        // A copy of page 0 (printed as page 1), so later lambdas see a fixed list.
        List<Work> works = new ArrayList<>(data.getWorksWithPage(local, 0));
        ThumbnailManager thumbs = ThumbnailManager.getInstance();
        // Waits for every work to have a positive thumbnail texture id; an empty page satisfies
        // this at once.
        frames(() -> works.stream().allMatch(work -> thumbs.getThumbTextureId(work) > 0), 30000);
        List<String> shown = new ArrayList<>();
        for (Work work : works) {
            // Photos print only their size, while videos add their duration in ms.
            shown.add(work.getName() + (work.isPhoto() ? " photo " : " video ") + work.getWidth() + "x" + work.getHeight()
                    + (work.isPhoto() ? "" : " " + work.getDuration() + " ms") + " thumb " + thumbs.getThumbTextureId(work));
        }
        print((local ? "local" : "camera") + " works", works.size() + " on page 1 of " + data.getTotalPage(local) + " " + shown);
        return works;
    }

    private void play(MainActivity activity, String job, Work work) throws InterruptedException {
        // When no photo or video was found, the job prints that and skips playback.
        if (work == null) {
            print(job, "no such work");
            return;
        }
        InstaPlayer player = new InstaPlayer(activity);
        player.load(work);
        // Loading must finish before the model is set up; up to 60 s is allowed.
        frames(() -> !player.isLoading(), 60000);
        // Unity's sphere mesh, here one vertex on each lens and one between them (radius 800).
        player.initModel(3, new float[]{-100, 0, 0, 100, 0, 0, 0, 0, 0}, new float[6], new float[]{0, 1, 0, 1, 0, 1}, 800);
        player.play(work);
        // A one-element array lets the lambda keep the last texture id it read.
        int[] texture = {-1};
        // A video frame half a second in, where the gyro has turned.
        frames(() -> (texture[0] = player.getTextureId1()) >= 0 && (work.isPhoto() || player.getCurrentTime() >= 500), 30000);
        print(job, work.getName() + " textures " + texture[0] + "/" + player.getTextureId2() + " playing " + player.isPlaying()
                + " at " + player.getCurrentTime() + " ms, anti-shake " + Arrays.toString(player.getMatrix()));
        // Released before the next play() creates its own player.
        player.release();
    }

    @Test
    public void start() throws Exception {
        // The works folder <external storage>/Insta360VR/ gets the media folder's files.
        File storage = Files.createTempDirectory("storage").toFile();
        // Robolectric's external storage now points at the temporary directory.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // The directory reports 1 << 20 blocks with 1 << 19 free and 1 << 19 available, so space
        // checks see it half free.
        ShadowStatFs.registerStats(storage, 1 << 20, 1 << 19, 1 << 19);
        File folder = new File(storage, "Insta360VR");
        folder.mkdirs();
        // File::isFile skips subfolders; start.media must be set, since new File(null) throws.
        for (File file : new File(System.getProperty("start.media")).listFiles(File::isFile)) {
            Files.copy(file.toPath(), new File(folder, file.getName()).toPath());
        }
        File card = new File(System.getProperty("camera.card"));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Set before setup() so onCreate already sees this activity as current.
        UnityPlayer.currentActivity = controller.get();
        MainActivity activity = controller.setup().get();
        GLSurfaceView view = (GLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        renderer = ReflectionHelpers.getField(view, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1920, 1080);
        Camera camera = Camera.getInstance();
        // If the preview view does not appear within 30 s, the camera status is printed by name
        // and the run ends without failing.
        if (!frames(() -> activity.capturePlayerView != null, 30000)) {
            // values()[ordinal] turns the int status back into its enum constant.
            print("camera", "not ready, status " + Camera.CameraStatus.values()[camera.getCameraStatus()]);
            return;
        }
        CapturePlayerView preview = activity.capturePlayerView;
        // A loaded preview with a first texture and a gyro reading is needed before anything is
        // printed from it.
        frames(() -> preview.loadComplete() && preview.getTextureId1() > 0 && preview.getGyroQuaternion() != null, 30000);

        StringUtils strings = StringUtils.getInstance();
        print("strings", strings.getString("time_sort") + " | " + strings.getString("resolution_tip", "2880P"));
        print("camera status", Camera.CameraStatus.values()[camera.getCameraStatus()] + ", preview " + camera.getPreviewStatus()
                + ", wifi AP " + camera.isConnectCameraWithWifiAP() + " " + camera.getWifiName());
        print("camera info", camera.getCameraType() + " evo " + camera.isEvo() + " fw " + camera.getFWVersion()
                + " capture preview " + camera.isSupportCapturePreview() + " card " + camera.getStorageCardState()
                + " inserted " + camera.isSdCardInsert() + " mode " + camera.getEVOMode() + " offset " + camera.getMediaOffset());
        print("preview", "textures " + preview.getTextureId1() + "/" + preview.getTextureId2() + " " + preview.getWidth() + "x"
                + preview.getHeight() + " 3d " + preview.is3d() + " offset " + preview.getOffset() + " gyro quaternion "
                + Arrays.toString(preview.getGyroQuaternion()));

        // A photo: capture mode, in the mode the camera reported.
        preview.updateMode(0);
        // card.list() is null when the folder does not exist, which counts as an empty card.
        List<String> before = Arrays.asList(card.list() == null ? new String[0] : card.list());
        preview.clickShutter();
        // Read right after the click, to show the flag was up before the shot finished.
        boolean capturing = preview.isCapturing();
        frames(() -> !preview.isCapturing(), 30000);
        List<String> shot = new ArrayList<>(Arrays.asList(card.list()));
        // Removing the names present before the shot leaves only the files it added.
        shot.removeAll(before);
        print("shot", "capturing " + capturing + ", then " + preview.isCapturing() + "; card got " + shot);

        CaptureMode captureMode = CaptureSettingUtils.getCaptureMode();
        // mode is taken from the current capture mode and exposure from that mode; the later calls
        // pass both back in.
        Object mode = settings("getMode", captureMode), exposure = settings("getExposure", mode);
        print("capture settings", captureMode + " " + mode + " of " + settings("getSupportedModeList", captureMode) + ", exposure "
                + exposure + " ISO " + settings("getISO", mode, exposure) + " shutter " + settings("getShutter", mode, exposure)
                + " WB " + settings("getWB", mode) + " EV " + settings("getEVSetting", mode) + " resolution "
                + settings("getCaptureResolution", mode) + ", settings " + settings("getSupportedCaptureSettingList", mode, camera.getEVOMode()));

        DataCenter data = new DataCenter();
        // The same DataCenter lists local works first, then the camera's.
        List<Work> local = works(data, true);
        List<Work> remote = works(data, false);

        // Prefers the camera's first photo, falls back to its first work of any kind, and is null
        // when the camera lists none.
        Work download = remote.stream().filter(Work::isPhoto).findFirst().orElse(remote.isEmpty() ? null : remote.get(0));
        if (download != null) {
            data.startDownload(download);
            // The wait ends once the progress value drops below -1, or after 60 s; the value
            // reached is printed next.
            frames(() -> download.getDownloadProgress() < -1, 60000);
            print("download", download.getName() + " progress " + download.getDownloadProgress() + " -> " + download.getPlayUrl1());
        } else {
            print("download", "no camera work");
        }

        // Local works are listed again so the downloaded copy is among them.
        local = works(data, true);
        Work photo = local.stream().filter(Work::isPhoto).findFirst().orElse(null);
        play(activity, "photo playback", photo);
        play(activity, "video playback", local.stream().filter(work -> !work.isPhoto()).findFirst().orElse(null));
        for (Work work : local) {
            print("auto-level " + work.getName(), Arrays.toString(work.getGyroAutoMatrix().getFloatValues()));
        }

        // The local copy is found by the downloaded work's name; there is none when nothing was
        // downloaded.
        Work delete = local.stream().filter(work -> download != null && work.getName().equals(download.getName())).findFirst().orElse(null);
        if (delete != null) {
            delete.delete();
            // Prints whether the first file still exists, and lists local works again to show the
            // new count.
            print("delete", delete.getName() + " exists " + new File(delete.getUrl1()).exists() + ", local works now " + works(data, true).size());
        }
        preview.destroy();
        // Runs the activity's pause, stop and destroy callbacks in that order, after the preview
        // is destroyed.
        controller.pause().stop().destroy();
    }
}
