/*
 * Converts one exposure record between bytes and fields. parse reads the long, then the double,
 * from the front of the bytes, ignoring anything past 16 and throwing BufferUnderflowException on
 * fewer. toBytes writes them back in the same order, so the two round-trip.
 */
package com.melsatra.extradata.protobuf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import okio.ByteString;

/**
 * One frame of a video's exposure block, a 16-byte little-endian record: timestamp (ms, long) and
 * shutter speed (seconds, double).
 */
public class ExposureInfo {

    public static final int SIZE = 16;

    private long timestamp;
    private double shutterSpeed;

    public static ExposureInfo parse(ByteString bytes) {
        ByteBuffer buffer = bytes.asByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
        ExposureInfo info = new ExposureInfo();
        info.timestamp = buffer.getLong();
        info.shutterSpeed = buffer.getDouble();
        return info;
    }

    public byte[] toBytes() {
        return ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(timestamp).putDouble(shutterSpeed).array();
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * The only setter; the shutter speed stays as parsed.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public double getShutterSpeed() {
        return shutterSpeed;
    }
}
