package com.melsatra.insta360.arutils.source;

/**
 * How a source's frame is laid out: a plain picture, or a sphere stacked top-bottom, side by side
 * or as one view.
 */
public enum MODEL_TYPE {
    NORMAL,
    SPHERICAL_TOP_BOTTOM,
    SPHERICAL_LEFT_RIGHT,
    SPHERICAL_MONO
}
