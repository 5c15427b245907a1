/*
 * Builds the work list from the camera's file listing. searchWorksInternal runs on the manager's
 * background thread and blocks until the camera answers. It then decodes each file's extra
 * metadata, turns ordinary files into single works, and gathers HDR and interval-shooting frames
 * by their group identifier. Each group then becomes one work, except an HDR group without exactly
 * three frames, which is split into single works. Invalid works are dropped, the rest are sorted,
 * and the callback is told.
 */
package com.zaltatix.androidInterface.data;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.onecamera.cameraresponse.FileInfo;
import com.zaltatix.androidInterface.Utils;
import com.zaltatix.androidInterface.camera.Camera;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class CameraManager extends AbstractManager {

    /**
     * Written by the camera callback on another thread and read after the latch opens; the
     * countDown/await pair makes that write visible here.
     */
    private List<FileInfo> files;


    @Override
    void searchWorksInternal(int sortType) {
        cacheWorks.clear();
        files = null;

        final CountDownLatch countDownLatch = new CountDownLatch(1);
        Camera.getInstance().getFileList(new Camera.ListFileCallback() {
            @Override
            public void onSuccess(List<FileInfo> fileList) {
                files = fileList;
                countDownLatch.countDown();
            }

            @Override
            public void onError(int errorCode) {
                // On error files stays null, which the code below turns into an empty list.
                countDownLatch.countDown();
            }
        });

        try {
            // Blocks until one of the two callbacks counts down; tasks queued behind this one on
            // the single executor wait meanwhile.
            countDownLatch.await();
            if (files == null) {
                files = new ArrayList<>();
            }

            // 将HDR和间隔拍摄的文件按组合并
            HashMap<String, Pair<String[], FileInfo>> tempFileMap = new HashMap<>();
            // An empty listing reports success at once, with the cache already cleared and no sort
            // run.
            if (files.size() == 0) {
                if (callback != null) {
                    callback.onFileSearchSuccess();
                }

                return;
            }

            for (FileInfo fileInfo : files) {
                ARObject arObject = ARObject.create(null);
                ExtraMetadata extraMetadata = null;
                try {
                    // A file whose metadata fails to decode leaves extraMetadata null and is
                    // skipped, so it becomes no work at all.
                    extraMetadata = ExtraMetadata.ADAPTER.decode(fileInfo.extraData);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (extraMetadata != null) {
                    ARObject.readFromExtraMetadata(extraMetadata, arObject);
                    if (arObject.getSubMediaType() == ExtraMetadata.SubMediaType.PHOTO_HDR.getValue()
                            || arObject.getSubMediaType() == ExtraMetadata.SubMediaType.PHOTO_INTERVALSHOOTING.getValue()) {

                        // Entries are keyed by group identifier. The first frame seen for a group
                        // finds nothing and starts with a null name array.
                        Pair<String[], FileInfo> fileInfoPair = tempFileMap.get(arObject.getFileGroupIdentify());
                        String[] fileName = null, fileNamePre = null;
                        FileInfo groupFileInfo = null;
                        if (fileInfoPair != null) {
                            fileName = fileInfoPair.first;
                            groupFileInfo = fileInfoPair.second;
                        }

                        fileNamePre = Utils.getFileUrlName(fileInfo.mUrl).split("_");
                        String[] fileGroupFiles = Utils.getFileUrlName(arObject.getFileGroupIdentify()).split("_");

                        // The array this call returns replaces the stored one; empty entries in it
                        // are removed after the loop.
                        fileName = Utils.fillFiles(arObject.getSubMediaType(), fileName, fileInfo.mUrl, fileNamePre, fileGroupFiles, arObject.getFileGroupIndex());

                        // The pair keeps the FileInfo of the frame whose url equals the group
                        // identifier, or carries the earlier one forward. If that frame never
                        // appears, the group has no FileInfo and is dropped below.
                        tempFileMap.put(arObject.getFileGroupIdentify(), Pair.create(fileName,
                                fileInfo.mUrl.equals(arObject.getFileGroupIdentify()) ? fileInfo : groupFileInfo));
                    } else {
                        // Any other decoded file becomes one work, built from the urls Utils
                        // derives from its representative url, each prefixed with the camera
                        // address.
                        Work work = Work.WorkFactory.createWork(appendCameraPre(Utils.getUrlsFromRepresentativeFileUrl(fileInfo.mUrl)), fileInfo.extraData);

                        cacheWorks.add(work);
                    }
                }
            }

            for (Map.Entry<String, Pair<String[], FileInfo>> entry : tempFileMap.entrySet()) {
                Pair<String[], FileInfo> fileInfoPair = entry.getValue();

                // 去除空的文件
                List<String> urls = new ArrayList<>(Arrays.asList(fileInfoPair.first));
                Iterator<String> iterator = urls.iterator();
                while (iterator.hasNext()) {
                    if (TextUtils.isEmpty(iterator.next())) {
                        iterator.remove();
                    }
                }

                if (!urls.isEmpty()) {
                    ARObject arObject = ARObject.create(null);
                    ExtraMetadata extraMetadata = null;
                    try {
                        if (fileInfoPair.second != null) {
                            extraMetadata = ExtraMetadata.ADAPTER.decode(fileInfoPair.second.extraData);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    // A null FileInfo or metadata that fails to decode drops the whole group.
                    if (extraMetadata != null) {
                        ARObject.readFromExtraMetadata(extraMetadata, arObject);
                        // HDR不足3张时按单张处理
                        if (arObject.getSubMediaType() == ExtraMetadata.SubMediaType.PHOTO_HDR.getValue() && urls.size() != 3) {
                            for (String url : urls) {
                                Work work = Work.WorkFactory.createWork(appendCameraPre(new String[]{url}), fileInfoPair.second.extraData);
                                cacheWorks.add(work);
                            }
                        } else {
                            Work work = Work.WorkFactory.createWork(appendCameraPre(urls.toArray(new String[]{})), fileInfoPair.second.extraData);
                            cacheWorks.add(work);
                        }
                    }


                }
            }

            // remove invalid work
            for (int i = cacheWorks.size() - 1; i >= 0; i--) {
                if (!cacheWorks.get(i).isValid()) {
                    Log.i("ldh", "remove work " + cacheWorks.get(i).toString());
                    cacheWorks.remove(i);
                }
            }

            // The sort runs here on the same thread, so the callback below sees the final order.
            sortWorksInternal(sortType);

            for (Work work : cacheWorks) {
                Log.i("ldh", work.toString());
            }

            if (callback != null) {
                callback.onFileSearchSuccess();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prefixes each path with the camera's file address, which has no trailing slash. Paths are
     * therefore expected to start with one.
     */
    private String[] appendCameraPre(String[] urls) {
        String[] cameraUrls = new String[urls.length];
        for (int i = 0; i < urls.length; i++) {
            cameraUrls[i] = Camera.CAMERA_HOST_WIFI_AP + Camera.CAMERA_FILE_PORT + urls[i];
        }

        return cameraUrls;
    }

}
