package com.melsatra.extradata;

import java.io.Serializable;

import okio.ByteString;

/**
 * The metadata's orientation bytes, kept as they are: nothing in the project reads inside them.
 */
public class Orientation implements Serializable {

    private byte[] data;

    public static Orientation create(ByteString bytes) {
        Orientation orientation = new Orientation();
        orientation.data = bytes != null ? bytes.toByteArray() : new byte[0];
        return orientation;
    }

    public ByteString toByteString() {
        return ByteString.of(data);
    }
}
