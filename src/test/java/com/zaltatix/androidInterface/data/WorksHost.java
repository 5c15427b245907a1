package com.zaltatix.androidInterface.data;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Looper;

import com.liulishuo.filedownloader.services.FileDownloadService;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.unity3d.player.UnityPlayer;
import com.zaltatix.androidInterface.thumb.ThumbnailManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the hosts for the works tests: Unity's activity, Android's external storage and the start
 * of the services the app asks for, and the main looper the library callbacks arrive on.
 */
class WorksHost {
    /** One storage for the whole run: FileManager keeps the works folder it first sees. */
    private static File storage;
    private final List<ServiceController<?>> services = new ArrayList<>();

    WorksHost() throws Exception {
        if (storage == null) {
            // No "_" in the path: FileManager pairs lens files by splitting the whole path on it.
            storage = Files.createTempDirectory("works").toFile();
            Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(storage)));
        }
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        // Room on that storage, which FileDownloader checks before it writes.
        ShadowStatFs.registerStats(storage, 1 << 20, 1 << 19, 1 << 19);
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
        Field cache = Work.WorkFactory.class.getDeclaredField("mCacheWork");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        Field thumbs = ThumbnailManager.class.getDeclaredField("instace");
        thumbs.setAccessible(true);
        thumbs.set(null, null);
        delete(worksFolder());
        worksFolder().mkdirs();
    }

    static File worksFolder() {
        return new File(storage, "Insta360VR");
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** Runs the main looper, and starts each service the app asked for, until the condition holds. */
    void waitFor(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        Application app = RuntimeEnvironment.getApplication();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (started.getComponent().getClassName().equals(FileDownloadService.SharedMainProcessService.class.getName())) {
                    services.add(Robolectric.buildService(FileDownloadService.SharedMainProcessService.class, started).create().startCommand(0, 1));
                }
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(5);
        }
    }

    /** Stops the services it started, as Android does when the app goes. */
    void close() {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Gyro samples every 10 ms from 0 to ms, level, turning about x at rateX rad/s, 56-byte records. */
    static byte[] gyro(long ms, double rateX) {
        int count = (int) (ms / 10) + 1;
        ByteBuffer buffer = ByteBuffer.allocate(count * 56).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < count; i++) {
            buffer.putLong(i * 10L).putDouble(0).putDouble(0).putDouble(9.81).putDouble(rateX).putDouble(0).putDouble(0);
        }
        return buffer.array();
    }

    /**
     * Writes a media file with extra data as the camera does: blocks of metadata (1), thumbnail
     * (2), gyro (3) and second thumbnail (5), each [data][format 1][type 1][size 4], then
     * [reserve 32][total size 4][version 3][uuid 32].
     */
    static File media(File folder, String name, byte[] content, ExtraMetadata metadata, byte[] gyro, byte[] thumbnail, byte[] thumbnail2) throws Exception {
        File file = new File(folder, name);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(content);
        if (metadata != null) {
            int start = out.size();
            byte[][] blocks = {null, ExtraMetadata.ADAPTER.encode(metadata), thumbnail, gyro, null, thumbnail2};
            for (int type = 1; type < blocks.length; type++) {
                if (blocks[type] != null) {
                    out.write(blocks[type]);
                    out.write(ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN).put((byte) 1).put((byte) type).putInt(blocks[type].length).array());
                }
            }
            out.write(new byte[32]);
            out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(out.size() - start + 72).put((byte) 3).array());
            out.write("8db42d694ccc418790edff439fe026bf".getBytes("US-ASCII"));
        }
        Files.write(file.toPath(), out.toByteArray());
        return file;
    }

    /**
     * The GL driver: texture names in turn, and the size of the picture each one holds. Each thread
     * has its own binding, as each GL thread has its own context.
     */
    @Implements(GLES20.class)
    public static class ShadowGL {
        static final Map<Integer, int[]> sizes = new ConcurrentHashMap<>();
        static final AtomicInteger next = new AtomicInteger();
        static final ThreadLocal<Integer> bound = ThreadLocal.withInitial(() -> 0);

        @Implementation
        protected static void glGenTextures(int n, int[] textures, int offset) {
            for (int i = 0; i < n; i++) {
                textures[offset + i] = next.incrementAndGet();
            }
        }

        @Implementation
        protected static void glBindTexture(int target, int texture) {
            bound.set(texture);
        }
    }

    @Implements(GLUtils.class)
    public static class ShadowGLUtils {
        @Implementation
        protected static void texImage2D(int target, int level, int format, Bitmap bitmap, int border) {
            ShadowGL.sizes.put(ShadowGL.bound.get(), new int[]{bitmap.getWidth(), bitmap.getHeight()});
        }
    }
}
