package com.melsatra.insta360.arutils.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.ExifInterface;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ExifToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private TimeZone zone;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private String jpeg(String name) throws Exception {
        File f = tmp.newFile(name);
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f.getAbsolutePath();
    }

    @Test
    public void savesGpsAsDegreesMinutesSecondsOnceAndAlwaysTheDate() throws Exception {
        String path = jpeg("a.jpg");
        ExifTools.saveExifInfoToFile(path, 31.2304, -121.5, 100.5, 93_845_000L);
        ExifInterface exif = new ExifInterface(path);
        assertEquals("31/1,13/1,49/1", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertEquals("N", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        assertEquals("121/1,30/1,0/1", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
        assertEquals("W", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        assertEquals("0", exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
        assertEquals("1970:01:02 02:04:05", exif.getAttribute(ExifInterface.TAG_DATETIME));

        // A file that has a position keeps it; only the date is written again.
        ExifTools.saveExifInfoToFile(path, 10.0, 20.0, 30.0, 0L);
        exif = new ExifInterface(path);
        assertEquals("31/1,13/1,49/1", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertEquals("1970:01:01 00:00:00", exif.getAttribute(ExifInterface.TAG_DATETIME));
    }

    @Test
    public void copiesThePositionToAnotherFileAndStampsUtcTime() throws Exception {
        String from = jpeg("from.jpg");
        String to = jpeg("to.jpg");
        ExifTools.saveExifInfoToFile(from, -33.5, 151.25, 20.0, 0L);
        // Local time 14 h ahead of UTC: the GPS date written is still UTC's.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
        String before = utcDate();
        ExifTools.copyExifFromOtherFile(from, to);
        String after = utcDate();
        ExifInterface exif = new ExifInterface(to);
        assertEquals("33/1,30/1,0/1", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
        assertEquals("S", exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
        assertEquals("151/1,15/1,0/1", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
        assertEquals("E", exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
        assertEquals(new ExifInterface(from).getAttribute(ExifInterface.TAG_GPS_ALTITUDE),
                exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
        String stamp = exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
        assertTrue(stamp, stamp.equals(before) || stamp.equals(after));
    }

    private static String utcDate() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy:MM:dd");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
