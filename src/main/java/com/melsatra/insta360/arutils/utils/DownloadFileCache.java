/*
 * Lazily created singleton that maps each URL to a file in the external cache directory and
 * downloads it only when that file is absent. Every file name ends with the instance's
 * creationTime, so files written by an earlier instance are never matched again. download records
 * each URL it fetches, and destroy deletes the files of those URLs. downloadAndCallback runs
 * download on one background thread, so queued downloads run one after another.
 */
package com.melsatra.insta360.arutils.utils;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载文件到缓存目录中<br>
 * 只是单纯的存储文件，没有做版本校验
 */
public class DownloadFileCache {

    /**
     * Single thread, so asynchronous downloads run strictly in submission order.
     */
    private static final ExecutorService downloadExecutor = Executors.newSingleThreadExecutor();

    // 使用双重校验法单例
    private static DownloadFileCache instance = null;

    /**
     * Set by the first createTempFile call with a usable context. destroy relies on this when it
     * passes a null context.
     */
    private File cacheDir = null;
    private final long creationTime;
    private final FileDownloader fileDownloader;
    private final Md5FileNameGenerator fileNameGenerator;
    /**
     * Holds each URL once; destroy deletes only files for URLs listed here.
     */
    private final List<String> downloadedUrls;

    private DownloadFileCache() {
        this.creationTime = System.currentTimeMillis();
        this.fileDownloader = new FileDownloader();
        this.fileNameGenerator = new Md5FileNameGenerator();
        this.downloadedUrls = new ArrayList<>();
    }

    public static DownloadFileCache getInstance() {
        if (instance == null) {
            synchronized (DownloadFileCache.class) {
                if (instance == null) {
                    instance = new DownloadFileCache();
                }
            }
        }
        return instance;
    }

    /**
     * 将文件下载到{@link #cacheDir}目录中，如果文件已存在则不会再进行重复的下载
     *
     * @param context 如果{@link #cacheDir}为空，则会通过context进行初始化
     * @param url     要下载的url
     * @return 返回该url对应的本地文件所包装的{@link File}。无论该文件是否存在，都会返回该{@link File}实例，除非无法为{@link #cacheDir}初始化
     */
    public File download(Context context, String url) {
        File file = createTempFile(context, url);

        if (file != null) {
            if (!file.exists()) {
                if (!downloadedUrls.contains(url)) {
                    downloadedUrls.add(url);
                }
                // The URL is recorded before the download runs, and whatever FileDownloader
                // returns is passed back.
                return fileDownloader.download(context, url, file);
            }
        }
        // An existing file is returned without downloading; null means cacheDir could not be set.
        return file;
    }

    /**
     * 为该url创建对应的本地文件，如果{@link #cacheDir}为空，则会通过context进行初始化
     *
     * @param context 用于{@link #cacheDir}为空时初始化该字段
     * @param url     要映射的url
     * @return 该url对应的本地文件；无法初始化{@link #cacheDir}时返回null
     */
    public File createTempFile(Context context, String url) {
        // 将url转换为文件名
        String fileName = fileNameGenerator.generate(url);
        // 如果cacheDir为空则获取一个
        if (cacheDir == null) {
            // Context is needed only until cacheDir is set.
            if (context == null) {
                return null; // something was wrong
            }
            cacheDir = context.getExternalCacheDir();
            if (cacheDir == null) {
                return null;
            }
        }
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // 通过文件名创建文件
        return new File(cacheDir, fileName + "_" + creationTime);
    }

    /**
     * 异步下载并回调
     *
     * @param url      要下载的文件的url
     * @param callback 回调对象
     */
    public void downloadAndCallback(final Context context, final String url, final ACallback callback) {
        downloadExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Insta360Log.i("download","downloadFileOnThread...................." + Thread.currentThread().getName());
                download(context, url);
                if (callback != null) {
                    callback.callback();
                }
            }
        });
    }

    /**
     * 删除下载过的文件
     */
    public void destroy() {
        if (cacheDir == null) {
            return;
        }
        // Iterates over a copy of the URL list.
        List<String> urls = new ArrayList<>();
        urls.addAll(downloadedUrls);
        for (String url : urls) {
            // A null context works here because cacheDir was checked to be non-null above.
            File file = createTempFile(null, url);
            if (file != null && file.exists()) {
                file.delete();
            }
        }
        downloadedUrls.clear();
    }
}
