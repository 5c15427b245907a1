package com.melsatra.insta360.sdk.render.renderer;

import android.content.Context;

import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.screen.RenderLayer;
import com.melsatra.insta360.sdk.render.util.SeamlessWorker;

import java.util.concurrent.atomic.AtomicInteger;

import org.rajawali3d.materials.Material;
import org.rajawali3d.renderer.RajawaliRenderer;

/**
 * A renderer that draws one panorama model. Its id names it to the engine: materials, textures
 * and render targets made with the id load through this renderer's texture manager.
 */
public abstract class BasePanoRenderer extends RajawaliRenderer {
    private static final AtomicInteger COUNT = new AtomicInteger();

    private final String mId;
    private final SeamlessWorker mSeamlessWorker = new SeamlessWorker();
    protected RenderModel mRenderModel;

    public BasePanoRenderer(Context context) {
        super(context);
        mId = getClass().getSimpleName() + "-" + COUNT.incrementAndGet();
    }

    public String getId() {
        return mId;
    }

    @Override
    public String getRendererId() {
        return mId;
    }

    public SeamlessWorker getSeamlessWorker() {
        return mSeamlessWorker;
    }

    public RenderModel getRenderModel() {
        return mRenderModel;
    }

    /**
     * Draws the scene into one layer of the screen; sceneMaterial, when set, replaces the
     * objects' own materials.
     */
    public abstract void renderLayer(RenderLayer renderLayer, Material sceneMaterial);
}
