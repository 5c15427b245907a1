/*
 * Shows either a photo or a video to a caller that polls texture ids once per frame. load() runs
 * on a single-thread executor. For a video it builds the anti-shake controller. For a remote photo
 * it first downloads the file and blocks until the download reports completion or error, and then
 * it clears isLoading. play() then either builds a MediaPreviewer, whose onPrepared callback
 * starts playback, or decodes the photo into one or two GL textures. release() tears everything
 * down, and its GL calls, like those in play(), need a GL context current on the calling thread.
 */
package com.zaltatix.androidInterface;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLUtils;
import android.os.Environment;
import android.util.Log;

import com.melsatra.arvmedia.MediaItem;
import com.melsatra.arvmedia.previewer.MediaPreviewer;
import com.melsatra.arvmedia.previewer.TextureInfo;
import com.melsatra.arvmedia.previewer.VideoTexture;
import com.zaltatix.androidInterface.antishaker.UnityAntiShakerController;
import com.zaltatix.androidInterface.antishaker.UnityModel;
import com.zaltatix.androidInterface.data.Work;
import com.zaltatix.androidInterface.download.DownloadManager;
import com.zaltatix.androidInterface.download.DownloadParams;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static android.opengl.GLES20.GL_CLAMP_TO_EDGE;
import static android.opengl.GLES20.GL_LINEAR;
import static android.opengl.GLES20.GL_NEAREST;
import static android.opengl.GLES20.GL_RGBA;
import static android.opengl.GLES20.GL_TEXTURE_2D;
import static android.opengl.GLES20.GL_TEXTURE_MAG_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_MIN_FILTER;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_S;
import static android.opengl.GLES20.GL_TEXTURE_WRAP_T;
import static android.opengl.GLES20.glBindTexture;
import static android.opengl.GLES20.glDeleteTextures;
import static android.opengl.GLES20.glGenTextures;
import static android.opengl.GLES20.glTexParameterf;
import static android.opengl.GLES20.glTexParameteri;

public class InstaPlayer implements MediaPreviewer.Callback{
    private static final String TAG ="AndroidImagePlayer";
    //图片的时候，只用下面的int,视频的时候下面的变量都不允许用
    private int[] imageTextureIds = {-1,-1};
    //是否正在加载中
    private volatile boolean isLoading;
    private UnityModel unityModel;
    private UnityAntiShakerController controller;
    //是否正在播放中，主要是针对视频的播放状态
    private boolean isPlaying = false;

    //以下参数为视频使用
    private TextureInfo mCurrentInfo;
    private  MediaPreviewer mediaPreviewer;
    private VideoTexture videoTexture,videoTexture2;
    private boolean accessCurrentInfo = false;//是否已经申请到了VideoTextureInfo
    private boolean isVideo;//是否是视频
    /**
     * One worker thread, so loads run in the order they are submitted. After release() shuts it
     * down, a later load() is rejected by the executor.
     */
    private ExecutorService executors = Executors.newSingleThreadExecutor();
    private Activity activity;
    public InstaPlayer(Activity activity){
        this.activity = activity;
        // Starts true so a caller that polls isLoading() waits until load() has finished its work.
        isLoading = true;
    }
    public void load(final Work work) {
        // Set on the caller's thread before the task is queued, so play() can branch on it even
        // while the load task is still running.
        isVideo = ! work.isPhoto();
        executors.execute(new Runnable() {
            @Override
            public void run() {
                if (isVideo) {
                    controller = new UnityAntiShakerController(work);
                } else {
                    // Local photos need no download and go straight to clearing isLoading.
                    if (!work.isLocal()) {
                        // This is the same path that play() later decodes, so the download has to
                        // land exactly here.
                        File file = new File(work.getLocalUrl(work.getUrl1()));
                        if (file.exists() && file.isDirectory()) {
                            file.delete();//目标路径是文件夹时先删除，再重新下载
                        }
                        if (!file.exists()) {
                            // A count of 1 turns the async download into a blocking wait. Both
                            // completed and error count down, so isLoading is cleared even after a
                            // failed download, and play() then gets a null bitmap and stores -100.
                            final CountDownLatch countDownLatch = new CountDownLatch(1);
                            //如果文件不存在，先下载文件，下载完成之后再处理
                            com.zaltatix.androidInterface.download.DownloadParams params = new DownloadParams();
                            params.mUri = Uri.parse(work.getUrl1());

                            params.mFilePath = work.getLocalUrl(work.getUrl1());
                            params.mCachePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Insta360VR/cache/";
                            DownloadManager.getInstance().startDownload(params, new DownloadManager.OnDownloadListener() {
                                @Override
                                public void progress(int taskId, long current, long total) {
                                    Log.i("ldh startDownload", "progress:" + current + "/" + total);
                                }

                                @Override
                                public void completed(int taskId) {
                                    Log.i("ldh startDownload", "completed");
                                    countDownLatch.countDown();
                                }

                                @Override
                                public void error(int taskId, int errorCode) {
                                    Log.i("ldh startDownload", "error:" + errorCode);
                                    countDownLatch.countDown();
                                }
                            });
                            try {
                                // shutdownNow() in release() interrupts this wait. The task then
                                // returns without clearing isLoading.
                                countDownLatch.await();
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                Thread.currentThread().interrupt();
                                return;
                            }
                        }
                    }
                }
                // Reached for videos, for local photos and for remote photos whose download
                // completed or failed.
                isLoading = false;
            }
        });
    }

    public void play(Work work){
        play(work,false);
    }

    /**
     * nearest switches both the min and mag filters from GL_LINEAR to GL_NEAREST. It affects only
     * photo textures.
     */
    public void play(Work work,boolean nearest) {
        if (isVideo) {
            // A new previewer is made on each call and registered with this object, so onPrepared
            // and onCompletion come back here.
            mediaPreviewer = new MediaPreviewer();
            mediaPreviewer.addCallback(this);
            mediaPreviewer.initGLContext(false,false);
            //拿到videoTexture对象并设置回调
            videoTexture = new VideoTexture(false,0);
            videoTexture.setCallback(new VideoTexture.OnVideoTextureRenderCallback() {
                @Override
                public void onTextureRender(VideoTexture videoTexture) {
                }
            });//按需创建VideoTexture
            if (work.isDual()) {
                // For dual works the second texture is tied to the first through its native
                // instance id. getTextureId2 reads from it.
                videoTexture2 = new VideoTexture(true, videoTexture.getNativeInstanceId());
                videoTexture2.setCallback(new VideoTexture.OnVideoTextureRenderCallback() {
                    @Override
                    public void onTextureRender(VideoTexture videoTexture) {

                    }
                });
            }
            mediaPreviewer.setVideoTexture(videoTexture);
            MediaItem mediaItem = new MediaItem();
            // The range runs from 0 to Integer.MAX_VALUE widened to long (2147483647).
            final long DEFAULT_VIDEO_RANGE_MAX = Integer.MAX_VALUE;
            mediaItem.startTime = 0L;
            mediaItem.endTime = DEFAULT_VIDEO_RANGE_MAX;
            // One play URL for a single-source work, and two for a dual work.
            if (!work.isDual()) {
                mediaItem.fileUrl = new String[]{work.getPlayUrl1()};
            } else {
                mediaItem.fileUrl = new String[]{work.getPlayUrl1(), work.getPlayUrl2()};
            }
            MediaItem[] mediaItems = new MediaItem[]{mediaItem};
            mediaPreviewer.setDataSource(mediaItems, null, 0, !work.isTimeLapse());
            //准备视频，异步操作
            mediaPreviewer.prepare();
        } else {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inScaled = true;
                String path = work.getLocalUrl(work.getUrl1());
                Bitmap[] bitmaps;
                //获取Bitmap
                Bitmap bitmap = BitmapFactory.decodeFile(path, options);
                // A failed decode marks both slots with -100, which is distinct from the -1 of
                // "not created", and returns before any GL call.
                if(bitmap == null){
                    imageTextureIds[0] = -100;
                    imageTextureIds[1] = -100;
                    return;
                }
                // Wider than 4096 splits the image into left and right halves of width/2 each. For
                // example, 5760 wide gives two 2880-wide textures in slots 0 and 1. Otherwise only
                // slot 0 is written.
                if (bitmap.getWidth() >4096) {
                    Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth() / 2, bitmap.getHeight());
                    Bitmap bitmap2 = Bitmap.createBitmap(bitmap, bitmap.getWidth() / 2, 0, bitmap.getWidth() / 2, bitmap.getHeight());
                    bitmaps = new Bitmap[]{bitmap1,bitmap2};
                } else {
                    bitmaps = new Bitmap[]{bitmap};
                }
                int[] textures = new int[bitmaps.length];
                // One GL texture name is generated for each bitmap, so the loop index maps bitmap
                // i to slot i.
                glGenTextures(bitmaps.length, textures, 0);
                for (int i = 0; i < bitmaps.length; i++) {
                    glBindTexture(GL_TEXTURE_2D, textures[i]);
                    glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, nearest? GL_NEAREST : GL_LINEAR);
                    glTexParameterf(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, nearest? GL_NEAREST : GL_LINEAR);
                    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
                    glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
                    GLUtils.texImage2D(GL_TEXTURE_2D, 0, GL_RGBA, bitmaps[i], 0);
                    // Unbinding after the upload keeps later texture calls from changing this
                    // texture.
                    glBindTexture(GL_TEXTURE_2D, 0);
                    //将Bitmap和ID保存下来
                    imageTextureIds[i] = textures[i];
                    // GL has its own copy after texImage2D, so each piece is freed at once.
                    bitmaps[i].recycle();
                }
                // In the split case this frees the full source image. In the single case it is the
                // same bitmap freed just above.
                bitmap.recycle();
        }
    }


    /**
     * Uses the smaller of the two rounded ratios. For example, a 4000x3000 source with a 1000x1000
     * request gives widthRatio 4 and heightRatio 3, so it returns 3. A source no larger than the
     * request in both sides returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // 源图片的高度和宽度
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            // 计算出实际宽高和目标宽高的比率
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // 选择宽和高中最小的比率作为inSampleSize的值，这样可以保证最终图片的宽和高
            // 一定都会大于等于目标的宽和高。
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * True from construction until the load task finishes, and true again after release().
     */
    public boolean isLoading(){
        return isLoading;
    }

    public boolean isPlaying(){
        return isPlaying;
    }
    /**
     * Only the video previewer is paused. For photos the previewer is null and isPlaying stays
     * unchanged.
     */
    public void pause() {
        if(mediaPreviewer!= null){
            mediaPreviewer.pause();
            isPlaying = false;
        }
    }

    public void resume() {
        if(mediaPreviewer!= null){
            mediaPreviewer.start();
            isPlaying = true;
        }
    }

    public void seek(long time) {
        if(mediaPreviewer!=null){
            mediaPreviewer.seekTo(time);
        }
    }

    /**
     * Returns 0 until getTextureId1 has fetched at least one valid video frame.
     */
    public long getCurrentTime() {
        if(mediaPreviewer!=null&&mCurrentInfo!=null) {
            return mCurrentInfo.getMediaTime();
        }else{
            return 0;
        }
    }



    /**
     * For photos this returns the stored slot. For videos each call pulls the latest frame with
     * updateTexture(), caches it in mCurrentInfo only when its id is non-negative, and returns -1
     * otherwise. getCurrentTime and getMatrix therefore depend on this being polled.
     */
    public int getTextureId1(){
       if(!isVideo){
           return imageTextureIds[0];
       }
       if(videoTexture==null){
           return -1;
       }
        TextureInfo currentInfo = videoTexture.updateTexture();
        if (currentInfo.getTextureId() >= 0) {
            mCurrentInfo = currentInfo;
            accessCurrentInfo = true;
        }else {
            return -1;
        }
        return mCurrentInfo.getTextureId();
    }

    /**
     * For a single-source video videoTexture2 is never created, so this returns -1. For a photo
     * slot 1 stays -1 unless the image was split, or holds -100 after a failed decode.
     */
    public int getTextureId2(){
        if(!isVideo){
            return imageTextureIds[1];
        }
        if(videoTexture2==null){
            return -1;
        }
        return videoTexture2.getSecTextureId();
    }
    /**
     * Takes the sphere mesh the video is drawn on: its vertex count, xyz vertices, the uv pairs of
     * each lens and the sphere radius. getMatrix gives one yaw, pitch, roll triple per vertex.
     */
    public void initModel(int numVertices, float[] vertices, float[] uv1, float[] uv2, int radius){
        unityModel = new UnityModel(numVertices,vertices,uv1,uv2,radius);
    }
    /**
     * Returns null for photos and before any valid video frame. Otherwise it passes the model
     * stored by initModel and the last valid frame's original pts times 1000.
     */
    public float[] getMatrix(){
        if(isVideo&&accessCurrentInfo){
          return controller.getUpdateMatrix(unityModel,mCurrentInfo.getOriginalPts()*1000);
        }else{
          return null;
        }
    }

    /**
     * Playback starts on its own once the asynchronous prepare finishes.
     */
    @Override
    public void onPrepared() {
        // Start play after media is prepared.
        mediaPreviewer.start();
        isPlaying = true;

    }

    @Override
    public void onSeekComplete(long time) {
    }

    /**
     * Loops the video by seeking to 0 and starting again.
     */
    @Override
    public void onCompletion() {
        //循环播放
        mediaPreviewer.seekTo(0);
        mediaPreviewer.start();
        isPlaying = true;
    }

    @Override
    public void onError(int err) {

    }

    public void release() {
        // Set back to true so pollers treat the player as not ready after teardown.
        isLoading = true;
        //视频
        if(mediaPreviewer!=null) {
            mediaPreviewer.stop();
            mediaPreviewer.release();
            mediaPreviewer = null;
        }
        if(videoTexture!=null) {
            videoTexture.release();
            videoTexture = null;
        }
        if(videoTexture2!=null) {
            videoTexture2.release();
            videoTexture2 = null;
        }
        //图片
        for (int imageTextureId : imageTextureIds) {
            // The check > 0 skips both the -1 placeholder and the -100 decode-failure mark, so
            // only generated textures are deleted.
            if(imageTextureId > 0) {
                glDeleteTextures(1, new int[]{imageTextureId}, 0);
            }
        }
        if(controller!=null){
            controller.destroy();
            controller = null;
        }
        accessCurrentInfo = false;
        activity = null;
        // shutdownNow interrupts a download wait that is still in progress.
        executors.shutdownNow();
    }

}
