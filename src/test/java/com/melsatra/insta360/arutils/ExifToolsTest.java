/*
 * Checks ExifTools against small JPEGs made on the fly: copying GPS tags from another file,
 * writing GPS and date tags, and leaving the target untouched when the source cannot be read.
 */
package com.melsatra.insta360.arutils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.melsatra.insta360.arutils.utils.ExifTools;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class ExifToolsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String jpeg(String name) throws Exception {
        File f = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // A 16 by 8 bitmap compressed at quality 90 gives a real JPEG that ExifInterface can
            // read and rewrite.
            Bitmap.createBitmap(16, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getPath();
    }

    @Test
    public void copiesGpsFromAnotherFileAndStampsUtcDate() throws Exception {
        String from = jpeg("from.jpg");
        ExifInterface src = new ExifInterface(from);
        src.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "31/1,13/1,49/1");
        src.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        src.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "121/1,28/1,5/1");
        src.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        src.saveAttributes();
        String to = jpeg("to.jpg");

        ExifTools.copyExifFromOtherFile(from, to);

        ExifInterface out = new ExifInterface(to);
        assertEquals("31/1,13/1,49/1", out.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertEquals("E", out.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        SimpleDateFormat day = new SimpleDateFormat("yyyy:MM:dd");
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The copy also stamps the current UTC day as the GPS date.
        assertEquals(day.format(new Date()), out.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
    }

    @Test
    public void writesGpsOnlyWhereThereIsNoneAndAlwaysTheDate() throws Exception {
        String path = jpeg("photo.jpg");
        // This deprecated constructor takes the year minus 1900 and a zero-based month, so 4 is
        // May, in the local time zone, which is the zone the DATETIME string below is expected in.
        long time = new Date(2020 - 1900, 4, 6, 7, 8, 9).getTime();

        ExifTools.saveExifInfoToFile(path, -31.2304, 121.4737, -3, time);
        ExifInterface exif = new ExifInterface(path);
        // 31.2304 degrees is 31°, then 0.2304×60 = 13.824 minutes, then 0.824×60 ≈ 49.4 seconds,
        // stored as whole rationals; the sign goes into the ref, which is S for negative.
        assertEquals("31/1,13/1,49/1", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertEquals("S", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        // Altitude -3 gives ref 1, which is below sea level in EXIF.
        assertEquals("1", exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
        assertEquals("2020:05:06 07:08:09", exif.getAttribute(ExifInterface.TAG_DATETIME));

        ExifTools.saveExifInfoToFile(path, 10, 20, 30, time + 1000);
        exif = new ExifInterface(path);
        // The GPS already written stays even though the new latitude is positive, while the date
        // moves on by one second.
        assertEquals("S", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        assertEquals("2020:05:06 07:08:10", exif.getAttribute(ExifInterface.TAG_DATETIME));
    }

    @Test
    public void unreadableSourceLeavesTheTargetAlone() throws Exception {
        String to = jpeg("to.jpg");
        ExifTools.copyExifFromOtherFile(new File(tmp.getRoot(), "missing.jpg").getPath(), to);
        // No GPS date stamp appears, so nothing was written to the target.
        assertEquals(null, new ExifInterface(to).getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
    }
}
