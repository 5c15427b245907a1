/*
 * Packs lists of exposure records, gyro records and timestamps into flat fixed-width byte strings,
 * and splits such strings back into lists. Each record type has a fixed stride: 16 bytes for
 * exposure entries, 56 for gyro entries, and TIME_LAPSE_SIZE for timestamps stored as
 * little-endian longs. The encoders turn a null list into an empty string, and the decoders turn
 * null into an empty list.
 */
package com.melsatra.extradata.protobuf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import okio.ByteString;

public class PBUtils {

    /**
     * Stride shared by toTimeLapseByteString and toTimeLapseData; it is a mutable static, so both
     * sides read whatever value it holds at call time.
     */
    public static int TIME_LAPSE_SIZE = 8;

    public static long byteStringToLong(ByteString byteString) {
        // Reads the first 8 bytes with the least significant byte first, so 01 00 00 00 00 00 00
        // 00 yields 1. Fewer than 8 bytes throws BufferUnderflowException.
        return byteString.asByteBuffer().order(ByteOrder.LITTLE_ENDIAN).getLong();
    }

    private static byte[] longToByteArray(long x) {
        ByteBuffer buffer = ByteBuffer.allocate(TIME_LAPSE_SIZE);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.putLong(x);
        return buffer.array();
    }

    public static ByteString toExposureInfoByteString(List<ExposureInfo> list) {
        if (list == null) {
            return ByteString.EMPTY;
        }

        byte[] bytes = new byte[list.size() * 16];
        for (int i = 0; i < list.size(); i++) {
            // Only the first 16 bytes of each toBytes result are copied, and a shorter array
            // throws ArrayIndexOutOfBoundsException.
            byte[] b = list.get(i).toBytes();
            for (int j = 0; j < 16; j++) {
                bytes[i * 16 + j] = b[j];
            }
        }
        return ByteString.of(bytes);
    }

    public static List<ExposureInfo> toExposureInfoList(ByteString byteString) {
        if (byteString == null) {
            return new ArrayList<>();
        }
        List<ExposureInfo> list = new ArrayList<ExposureInfo>();
        // Integer division drops any trailing partial record: 40 bytes give 2 entries, and the
        // last 8 bytes are ignored.
        int size = byteString.size() / 16;
        for (int i = 0; i < size; i++) {
            list.add(ExposureInfo.parse(byteString.substring(i * 16, (i + 1) * 16)));
        }
        return list;
    }



    public static ByteString toGyroInfoByteString(List<GyroInfo> list) {
        if (list == null) {
            return ByteString.EMPTY;
        }

        // Entry i occupies bytes i*56 through i*56+55, so three entries give a 168-byte string.
        byte[] bytes = new byte[list.size() * 56];
        for (int i = 0; i < list.size(); i++) {
            byte[] b = list.get(i).toBytes();
            for (int j = 0; j < 56; j++) {
                bytes[i * 56 + j] = b[j];
            }
        }
        return ByteString.of(bytes);
    }

    public static List<GyroInfo> toGyroInfoList(ByteString byteString) {
        if (byteString == null) {
            return new ArrayList<>();
        }
        List<GyroInfo> list = new ArrayList<GyroInfo>();
        int size = byteString.size() / 56;
        for (int i = 0; i < size; i++) {
            // Each 56-byte slice is passed to GyroInfo.parse in order, and a remainder shorter
            // than 56 bytes is skipped by the division above.
            list.add(GyroInfo.parse(byteString.substring(i * 56, (i + 1) * 56)));
        }
        return list;
    }

    public static ByteString toTimeLapseByteString(List<Long> list) {
        if (list == null) {
            return ByteString.EMPTY;
        }

        byte[] bytes = new byte[list.size() * TIME_LAPSE_SIZE];
        for (int i = 0; i < list.size(); i++) {
            // Each value becomes TIME_LAPSE_SIZE little-endian bytes, so 1 is written as 01
            // followed by seven zero bytes.
            byte[] b = longToByteArray(list.get(i));
            for (int j = 0; j < TIME_LAPSE_SIZE; j++) {
                bytes[i * TIME_LAPSE_SIZE + j] = b[j];
            }
        }
        return ByteString.of(bytes);
    }

    public static List<Long> toTimeLapseData(ByteString byteString) {
        if (byteString == null) {
            return new ArrayList<>();
        }
        List<Long> list = new ArrayList<>();
        // For example, a 16-byte string yields two longs, read from bytes 0–7 and 8–15.
        int size = byteString.size() / TIME_LAPSE_SIZE;
        for (int i = 0; i < size; i++) {
            list.add(byteStringToLong(byteString.substring(i * TIME_LAPSE_SIZE, (i + 1) * TIME_LAPSE_SIZE)));
        }
        return list;
    }

}
