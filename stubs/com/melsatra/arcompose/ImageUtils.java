// Stand-in for the native batch composer's picture metadata tools (com.melsatra.arcompose). EXIF
// tags, named Exif.<group>.<Tag>, are written with Android's ExifInterface. XMP properties, named
// Xmp.GPano.<Property>, go in the JPEG's XMP segment, keeping the ones already there. writePanoInfo
// marks a picture as an equirectangular panorama of its own size.
package com.melsatra.arcompose;

import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageUtils {
    private static final String TAG = "ImageUtils";
    private static final String XMP_HEADER = "http://ns.adobe.com/xap/1.0/\0";
    private static final String GPANO = "Xmp.GPano.";
    private static final Pattern GPANO_PROPERTY = Pattern.compile("GPano:(\\w+)=\"([^\"]*)\"");

    public static class ImageMeta {
        public Map<String, String> exif = new LinkedHashMap<>();
        public Map<String, String> xmp = new LinkedHashMap<>();
    }

    public static class GpsData {
        public final double latitude;
        public final double longitude;
        public final double altitude;

        public GpsData(double latitude, double longitude, double altitude) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.altitude = altitude;
        }
    }

    public static class ExifDataTool {
        /** Puts the EXIF GPS tags of gps (degrees, minutes, seconds; metres) into exif. */
        public static void writeGps(Map<String, String> exif, GpsData gps) {
            exif.put("Exif.GPSInfo.GPSLatitudeRef", gps.latitude >= 0 ? "N" : "S");
            exif.put("Exif.GPSInfo.GPSLatitude", toDms(Math.abs(gps.latitude)));
            exif.put("Exif.GPSInfo.GPSLongitudeRef", gps.longitude >= 0 ? "E" : "W");
            exif.put("Exif.GPSInfo.GPSLongitude", toDms(Math.abs(gps.longitude)));
            exif.put("Exif.GPSInfo.GPSAltitudeRef", gps.altitude >= 0 ? "0" : "1");
            exif.put("Exif.GPSInfo.GPSAltitude", Math.round(Math.abs(gps.altitude) * 1000) + "/1000");
        }

        private static String toDms(double degrees) {
            int d = (int) degrees;
            double minutes = (degrees - d) * 60;
            int m = (int) minutes;
            return d + "/1," + m + "/1," + Math.round((minutes - m) * 60 * 10000) + "/10000";
        }
    }

    /** Returns 0 when written, -1 when the file can't be read or written. */
    public static int writeImageMeta(String path, ImageMeta meta) {
        try {
            if (!meta.exif.isEmpty()) {
                ExifInterface exif = new ExifInterface(path);
                for (Map.Entry<String, String> e : meta.exif.entrySet()) {
                    exif.setAttribute(e.getKey().substring(e.getKey().lastIndexOf('.') + 1), e.getValue());
                }
                exif.saveAttributes();
            }
            if (!meta.xmp.isEmpty()) {
                writeXmp(path, meta.xmp);
            }
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "write meta " + path + ": " + e);
            return -1;
        }
    }

    /** Returns 0 when written, -1 when the file is no picture or can't be written. */
    public static int writePanoInfo(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BatchTask.decode(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return -1;
        }
        Map<String, String> xmp = new LinkedHashMap<>();
        xmp.put(GPANO + "UsePanoramaViewer", "True");
        xmp.put(GPANO + "ProjectionType", "equirectangular");
        xmp.put(GPANO + "FullPanoWidthPixels", String.valueOf(options.outWidth));
        xmp.put(GPANO + "FullPanoHeightPixels", String.valueOf(options.outHeight));
        xmp.put(GPANO + "CroppedAreaImageWidthPixels", String.valueOf(options.outWidth));
        xmp.put(GPANO + "CroppedAreaImageHeightPixels", String.valueOf(options.outHeight));
        xmp.put(GPANO + "CroppedAreaLeftPixels", "0");
        xmp.put(GPANO + "CroppedAreaTopPixels", "0");
        try {
            writeXmp(path, xmp);
            return 0;
        } catch (IOException e) {
            Log.e(TAG, "write pano info " + path + ": " + e);
            return -1;
        }
    }

    /** Rewrites the JPEG with one XMP segment, after its other APPn segments. */
    private static void writeXmp(String path, Map<String, String> properties) throws IOException {
        File file = new File(path);
        byte[] jpeg = Files.readAllBytes(file.toPath());
        if (jpeg.length < 4 || (jpeg[0] & 0xff) != 0xFF || (jpeg[1] & 0xff) != 0xD8) {
            throw new IOException("not a JPEG");
        }
        Map<String, String> all = new LinkedHashMap<>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(jpeg, 0, 2);
        int pos = 2;
        while (pos + 4 <= jpeg.length && (jpeg[pos] & 0xff) == 0xFF) {
            int marker = jpeg[pos + 1] & 0xff;
            if ((marker < 0xE0 || marker > 0xEF) && marker != 0xFE) {
                break;
            }
            int length = ((jpeg[pos + 2] & 0xff) << 8) | (jpeg[pos + 3] & 0xff);
            int headerLength = Math.min(XMP_HEADER.length(), length - 2);
            if (marker == 0xE1 && XMP_HEADER.equals(new String(jpeg, pos + 4, headerLength, StandardCharsets.ISO_8859_1))) {
                String old = new String(jpeg, pos + 4 + headerLength, length - 2 - headerLength, StandardCharsets.UTF_8);
                for (Matcher m = GPANO_PROPERTY.matcher(old); m.find(); ) {
                    all.put(GPANO + m.group(1), m.group(2).replace("&quot;", "\"").replace("&lt;", "<").replace("&amp;", "&"));
                }
            } else {
                out.write(jpeg, pos, length + 2);
            }
            pos += length + 2;
        }
        all.putAll(properties);
        StringBuilder xmp = new StringBuilder(XMP_HEADER).append("<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">")
                .append("<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><rdf:Description rdf:about=\"\"")
                .append(" xmlns:GPano=\"http://ns.google.com/photos/1.0/panorama/\"");
        for (Map.Entry<String, String> e : all.entrySet()) {
            if (e.getKey().startsWith(GPANO)) {
                xmp.append(" GPano:").append(e.getKey().substring(GPANO.length())).append("=\"")
                        .append(e.getValue().replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;")).append('"');
            } else {
                Log.w(TAG, "no XMP namespace for " + e.getKey());
            }
        }
        byte[] segment = xmp.append("/></rdf:RDF></x:xmpmeta>").toString().getBytes(StandardCharsets.UTF_8);
        out.write(0xFF);
        out.write(0xE1);
        out.write((segment.length + 2) >> 8);
        out.write((segment.length + 2) & 0xff);
        out.write(segment, 0, segment.length);
        out.write(jpeg, pos, jpeg.length - pos);
        Files.write(file.toPath(), out.toByteArray());
    }
}
