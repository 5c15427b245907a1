/*
 * Downloads a file from a URI into a cache directory through FileDownloader and, once the library
 * reports completion, renames it onto the requested target path. Each call to startDownload gets
 * its own event id from a counter. That id is what the caller's OnDownloadListener receives and
 * what stopDownload takes back, and mIdHashMap links it to the library's task id. Progress is
 * forwarded as it arrives. Completion is reported only after the rename: as completed when it
 * succeeds, or as error -3 when it fails. A download error gives -2 and removes the cached file.
 */
package com.zaltatix.androidInterface.download;

import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 下载管理
 */
public class DownloadManager {

    private static final String TAG = "DownloadManager";

    /**
     * Maps each event id to its FileDownloader task id; an entry is added after each start and
     * removed only by stopDownload.
     */
    private HashMap<Integer, Integer> mIdHashMap = new HashMap<>();

    /**
     * Incremented before each use, so the first download gets id 2, the next 3, and so on.
     */
    private AtomicInteger atomicInteger = new AtomicInteger(1);

    private static DownloadManager mInstance;

    private DownloadManager() {

    }

    public static DownloadManager getInstance() {
        if (mInstance == null) {
            mInstance = new DownloadManager();
        }
        return mInstance;
    }

    /**
     * Negative codes handed to OnDownloadListener.error, so they cannot clash with the positive
     * event ids.
     */
    private static final int DOWNLOAD_FILE_EXISTED = -1;
    private static final int DOWNLOAD_FAIL = -2;
    private static final int DOWNLOAD_FAIL_FOR_FILE_RENAME_FAIL = -3;

    public int startDownload(DownloadParams downloadParams, OnDownloadListener listener) {
        File targetFile = new File(downloadParams.mFilePath);
        // An older file at the target is removed first, so the rename at completion moves onto a
        // free path.
        if (targetFile.exists()) {
            targetFile.delete();
        }

        int downloadEventId = atomicInteger.incrementAndGet();
        Log.i(TAG, targetFile.getAbsolutePath());
        // 先下载到缓存目录，完成后再重命名到目标路径
        File cacheFile = new File(downloadParams.mCachePath, targetFile.getName());
        // The library makes up to 3 automatic retries before error is called; the retry callback
        // below only logs.
        int downloadId = FileDownloader.getImpl().create(downloadParams.mUri.toString())
                .setPath(cacheFile.getAbsolutePath()).setAutoRetryTimes(3).setListener(new FileDownloadLargeFileListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                        Log.d(TAG, "pending");
                    }

                    @Override
                    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, long soFarBytes, long totalBytes) {
                        Log.d(TAG, "connected");
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                        Log.d(TAG, "progress, soFarBytes: " + soFarBytes);
                        if (listener != null) {
                            listener.progress(downloadEventId, soFarBytes, totalBytes);
                        }
                    }

                    @Override
                    protected void blockComplete(BaseDownloadTask task) {
                        Log.d(TAG, "blockComplete");
                    }

                    @Override
                    protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final long soFarBytes) {
                        Log.d(TAG, "retry, soFarBytes: " + soFarBytes);
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        Log.d(TAG, "completed");
                        // The rename needs the target's directory to exist, so it is created here
                        // if missing.
                        File parentFile = targetFile.getParentFile();
                        if (!parentFile.exists()) {
                            parentFile.mkdirs();
                        }
                        boolean renameSuccess = cacheFile.renameTo(targetFile);
                        if (listener != null) {
                            if (renameSuccess) {
                                listener.completed(downloadEventId);
                            } else {
                                listener.error(downloadEventId, DOWNLOAD_FAIL_FOR_FILE_RENAME_FAIL);
                            }
                        }
                        Log.e(TAG, "startDownload rename result: " + renameSuccess);
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                        Log.d(TAG, "paused, soFarBytes: " + soFarBytes + ", totalBytes: " + totalBytes);
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        // Reports -2 and removes whatever was written at the cache path.
                        Log.d(TAG, "error");
                        if (listener != null) {
                            listener.error(downloadEventId, DOWNLOAD_FAIL);
                        }
                        if (cacheFile.exists()) {
                            cacheFile.delete();
                        }
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                        Log.d(TAG, "warn");
                    }
                }).start();
        // Stored after start() so stopDownload can later turn the returned event id into the
        // library's task id.
        mIdHashMap.put(downloadEventId, downloadId);
        return downloadEventId;
    }

    /**
     * Pauses the task behind an event id. The mapping is removed, so repeating the call or passing
     * an unknown id does nothing. The paused callback only logs, so the listener hears nothing
     * more for that id.
     */
    public void stopDownload(int downloadEventId) {
        Integer downloadId = mIdHashMap.remove(downloadEventId);
        if (downloadId != null) {
            FileDownloader.getImpl().pause(downloadId.intValue());
        }
    }

    public interface OnDownloadListener {
        void progress(int downloadEventId, long processed, long totalSize);

        void completed(int downloadEventId);

        void error(int downloadEventId, int errCode);
    }
}
