package com.melsatra.extradata.protobuf;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * One fix of a video's GPS block, a 40-byte little-endian record: timestamp (ms on the camera's
 * clock, the clock of first_gps_timestamp, long), UTC time (ms, long), then latitude, longitude
 * (degrees) and altitude (metres) as doubles.
 */
public class GpsData {

    public static final int SIZE = 40;

    private long timestamp;
    private long utcTimeMs;
    private double latitude;
    private double longitude;
    private double altitude;

    /**
     * A trailing partial record is dropped.
     */
    public static List<GpsData> ByteArray2GpsData(byte[] bytes) {
        List<GpsData> list = new ArrayList<>();
        if (bytes == null) {
            return list;
        }
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        while (buffer.remaining() >= SIZE) {
            GpsData data = new GpsData();
            data.timestamp = buffer.getLong();
            data.utcTimeMs = buffer.getLong();
            data.latitude = buffer.getDouble();
            data.longitude = buffer.getDouble();
            data.altitude = buffer.getDouble();
            list.add(data);
        }
        return list;
    }

    /**
     * The fixes whose camera timestamp lies in [startMs, endMs], in their order.
     */
    public static List<GpsData> getGpsDataListFormatted(List<GpsData> list, long startMs, long endMs) {
        List<GpsData> result = new ArrayList<>();
        for (GpsData data : list) {
            if (data.timestamp >= startMs && data.timestamp <= endMs) {
                result.add(data);
            }
        }
        return result;
    }

    public long getUTCTimeMs() {
        return utcTimeMs;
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
