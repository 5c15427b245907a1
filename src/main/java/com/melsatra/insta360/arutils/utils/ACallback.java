package com.melsatra.insta360.arutils.utils;

/**
 * Called when an asynchronous job is over.
 */
public interface ACallback {
    void callback();
}
