package com.melsatra.insta360.sdk.render.renderer.model;

/**
 * A stereo (two lenses side by side, looking the same way) source stitched flat: each lens's
 * half-sphere as a planar picture, the two side by side.
 */
public class DoublePlanarStitchModel extends VR180_3DDualLenModel {

    public DoublePlanarStitchModel(String id) {
        super(id, false);
    }
}
