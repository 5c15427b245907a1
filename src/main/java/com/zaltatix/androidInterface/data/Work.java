package com.zaltatix.androidInterface.data;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.Euler;
import com.melsatra.extradata.Gyro;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.source.VideoSource;
import com.melsatra.insta360.sdk.render.controller.gyro.BiImageGyroController;
import com.melsatra.insta360.sdk.render.controller.gyro.CImageGyroController;
import com.zaltatix.androidInterface.Utils;
import com.zaltatix.androidInterface.camera.Camera;
import com.zaltatix.androidInterface.download.DownloadManager;
import com.zaltatix.androidInterface.download.DownloadParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import okio.ByteString;

import org.rajawali3d.math.Matrix4;

public class Work {
    /**
     * Ids returned by DownloadManager for the two parts; 0 means no download to cancel, which is
     * set when a part is already on disk and after stopDownload.
     */
    int downloadId1;
    int downloadId2;
    /**
     * Cleared by stopDownload so that download callbacks arriving afterwards return early;
     * volatile so those callback threads see the change.
     */
    volatile boolean isDownloading = false;
    private boolean isLocal;
    private String name;
    private String nameDisplay;
    private String url1;
    private String url2;
    private boolean isValid;
    private int height;
    private int width;
    private long duration;
    private long lastModify;
    private boolean is3d;
    private Matrix4 mGyroMatrix;
    private ARObject arObject;
    /**
     * Holds 0 to 100 while a download runs, or one of the negative codes below; for a dual item it
     * mixes the two part percentages.
     */
    volatile int downloadProgress = -1;
    /**
     * Per-part percentages; a part counts as 100 once it has finished or was found already on
     * disk.
     */
    int downloadProgress1 = -1;
    int downloadProgress2 = -1;
    private boolean isWaitingDownload = false;
    private IDownloadListener downloadListener;
    /**
     * All state codes are negative, so "downloadProgress < 0" means no download percentage is
     * being tracked.
     */
    private static final int NOT_DOWNLOAD = -1;
    private static final int HAS_DOWNLOAD = -2;
    private static final int ERROR_DOWNLOAD = -3;
    byte[] thumb1 = null;
    byte[] thumb2 = null;

    private Work(String url1, String url2, boolean isLocal, byte[] bytes) {
        this.isLocal = isLocal;
        this.url1 = url1;
        this.url2 = url2;
        arObject = ARObject.create(url1);
        int pos = url1.lastIndexOf("/");
        name = url1.substring(pos == -1 ? 0 : pos + 1, url1.lastIndexOf("."));
        nameDisplay = url1.substring(pos != -1 ? pos + 1 : 0);
        // Parses metadata synchronously, from the given bytes or, when they are null, from the
        // source itself.
        loadMetaData(bytes);
        // A local item is the file itself and counts as downloaded. A remote item counts as
        // downloaded only when the copy of url1 exists, plus the copy of url2 for a dual item.
        if (isLocal) {
            downloadProgress = HAS_DOWNLOAD;
        } else {
            File file = new File(getLocalUrl(url1));
            File file2 = null;
            if (isDual()) {
                file2 = new File(getLocalUrl(url2));
            }
            if (file.exists()) {
                if(file2 != null && file2.exists()){
                    downloadProgress = HAS_DOWNLOAD;
                }else if(file2 == null){
                    downloadProgress = HAS_DOWNLOAD;
                }else{
                    downloadProgress = NOT_DOWNLOAD;
                }
            } else {
                downloadProgress = NOT_DOWNLOAD;
            }
        }
    }

    /**
     * Unlike the constructor, a missing part only resets a negative state to NOT_DOWNLOAD, so a
     * running percentage survives. Examples: with 40 and url1's copy missing, it stays 40;
     * ERROR_DOWNLOAD becomes NOT_DOWNLOAD; HAS_DOWNLOAD becomes NOT_DOWNLOAD if a copy was
     * deleted.
     */
    public void refreshDownload() {
        if (isLocal) {
            return;
        }
        File file = new File(getLocalUrl(url1));
        File file2 = null;
        if (isDual()) {
            file2 = new File(getLocalUrl(url2));
        }
        if (file.exists()) {
            if(file2 != null && file2.exists()){
                downloadProgress = HAS_DOWNLOAD;
            }else if(file2 != null ) {
                if (downloadProgress < 0) {
                    downloadProgress = NOT_DOWNLOAD;
                }
            }else{
                downloadProgress = HAS_DOWNLOAD;
            }
        } else {
            if (downloadProgress < 0) {
                downloadProgress = NOT_DOWNLOAD;
            }
        }
    }

    /**
     * The cache is keyed by url1 alone, so for a cached entry the url2 and bytes passed to later
     * calls are ignored.
     */
    static class WorkFactory {
        private static HashMap<String, Work> mCacheWork = new HashMap<>();

        public static Work createWork(String url1, String url2, byte[] bytes) {
            if (mCacheWork.containsKey(url1)) {
                Work work = mCacheWork.get(url1);
                work.refreshDownload();
                return work;
            }
            Work work = new Work(url1, url2, !url1.startsWith("http://"), bytes);
            mCacheWork.put(url1, work);
            return work;
        }

        /**
         * Passes null bytes, so the constructor parses metadata from the source itself.
         */
        public static Work createWork(String url1, String url2) {
            if (url1.startsWith("http://")) {
                return createWork(url1, url2, null);
            } else {
                return createWork(url1, url2, null);
            }
        }

        /**
         * A two-element array gives a dual item; any other non-empty length uses only path[0].
         */
        public static Work createWork(String[] path, byte[] bytes) {
            if (path == null || path.length == 0) {
                return null;
            }
            if (path.length == 2) {
                return createWork(path[0], path[1], bytes);
            } else {
                return createWork(path[0], null, bytes);
            }
        }
    }

    /**
     * A null or empty url2 means a single-file item.
     */
    public boolean isDual() {
        return !TextUtils.isEmpty(url2);
    }

    public boolean isValid() {
        return isValid;
    }

    /**
     * The first call can block, because for a remote photo getGyroAutoMatrix waits on the camera.
     */
    public Matrix4 getImageMatrix() {
        if (mGyroMatrix == null) {
            mGyroMatrix = getGyroAutoMatrix();
        }
        return mGyroMatrix;
    }

    public boolean isLocal() {
        return isLocal;
    }

    /**
     * Decided by extension alone, ignoring case; every other extension counts as video.
     */
    public boolean isPhoto() {
        String url = url1.toLowerCase();
        return url.endsWith(".jpg") || url.endsWith(".jpeg") || url.endsWith(".insp");
    }

    /**
     * Strips the camera's file address, so the camera calls get only the path on the camera.
     */
    private String getCameraUrl() {
        // Example of the result, not addressed to the camera: a URL made of the host and port
        // followed by "/DCIM/A.insp" becomes "/DCIM/A.insp".
        return url1.replace(Camera.CAMERA_HOST_WIFI_AP + Camera.CAMERA_FILE_PORT, "");
    }

    public String getName() {
        return name;
    }

    public String getNameDisplay(){
        return nameDisplay;
    }

    public String getUrl1() {
        return url1;
    }

    /**
     * Prefers the downloaded copy when it exists, and otherwise streams from the remote URL.
     */
    public String getPlayUrl1() {
        if (isLocal) {
            return url1;
        } else {
            File file = new File(getLocalUrl(url1));
            if (file.exists()) {
                return file.getAbsolutePath();
            } else {
                return url1;
            }
        }
    }

    public String getPlayUrl2() {
        if (isLocal) {
            return url2;
        } else {
            if (isDual()) {
                File file = new File(getLocalUrl(url2));
                if (file.exists()) {
                    return file.getAbsolutePath();
                } else {
                    return url2;
                }
            } else {
                return url2;
            }
        }
    }

    public String getUrl2() {
        return url2;
    }

    /**
     * A value of 0 means not known yet, so the metadata is tried first and then the video source
     * for local videos. A remote item with no duration in its metadata stays 0 and is looked up
     * again on each call.
     */
    public long getDuration() {
        if (duration == 0) {
            duration = arObject.getTotalTime();
            if (duration == 0 && isLocal && !isPhoto()) {
                duration = ((VideoSource) SourceFactory.create(url1)).getDuration();
            }
        }
        return duration;
    }

    /**
     * The metadata dimension array is read as [width, height]; only local items fall back to
     * opening the source when it gives 0.
     */
    public int getWidth() {
        if (width == 0) {
            if (arObject.getDimension() != null && arObject.getDimension().length > 0) {
                width = arObject.getDimension()[0];
            }
            if (width == 0 && isLocal) {
                width = SourceFactory.create(url1).getWidth();
            }
        }
        return width;
    }

    public int getHeight() {
        if (height == 0) {
            if (arObject.getDimension() != null && arObject.getDimension().length > 1) {
                height = arObject.getDimension()[1];
            }
            if (height == 0 && isLocal) {
                height = SourceFactory.create(url1).getHeight();
            }
        }
        return height;
    }

    public String getOffset() {
        return arObject.getOffset();
    }

    public Euler getEuler() {
        return arObject.getEuler();
    }

    public boolean isBulletTime() {
        return arObject.getSubMediaType() == ExtraMetadata.SubMediaType.VIDEO_BULLETTIME.getValue();
    }

    /**
     * Recomputed from metadata on every call; the field only keeps the last answer.
     */
    public boolean isIs3d() {
        is3d = arObject.getEVOStatusMode() == ExtraMetadata.EvoStatusMode.DEGREE180;
        return is3d;
    }

    public boolean isGyroAutoEnabled() {
        return isPhoto() && arObject.isGyroEnabled();
    }

    /**
     * NONO is the mode that means no stabilization.
     */
    public boolean isAntiShakeEnabled() {
        return !isPhoto() && getAntiShakeMode() != AntiShakeMode.NONO;
    }

    public enum AntiShakeMode {
        NONO,
        BULLETTIME,
        DIRECTIONAL,
        DEFAULT
    }

    /**
     * Bullet time is checked first and overrides the stored code. Code 1 means none, 2 means
     * default and 5 means directional; any other code falls back to the 3D status, so a 180-degree
     * item gets directional and the rest get default.
     */
    public AntiShakeMode getAntiShakeMode() {
        if (isPhoto()) return AntiShakeMode.NONO;
        if (isBulletTime()) {
            return AntiShakeMode.BULLETTIME;
        } else {
            // raw video gyro mode codes stored in the file metadata
            int mode = arObject.getVideoGyroMode();
            switch (mode) {
                case 1:
                    return AntiShakeMode.NONO;
                case 2:
                    return AntiShakeMode.DEFAULT;
                case 5:
                    return AntiShakeMode.DIRECTIONAL;
                default:
                    return isIs3d() ? AntiShakeMode.DIRECTIONAL : AntiShakeMode.DEFAULT;
            }
        }
    }

    /**
     * Returns the identity matrix for a 3D photo, for a video without gyro data, and for a 3D
     * video. A local photo computes the rotation from its file. A remote photo fetches gyro bytes
     * from the camera and blocks the caller until either callback counts down the latch. An error
     * or an interrupt leaves the field null, so the next call tries again.
     */
    public Matrix4 getGyroAutoMatrix() {
        if (mGyroMatrix == null) {
            if (isPhoto()) {
                if (isIs3d()) {
                    mGyroMatrix = new Matrix4();
                } else if (isLocal) {
                    mGyroMatrix = new BiImageGyroController(url1).getGyroQuaternion().toRotationMatrix();
                } else {
                    final CountDownLatch countDownLatch = new CountDownLatch(1);
                    Camera.getInstance().getFileGyroData(0, 0, getCameraUrl(), new Camera.GetGyroDataCallback() {
                        @Override
                        public void onSuccess(byte[] data) {
                            ByteString bytes = ByteString.of(data, 0, data.length);
                            // Runs on the callback's thread; the field write is seen by the
                            // waiting caller after countDown releases await.
                            mGyroMatrix = new BiImageGyroController(url1, bytes, arObject.getFirstFrameTimestamp(), arObject.getVideoGyroDataType()).getGyroQuaternion().toRotationMatrix();
                            countDownLatch.countDown();
                        }

                        @Override
                        public void onError(int error) {
                            mGyroMatrix = null;
                            countDownLatch.countDown();
                        }
                    });
                    try {
                        countDownLatch.await();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (arObject.getGyro() == null) {
                    mGyroMatrix = new Matrix4();
                } else {
                    if (isIs3d()) {
                        mGyroMatrix = new Matrix4();
                    } else {
                        mGyroMatrix = new CImageGyroController(arObject.getGyro().getGyro(), Gyro.GyroType.ONEX).getGyroQuaternion().toRotationMatrix();
                    }
                }
            }
        }
        return mGyroMatrix;
    }

    /**
     * Serializes the parsed metadata back into the protobuf form that loadMetaData decodes;
     * returns null when the item has none.
     */
    public byte[] getExtraData() {
        if (arObject.hasExtraMetaData()) {
            return ExtraMetadata.ADAPTER.encode(ARObject.bundleToExtraMetadata(arObject));
        }
        return null;
    }

    /**
     * Tries the time encoded in the file name first, then the metadata creation time, then, for
     * local items only, the file's modification time. A result of 0 or less is treated as unknown
     * and recomputed on the next call.
     */
    public long getLastModify() {
        if (lastModify <= 0) {
            lastModify = Utils.getTimeFromName(url1);
            if(lastModify <= 0) {
                lastModify = arObject.getCreationTime();
                if (lastModify <= 0 && isLocal) {
                    lastModify = new File(url1).lastModified();
                }
            }
        }
        return lastModify;
    }

    public boolean isTimeLapse() {
        return arObject.getSubMediaType() == ExtraMetadata.SubMediaType.VIDEO_TIMELAPSE.getValue();
    }

    /**
     * Calls the lazy getters, so the first call may parse or open the media source.
     */
    @Override
    public String toString() {
        return getUrl1() + "," + getUrl2() + "," + getHeight() + "," + getWidth() + "," + getDuration() + "," + getLastModify() + ","
                + getOffset() + "," + isIs3d();
    }

    /**
     * A decode failure is only logged, and isValid is set true whether or not decoding succeeded.
     */
    private void loadMetaData(byte[] bytes) {
        if (bytes != null) {
            try {
                ExtraMetadata extraMetadata = ExtraMetadata.ADAPTER.decode(bytes);
                ARObject.readFromExtraMetadata(extraMetadata, arObject);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            arObject.syncParse();
        }
        isValid = true;
    }

    /**
     * A local photo needs nothing here; a local video parses gyro data from its file. A remote
     * item asks the camera for gyro data from 0 to its duration and blocks until a callback fires.
     * On error the gyro data is left as it was.
     */
    public void loadGyroData() {
        if (isLocal) {
            if (!isPhoto()) {
                arObject.syncParseVideoGyroData();
            }
        } else {
            final CountDownLatch latch = new CountDownLatch(1);
            Camera.getInstance().getFileGyroData(0, getDuration(), getCameraUrl(), new Camera.GetGyroDataCallback() {
                @Override
                public void onSuccess(byte[] data) {
                    arObject.setVideoGyroData(ByteString.of(data));
                    Log.i("ldh","load gyro success:"+data.length);
                    latch.countDown();
                }

                @Override
                public void onError(int error) {
                    latch.countDown();
                }
            });
            try {
                latch.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Gets the main thumbnail, and for a dual video also the second one, either from local
     * metadata or from the camera while blocking. It then writes them to thumbPath. Returns true
     * when a file was written or already existed, and false when no main thumbnail was obtained or
     * writing failed.
     */
    public boolean loadThumb(String thumbPath) {
        try{
            if(isLocal) {
                ByteString thumbData1 = arObject.syncParseThumbnailData();
                if (thumbData1 != null) {
                    thumb1 = thumbData1.toByteArray();
                }
                // The parsed thumbnail buffer is released once copied, so it is not held by the
                // ARObject.
                arObject.releaseThumbnailData();
            }else{
                final CountDownLatch countDownLatch = new CountDownLatch(1);
                Camera.getInstance().getFileExtraThumb(getCameraUrl(), false, new Camera.GetThumbDataCallback() {
                    @Override
                    public void onSuccess(byte[] data) {
                        thumb1 = data;
                        countDownLatch.countDown();
                    }

                    @Override
                    public void onError(int error) {
                        countDownLatch.countDown();
                    }
                });
                countDownLatch.await();
            }
            // Only dual videos get a second thumbnail; a dual photo is written from the main one
            // alone.
            if(!isPhoto()) {
                if (isDual()) {
                    if(isLocal) {
                        ByteString thumbData2 = arObject.syncParseExtThumbnailData();
                        if (thumbData2 != null) {
                            thumb2 = thumbData2.toByteArray();
                        }
                        arObject.releaseExtThumbnailData();
                    }else{
                        final CountDownLatch countDownLatch = new CountDownLatch(1);
                        Camera.getInstance().getFileExtraThumb(getCameraUrl(), true, new Camera.GetThumbDataCallback() {
                            @Override
                            public void onSuccess(byte[] data) {
                                thumb2 = data;
                                countDownLatch.countDown();
                            }

                            @Override
                            public void onError(int error) {
                                countDownLatch.countDown();
                            }
                        });
                        countDownLatch.await();
                    }
                }
            }
            // Both the main and the second thumbnail buffers are cleared on every path below, so a
            // repeated call fetches them again.
            if (thumb1 != null) {
                Bitmap bitmap = Utils.createBitmapFromH264Frame(thumb1);
                FileOutputStream fos = null;
                File file = new File(thumbPath);
                // If the bytes do not decode to a bitmap, they are saved to thumbPath unchanged
                // and the method still returns true.
                if(bitmap == null){
                    Utils.saveToFile(file,thumb1);
                    thumb1 = null;
                }else {
                    thumb1 = null;
                    try {
                        // An existing thumbnail file is kept as it is and counts as success.
                        if(file.exists()){
                            return true;
                        }else {
                            File dir = file.getParentFile();
                            // mkdirs returns false when the folder already exists, so the log line
                            // appears only when both the folder and the file were newly created.
                            boolean mkdir = dir.mkdirs();
                            boolean fileCreate = file.createNewFile();
                            if(mkdir && fileCreate){
                                Log.i("Thumb","create thumb file success");
                            }
                            fos = new FileOutputStream(file);
                            Bitmap outputBitmap = bitmap;
                            // With a decodable second thumbnail, the saved image is the two
                            // bitmaps stitched together; otherwise only the main bitmap is saved.
                            if (thumb2 != null) {
                                Bitmap bitmap2 = Utils.createBitmapFromH264Frame(thumb2);
                                if (bitmap2 != null) {
                                    outputBitmap = Utils.stitchBitmap(bitmap, bitmap2);
                                    bitmap2.recycle();
                                }
                                thumb2 = null;
                            }
                            // The image is saved as JPEG at quality 100.
                            outputBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                            fos.flush();
                            bitmap.recycle();
                            outputBitmap.recycle();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                return true;
            }else{
                return false;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    public String getLocalUrl(String url) {
        int pos = url1.lastIndexOf("/");
        pos = pos == -1 ? 0 : pos + 1;
        String newUrl = url.substring(pos);
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Insta360VR/" + newUrl;
    }

    /**
     * Same mapping under the cache subfolder; startDownload uses only this path's parent folder,
     * as the download cache directory.
     */
    private String getCacheUrl(String url) {
        int pos = url1.lastIndexOf("/");
        pos = pos == -1 ? 0 : pos + 1;
        String newUrl = url.substring(pos);
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Insta360VR/cache/" + newUrl;
    }

    public boolean isWaitingDownload() {
        return isWaitingDownload;
    }

    public void setWaitDownload(boolean waiting) {
        isWaitingDownload = waiting;
    }

    public int getDownloadProgress() {
        return downloadProgress;
    }

    public interface IDownloadListener {
        void onSuccess();

        void onFail();
    }

    /**
     * Runs on a new thread, and the listener is called from download callbacks. Only a
     * NOT_DOWNLOAD state (or an error, reset first) starts anything. A work already on disk
     * reports success at once; a download already running reports to the latest listener. Every
     * report comes on the main thread, as the download callbacks do.
     */
    public void startDownload(IDownloadListener listener) {
        isDownloading = true;
        downloadListener = listener;
        new Thread(() -> {
            refreshDownload();
            if (downloadProgress == HAS_DOWNLOAD) {
                new Handler(Looper.getMainLooper()).post(listener::onSuccess);
                return;
            }
            if (downloadProgress == ERROR_DOWNLOAD) {
                downloadProgress = NOT_DOWNLOAD;
            }
            // Only a NOT_DOWNLOAD state starts downloads; the two part percentages restart from 0.
            if(downloadProgress == NOT_DOWNLOAD) {
                downloadProgress1 = 0;
                downloadProgress2 = 0;
                // A part already on disk counts as 100 and keeps id 0, so stopDownload does not
                // try to cancel it.
                boolean onDisk1 = new File(getLocalUrl(url1)).exists();
                boolean onDisk2 = true;
                if (onDisk1) {
                    //already downloaded
                    downloadId1 = 0;
                    downloadProgress1 = 100;
                } else {
                    downloadId1 = startDownload(url1, new DownloadManager.OnDownloadListener() {
                        @Override
                        public void progress(int downloadId, long finished, long total) {
                            if(!isDownloading) return;
                            if (downloadProgress == ERROR_DOWNLOAD){
                                return;
                            }
                            // Example: 512 of 2048 bytes gives 25. For a dual item, 25 and 60
                            // combine to 25/2 + 60/2 = 12 + 30 = 42 in integer division.
                            downloadProgress1 = (int) (finished * 100 / total);
                            if(isDual()){
                                downloadProgress = downloadProgress1/2 + downloadProgress2/2;
                            }else {
                                downloadProgress = downloadProgress1;
                            }
                        }

                        @Override
                        public void completed(int downloadId) {
                            if(!isDownloading) return;
                            if (downloadProgress == ERROR_DOWNLOAD) {
                                downloadListener.onFail();
                                return;
                            }
                            downloadProgress1 = 100;
                            if(isDual()){
                                // A dual item reports success only once the other part has also
                                // reached 100, so whichever part finishes last reports.
                                if(downloadProgress2 == 100){
                                    downloadProgress = HAS_DOWNLOAD;
                                    downloadListener.onSuccess();
                                }
                            }else{
                                downloadProgress = HAS_DOWNLOAD;
                                downloadListener.onSuccess();
                            }
                        }

                        @Override
                        public void error(int downloadId, int error) {
                            if(!isDownloading) return;
                            // Marks the whole download failed, so later progress callbacks from
                            // either part are ignored, and cancels the other part.
                            downloadProgress1 = ERROR_DOWNLOAD;
                            downloadProgress = ERROR_DOWNLOAD;
                            if (isDual()) {
                                DownloadManager.getInstance().stopDownload(downloadId2);
                            }
                            downloadListener.onFail();
                        }
                    });
                    // stopDownload may have run while the download was being started, before
                    // downloadId1 was set, so the flag is checked again to cancel the new id.
                    if (!isDownloading) {
                        DownloadManager.getInstance().stopDownload(downloadId1);
                    }
                }

                if (isDual()) {
                    onDisk2 = new File(getLocalUrl(url2)).exists();
                    if (onDisk2) {
                        downloadProgress2 = 100;
                    } else {
                        downloadId2 = startDownload(url2, new DownloadManager.OnDownloadListener() {
                            @Override
                            public void progress(int downloadId, long finished, long total) {
                                if(!isDownloading) return;
                                if (downloadProgress == ERROR_DOWNLOAD) {
                                    return;
                                }

                                // The two parts are mixed without checking isDual because this
                                // listener exists only for a dual item.
                                downloadProgress2 = (int) (finished * 100 / total);
                                downloadProgress = downloadProgress1/2 + downloadProgress2/2;
                            }

                            @Override
                            public void completed(int downloadId) {
                                if(!isDownloading) return;
                                if (downloadProgress == ERROR_DOWNLOAD) {
                                    downloadListener.onFail();
                                    return;
                                }

                                downloadProgress2 = 100;
                                if(downloadProgress1 == 100){
                                    downloadProgress = HAS_DOWNLOAD;
                                    downloadListener.onSuccess();
                                }
                            }

                            @Override
                            public void error(int downloadId, int error) {
                                if(!isDownloading) return;
                                downloadProgress2 = ERROR_DOWNLOAD;
                                downloadProgress = ERROR_DOWNLOAD;
                                // Cancels the first part on error; if that part was already on
                                // disk its id is 0.
                                DownloadManager.getInstance().stopDownload(downloadId1);
                                downloadListener.onFail();
                            }
                        });
                        // The same recheck as for the first part, covering a stopDownload that ran
                        // before downloadId2 was set.
                        if (!isDownloading) {
                            DownloadManager.getInstance().stopDownload(downloadId2);
                        }
                    }
                }
                // Every part was already on disk, so no download will report.
                if (onDisk1 && onDisk2) {
                    downloadProgress = HAS_DOWNLOAD;
                    new Handler(Looper.getMainLooper()).post(listener::onSuccess);
                }
            }
        }).start();

    }

    /**
     * Does nothing once the download is complete. It clears the flag first, so callbacks arriving
     * during cancellation return early. Then it resets every id and percentage, so a later
     * startDownload starts fresh. Ids of 0 are skipped.
     */
    public void stopDownload() {
        if (downloadProgress == HAS_DOWNLOAD) {
            return;
        }
        isDownloading = false;
        if (downloadId1 != 0) {
            DownloadManager.getInstance().stopDownload(downloadId1);
        }
        if (isDual()) {
            if (downloadId2 != 0) {
                DownloadManager.getInstance().stopDownload(downloadId2);
            }
        }
        downloadId1 = 0;
        downloadId2 = 0;
        downloadProgress1 = NOT_DOWNLOAD;
        downloadProgress2 = NOT_DOWNLOAD;
        downloadProgress = NOT_DOWNLOAD;
    }

    /**
     * The finished file goes to the getLocalUrl path, and the cache directory is the folder of the
     * getCacheUrl path. Returns the id that the callbacks and stopDownload use.
     */
    private int startDownload(String url, DownloadManager.OnDownloadListener listener) {
        DownloadParams param = new DownloadParams();
        param.mUri = Uri.parse(url);
        param.mCachePath = new File(getCacheUrl(url)).getParent();
        param.mFilePath = getLocalUrl(url);
        return DownloadManager.getInstance().startDownload(param, listener);
    }

    /**
     * Removes files only for local items; remote items and their downloaded copies are left
     * untouched.
     */
    public void delete() {
        if (isLocal) {
            new File(url1).delete();
            if (isDual()) {
                new File(url2).delete();
            }
        }
    }

}
