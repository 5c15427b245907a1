/*
 * Carries a download's source URI, its final file path and the directory DownloadManager downloads
 * into first, where the cached file takes the target's name.
 */
package com.zaltatix.androidInterface.download;

import android.net.Uri;

/**
 * 下载的参数
 */
public class DownloadParams {
    public Uri mUri;
    public String mFilePath; // 原文件的保存路径
    public String mCachePath; // 原文件保存在缓存时的路径

    @Override
    public String toString() {
        return "DownloadParams{" +
                "mUri=" + mUri +
                ", mFilePath='" + mFilePath + '\'' +
                ", mCachePath='" + mCachePath + '\'' +
                '}';
    }
}
