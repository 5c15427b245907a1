package com.melsatra.extradata;

/**
 * The extra data trailer of a file is there but cannot be decoded.
 */
public class ExtraDataFormatException extends Exception {

    public ExtraDataFormatException(String message) {
        super(message);
    }
}
