/*
 * Checks the static helpers in Utils under Robolectric's native graphics, so bitmaps carry real
 * decoded pixels. The cases cover five brand checks driven by Build.BRAND, and decoding one H.264
 * key frame into a bitmap. They also cover reading capture times from file names, pairing lens
 * files, and placing files into slot arrays by media type. The last case is the panorama aspect
 * test on generated JPEGs. Expected times are built in the default time zone through Calendar, so
 * they match whatever zone the JVM runs in.
 */
package com.zaltatix.androidInterface;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melsatra.extradata.protobuf.ExtraMetadata.SubMediaType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void headsetBrandFollowsBuildBrand() {
        // The last two brands are expected to match none of the five checks.
        String[] brands = {"oculus", "Samsung", "MI", "pico", "htc", "google"};
        // isOculus, isGearVR, isMi, isPico, isVive
        boolean[][] expected = {
                {true, false, false, false, false},
                {false, true, false, false, false},
                {false, false, true, false, false},
                {false, false, false, true, false},
                {false, false, false, false, false},
                {false, false, false, false, false}};
        for (int i = 0; i < brands.length; i++) {
            // Build.BRAND is changed for the rest of the test before each row of checks.
            ShadowBuild.setBrand(brands[i]);
            boolean[] actual = {Utils.isOculus(), Utils.isGearVR(), Utils.isMi(), Utils.isPico(), Utils.isVive()};
            // The brand is the failure message, so a mismatch names its row.
            assertArrayEquals(brands[i], expected[i], actual);
        }
    }

    @Test
    public void anH264KeyFrameBecomesABitmap() {
        // ffmpeg's 64x32 frame of colour c04020, with its SPS and PPS
        String hex = "000000016764000aacd9445b011000000300100000030020f12259600000000168ebe3cb22c00000016588840015"
                + "fffeeccf7e053567e02fbdf54567f621d78e634e9a15d3a1d21848f1";
        // Two hex digits make one byte, so the array is half the string's length.
        byte[] frame = new byte[hex.length() / 2];
        for (int i = 0; i < frame.length; i++) {
            frame[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        Bitmap bitmap = Utils.createBitmapFromH264Frame(frame);
        assertEquals(64, bitmap.getWidth());
        assertEquals(32, bitmap.getHeight());
        // Sampled at the centre pixel, (32, 16).
        int c = bitmap.getPixel(32, 16);
        // Each channel may differ by up to 8 from the expected value, allowing for lossy coding.
        assertEquals(0xc0, Color.red(c), 8);
        assertEquals(0x40, Color.green(c), 8);
        assertEquals(0x20, Color.blue(c), 8);
    }

    private static long local(int y, int mo, int d, int h, int mi, int s, int ms) {
        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, hence mo - 1; set() leaves the milliseconds at the
        // current time's value, so they are set on the next line.
        c.set(y, mo - 1, d, h, mi, s);
        c.set(Calendar.MILLISECOND, ms);
        return c.getTimeInMillis();
    }

    @Test
    public void timeIsReadFromTheName() {
        // A path and two trailing fields give a time with 0 ms, while the three-field name below
        // gives 250 ms.
        assertEquals(local(2026, 1, 2, 3, 4, 5, 0), Utils.getTimeFromName("/DCIM/IMG_20260102_030405_00_017.insp"));
        assertEquals(local(2026, 12, 31, 23, 59, 58, 250), Utils.getTimeFromName("VID_20261231_235958_250.mp4"));
        // Any other shape, or parts that are not numbers, give 0.
        assertEquals(0, Utils.getTimeFromName("/sdcard/pano.jpg"));
        // Date and time with no further field also give 0.
        assertEquals(0, Utils.getTimeFromName("/a/IMG_20260102_030405.jpg"));
        assertEquals(0, Utils.getTimeFromName("/a/IMG_2026ab02_030405_00_1.jpg"));
    }

    @Test
    public void aSecondLensFileNamesItsPair() {
        // From a second-lens name the pair comes back first-lens first, the field's leading 1
        // turned to 0: 10 becomes 00, and 11 becomes 01 below.
        assertArrayEquals(new String[]{"/DCIM/VID_20260101_120000_00_003.insv", "/DCIM/VID_20260101_120000_10_003.insv"},
                Utils.getUrlsFromRepresentativeFileUrl("/DCIM/VID_20260101_120000_10_003.insv"));
        assertArrayEquals(new String[]{"VID_1_2_01_4.insv", "VID_1_2_11_4.insv"},
                Utils.getUrlsFromRepresentativeFileUrl("VID_1_2_11_4.insv"));
        // A first-lens file, or a name of another shape, stands alone.
        for (String alone : new String[]{"/DCIM/VID_1_2_00_3.insv", "/DCIM/VID_1_2_3.mp4", "/DCIM/IMG_1_2_20_3.insp"}) {
            assertArrayEquals(new String[]{alone}, Utils.getUrlsFromRepresentativeFileUrl(alone));
        }
    }

    @Test
    public void filesTakeTheSlotOfTheirGroup() {
        // The fourth name part picks the slot: 10 goes to slot 1 and, in the next call, 00 to slot
        // 0 of the same array.
        String[] video = Utils.fillFiles(SubMediaType.VIDEO_NORMAL.getValue(), null, "/v_10", new String[]{"V", "d", "t", "10", "1"}, null, 0);
        video = Utils.fillFiles(SubMediaType.VIDEO_TIMELAPSE.getValue(), video, "/v_00", new String[]{"V", "d", "t", "00", "1"}, null, 0);
        assertArrayEquals(new String[]{"/v_00", "/v_10"}, video);

        String[] hdr = null;
        for (int index : new int[]{2, 0, 1, 4}) {
            // Each call gets the previous array back, so earlier slots are kept.
            hdr = Utils.fillFiles(SubMediaType.PHOTO_HDR.getValue(), hdr, "/h" + index, null, null, index);
        }
        // The array grows to index 4, but only the first three slots are filled.
        assertArrayEquals(new String[]{"/h0", "/h1", "/h2", null, null}, hdr);

        // Interval shots keep every index: the array grows to hold index 3, index 1 is filled
        // later, and slots 0 and 2 stay null.
        String[] interval = Utils.fillFiles(SubMediaType.PHOTO_INTERVALSHOOTING.getValue(), null, "/i3", null, null, 3);
        interval = Utils.fillFiles(SubMediaType.PHOTO_INTERVALSHOOTING.getValue(), interval, "/i1", null, null, 1);
        assertArrayEquals(new String[]{null, "/i1", null, "/i3"}, interval);

        // Any other type keeps only the new file.
        assertArrayEquals(new String[]{"/p"}, Utils.fillFiles(SubMediaType.PHOTO_NORMAL.getValue(), interval, "/p", null, null, 0));
    }

    /**
     * Writes a blank bitmap of the given size as a quality-80 JPEG, so isFilePano reads real image
     * bounds.
     */
    private File jpeg(String name, int width, int height) throws Exception {
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return file;
    }

    @Test
    public void panoramasAreTwoToOneOrSquare() throws Exception {
        assertTrue(Utils.isFilePano(jpeg("pano.jpg", 400, 200).getPath()));
        assertTrue(Utils.isFilePano(jpeg("tall.jpg", 100, 200).getPath()));
        assertTrue(Utils.isFilePano(jpeg("square.jpg", 120, 120).getPath()));
        // The ratio is an integer division: 2.9 still counts as 2.
        assertTrue(Utils.isFilePano(jpeg("wide.jpg", 290, 100).getPath()));
        assertFalse(Utils.isFilePano(jpeg("photo.jpg", 400, 300).getPath()));
        // 300x100 gives a ratio of 3, which is rejected.
        assertFalse(Utils.isFilePano(jpeg("strip.jpg", 300, 100).getPath()));
        // An empty file and a missing one both give false rather than throwing.
        assertFalse(Utils.isFilePano(tmp.newFile("empty.jpg").getPath()));
        assertFalse(Utils.isFilePano(new File(tmp.getRoot(), "missing.jpg").getPath()));
    }
}
