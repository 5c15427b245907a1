/*
 * Checks how MediaUtils decides from width and height whether an image or a video is stitched.
 * Images are real JPEG files written to a temporary folder. Videos are only paths whose width and
 * height strings are registered on Robolectric's metadata retriever shadow, with no file written.
 * Bad, zero or missing sizes must give false rather than an error.
 */
package com.melsatra.insta360.sdk.render.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MediaUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A blank bitmap is compressed to JPEG so that its size can be read back, and the file name
     * carries that size.
     */
    private String jpeg(int width, int height) throws Exception {
        File f = tmp.newFile(width + "x" + height + ".jpg");
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getPath();
    }

    /**
     * Width and height go in as raw strings so that unparsable values can be tried.
     */
    private String video(String name, String width, String height) {
        String path = new File(tmp.getRoot(), name).getPath();
        DataSource source = DataSource.toDataSource(path);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, width);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, height);
        return path;
    }

    @Test
    public void aTwoToOneImageIsStitched() throws Exception {
        assertTrue(MediaUtils.isStitchImage(jpeg(64, 32)));
        // Integer ratio: 2.5 still counts, 1.9 does not.
        assertTrue(MediaUtils.isStitchImage(jpeg(80, 32)));
        // With whole-number division 80/32 gives 2 and 61/32 gives 1.
        assertFalse(MediaUtils.isStitchImage(jpeg(61, 32)));
        // Dual fisheye, side by side in a square each.
        assertFalse(MediaUtils.isStitchImage(jpeg(32, 32)));
        // A file that does not exist gives false instead of throwing.
        assertFalse(MediaUtils.isStitchImage(new File(tmp.getRoot(), "missing.jpg").getPath()));
    }

    @Test
    public void aTwoToOneVideoIsStitched() {
        assertTrue(MediaUtils.isStitchVideo(video("pano.mp4", "3840", "1920")));
        // The height "1504x" cannot be parsed as a number.
        assertFalse(MediaUtils.isStitchVideo(video("fisheye.mp4", "3008", "1504x")));
        // A zero height must give false instead of failing on a division.
        assertFalse(MediaUtils.isStitchVideo(video("zero.mp4", "3840", "0")));
        assertFalse(MediaUtils.isStitchVideo(video("square.mp4", "1920", "1920")));
    }
}
