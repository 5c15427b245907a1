package com.melsatra.extradata;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import okio.ByteString;

/**
 * The user's view rotation of a work, in the metadata's euler bytes: yaw, pitch and roll as three
 * little-endian doubles. A new Euler is no rotation.
 */
public class Euler implements Serializable {

    private static final int SIZE = 3 * 8;

    private double yaw;
    private double pitch;
    private double roll;

    public Euler() {
    }

    /**
     * Fewer than 24 bytes give no rotation.
     */
    public static Euler create(ByteString bytes) {
        Euler euler = new Euler();
        if (bytes != null && bytes.size() >= SIZE) {
            ByteBuffer buffer = bytes.asByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
            euler.yaw = buffer.getDouble();
            euler.pitch = buffer.getDouble();
            euler.roll = buffer.getDouble();
        }
        return euler;
    }

    public ByteString toByteString() {
        ByteBuffer buffer = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putDouble(yaw).putDouble(pitch).putDouble(roll);
        return ByteString.of(buffer.array());
    }

    public String getStringId() {
        return yaw + "_" + pitch + "_" + roll;
    }

    public double getYaw() {
        return yaw;
    }

    public double getPitch() {
        return pitch;
    }

    public double getRoll() {
        return roll;
    }
}
