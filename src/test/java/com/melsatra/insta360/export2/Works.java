package com.melsatra.insta360.export2;

import android.graphics.Bitmap;

import com.melsatra.arplayer.Mp4;
import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.ExtraMetadata;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;

/** Camera works for the export tests: MP4s of JPEG frames, with extra data as the camera leaves it. */
public final class Works {

    public static final String OFFSET = "2_700.0_750.0_760.0_0.0_0.0_90.0_700.0_2250.0_760.0_0.0_0.0_-90.0_3040_1520_2";

    private Works() {
    }

    /** Frames of w x h, one per colour, at fps frames a second. */
    public static File video(File file, int w, int h, int fps, int... colors) throws Exception {
        Mp4.Track t = new Mp4.Track();
        t.timescale = fps;
        t.width = w;
        t.height = h;
        t.stsd = Mp4.videoSampleEntry("jpeg", w, h);
        for (int i = 0; i < colors.length; i++) {
            Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            b.eraseColor(colors[i]);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            b.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
            Mp4.Sample s = new Mp4.Sample();
            s.dts = i;
            s.duration = 1;
            s.sync = true;
            s.data = jpeg.toByteArray();
            t.samples.add(s);
        }
        Mp4.write(file.getPath(), Collections.singletonList(t));
        return file;
    }

    /** Adds the lens offset and a GPS track, one fix a second from camera time 5000 ms, going north-east. */
    public static File withExtraData(File file, int fixes) {
        ByteBuffer gps = ByteBuffer.allocate(fixes * 40).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < fixes; i++) {
            gps.putLong(5000 + i * 1000L).putLong(1700000000000L + i * 1000L)
                    .putDouble(22.5 + i * 1e-4).putDouble(114.1 + i * 1e-4).putDouble(30 + i);
        }
        ExtraMetadata metadata = new ExtraMetadata.Builder().offset(OFFSET).original_offset(OFFSET)
                .file_type("video").first_gps_timestamp(5000L).build();
        ARObject.write(file.getPath(), ExtraMetadata.ADAPTER.encode(metadata), null, null, null, null, null, gps.array(), 0);
        return file;
    }
}
