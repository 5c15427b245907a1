/*
 * Routes each request to the file or camera manager chosen by isFileMode, and keeps a
 * one-at-a-time download queue. It registers itself as the callback of both managers. Callers poll
 * isDataUpdate, which turns true once a search or sort finishes and is reset by each new search,
 * sort or page read. Downloads move from downloadList into downloadingWork, and the shared
 * listener advances the queue when one ends.
 */
package com.zaltatix.androidInterface.data;

import android.util.Log;

import com.zaltatix.androidInterface.thumb.ThumbnailManager;
import com.liulishuo.filedownloader.FileDownloader;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class DataCenter implements AbstractManager.OnManagerCallback {

    /**
     * Volatile because it is set from the managers' background thread and read from the caller's
     * thread.
     */
    private volatile boolean dataUpdated = false;
    private CameraManager cameraManager;
    private FileManager fileManager;

    private List<Work> downloadList = new ArrayList<>();
    private Work downloadingWork = null;
    /**
     * Success and failure are handled alike: the current work is released and the next one
     * started, so a failed work is not retried.
     */
    private Work.IDownloadListener listener = new Work.IDownloadListener() {
        @Override
        public void onSuccess() {
            downloadingWork = null;
            downloadNext();
        }

        @Override
        public void onFail() {
            downloadingWork = null;
            downloadNext();
        }
    };

    public DataCenter() {
        Log.i("ldh","setup file downloader UnityPlayer currentActivity");
        // UnityPlayer.currentActivity must be set before construction, or this line throws
        // NullPointerException.
        FileDownloader.setup(UnityPlayer.currentActivity.getApplicationContext());
        cameraManager = new CameraManager();
        fileManager = new FileManager();
        fileManager.setManagerCallback(this);
        cameraManager.setManagerCallback(this);
    }


    public void searchWorks(boolean isFileMode, int sortType) {
        dataUpdated = false;
        getManager(isFileMode).searchWorks(sortType);
    }

    public void sortWorks(boolean isFileMode, int sortType) {
        dataUpdated = false;
        getManager(isFileMode).sortWorks(sortType);
    }

    public List<Work> getWorksWithPage(boolean isFileMode, int currentPage) {
        // Reading a page clears the flag, so a later poll returns true only after a new search or
        // sort completes.
        dataUpdated = false;

        List<Work> works = getManager(isFileMode).getWorksWithPage(currentPage);
        // Thumbnails are requested only for the works on this page.
        ThumbnailManager.getInstance().loadThumb(works);

        return works;
    }

    public boolean isDataUpdate() {
        return dataUpdated;
    }

    public int getTotalPage(boolean isFileMode) {
        return getManager(isFileMode).getTotalPage();
    }

    public Work getNextWork(boolean isFileMode, Work work) {
        return getManager(isFileMode).getNextWork(work);
    }

    public Work getPreWork(boolean isFileMode, Work work) {
        return getManager(isFileMode).getPreWork(work);
    }

    private AbstractManager getManager(boolean fileMode) {
        return fileMode ? fileManager : cameraManager;
    }

    @Override
    public void onFileSearchSuccess() {
        dataUpdated = true;
    }

    @Override
    public void onFileSortSuccess() {
        dataUpdated = true;
    }

    /**
     * Stops the current download but keeps it as downloadingWork. downloadNext therefore starts
     * nothing else until resumeDownload restarts it or stopDownload releases it.
     */
    public void pauseDownloadAll(){
        if(downloadingWork != null){
            downloadingWork.stopDownload();
        }
    }

    public void resumeDownload(){
        if(downloadingWork != null) {
            downloadingWork.startDownload(listener);
        }
    }

    public void startDownload(Work work) {
        Log.i("DataCenter", "startDownload" + work.getUrl1());
        // A work already queued is not added twice, but downloadNext is still called.
        if (!downloadList.contains(work)) {
            downloadList.add(work);
            work.setWaitDownload(true);
        }
        downloadNext();
    }

    public void stopDownload(Work work) {
        Log.i("DataCenter", "stopDownload" + work.getUrl1());

        if (work == downloadingWork) {
            downloadList.remove(downloadingWork);
            downloadingWork.stopDownload();
            downloadingWork.setWaitDownload(false);
            downloadingWork = null;
        } else {
            work.stopDownload();
            work.setWaitDownload(false);
            downloadList.remove(work);
        }

        // 暂停后马上下一个
        downloadNext();
    }

    /**
     * Does nothing while a download is active. Otherwise it moves the head of the queue into
     * downloadingWork and clears its waiting mark before starting it.
     */
    private void downloadNext() {
        Log.i("DataCenter", "downloadNext");

        if (downloadingWork == null) {
            if (!downloadList.isEmpty()) {
                downloadingWork = downloadList.get(0);
                downloadList.remove(downloadingWork);
                downloadingWork.setWaitDownload(false);
                downloadingWork.startDownload(listener);

                Log.i("DataCenter", "downloadNext:" + downloadingWork.getUrl1());
            }
        }
    }
}
