package com.melsatra.insta360.sdk.render.util;

import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;

import org.rajawali3d.cameras.Camera;

/**
 * The perspective camera a model is viewed through. Its far plane takes in the whole sphere
 * (radius RenderModel.DEFAULT_RADIUS) from every distance the view presets allow.
 */
public class CameraFactory {

    /**
     * @param rendererId the renderer the model draws in
     */
    public static Camera createCamera(String rendererId) {
        Camera camera = new Camera();
        camera.setFarPlane(RenderModel.DEFAULT_RADIUS * 4);
        return camera;
    }
}
