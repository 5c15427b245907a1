package com.melsatra.insta360.sdk.render.renderer.model;

import org.rajawali3d.cameras.OrthographicCamera;

/**
 * The planar stitch seen through a square window: the camera shows the middle square of the 2:1
 * panorama, and moving the model (setX) pans it.
 */
public class PlanarParallaxModel extends PlanarStitchModel {

    public PlanarParallaxModel(String id) {
        super(id, false, 2);
        ((OrthographicCamera) getCamera()).setDstWidthAndHeight(height, height);
    }
}
