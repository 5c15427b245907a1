package com.melsatra.extradata;

import java.io.Serializable;

import okio.ByteString;

/**
 * The gyro sample a photo's metadata carries, kept as its bytes with the kind of camera that
 * wrote them. Its reader (the image gyro controller) decodes them for that camera kind.
 */
public class Gyro implements Serializable {

    public enum GyroType {
        AIR, ONE, ONEX
    }

    private byte[] data;
    private GyroType type;

    public static Gyro create(ByteString bytes, GyroType type) {
        Gyro gyro = new Gyro();
        gyro.data = bytes != null ? bytes.toByteArray() : new byte[0];
        gyro.type = type;
        return gyro;
    }

    public ByteString toByteString() {
        return ByteString.of(data);
    }

    public ByteString getGyro() {
        return ByteString.of(data);
    }

    public String getStringId() {
        return type + "_" + ByteString.of(data).md5().hex();
    }
}
