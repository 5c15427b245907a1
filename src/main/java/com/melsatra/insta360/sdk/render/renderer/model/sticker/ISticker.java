package com.melsatra.insta360.sdk.render.renderer.model.sticker;

import org.rajawali3d.math.Matrix4;

/**
 * A picture laid over the panorama. It turns with the model's pre and post matrices, so it stays
 * on the same spot of the scene; its vertices are worked out again on the next frame after
 * setVerticesDirty(true).
 */
public interface ISticker {
    void setPreMatrix(Matrix4 preMatrix);

    void setPostMatrix(Matrix4 postMatrix);

    void setVerticesDirty(boolean dirty);

    void setUVsDirty(boolean dirty);

    String getName();
}
