package com.melsatra.extradata;

import java.io.IOException;
import java.nio.charset.Charset;

/**
 * Positions inside the extra data trailer that ARObject writes at the end of a file. "end" is the
 * position just past the trailer's UUID.
 * <pre>
 * version 2: [gyro PB][size 4][reserve 8][UUID2 32] (optional)  [json][json size 4][VER 4][UUID 32]
 * version 3: [payload][format 1][type 1][size 4] ... [reserve 32][total size 4][VER3 4][UUID 32]
 * </pre>
 * Sizes are 4-byte little-endian ints. The version 3 total size counts every block and the 72
 * trailing bytes.
 */
public class ExtraDataLayout implements ExtraDataConstant {

    private static final int HEADER = LENGTH_UUID + LENGTH_VER + LENGTH_SIZE;

    /**
     * How many bytes before the end (of the file) the UUID ends, or -1 when the last
     * TEMP_READ_BUFFER bytes hold none.
     */
    public static int readUuid1Offset(ByteAccessor accessor, long fileLength) throws IOException {
        return findBackward(accessor, fileLength, UUID, LENGTH_VER + LENGTH_SIZE);
    }

    public static int readVersion(ByteAccessor accessor, long end) throws IOException {
        return readInt(accessor, end - LENGTH_UUID - LENGTH_VER);
    }

    public static int readJsonLength(ByteAccessor accessor, long end) throws IOException {
        return readInt(accessor, end - HEADER);
    }

    public static long getJsonPosition(long end, int jsonLength) {
        return end - HEADER - jsonLength;
    }

    /**
     * How many bytes before position the gyro block's UUID2 ends, or -1 when there is none.
     */
    public static int readUuid2Offset(ByteAccessor accessor, long position) throws IOException {
        return findBackward(accessor, position, UUID2, LENGTH_SIZE2 + LENGTH_RESERVE);
    }

    /**
     * @param position just past UUID2
     */
    public static int readData2Length(ByteAccessor accessor, long position) throws IOException {
        return readInt(accessor, position - LENGTH_UUID2 - LENGTH_RESERVE - LENGTH_SIZE2);
    }

    public static long getData2Position(long position, int data2Length) {
        return position - LENGTH_UUID2 - LENGTH_RESERVE - LENGTH_SIZE2 - data2Length;
    }

    public static int readTotalSize(ByteAccessor accessor, long end) throws IOException {
        return readInt(accessor, end - HEADER);
    }

    /**
     * Where the version 2 json starts, or the file length when the file has no trailer.
     */
    public static long getExtraDataPosition(ByteAccessor accessor) throws IOException {
        long fileLength = accessor.length();
        int uuid1offset = readUuid1Offset(accessor, fileLength);
        if (uuid1offset < 0) {
            return fileLength;
        }
        long end = fileLength - uuid1offset;
        return getJsonPosition(end, readJsonLength(accessor, end));
    }

    /**
     * Where the gyro block that ends at offset starts, or -1 when no gyro block ends there.
     */
    public static long findUuid2Position(ByteAccessor accessor, long offset) throws IOException {
        int uuid2offset = readUuid2Offset(accessor, offset);
        if (uuid2offset < 0) {
            return -1;
        }
        long position = offset - uuid2offset;
        return getData2Position(position, readData2Length(accessor, position));
    }

    private static int readInt(ByteAccessor accessor, long position) throws IOException {
        return Utils.toInteger(Utils.readByte(accessor, position, LENGTH_SIZE), 0);
    }

    /**
     * Looks for marker in the TEMP_READ_BUFFER bytes before end, nearest first, leaving at least
     * "before" bytes ahead of it.
     */
    private static int findBackward(ByteAccessor accessor, long end, String marker, int before) throws IOException {
        byte[] pattern = marker.getBytes(Charset.forName("US-ASCII"));
        int window = (int) Math.min(end, TEMP_READ_BUFFER);
        if (window < pattern.length + before) {
            return -1;
        }
        long start = end - window;
        byte[] buffer = Utils.readByte(accessor, start, window);
        for (int i = window - pattern.length; i >= 0 && start + i >= before; i--) {
            int j = 0;
            while (j < pattern.length && buffer[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return window - i - pattern.length;
            }
        }
        return -1;
    }
}
