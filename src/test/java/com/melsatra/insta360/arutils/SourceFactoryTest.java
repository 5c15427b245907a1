/*
 * Writes small media files to a temporary folder and checks what SourceFactory.create makes of
 * them. A video source gets its size, duration, frame rate and lens offset from hand-built MP4
 * boxes and attached extra data. An image source changes its model once an offset is supplied.
 * Files that are not media, are missing or are cut short give null. The box helper writes ISO base
 * media boxes: a big-endian 32-bit size that counts the 8-byte header, then a four-character type,
 * then the payload.
 */
package com.melsatra.insta360.arutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.insta360.arutils.source.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SourceFactoryTest {
    /**
     * The last field, 781, is (3 << 8) | 13, so offset version 3, which the video test reads back
     * from the second lens.
     */
    static final String OFFSET = "2_1490.5_1520.25_1505.0_0.5_-0.25_90.0_1480.0_4560.0_1500.0_179.5_0.75_-90.0_6080_3040_781";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The size is summed before anything is written because the header comes first; with no
        // parts the result is a bare 8-byte box.
        int size = 8;
        for (byte[] p : parts) {
            size += p.length;
        }
        out.write(ByteBuffer.allocate(4).putInt(size).array(), 0, 4);
        // Only the first four bytes of the type are written, so a type must be four ASCII
        // characters.
        out.write(type.getBytes(), 0, 4);
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    static byte[] ints(int... v) {
        // ByteBuffer defaults to big-endian, the byte order of MP4 box fields.
        ByteBuffer b = ByteBuffer.allocate(v.length * 4);
        for (int i : v) {
            b.putInt(i);
        }
        return b.array();
    }

    /** An MP4 header: 4 s movie, one w x h video track of 120 frames at 30000/1001 fps. */
    static File mp4(File file, int w, int h) throws Exception {
        // tkhd holds version/flags, times, track id 1, duration 4000, reserved fields, a 36-byte
        // matrix, then width and height in 16.16 fixed point, hence the shift by 16. mdhd sets
        // timescale 30000 and duration 120120 (4.004 s). stts holds one run of 120 samples of 1001
        // ticks each, so 30000 / 1001 ≈ 29.97 fps.
        byte[] trak = box("trak",
                box("tkhd", ints(3, 0, 0, 1, 0, 4000, 0, 0, 0, 0), new byte[36], ints(w << 16, h << 16)),
                box("mdia", box("mdhd", ints(0, 0, 0, 30000, 120120, 0)),
                        box("hdlr", ints(0, 0), "vide".getBytes(), ints(0, 0, 0), new byte[1]),
                        box("minf", box("stbl", box("stts", ints(0, 1, 120, 1001))))));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(box("ftyp", "isom".getBytes(), ints(512), "isommp41".getBytes()));
            // mvhd sets timescale 1000 and duration 4000, the 4000 ms the test expects; the 80
            // zero bytes fill the rest of the version 0 header.
            out.write(box("moov", box("mvhd", ints(0, 0, 0, 1000, 4000), new byte[80]), trak));
            out.write(box("mdat", new byte[64]));
        }
        return file;
    }

    @Test
    public void videoSourceReadsSizeDurationFpsAndOffset() throws Exception {
        File file = mp4(tmp.newFile("VID_1.insv"), 5760, 2880);
        // The extra metadata carries OFFSET, and the source's offset and lens count come from it.
        ARObject.write(file.getPath(), ExtraMetadata.ADAPTER.encode(new ExtraMetadata.Builder()
                .offset(OFFSET).camera_type("Insta360 Air").build()), null, null, null, null, null, 0);

        VideoSource source = (VideoSource) SourceFactory.create(file.getPath());
        assertEquals(SOURCE_TYPE.VIDEO, source.getType());
        assertEquals(5760, source.getWidth());
        assertEquals(2880, source.getHeight());
        assertEquals(4000, source.getDuration());
        // The rate comes out as 30000 / 1001 from the mdhd timescale and the stts sample delta.
        assertEquals(29.97, source.getFps(), 0.001);
        assertEquals(OFFSET, source.getOffset());
        assertEquals(2, source.getTextureVO().getLensCount());
        assertEquals(3, source.getTextureVO().getLens(1).getOffsetVersion());
        assertEquals(MODEL_TYPE.NORMAL, source.getModelType());
        assertNull(source.getComment());
    }

    @Test
    public void videoSourceWhoseMoovEndsWithAnEmptyBoxHasItsDuration() throws Exception {
        File file = tmp.newFile("VID_2.mp4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(box("ftyp", "isom".getBytes(), ints(512), "isommp41".getBytes()));
            // The moov ends with udta, an empty 8-byte box with nothing after it, and the duration
            // must still be read from the mvhd before it.
            out.write(box("moov", box("mvhd", ints(0, 0, 0, 1000, 4000), new byte[80]), box("udta")));
        }
        VideoSource source = (VideoSource) SourceFactory.create(file.getPath());
        assertEquals(4000, source.getDuration());
    }

    @Test
    public void imageSourceWithoutOffsetIsStitched() throws Exception {
        File file = tmp.newFile("IMG_1.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A plain JPEG with no extra data, so the source has no offset.
            Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ISource source = SourceFactory.create(file.getPath());
        assertEquals(SOURCE_TYPE.IMAGE, source.getType());
        assertEquals(64, source.getWidth());
        assertEquals(32, source.getHeight());
        assertFalse(source.hasOffset());
        assertNull(source.getTextureVO());
        assertEquals(MODEL_TYPE.SPHERICAL_MONO, source.getModelType());
        // Setting an offset after creation moves the model from SPHERICAL_MONO to NORMAL and gives
        // the texture two lenses.
        source.updateOffset(OFFSET);
        assertEquals(MODEL_TYPE.NORMAL, source.getModelType());
        assertEquals(2, source.getTextureVO().getLensCount());
    }

    @Test
    public void fileThatIsNoMediaHasNoSource() throws Exception {
        File file = tmp.newFile("notes.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("not a picture".getBytes());
        }
        assertNull(SourceFactory.create(file.getPath()));
        // A path that does not exist also gives null rather than an exception.
        assertNull(SourceFactory.create(new File(tmp.getRoot(), "gone.mp4").getPath()));
        File broken = tmp.newFile("cut.mp4");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write(box("ftyp", "isom".getBytes()));
            // A box header declaring 4096 bytes, though the file ends well before that, as the
            // next assertion confirms.
            out.write(ints(4096, 0x6d6f6f76));
        }
        assertTrue(broken.length() < 4096);
        assertNull(SourceFactory.create(broken.getPath()));
    }
}
