package com.zaltatix.androidInterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;

import com.liulishuo.filedownloader.FileDownloader;
import com.melsatra.arplayer.Mp4;
import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.TrailerFiles;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;
import com.zaltatix.androidInterface.data.Work;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class InstaPlayerTest {
    /** The gyro turns about z at this rate (rad/s) from the first frame on. */
    private static final double RATE = Math.PI / 2;
    private static final long FIRST_FRAME_MS = 1000;

    private Activity activity;
    private File works;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        works = new File(Environment.getExternalStorageDirectory(), "Insta360VR");
        works.mkdirs();
    }

    /** Works as the works list makes them (its factory is the list's own). */
    private static Work work(String url1, String url2) throws Exception {
        Method create = Class.forName("com.zaltatix.androidInterface.data.Work$WorkFactory")
                .getDeclaredMethod("createWork", String.class, String.class);
        create.setAccessible(true);
        return (Work) create.invoke(null, url1, url2);
    }

    private static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // bounded by time, not by turns, so a loaded machine gets as long as an idle one
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            // as Android does, start the services asked for (the downloader's)
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) {
                Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    private static File jpeg(File file, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    private InstaPlayer loaded(Work work) throws Exception {
        InstaPlayer player = new InstaPlayer(activity);
        player.load(work);
        waitFor("loaded", () -> !player.isLoading());
        return player;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void playsPhotosAsTexturesSplittingWideOnes() throws Exception {
        InstaPlayer wide = loaded(work(jpeg(new File(works, "IMG_wide.jpg"), 4100, 8).getPath(), null));
        wide.play(work(new File(works, "IMG_wide.jpg").getPath(), null));
        assertTrue(wide.getTextureId1() > 0);
        assertTrue(wide.getTextureId2() > 0);
        assertNotEquals(wide.getTextureId1(), wide.getTextureId2());
        assertNull(wide.getMatrix());
        wide.release();

        InstaPlayer narrow = loaded(work(jpeg(new File(works, "IMG_narrow.jpg"), 4096, 8).getPath(), null));
        narrow.play(work(new File(works, "IMG_narrow.jpg").getPath(), null), true);
        assertTrue(narrow.getTextureId1() > 0);
        assertEquals(-1, narrow.getTextureId2());

        InstaPlayer missing = loaded(work(new File(works, "IMG_gone.jpg").getPath(), null));
        missing.play(work(new File(works, "IMG_gone.jpg").getPath(), null));
        assertEquals(-100, missing.getTextureId1());
        assertEquals(-100, missing.getTextureId2());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void downloadsACameraPhotoBeforePlayingIt() throws Exception {
        File shot = jpeg(new File(activity.getCacheDir(), "card.insp"), 5000, 8);
        ARObject.write(shot.getPath(), ExtraMetadata.ADAPTER.encode(new ExtraMetadata.Builder()
                .camera_type("Insta360 Air").build()), null, null, 3);
        byte[] body = Files.readAllBytes(shot.toPath());
        HttpServer server = TrailerFiles.serve(body);
        try {
            FileDownloader.setup(activity.getApplicationContext());
            Work work = work("http://127.0.0.1:" + server.getAddress().getPort() + "/DCIM/IMG_1_00_001.insp", null);
            assertFalse(work.isLocal());
            InstaPlayer player = loaded(work);
            assertArrayEquals(body, Files.readAllBytes(new File(works, "IMG_1_00_001.insp").toPath()));
            player.play(work);
            assertTrue(player.getTextureId1() > 0);
            assertTrue(player.getTextureId2() > 0);
        } finally {
            server.stop(0);
        }
    }

    /**
     * A 1 s video at 30 fps whose gyro turns about z at RATE from its first frame, with a 6 ms
     * shutter throughout, and the anti-shake of the gyro mode.
     */
    private String video(String name, int gyroMode) throws Exception {
        return video(name, gyroMode, 400);
    }

    /** As above, with the gyro's samples (one every 5 ms) ending at the given one. */
    private String video(String name, int gyroMode, int lastGyro) throws Exception {
        Mp4.Track t = new Mp4.Track();
        t.width = t.height = 16;
        t.timescale = 3000;
        t.stsd = Mp4.videoSampleEntry("avc1", 16, 16);
        for (int i = 0; i < 30; i++) {
            Mp4.Sample s = new Mp4.Sample();
            s.dts = i * 100;
            s.duration = 100;
            s.sync = true;
            s.data = new byte[] {(byte) i};
            t.samples.add(s);
        }
        String path = new File(works, name).getPath();
        Mp4.write(path, Collections.singletonList(t));
        ByteBuffer gyro = ByteBuffer.allocate((lastGyro + 1) * 56).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i <= lastGyro; i++) {
            gyro.putLong(FIRST_FRAME_MS + i * 5).putDouble(0).putDouble(0).putDouble(9.8)
                    .putDouble(0).putDouble(0).putDouble(RATE);
        }
        ByteBuffer exposure = ByteBuffer.allocate(31 * 16).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i <= 30; i++) {
            exposure.putLong(FIRST_FRAME_MS + i * 33).putDouble(0.006);
        }
        File gyroFile = new File(activity.getCacheDir(), name + ".gyro");
        Files.write(gyroFile.toPath(), gyro.array());
        ARObject.write(path, ExtraMetadata.ADAPTER.encode(new ExtraMetadata.Builder()
                        .camera_type("Insta360 Air").first_frame_timestamp(FIRST_FRAME_MS)
                        .user_options(new ExtraMetadata.ExtraUserOptions.Builder()
                                .gyro_calibrate_mode(gyroMode).build())
                        .build()),
                gyroFile.getPath(), null, exposure.array(), null, null, 0);
        return path;
    }

    /** Fetches frames until one is there and gives its media time. */
    private static long frame(InstaPlayer player) throws Exception {
        waitFor("a frame", () -> player.getTextureId1() >= 0);
        return player.getCurrentTime();
    }

    @Test
    public void playsAVideoAndLoopsAtTheEnd() throws Exception {
        Work work = work(video("VID_1_00_001.insv", ARObject.CALIBRATE_MODE_DEFAULT),
                video("VID_1_10_001.insv", ARObject.CALIBRATE_MODE_DEFAULT));
        InstaPlayer player = loaded(work);
        player.play(work);
        waitFor("playing", player::isPlaying);
        frame(player);
        assertTrue(player.getTextureId1() > 0);
        assertTrue(player.getTextureId2() > 0);
        assertNotEquals(player.getTextureId1(), player.getTextureId2());

        player.pause();
        assertFalse(player.isPlaying());
        player.seek(500);
        assertEquals(500, frame(player));
        Thread.sleep(100);
        assertEquals(500, frame(player));

        player.resume();
        assertTrue(player.isPlaying());
        waitFor("past the seek", () -> player.getTextureId1() >= 0 && player.getCurrentTime() > 800);
        // completion goes back to the start and plays on
        waitFor("looped", () -> player.getTextureId1() >= 0 && player.getCurrentTime() < 300);
        assertTrue(player.isPlaying());

        player.release();
        assertTrue(player.isLoading());
        assertEquals(-1, player.getTextureId1());
    }

    @Test
    public void antiShakeMatricesFollowTheVideosGyro() throws Exception {
        Work work = work(video("VID_2.mp4", ARObject.CALIBRATE_MODE_DEFAULT), null);
        InstaPlayer player = loaded(work);
        // one vertex on each lens and one in the blend band (radius 800: |x| <= 40); each lens's
        // v coordinate places its vertex at the start or the end of the rolling-shutter sweep
        player.initModel(3, new float[] {-100, 0, 0, 100, 0, 0, 0, 0, 0},
                new float[] {0, 0, 0, 0, 0, 0}, new float[] {0, 1, 0, 1, 0, 1}, 800);
        assertNull(player.getMatrix());
        player.play(work);
        waitFor("playing", player::isPlaying);
        player.pause();
        for (long at : new long[] {500, 200}) {
            player.seek(at);
            assertEquals(at, frame(player));
            // a 30 fps frame is swept over 33.333 ms centred on its pts; z turns into pitch
            double start = RATE * (at - 16.667) / 1000;
            double end = RATE * (at + 16.666) / 1000;
            assertArrayEquals(new float[] {0, (float) start, 0, 0, (float) end, 0, 0, (float) ((start + end) / 2), 0},
                    player.getMatrix(), 2e-3f);
            // the same frame again: nothing new for Unity
            assertNull(player.getMatrix());
        }
        player.release();
    }

    @Test
    public void directionalAntiShakeGivesTheDefaultsAngles() throws Exception {
        // gyro mode 5, as 3D videos have: the footage filter's turn comes in
        Work work = work(video("VID_3.mp4", ARObject.CALIBRATE_MODE_DIRECTIONAL), null);
        assertEquals(Work.AntiShakeMode.DIRECTIONAL, work.getAntiShakeMode());
        InstaPlayer player = loaded(work);
        player.initModel(1, new float[] {-100, 0, 0}, new float[] {0, 0}, new float[] {0, 0}, 800);
        player.play(work);
        waitFor("playing", player::isPlaying);
        player.pause();
        player.seek(500);
        frame(player);
        // within the filter's smoothing of the default's angle at the start of the frame's sweep
        assertArrayEquals(new float[] {0, (float) (RATE * (500 - 16.667) / 1000), 0}, player.getMatrix(), 0.02f);
        player.release();
    }

    @Test
    public void directionalAntiShakeFiltersTheGyroUpToItsEnd() throws Exception {
        // the gyro ends at 1990 ms, short of a whole second after its first sample
        Work work = work(video("VID_4.mp4", ARObject.CALIBRATE_MODE_DIRECTIONAL, 198), null);
        InstaPlayer player = loaded(work);
        player.initModel(1, new float[] {-100, 0, 0}, new float[] {0, 0}, new float[] {0, 0}, 800);
        player.play(work);
        waitFor("playing", player::isPlaying);
        player.pause();
        player.seek(900);
        frame(player);
        // the filter's samples (every 15 ms) within 150 ms of the frame's 1897 ms run up to the
        // gyro's end, 1750 to 1990 ms: their mean is 30 ms behind the nearest, 1900 ms
        assertArrayEquals(new float[] {0, (float) (RATE * (900 - 16.667 - 30) / 1000), 0}, player.getMatrix(), 0.02f);
        player.release();
    }

    @Test
    public void inSampleSizeIsTheSmallerRoundedRatio() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = 4000;
        options.outHeight = 3000;
        assertEquals(3, InstaPlayer.calculateInSampleSize(options, 1000, 1000));
        assertEquals(1, InstaPlayer.calculateInSampleSize(options, 4000, 3000));
        // rounded, not floored: 3000/1200 = 2.5 gives 3
        assertEquals(3, InstaPlayer.calculateInSampleSize(options, 1000, 1200));
    }
}
