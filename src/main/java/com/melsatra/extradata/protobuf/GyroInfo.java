/*
 * Converts one gyro record between bytes and fields. parse reads a long and then six doubles (8 +
 * 6 × 8 = 56 bytes) from the front of the bytes in little-endian order, and toBytes writes them
 * back in the same order, so the two round-trip. Bytes past the first 56 are ignored, and fewer
 * make parse throw BufferUnderflowException. With no setters, values only come from parse.
 */
package com.melsatra.extradata.protobuf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import okio.ByteString;

/**
 * One gyro sample of a video's gyro block, a 56-byte little-endian record: timestamp (ms, long),
 * gravity x, y, z, then rotation x, y, z (doubles).
 */
public class GyroInfo {

    public static final int SIZE = 56;

    private long timestamp;
    private double gravity_x;
    private double gravity_y;
    private double gravity_z;
    private double rotation_x;
    private double rotation_y;
    private double rotation_z;

    public static GyroInfo parse(ByteString bytes) {
        ByteBuffer buffer = bytes.asByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
        GyroInfo info = new GyroInfo();
        // The field order here must match toBytes exactly: swapping two doubles would still parse,
        // but with the axes exchanged.
        info.timestamp = buffer.getLong();
        info.gravity_x = buffer.getDouble();
        info.gravity_y = buffer.getDouble();
        info.gravity_z = buffer.getDouble();
        info.rotation_x = buffer.getDouble();
        info.rotation_y = buffer.getDouble();
        info.rotation_z = buffer.getDouble();
        return info;
    }

    public byte[] toBytes() {
        return ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(timestamp)
                .putDouble(gravity_x).putDouble(gravity_y).putDouble(gravity_z)
                .putDouble(rotation_x).putDouble(rotation_y).putDouble(rotation_z)
                .array();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public double getGravity_x() {
        return gravity_x;
    }

    public double getGravity_y() {
        return gravity_y;
    }

    public double getGravity_z() {
        return gravity_z;
    }

    public double getRotation_x() {
        return rotation_x;
    }

    public double getRotation_y() {
        return rotation_y;
    }

    public double getRotation_z() {
        return rotation_z;
    }
}
