// Stand-in for the video decoder (FFmpeg) inside the native exporter and editor libraries. JCodec
// decodes H.264 and BitmapFactory JPEG; the frames are written again as JPEG at the size asked.
package com.melsatra.arplayer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.jcodec.api.FrameGrab;
import org.jcodec.api.JCodecException;
import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.common.model.Size;
import org.jcodec.scale.ColorUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Comparator;

public final class VideoFrames {

    public static boolean h264(Mp4.Track video) {
        return new String(video.stsd, StandardCharsets.ISO_8859_1).contains("avc1");
    }

    /**
     * The frames of an MP4 file's video shown in [fromMs, toMs) as a JPEG track (timescale 1000,
     * in presentation order, by the edit list), each w x h, or its own size when w is 0. H.264 is
     * decoded in decode order from the key frame before fromMs.
     */
    public static Mp4.Track jpeg(String path, long fromMs, long toMs, int w, int h) throws IOException {
        Mp4.Track v = Mp4.find(Mp4.read(path), "vide");
        if (v == null) throw new IOException("no video track: " + path);
        Mp4.Track out = v.emptyCopy();
        out.timescale = 1000;
        out.width = w > 0 ? w : v.width;
        out.height = w > 0 ? h : v.height;
        out.stsd = Mp4.videoSampleEntry("jpeg", out.width, out.height);
        if (!h264(v)) {
            for (Mp4.Sample s : v.samples) {
                long at = v.shownAt(s.dts + s.cto), start = v.toMs(at), end = v.toMs(at + s.duration);
                if (at >= 0 && end > fromMs && start < toMs) add(out, BitmapFactory.decodeByteArray(s.data, 0, s.data.length), start, end, w, h);
            }
            return out;
        }
        try (SeekableByteChannel ch = NIOUtils.readableChannel(new File(path))) {
            FrameGrab grab = FrameGrab.createFrameGrab(ch).seekToSecondSloppy(fromMs / 1000.0);
            byte[][] buffer = grab.getDecoder().allocatePicture();
            for (Packet p; (p = grab.getVideoTrack().nextFrame()) != null; ) {
                Mp4.Sample s = v.samples.get((int) p.getFrameNo());
                long at = v.shownAt(s.dts + s.cto), start = v.toMs(at), end = v.toMs(at + s.duration);
                // no frame after a key frame in decode order is shown before it
                if (at >= 0 && start >= toMs && p.isKeyFrame()) break;
                Picture yuv = grab.getDecoder().decodeFrame(p, buffer);
                // a frame the edit list doesn't show is only decoded, for the frames that refer to it
                if (at >= 0 && end > fromMs && start < toMs) add(out, bitmap(yuv), start, end, w, h);
            }
        } catch (JCodecException | RuntimeException e) { // e.g. H.264 features JCodec lacks
            throw new IOException(e);
        }
        out.samples.sort(Comparator.comparingLong(s -> s.dts));
        return out;
    }

    /**
     * The coded frame of the file's video track shown at ms: its JPEG sample as it is, or H.264
     * decoded to a JPEG.
     */
    public static byte[] frameAt(String path, Mp4.Track video, long ms) throws IOException {
        return h264(video) ? jpeg(path, ms, ms + 1, 0, 0).samples.get(0).data : video.samples.get(video.indexAt(ms)).data;
    }

    /** One H.264 key frame in Annex B with its SPS and PPS, decoded; null when JCodec can't. */
    public static Bitmap h264Frame(byte[] data, int offset, int length) {
        try {
            H264Decoder decoder = new H264Decoder();
            Size size = decoder.getCodecMeta(ByteBuffer.wrap(data, offset, length)).getSize();
            byte[][] buffer = Picture.create((size.getWidth() + 15) & ~15, (size.getHeight() + 15) & ~15, ColorSpace.YUV420J).getData();
            return bitmap(decoder.decodeFrame(ByteBuffer.wrap(data, offset, length), buffer));
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Bitmap bitmap(Picture yuv) {
        Picture rgb = Picture.create(yuv.getWidth(), yuv.getHeight(), ColorSpace.RGB);
        ColorUtil.getTransform(yuv.getColor(), ColorSpace.RGB).transform(yuv, rgb);
        byte[] d = rgb.getPlaneData(0);
        int w = yuv.getCroppedWidth(), h = yuv.getCroppedHeight();
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = ((y + yuv.getStartY()) * rgb.getWidth() + x + yuv.getStartX()) * 3;
                argb[y * w + x] = 0xff000000 | (d[i] + 128) << 16 | (d[i + 1] + 128) << 8 | (d[i + 2] + 128);
            }
        }
        return Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);
    }

    private static void add(Mp4.Track out, Bitmap frame, long start, long end, int w, int h) {
        if (w > 0) frame = Bitmap.createScaledBitmap(frame, w, h, true);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Mp4.Sample s = new Mp4.Sample();
        s.dts = start;
        s.duration = (int) (end - start);
        s.sync = true;
        s.data = jpeg.toByteArray();
        out.samples.add(s);
    }

    private VideoFrames() {
    }
}
