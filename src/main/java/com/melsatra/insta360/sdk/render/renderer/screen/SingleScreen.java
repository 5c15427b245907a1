/*
 * Rebuilds the layer list on every size change as one layer covering the whole surface from (0,
 * 0).
 */
package com.melsatra.insta360.sdk.render.renderer.screen;

import java.util.ArrayList;
import java.util.List;

/**
 * The whole surface as one viewport.
 */
public class SingleScreen extends BaseScreen {

    @Override
    public synchronized void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);
        // A fresh list is swapped in rather than the old one being changed, so a list already
        // returned by getRenderLayers keeps its content.
        List<RenderLayer> layers = new ArrayList<>();
        layers.add(new RenderLayer(0, 0, width, height));
        mRenderLayers = layers;
    }
}
