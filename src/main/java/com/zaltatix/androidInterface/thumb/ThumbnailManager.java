/*
 * Produces panorama thumbnails for a list of works and turns them into OpenGL textures on request.
 * loadThumb replaces the queue and drops any existing textures. A single background thread then
 * takes queued works one at a time. For each work it first has the work write an extra-data
 * thumbnail, then exports that through ExportManager to a 512×256 JPEG, waiting for the export
 * callback before moving on. Both outputs are cached under external storage by a hash of the
 * work's name, so an existing file skips its step. getThumbTextureId returns -1 while a work is
 * queued; otherwise it decodes the finished JPEG into a texture once and reuses that id
 * afterwards.
 */
package com.zaltatix.androidInterface.thumb;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melsatra.extradata.ARObject;
import com.melsatra.insta360.arutils.utils.Md5FileNameGenerator;
import com.melsatra.insta360.export.services.ExportManager;
import com.melsatra.insta360.export.services.OnExportListener;
import com.melsatra.insta360.export.services.Request;
import com.melsatra.insta360.sdk.render.controller.GestureController;
import com.zaltatix.androidInterface.data.Work;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.rajawali3d.math.Matrix4;

/**
 * 相册缩略图管理
 */
public class ThumbnailManager {

    private static final String KEY_METADATA_MAKE = "Make";
    private static final String KEY_METADATA_MODEL = "Model";
    private static final String KEY_METADATA_GPS = "GPS";
    private static final String KEY_METADATA_CREATE_TIME = "CreateTime";

    private static ThumbnailManager instace;
    /**
     * The work the worker is processing. While it is non-null, any further tryLoad task returns at
     * once, so only one work is in progress. It is set under the list lock and cleared in
     * loadStepFinish.
     */
    private Work loadingWork;
    /**
     * Written by the export callbacks and read by the worker after the latch opens; countDown
     * happening before await returns makes the write visible to the worker.
     */
    private boolean mExportSuccess = false;

    /**
     * A single thread, so queued loads never overlap; step 2 blocks it until the export ends.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    private Md5FileNameGenerator md5FileNameGenerator = new Md5FileNameGenerator();
    // The caller's thread and the worker share the queue; the worker's check and take hold its lock.
    private List<Work> loadingWorkList = Collections.synchronizedList(new ArrayList<Work>());
    /**
     * Maps each work to its texture id. Only loadThumb and getThumbTextureId touch it, never the
     * worker, and an entry is added only when a texture was created.
     */
    private HashMap<Work, Integer> textureIdMap = new HashMap<Work, Integer>();
    private ExportManager mExportManager;

    /**
     * Builds the ExportManager from the activity Unity reports at that moment, passing a
     * main-looper Handler, and registers it.
     */
    private ThumbnailManager() {
        Activity currentActivity = UnityPlayer.currentActivity;
        mExportManager = new ExportManager(currentActivity, new Handler(Looper.getMainLooper()));
        mExportManager.register();
    }

    public static ThumbnailManager getInstance() {
        synchronized (ThumbnailManager.class) {
            if (instace == null) {
                instace = new ThumbnailManager();
            }
        }

        return instace;
    }

    public void loadThumb(List<Work> newLoadingWorkList) {
        Log.i("Thumb", "size:" + newLoadingWorkList.size());
        // Clearing does not stop a work the worker has already taken; that work finishes, and
        // loadStepFinish then carries on with the new queue.
        loadingWorkList.clear();
        deleteThumbnails();
        // Filters a copy, which the worker does not change, and then queues it.
        List<Work> works = new ArrayList<Work>(newLoadingWorkList);

        // Walks backwards so that removing index i never shifts an index still to be visited: with
        // 3 works, i goes 2, 1, 0. Bullet-time works and works whose final JPEG is already cached
        // are left out.
        for (int i = works.size() - 1; i >= 0; i--) {
            if (works.get(i).isBulletTime()) {
                Log.i("Thumb remove:", works.get(i).getName());
                works.remove(i);
            } else if (new File(getCacheFileName(works.get(i))).exists()) {
                works.remove(i);
            }
        }
        loadingWorkList.addAll(works);

        tryLoad();
    }

    public int getThumbTextureId(Work work) {
        // A queued work, including the one being processed, keeps its place in the list until it
        // is done, so no texture is made before its JPEG is finished.
        if (loadingWorkList.contains(work)) {
            return -1;
        }

        Integer textureId = textureIdMap.get(work);
        // Creates the texture lazily, and the GL calls need a current GL context on the caller's
        // thread. If the JPEG is missing or cannot be decoded, nothing is stored and -1 comes
        // back, so the next call tries again.
        if (textureId == null || textureId <= 0) {
            createThumbTexture(work);
            textureId = textureIdMap.get(work);
        }
        return textureId != null ? textureId : -1;
    }

    private void tryLoad() {
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (loadingWorkList) {
                    // Both checks and the pick happen under the list lock, so loadThumb's clear
                    // and addAll cannot interleave with them.
                    if (loadingWork != null || loadingWorkList.size() == 0) {
                        return;
                    }

                    // Peeked, not removed: the work stays in the list until loadStepFinish.
                    loadingWork = loadingWorkList.get(0);
                }

                boolean step1Result = loadStep1();
                if (!step1Result) {
                    Log.i("Thumb", "step1 fail:" + loadingWork.getName());
                    loadStepFinish();
                    return;
                }
                Log.i("Thumb", "step1 Success:" + loadingWork.getName());

                boolean step2Result = loadStep2();
                if (!step2Result) {
                    Log.i("Thumb", "step2 fail:" + loadingWork.getName());
                    loadStepFinish();
                    return;
                }
                Log.i("Thumb", "step2 Success:" + loadingWork.getName());

                loadStepFinish();
            }
        });
    }

    /**
     * Asks the work to write its extra thumbnail and, only on success, writes extra data into the
     * same file with ARObject; an existing file counts as success.
     */
    private boolean loadStep1() {
        File thumbCacheFile = new File(getExtraThumbCacheFileName(loadingWork));
        if (thumbCacheFile.exists()) {
            return true;
        }
        boolean loadThumb = loadingWork.loadThumb(thumbCacheFile.getAbsolutePath());
        if (loadThumb) {
            // 写入 ExtraData
            ARObject.write(thumbCacheFile.getAbsolutePath(), loadingWork.getExtraData(), null, null, 3);
        }
        return loadThumb;
    }

    /**
     * Exports the extra thumbnail to the final JPEG, skipping the export if that file already
     * exists. The export runs asynchronously inside ExportManager, so the latch turns it into a
     * blocking call; each of onComplete, onCancel and onError counts it down once.
     */
    private boolean loadStep2() {
        File normalThumbCacheFile = new File(getCacheFileName(loadingWork));
        if (normalThumbCacheFile.exists()) {
            return true;
        }

        final CountDownLatch countDownLatch = new CountDownLatch(1);
        Request request = buildPanoRequest(loadingWork);
        File parentFile = new File(request.getOutput()).getParentFile();
        if (!parentFile.exists()) {
            parentFile.mkdirs();
        }

        mExportManager.enqueue(request, new OnExportListener() {
            @Override
            public void onProgress(String outputPath, int progress) {
            }

            @Override
            public void onFileSizeChanged(String incompleteFilePath, String outputPath, long fileSize) {

            }

            @Override
            public void onComplete(String outputPath) {
                Log.i("Export", "onComplete" + outputPath);
                mExportSuccess = true;
                countDownLatch.countDown();
            }

            @Override
            public void onCancel(String outputPath) {
                Log.i("Export", "onCancel" + outputPath);
                mExportSuccess = false;
                countDownLatch.countDown();
            }

            @Override
            public void onError(String outputPath, int errorCode) {
                Log.i("Export", "onError" + outputPath);
                mExportSuccess = false;
                countDownLatch.countDown();
            }
        });
        // An interrupted wait is treated as a failed export.
        try {
            countDownLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            mExportSuccess = false;
        }
        return mExportSuccess;
    }

    /**
     * Decodes the final JPEG at full size (inSampleSize 1), uploads it as a linear-filtered,
     * edge-clamped RGBA texture and records its id; a work already in the map is left alone.
     */
    private void createThumbTexture(Work work) {
        if (textureIdMap.containsKey(work)) {
            return;
        }

        File normalThumbCacheFile = new File(getCacheFileName(work));
        if (normalThumbCacheFile.exists()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            Bitmap bm = BitmapFactory.decodeFile(normalThumbCacheFile.getAbsolutePath(), options);
            if (bm != null) {
                int[] textures = new int[1];
                GLES20.glGenTextures(1, textures, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MIN_FILTER,GLES20.GL_LINEAR);
                GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MAG_FILTER,GLES20.GL_LINEAR);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_WRAP_S,GLES20.GL_CLAMP_TO_EDGE);
                GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_WRAP_T,GLES20.GL_CLAMP_TO_EDGE);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, bm, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                // GLUtils has already copied the pixels into the texture, so the bitmap can be
                // freed.
                bm.recycle();

                if (textures[0] != -1) {
                    textureIdMap.put(work, textures[0]);
                }
            }
        }
    }

    /**
     * Runs on the worker after either step fails or both succeed. It removes the work and
     * schedules the next one, continuing the chain until the queue is empty.
     */
    private void loadStepFinish() {
        loadingWorkList.remove(loadingWork);
        loadingWork = null;
        tryLoad();
    }

    /**
     * Frees every texture in the map one by one and then empties it; like createThumbTexture, it
     * issues GL calls on the caller's thread.
     */
    private void deleteThumbnails() {
        for (Map.Entry<Work, Integer> entry : textureIdMap.entrySet()) {
            Integer textureId = entry.getValue();
            int[] textureIdArr = new int[]{textureId};
            GLES20.glDeleteTextures(textureIdArr.length, textureIdArr, 0);
        }
        textureIdMap.clear();
    }

    /**
     * Path of the final thumbnail, which loadThumb and step 2 check as the cache; works with the
     * same name share one file.
     */
    private String getCacheFileName(Work work) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Insta360VR/cache/thumb/" + md5FileNameGenerator.generate(work.getName()) + ".jpg";
    }

    /**
     * Path written in step 1 and read as the export input.
     */
    private String getExtraThumbCacheFileName(Work work) {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Insta360VR/cache/extra_thumb/" + md5FileNameGenerator.generate(work.getName()) + ".jpg";
    }

    /**
     * Builds an export request from the extra thumbnail to the final JPEG at 512 by 256. The
     * pre-matrix comes from the work's Euler angles. The post-matrix is the work's gyro matrix
     * when gyro-auto (photos) or anti-shake (other works) is on, and a new Matrix4 otherwise.
     */
    private Request buildPanoRequest(Work work) {
        Request request = new Request(100);
        if (work.isIs3d()) {
            request.setType(113);
        }
        request.setInput(getExtraThumbCacheFileName(work));
        request.setOutput(getCacheFileName(work));
        request.setHeight(256);
        request.setWidth(512);
        request.setForegroundTask(false);
        request.setFragmentFormat(false);
        request.setNotificationTitle("Insta360VR");
        request.setNotificationContent("Exporting");
        request.setColor(0xffffffff);
        request.setFov(100.0);
        request.setDistance(1044.0);
        request.setQuality(100);
        request.setBitrate(0);
        request.setBatchProcesses(true);
        request.setNeedPanoInfo(false);
        request.setMetadata(KEY_METADATA_MAKE, "0");
        request.setMetadata(KEY_METADATA_MODEL, "0");
        request.setMetadata(KEY_METADATA_GPS, null);
        request.setMetadata(KEY_METADATA_CREATE_TIME, "0");
        request.setGyroInputMode(0);
        request.setOffset(work.getOffset());
        request.setPreMatrix(GestureController.getMatrixFromEuler(work.getEuler()));
        if (work.isPhoto()) {
            request.setPostMatrix(work.isGyroAutoEnabled() ? work.getGyroAutoMatrix() : new Matrix4());
        } else {
            request.setPostMatrix(work.isAntiShakeEnabled() ? work.getGyroAutoMatrix() : new Matrix4());
        }
        request.setRmPurple(false);
        request.setWaterProofOptimize(false);
        return request;
    }
}
