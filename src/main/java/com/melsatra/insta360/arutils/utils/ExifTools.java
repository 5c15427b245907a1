/*
 * Reads and writes the GPS and date tags of image files through Android's ExifInterface. GPS
 * position tags are either copied one by one from another file or converted from decimal values
 * into degree/minute/second rationals. The GPS date and time stamps, whenever written, come from
 * the current clock in UTC, while DateTime comes from a caller's millisecond value. Every public
 * method opens its own ExifInterface, and the writers end with saveAttributes, so nothing is
 * stored before that call. I/O errors are printed and swallowed, so callers get no failure signal.
 */
package com.melsatra.insta360.arutils.utils;

import android.annotation.SuppressLint;
import android.media.ExifInterface;
import android.text.TextUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ExifTools {

    /**
     * Copies the six GPS position tags from oriPath to newPath, skipping any that are null or
     * empty in the source so the target's existing values for those tags stay. The GPS date and
     * time are not copied but stamped with the current UTC time. Any Throwable, such as a missing
     * file, is printed and the target is left unsaved.
     */
    public static void copyExifFromOtherFile(String oriPath, String newPath) {
        try {
            // 从原文件中取出GPS信息经纬度和高度
            ExifInterface oriExifInterface = new ExifInterface(oriPath);
            String strLatitude = oriExifInterface.getAttribute("GPSLatitude");
            String strLatitudeRef = oriExifInterface.getAttribute("GPSLatitudeRef");
            String strLongitude = oriExifInterface.getAttribute("GPSLongitude");
            String strLongitudeRef = oriExifInterface.getAttribute("GPSLongitudeRef");
            String strAltitude = oriExifInterface.getAttribute("GPSAltitude");
            String strAltitudeRef = oriExifInterface.getAttribute("GPSAltitudeRef");
            // 保存到新文件中

            ExifInterface newExifInterface = new ExifInterface(newPath);

            if (!TextUtils.isEmpty(strLatitude)) {
                newExifInterface.setAttribute("GPSLatitude", strLatitude);
            }
            if (!TextUtils.isEmpty(strLatitudeRef)) {
                newExifInterface.setAttribute("GPSLatitudeRef", strLatitudeRef);
            }
            if (!TextUtils.isEmpty(strLongitude)) {
                newExifInterface.setAttribute("GPSLongitude", strLongitude);
            }
            if (!TextUtils.isEmpty(strLongitudeRef)) {
                newExifInterface.setAttribute("GPSLongitudeRef", strLongitudeRef);
            }
            if (!TextUtils.isEmpty(strAltitude)) {
                newExifInterface.setAttribute("GPSAltitude", strAltitude);
            }
            if (!TextUtils.isEmpty(strAltitudeRef)) {
                newExifInterface.setAttribute("GPSAltitudeRef", strAltitudeRef);
            }

            newExifInterface.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, getCurrentUtcDate());
            newExifInterface.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, getCurrentUtcTime());

            newExifInterface.saveAttributes();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * 保存Exif信息
     *
     * @param saveFilePath 保存的绝对路径
     */
    public static void saveExifInfoToFile(String saveFilePath, double latitude, double longitude, double Altitude, long datetime) {
        try {
            // Coordinates are decimal degrees; their sign picks the reference letter and
            // toExifRational stores only the magnitude, so latitude -33.5 becomes S with
            // 33/1,30/1,0/1.
            ExifInterface exif = new ExifInterface(saveFilePath);

            String strGpsLatitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);

            // GPS tags are written only when the file has no latitude yet, so existing coordinates
            // are never overwritten. DateTime below is overwritten every time. The GPS date and
            // time here are written in UTC, as in copyExifFromOtherFile.
            if (TextUtils.isEmpty(strGpsLatitude)) {
                //写入经纬度
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toExifRational(latitude));
                // A value of exactly 0 is not > 0, so latitude 0 gets S here and longitude 0 gets
                // W below.
                exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latitude > 0 ? "N" : "S");
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifRational(longitude));
                exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude > 0 ? "E" : "W");
                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, toExifRational(Altitude));
                // Under EXIF, altitude ref 0 means above sea level and 1 below, and an altitude of
                // exactly 0 also gets 1. The altitude goes through toExifRational too, so 120.5 is
                // written as 120/1,30/1,0/1.
                exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, Altitude > 0 ? "0" : "1");
                exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, getCurrentUtcDate());
                exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, getCurrentUtcTime());
            }

            //写入日期
            exif.setAttribute(ExifInterface.TAG_DATETIME, formatExifDateTime(datetime));
            // saveAttributes rewrites the file; an IOException from opening or saving is printed
            // and the method returns normally.
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites only the DateTime tag and leaves the GPS tags untouched; datetime is epoch
     * milliseconds.
     */
    public static void saveExifInfoToFile(String saveFilePath, long datetime) {
        try {
            ExifInterface exif = new ExifInterface(saveFilePath);
            //写入日期
            exif.setAttribute(ExifInterface.TAG_DATETIME, formatExifDateTime(datetime));
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds a debug dump of the GPS and DateTime tags, one "name :value" line each with no
     * newline after the last; absent tags print as null. If the file cannot be opened, the
     * exception is printed and an empty string is returned.
     */
    public static String getExifInfoFromFile(String saveFilePath) {
        StringBuilder strExifInfo = new StringBuilder();
        try {
            ExifInterface exif = new ExifInterface(saveFilePath);
            String strLatitude = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE);
            String strLatitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            String strLongitude = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE);
            String strLongitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
            String strAltitude = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE);
            String strAltitudeRef = exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF);
            String strGpsDate = exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP);
            String strGpsTime = exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP);
            String strDateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
            strExifInfo.append("strLatitude :" + strLatitude + "  \n");
            strExifInfo.append("strLatitudeRef :" + strLatitudeRef + "  \n");
            strExifInfo.append("strLongitude :" + strLongitude + "  \n");
            strExifInfo.append("strLongitudeRef :" + strLongitudeRef + "  \n");
            strExifInfo.append("strAltitude :" + strAltitude + "  \n");
            strExifInfo.append("strAltitudeRef :" + strAltitudeRef + "  \n");
            strExifInfo.append("strGpsDate :" + strGpsDate + "  \n");
            strExifInfo.append("strGpsTime :" + strGpsTime + "  \n");
            strExifInfo.append("strDateTime :" + strDateTime + "  ");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return strExifInfo.toString();
    }

    /**
     * No time zone is set on the formatter, so the device's default zone is used; on a UTC device,
     * 0 gives 1970:01:01 00:00:00.
     */
    private static String formatExifDateTime(long datetime) {
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        Date date = new Date(datetime);
        long currentTimeMillis = System.currentTimeMillis();
        String strDate = dateFormat.format(date);
        return strDate;
    }

    /**
     * Today's date in UTC as yyyy:MM:dd, the form used for the GPS date stamp.
     */
    private static String getCurrentUtcDate() {
        Date currentDate = new Date();
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String strDate = dateFormat.format(currentDate);
        return strDate;
    }

    /**
     * Current UTC time of day as HH:mm:ss; it reads the clock separately from getCurrentUtcDate.
     */
    private static String getCurrentUtcTime() {
        Date currentDate = new Date();
        @SuppressLint("SimpleDateFormat")
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String strTime = timeFormat.format(currentDate);
        return strTime;
    }

    /**
     * 经纬度转成分秒格式显示
     */
    private static String toExifRational(double num) {
        // Splits the magnitude into whole units, minutes and seconds, each truncated and written
        // over a denominator of 1. Because % 1.0 keeps the sign of num, each part is made positive
        // and the sign is left to the reference tag. Example: 30.75 gives integer 30, tmpdouble
        // 45.0 and seconds 0, so the result is 30/1,45/1,0/1; any fraction of a second is dropped.
        String nums[] = new String[3];
        int integer = (int) num;
        double tmpdouble = 60 * (num % 1.0);
        nums[0] = String.valueOf(integer < 0 ? -integer : integer);
        nums[1] = String.valueOf((int) tmpdouble < 0 ? -((int) tmpdouble) : ((int) tmpdouble));
        nums[2] = String.valueOf((int) (60 * (tmpdouble % 1.0) < 0 ? -(60 * (tmpdouble % 1.0)) : (60 * (tmpdouble % 1.0))));
        return (nums[0] + "/1," + nums[1] + "/1," + nums[2] + "/1");
    }

}
