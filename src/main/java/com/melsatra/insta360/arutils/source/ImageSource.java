/*
 * Describes a still picture whose size, offset and comment are set once, at construction, and
 * whose type is always IMAGE.
 */
package com.melsatra.insta360.arutils.source;

/**
 * A still picture file.
 */
public class ImageSource extends BaseSource {

    ImageSource(int width, int height, String offset, String comment) {
        this.width = width;
        this.height = height;
        this.offset = offset;
        this.comment = comment;
    }

    @Override
    public SOURCE_TYPE getType() {
        return SOURCE_TYPE.IMAGE;
    }
}
