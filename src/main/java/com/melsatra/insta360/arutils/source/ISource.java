package com.melsatra.insta360.arutils.source;

import com.melsatra.insta360.arutils.vo.FishEyeMode;

/**
 * A picture or video to render: its size, its lens offset and the lens parameters parsed from it.
 */
public interface ISource {
    SOURCE_TYPE getType();

    int getWidth();

    int getHeight();

    String getOffset();

    boolean hasOffset();

    void updateOffset(String offset);

    FishEyeMode getTextureVO();

    MODEL_TYPE getModelType();

    String getComment();
}
