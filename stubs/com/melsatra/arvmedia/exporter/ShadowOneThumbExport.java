// Robolectric shadow standing in for the native thumbnail exporter behind OneThumbExport.
// nativeStart works synchronously: it decodes the frame of the input shown at the timestamp (an
// image file, or the frame of an MP4's video track: a JPEG sample, or H.264 decoded by
// VideoFrames), hands it to the TextureFilter (init, tail clearing when asked, filter, deinit) and
// writes it as a JPEG of the target size.
package com.melsatra.arvmedia.exporter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.melsatra.arplayer.Mp4;
import com.melsatra.arplayer.VideoFrames;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

@Implements(OneThumbExport.class)
public class ShadowOneThumbExport {

    private static final String TAG = "ShadowOneThumbExport";

    private OneThumbExport.ThumbExportInfo info;
    private volatile boolean canceled;

    @Implementation
    protected void nativeCreate(OneThumbExport.ThumbExportInfo exportInfo) {
        info = exportInfo;
    }

    @Implementation
    protected void nativeStart(int timestamp, String outUrl) {
        if (info == null || info.getInputUrl() == null || info.getInputUrl().length == 0 || outUrl == null) {
            Log.e(TAG, "no input or output");
            return;
        }
        canceled = false;
        Bitmap frame;
        boolean video;
        try {
            video = !isImage(info.getInputUrl()[0]);
            frame = decode(info.getInputUrl()[0], timestamp);
        } catch (IOException e) {
            Log.e(TAG, "cannot read " + info.getInputUrl()[0] + ": " + e.getMessage());
            return;
        }
        if (frame == null) {
            Log.e(TAG, "cannot decode " + info.getInputUrl()[0]);
            return;
        }
        int srcW = info.getSrcW() > 0 ? info.getSrcW() : frame.getWidth();
        int srcH = info.getSrcH() > 0 ? info.getSrcH() : frame.getHeight();
        int w = info.getTargetW() > 0 ? info.getTargetW() : srcW;
        int h = info.getTargetH() > 0 ? info.getTargetH() : srcH;
        TextureFilter filter = info.getTextureFilter();
        if (filter != null) {
            // The filter gets fixed texture ids 1 and 2 and framebuffer 0, and the decoded pixels
            // are never uploaded, so nothing it draws reaches the file: the JPEG holds the decoded
            // frame, tail-cleared when asked, scaled to the target size. A second input only sets
            // secTextureId to 2 and is never decoded.
            GLThread gl = new GLThread(w, h);
            // A decoded video frame comes in an external (OES) texture, a picture in a plain one.
            filter.init(srcW, srcH, w, h, video, 0, false);
            if (info.isTailClear()) {
                frame = frame.copy(Bitmap.Config.ARGB_8888, true);
                ByteBuffer rgba = ByteBuffer.allocateDirect(frame.getByteCount());
                frame.copyPixelsToBuffer(rgba);
                filter.tailClearRGBA(rgba, frame.getWidth(), frame.getHeight());
                rgba.rewind();
                frame.copyPixelsFromBuffer(rgba);
            }
            TextureFilter.Frame f = new TextureFilter.Frame();
            f.textureId = 1;
            f.secTextureId = info.getInputUrl().length > 1 ? 2 : 0;
            f.rawPtsMs = timestamp;
            f.renderTarget = true;
            filter.filter(f);
            filter.deinit();
            gl.release();
        }
        // A cancel is checked only here, after filtering, so it can stop only the JPEG write.
        if (canceled) {
            return;
        }
        Bitmap out = Bitmap.createScaledBitmap(frame, w, h, true);
        try (OutputStream os = new FileOutputStream(outUrl)) {
            out.compress(Bitmap.CompressFormat.JPEG, 90, os);
        } catch (IOException e) {
            Log.e(TAG, "cannot write " + outUrl + ": " + e.getMessage());
        }
    }

    @Implementation
    protected void nativeCancel() {
        canceled = true;
    }

    @Implementation
    protected void nativeRelease() {
        info = null;
    }

    private static boolean isImage(String url) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        byte[] file = Files.readAllBytes(new File(url).toPath());
        BitmapFactory.decodeByteArray(file, 0, file.length, options);
        return options.outWidth > 0;
    }

    private static Bitmap decode(String url, int timestampMs) throws IOException {
        if (isImage(url)) {
            byte[] file = Files.readAllBytes(new File(url).toPath());
            return BitmapFactory.decodeByteArray(file, 0, file.length);
        }
        List<Mp4.Track> tracks = Mp4.read(url);
        Mp4.Track video = Mp4.find(tracks, "vide");
        if (video == null || video.samples.isEmpty()) {
            return null;
        }
        byte[] data = VideoFrames.frameAt(url, video, timestampMs);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }
}
