/*
 * Static helpers that convert between numbers and byte arrays and that read fixed-length byte runs
 * through a ByteAccessor. Most converters use little-endian order, with the least significant byte
 * first. long2bytes is the exception: it writes the most significant byte first, the reverse of
 * what toLong reads.
 */
package com.melsatra.extradata;

import java.io.IOException;

public class Utils {
    public static String Bytes2HexString(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte aB : b) {
            s.append((char) aB);
        }
        return s.toString();
    }

    /**
     * Little-endian: 0x01020304 gives {4, 3, 2, 1}.
     */
    public static byte[] IntToByteArray(int inNum) {

        byte[] byteNum = new byte[4];
        byteNum[0] = (byte) (inNum & 0xff);
        byteNum[1] = (byte) ((inNum >> 8) & 0xff);
        byteNum[2] = (byte) ((inNum >> 16) & 0xff);
        byteNum[3] = (byte) ((inNum >> 24) & 0xff);
        return byteNum;
    }


    /**
     * Writes sizeOfInt bytes, least significant first. With sizeOfInt 2 and value 0x01020304, the
     * result is {4, 3}.
     */
    public static byte[] IntToByteArray(int value, int sizeOfInt) {
        byte[] byteArray = new byte[sizeOfInt];
        for (int i = 0; i < sizeOfInt; i++) {
            byteArray[i] = (byte) ((value >> 8 * i) & 0xFF);
        }
        return byteArray;
    }

    /**
     * Maps -128..127 onto 0..255: -1 gives 255, and 5 stays 5.
     */
    private static int unsignedByte(byte b) {
        return (b + 256) % 256;
    }

    /**
     * Reads four bytes from index as a little-endian int and reinterprets the bits as a float.
     * Each mask clears the sign-extended high bits a negative byte sets before the next byte is
     * ORed in. index + 3 must lie within b.
     */
    public static float byte2float(byte[] b, int index) {
        int l;
        l = b[index + 0];
        l &= 0xff;
        l |= ((long) b[index + 1] << 8);
        l &= 0xffff;
        l |= ((long) b[index + 2] << 16);
        l &= 0xffffff;
        l |= ((long) b[index + 3] << 24);
        return Float.intBitsToFloat(l);
    }

    /**
     * Raw IEEE 754 bits in little-endian order, with NaN payloads kept as they are.
     */
    public static byte[] double2Bytes(double d) {
        long value = Double.doubleToRawLongBits(d);
        byte[] byteRet = new byte[8];
        for (int i = 0; i < 8; i++) {
            byteRet[i] = (byte) ((value >> 8 * i) & 0xff);
        }
        return byteRet;
    }

    /**
     * Builds the bytes most significant first, then reverses the copy, so the result is
     * little-endian. For example, 1.0f (0x3F800000) gives {0, 0, 0x80, 0x3F}.
     */
    public static byte[] float2byte(float f) {
        int fbit = Float.floatToIntBits(f);
        byte[] b = new byte[4];
        for (int i = 0; i < 4; i++) {
            b[i] = (byte) (fbit >> (24 - i * 8));
        }
        int len = b.length;
        byte[] dest = new byte[len];
        System.arraycopy(b, 0, dest, 0, len);
        byte temp;
        for (int i = 0; i < len / 2; ++i) {
            temp = dest[i];
            dest[i] = dest[len - i - 1];
            dest[len - i - 1] = temp;
        }
        return dest;
    }

    /**
     * 1L gives {0, 0, 0, 0, 0, 0, 0, 1}.
     */
    public static byte[] long2bytes(long num) {
        byte[] byteRet = new byte[8];
        for (int ix = 0; ix < 8; ++ix) {
            int offset = 64 - (ix + 1) * 8;
            byteRet[ix] = (byte) ((num >>> offset));
        }
        return byteRet;
    }

    /**
     * Seeks to the absolute position passed as size, then fills exactly length bytes.
     */
    public static byte[] readByte(ByteAccessor accessor, long size, int length) throws IOException {
        byte[] buf = new byte[length];
        accessor.seek(size);
        accessor.readFully(buf);

        return buf;
    }

    public static String readString(ByteAccessor accessor, long size, int length) throws IOException {
        byte[] buf = new byte[length];
        accessor.seek(size);
        accessor.readFully(buf);

        // Decodes with the platform default charset.
        return new String(buf);
    }

    /**
     * The little-endian inverse of double2Bytes; it reads bytes[0..7].
     */
    public static double toDouble(byte[] bytes) {
        long l = 0;
        for (int i = 0; i < 8; i++) {
            l |= ((long) (bytes[i] & 0xff)) << (8 * i);
        }
        return Double.longBitsToDouble(l);
    }

    public static double toDouble(byte[] bytes, int offset) {
        long l = 0;
        for (int i = 0; i < 8; i++) {
            l |= ((long) (bytes[offset + i] & 0xff)) << (8 * i);
        }
        return Double.longBitsToDouble(l);
    }

    /**
     * Little-endian over the whole array. For example, {0x10, 0x01} gives 16 + 256 = 272.
     */
    public static int toInteger(byte[] bytes) {
        int result = 0;
        int i = 0;
        for (byte aByte : bytes) {
            result += unsignedByte(aByte) * (int) Math.pow(256, i);
            i++;
        }
        return result;
    }


    public static int toInteger(byte[] bytes, int offSet) {

        // When the top byte is 0x80 or more, the int arithmetic wraps and the result is negative:
        // the same value a signed 32-bit read gives.
        return unsignedByte(bytes[offSet + 0]) + unsignedByte(bytes[offSet + 1]) * 256
                + unsignedByte(bytes[offSet + 2]) * 256 * 256 + unsignedByte(bytes[offSet + 3]) * 256 * 256 * 256;
    }

    /**
     * Like toInteger(bytes), but over bytes[off, off + len).
     */
    public static int toInteger(byte[] bytes, int off, int len) {
        int result = 0;
        for (int i = off; i < off + len; i++) {
            result += unsignedByte(bytes[i]) * (int) Math.pow(256, i - off);
        }
        return result;
    }

    /**
     * Starts from b[7] and shifts each lower byte in, so b[0] ends up least significant.
     */
    public static long toLong(byte[] b) {
        long l;
        l = b[7] & 0xff;

        for (int i = 6; i >= 0; i--) {
            l <<= 8;
            l |= (b[i] & 0xff);
        }
        return l;
    }
}
