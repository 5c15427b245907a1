package com.melsatra.insta360.arutils.utils;

/**
 * A rectangle in pixels: left and top inclusive, right and bottom exclusive.
 */
public class CropRect {
    public int left;
    public int top;
    public int right;
    public int bottom;

    public CropRect() {
    }

    public CropRect(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getWidth() {
        return right - left;
    }

    public int getHeight() {
        return bottom - top;
    }
}
