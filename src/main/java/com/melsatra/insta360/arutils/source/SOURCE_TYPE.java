package com.melsatra.insta360.arutils.source;

/**
 * Whether a source is a still image or a video.
 */
public enum SOURCE_TYPE {
    IMAGE,
    VIDEO
}
