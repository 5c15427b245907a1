package com.melsatra.insta360.sdk.render.renderer.screen;

/**
 * The whole surface as one viewport.
 */
public class SingleScreen extends BaseScreen {

    @Override
    public synchronized void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        java.util.List<RenderLayer> layers = new java.util.ArrayList<>();
        layers.add(new RenderLayer(0, 0, width, height));
        mRenderLayers = layers;
    }
}
