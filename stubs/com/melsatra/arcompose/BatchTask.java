// Stand-in for the native batch composer's task (com.melsatra.arcompose). start() queues the task
// on the composer's one thread. There it is initialised, its input is decoded with BitmapFactory and
// uploaded, and an image filter draws it: the filter of the previous task when the two are
// compatible, else a new one. With no GL to read back here, the image written is the decoded input
// scaled to the target size, as a JPEG (or a PNG when targetFormat is "png"). The result goes to
// onTaskComplete: 0 and the encoded bytes, or an error code and null.
package com.melsatra.arcompose;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class BatchTask {
    protected static final String TAG = "BatchTask";
    /** The input could not be decoded. */
    private static final int ERROR_DECODE = -1;
    /** The image filter failed to set up or to draw. */
    private static final int ERROR_FILTER = -2;

    private static final ThreadPoolExecutor COMPOSER = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(), runnable -> {
                Thread thread = new Thread(runnable, "batch-composer");
                thread.setDaemon(true);
                return thread;
            });
    // Touched on the composer thread only.
    private static BatchTask sFilterTask;
    private static BatchImageFilter sFilter;

    private final String mInput;
    protected int targetWidth;
    protected int targetHeight;
    protected String targetFormat = "jpg";
    private long mPosUs;

    public BatchTask(String input) {
        mInput = input;
    }

    /** The position in the input (microseconds) the image is taken at. */
    public void setPos(long posUs) {
        mPosUs = posUs;
    }

    public abstract int onInit();

    public abstract boolean onIsCompatibleWithTask(BatchTask task);

    public abstract BatchImageFilter onCreateNewImageFilter();

    public abstract void onTaskComplete(int res, byte[] out);

    public void start() {
        COMPOSER.execute(this::compose);
    }

    private void compose() {
        int res = onInit();
        Bitmap image = res == 0 ? decode(mInput, null) : null;
        if (res == 0 && (image == null || targetWidth <= 0 || targetHeight <= 0)) {
            res = ERROR_DECODE;
        } else if (res == 0) {
            try {
                res = draw(image);
            } catch (RuntimeException e) {
                Log.e(TAG, "filter failed on " + mInput, e);
                sFilter = null;
                res = ERROR_FILTER;
            }
        }
        byte[] out = null;
        if (res == 0) {
            Bitmap scaled = Bitmap.createScaledBitmap(image, targetWidth, targetHeight, true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            scaled.compress("png".equals(targetFormat) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 95, bytes);
            out = bytes.toByteArray();
        }
        if (COMPOSER.getQueue().isEmpty() && sFilter != null) {
            sFilter.deinit();
            sFilter = null;
            sFilterTask = null;
        }
        Log.i(TAG, "composed " + mInput + ": " + res);
        onTaskComplete(res, out);
    }

    /** Decodes path, or with options only its bounds; null when it can't be read. */
    static Bitmap decode(String path, BitmapFactory.Options options) {
        try (InputStream in = new FileInputStream(path)) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            Log.e(TAG, "read " + path + ": " + e);
            return null;
        }
    }

    private int draw(Bitmap image) {
        if (sFilter != null && !onIsCompatibleWithTask(sFilterTask)) {
            sFilter.deinit();
            sFilter = null;
        }
        if (sFilter == null) {
            sFilter = onCreateNewImageFilter();
            if (sFilter.init(this) != 0) {
                sFilter = null;
                return ERROR_FILTER;
            }
        }
        sFilterTask = this;
        int[] ids = new int[2];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image, 0);
        GLES20.glGenFramebuffers(1, ids, 1);
        int res = sFilter.filter(this, ids[0], image.getWidth(), image.getHeight(), ids[1], mPosUs) == 0 ? 0 : ERROR_FILTER;
        GLES20.glDeleteFramebuffers(1, ids, 1);
        GLES20.glDeleteTextures(1, ids, 0);
        return res;
    }
}
