package com.melsatra.extradata;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import okio.ByteString;

/**
 * Where a work was taken, in the metadata's gps bytes: latitude, longitude (degrees) and altitude
 * (metres) as three little-endian doubles.
 */
public class Gps implements Serializable {

    private static final int SIZE = 3 * 8;

    private double latitude;
    private double longitude;
    private double altitude;

    /**
     * Returns null for fewer than 24 bytes.
     */
    public static Gps create(ByteString bytes) {
        if (bytes == null || bytes.size() < SIZE) {
            return null;
        }
        ByteBuffer buffer = bytes.asByteBuffer().order(ByteOrder.LITTLE_ENDIAN);
        Gps gps = new Gps();
        gps.latitude = buffer.getDouble();
        gps.longitude = buffer.getDouble();
        gps.altitude = buffer.getDouble();
        return gps;
    }

    public ByteString toByteString() {
        ByteBuffer buffer = ByteBuffer.allocate(SIZE).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putDouble(latitude).putDouble(longitude).putDouble(altitude);
        return ByteString.of(buffer.array());
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }
}
