/*
 * Static helpers for media files and the device: testing whether an image source has a panoramic
 * aspect, reading a capture time and sibling file names out of underscore-separated file names,
 * collecting file paths into per-type arrays, building a bitmap from a decoded H.264 frame or
 * joining two side by side, writing bytes to a file, and matching the device brand. The name
 * helpers share one parsing rule: take the last "/" segment and cut it at its first dot.
 * getUrlsFromRepresentativeFileUrl builds on getFileUrlName. No state is kept between calls.
 */
package com.zaltatix.androidInterface;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Build;
import android.util.Log;

import com.melsatra.arcompose.ImageDecoder;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.SourceFactory;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;

public class Utils {
    public static boolean isFilePano(String path) {
        try {
            ISource source = SourceFactory.create(path);
            int width = source.getWidth();
            int height = source.getHeight();
            // The zero check keeps the divisions below from throwing ArithmeticException. A source
            // that fails to open or to report its size falls into the catch and gives false.
            if (height == 0 || width == 0) {
                return false;
            }
            // Integer division truncates. 5760x2880 gives 2 and passes, and so does 6000x2880,
            // since 6000/2880 truncates to 2. 4000x3000 gives 1 and fails, while equal sides
            // always pass.
            if (width / height == 2 || height / width == 2 || width == height) {
                return true;
            }

        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Expects a stem (the text before the first dot) that splits by "_" into 4 or 5 parts: part 1
     * as yyyyMMdd, part 2 as HHmmss and part 3 as milliseconds, read in the default time zone. Any
     * other shape returns 0. A short part or a non-digit is caught, logged and also gives 0.
     */
    public static long getTimeFromName(String path) {
        long timeStamp = 0;
        try {
            String[] split = path.split("/");
            if (split.length != 0) {
                String[] split1 = split[split.length - 1].split("\\.");
                if (split1.length != 0) {
                    String[] split2 = split1[0].split("_");
                    if (split2.length == 5 || split2.length == 4) {
                        Calendar calendar = Calendar.getInstance();
                        String dateStr = split2[1];
                        String timeStr = split2[2];
                        // Calendar months count from 0, hence the minus one. set keeps the
                        // milliseconds of getInstance's current time, so the next line must
                        // overwrite them.
                        calendar.set(
                                Integer.valueOf(dateStr.substring(0, 4)),
                                Integer.valueOf(dateStr.substring(4, 6)) - 1,
                                Integer.valueOf(dateStr.substring(6, 8)),
                                Integer.valueOf(timeStr.substring(0, 2)),
                                Integer.valueOf(timeStr.substring(2, 4)),
                                Integer.valueOf(timeStr.substring(4, 6))
                        );
                        calendar.set(Calendar.MILLISECOND, Integer.valueOf(split2[3]));
                        timeStamp += calendar.getTimeInMillis();
                    }
                }
            }
        } catch (Exception ex) {
            Log.w("parse file ", "name for creation time error file name is: " + path);
        }
        return timeStamp;
    }
    /**
     * Returns the text after the last dot, so "clip.mp4" gives "mp4". With no dot or a trailing
     * dot ("clip", "clip.") the input comes back unchanged, and so do null and "".
     */
    public static String getFileExtensionName(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            int i = filename.lastIndexOf('.');

            if ((i >-1) && (i < (filename.length() - 1))) {
                return filename.substring(i + 1);
            }
        }
        return filename;
    }
    /**
     * Returns the last "/" segment cut at its first dot, so "dir/a.b.mp4" gives "a". filePath must
     * not be null.
     */
    public static String getFileUrlName(String filePath) {
        String fileName = "";
        String[] split = filePath.split("/");
        if (split.length != 0) {
            String[] split1 = split[split.length - 1].split("\\.");
            if (split1.length != 0) {
                fileName = split1[0];
            }
        }
        return fileName;
    }
    /**
     * Expects a stem with five "_" parts whose fourth is a type code. Codes "10" and "11" add a
     * sibling in the same directory with the code replaced by "00" or "01", placed first. For
     * example, "d/A_B_C_10_E.mp4" gives {"d/A_B_C_00_E.mp4", "d/A_B_C_10_E.mp4"}. Any other part
     * count or code returns only the input.
     */
    public static String[] getUrlsFromRepresentativeFileUrl(String representativeUrl) {
        String fileName = getFileUrlName(representativeUrl);
        String[] split = fileName.split("_");
        if (split.length != 5) {
            return new String[]{representativeUrl};
        }
        String urlPre = "";
        if (representativeUrl.lastIndexOf(File.separator) >= 0) {
            urlPre = representativeUrl.substring(0, representativeUrl.lastIndexOf(File.separator) + 1) + split[0] + "_" + split[1] + "_" + split[2];
        } else {
            urlPre = split[0] + "_" + split[1] + "_" + split[2];
        }

        String format = "";
        // The extension is taken from the last dot of the whole url and appended after the fifth
        // part, restoring what getFileUrlName cut off.
        if (representativeUrl.lastIndexOf(".") >= 0) {
            format = split[4] + representativeUrl.substring(representativeUrl.lastIndexOf("."));
        } else {
            format = split[4];
        }
        String type = split[3];
        switch (type) {
            case "10":
                return new String[]{urlPre + "_00_" + format, representativeUrl};
            case "11":
                return new String[]{urlPre + "_01_" + format, representativeUrl};
            case "00":
            case "01":
            default:
                return new String[]{representativeUrl};
        }
    }

    /**
     * Stores url in the array slot for its sub media type and returns the array. The array may
     * come back as a larger copy or a new array, so callers must keep the return value. Growth
     * uses Arrays.copyOf, which keeps existing entries and pads with null.
     */
    public static String[] fillFiles(int subMediaType, String[] files, String url, String[] splits, String[] tempUrls, int index) {
        switch (ExtraMetadata.SubMediaType.fromValue(subMediaType)) {
            case VIDEO_NORMAL:
            case VIDEO_TIMELAPSE:
            case VIDEO_BULLETTIME:
            case VIDEO_HDR:
                if (files == null) {
                    files = new String[2];
                }
                if (files.length < 2) {
                    files = Arrays.copyOf(files, 2);
                }
                // Video types read the type code from splits[3]. "00" fills slot 0, "10" fills
                // slot 1, and any other code leaves the array as it was.
                String type = splits[3];
                switch (type) {
                    case "00":
                        files[0] = url;
                        break;
                    case "10":
                        files[1] = url;
                        break;
                    default:
                        break;
                }
                break;
            case PHOTO_HDR:
                if (files == null) {
                    files = new String[3];
                }
                // HDR photos grow the array to index + 1, but only indices 0 to 2 are stored.
                // Index 4 yields a five-slot array whose slot 4 is still null.
                if (files.length < index + 1) {
                    files = Arrays.copyOf(files, index + 1);
                }

                if (index < 3) {
                    switch (index) {
                        case 0:
                            files[0] = url;
                            break;
                        case 1:
                            files[1] = url;
                            break;
                        case 2:
                            files[2] = url;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case PHOTO_INTERVALSHOOTING:
                if (files == null) {
                    files = new String[index + 1];
                }
                if (files.length < index + 1) {
                    files = Arrays.copyOf(files, index + 1);
                }

                // Interval shooting stores at any index. Index 5 on a two-slot array gives six
                // slots with url in the last one.
                files[index] = url;
                break;
            default:
                // Any other type discards the earlier array and returns a single entry.
                files = new String[]{url};
                break;
        }
        return files;
    }

    public static Bitmap createBitmapFromH264Frame(byte[] bytes) {
        // Decodes one frame with fixed 720, 720 and 0 arguments and returns null when decoding
        // fails. The pixels are copied byte for byte into an ARGB_8888 bitmap.
        // copyPixelsFromBuffer throws if rawImg.data holds fewer than width × height × 4 bytes.
        ImageDecoder.RawImg rawImg = ImageDecoder.decode(bytes, 0, bytes.length, "h264", 720, 720, 0);
        if (rawImg == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(rawImg.width, rawImg.height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(rawImg.data));
        return bitmap;
    }

    public static Bitmap stitchBitmap(Bitmap bitmap1, Bitmap bitmap2) {
        // Puts bitmap2 to the right of bitmap1, both top-aligned, on a bitmap as wide as both and
        // as tall as the taller. 100×50 plus 200×80 gives 300×80, and the area below the shorter
        // one stays transparent.
        Bitmap bitmap = Bitmap.createBitmap(bitmap1.getWidth() + bitmap2.getWidth(), Math.max(bitmap1.getHeight(), bitmap2.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bitmap1, 0, 0, null);
        canvas.drawBitmap(bitmap2, bitmap1.getWidth(), 0, null);
        return bitmap;
    }

    /**
     * Replaces destFile with data, creating missing parent directories first. Any exception,
     * including a null parent for a bare file name, is logged and gives false.
     */
    public static boolean saveToFile(File destFile, byte[] data) {
        BufferedOutputStream out = null;
        FileOutputStream outputStream = null;
        boolean isSuccess = false;
        try {
            destFile.getParentFile().mkdirs();
            if (destFile.exists()) {
                destFile.delete();
            }
            destFile.createNewFile();
            outputStream = new FileOutputStream(destFile);
            out = new BufferedOutputStream(outputStream);
            out.write(data);
            // Success means the file exists after write. Bytes still buffered are flushed by close
            // in finally. A failure there is only printed and does not change the result.
            isSuccess = destFile.exists();

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("saveToFile", "saveToFile(byte[]) fail, " + e.getMessage());
        } finally {
            // Closing the buffered stream also closes outputStream. The second close covers the
            // case where the buffered wrapper was never built.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return isSuccess;
    }

    public static boolean isOculus(){
        // The brand is lowercased so the match ignores case.
        String brand = Build.BRAND.toLowerCase();
        return brand.equals("oculus");
    }

    public static boolean isGearVR(){
        String brand = Build.BRAND.toLowerCase();
        return brand.equals("samsung");
    }

    public static boolean isMi(){
        String brand = Build.BRAND.toLowerCase();
        return brand.equals("mi");
    }
    public static boolean isPico(){
        String brand = Build.BRAND.toLowerCase();
        return brand.equals("pico");
    }
    public static boolean isVive(){
        return false;
    }
}
