package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerManager;

import org.rajawali3d.cameras.OrthographicCamera;

/**
 * Base of the flat models: a width x height picture (height 2, width ratio times that) facing
 * the camera, seen through an orthographic camera that shows exactly the picture.
 */
public abstract class PlanarRenderModel extends RenderModel {
    public static final float DEFAULT_HEIGHT = 2;
    public static final float DEFAULT_RATIO = 2;

    protected float width;
    protected float height;
    private final StickerManager stickerManager = new StickerManager(this);

    public PlanarRenderModel(String id, int layerCount) {
        super(id, layerCount);
        setSize(DEFAULT_RATIO * DEFAULT_HEIGHT, DEFAULT_HEIGHT);
    }

    public PlanarRenderModel(String id, float ratio) {
        super(id);
        setSize(ratio * DEFAULT_HEIGHT, DEFAULT_HEIGHT);
    }

    protected void setSize(float width, float height) {
        this.width = width;
        this.height = height;
        OrthographicCamera camera = new OrthographicCamera();
        camera.setDstWidthAndHeight(width, height);
        switchCamera(camera);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public StickerManager getStickerManager() {
        return stickerManager;
    }
}
