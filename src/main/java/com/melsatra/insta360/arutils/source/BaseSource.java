package com.melsatra.insta360.arutils.source;

import android.text.TextUtils;

import com.melsatra.insta360.arutils.vo.FishEyeMode;

/**
 * What every source keeps: its size, its lens offset (with the lens parameters parsed from it on
 * first use) and its comment.
 */
abstract class BaseSource implements ISource {
    protected int width;
    protected int height;
    protected String offset;
    protected String comment;
    private FishEyeMode textureVO;

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public String getOffset() {
        return offset;
    }

    @Override
    public boolean hasOffset() {
        return !TextUtils.isEmpty(offset);
    }

    @Override
    public synchronized void updateOffset(String offset) {
        this.offset = offset;
        textureVO = null;
    }

    /**
     * The lens parameters of the offset, or null without an offset.
     */
    @Override
    public synchronized FishEyeMode getTextureVO() {
        if (textureVO == null && hasOffset()) {
            textureVO = FishEyeMode.parseOffset(offset);
        }
        return textureVO;
    }

    /**
     * A frame with a lens offset is unstitched and NORMAL. A stitched frame is told by its shape:
     * 2:1 is one sphere, 1:1 two spheres stacked, 4:1 two spheres side by side.
     */
    @Override
    public MODEL_TYPE getModelType() {
        if (hasOffset() || width <= 0 || height <= 0) {
            return MODEL_TYPE.NORMAL;
        }
        if (width == height * 2) {
            return MODEL_TYPE.SPHERICAL_MONO;
        } else if (width == height) {
            return MODEL_TYPE.SPHERICAL_TOP_BOTTOM;
        } else if (width == height * 4) {
            return MODEL_TYPE.SPHERICAL_LEFT_RIGHT;
        }
        return MODEL_TYPE.NORMAL;
    }

    @Override
    public String getComment() {
        return comment;
    }
}
