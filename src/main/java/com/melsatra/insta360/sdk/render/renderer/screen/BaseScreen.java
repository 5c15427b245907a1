package com.melsatra.insta360.sdk.render.renderer.screen;

import com.melsatra.insta360.sdk.render.renderer.BasePanoRenderer;

import java.util.ArrayList;
import java.util.List;

import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;

/**
 * How the surface is split into viewports (render layers). For each frame the renderer calls,
 * per layer, onRenderBefore, onRender and onRenderAfter.
 */
public abstract class BaseScreen {

    public interface OnScreenChangedListener {
        void onChanged(int screenType);
    }

    protected int mWidth;
    protected int mHeight;
    protected List<RenderLayer> mRenderLayers = new ArrayList<>();
    protected OnScreenChangedListener mListener;

    public void setOnScreenChangedListener(OnScreenChangedListener listener) {
        mListener = listener;
    }

    public synchronized void onSizeChanged(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public synchronized List<RenderLayer> getRenderLayers() {
        return mRenderLayers;
    }

    /**
     * Fits the camera to the layer, unless the camera keeps its own size.
     */
    public void onRenderBefore(int index, BasePanoRenderer renderer, RenderLayer renderLayer, Camera camera) {
        if (camera.isNeedAutoResize()) {
            camera.setProjectionMatrix(renderLayer.width, renderLayer.height);
        }
    }

    /**
     * Draws the renderer's scene into the layer.
     */
    public void onRender(int index, BasePanoRenderer renderer, RenderLayer renderLayer, Material material) {
        renderer.renderLayer(renderLayer, material);
    }

    public void onRenderAfter(int index) {
    }

    /** 0: one viewport. */
    public int getScreenType() {
        return 0;
    }
}
