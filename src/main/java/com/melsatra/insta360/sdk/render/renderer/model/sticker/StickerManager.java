package com.melsatra.insta360.sdk.render.renderer.model.sticker;

import com.melsatra.insta360.sdk.render.renderer.model.PlanarRenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;

import org.rajawali3d.Object3D;

/**
 * Puts stickers on a model: under its innermost layer, turned by its current pre and post
 * matrices (later ones reach them through the model's setters).
 */
public class StickerManager {
    private final RenderModel model;

    public StickerManager(RenderModel model) {
        this.model = model;
    }

    public void addSticker(String name, ISticker sticker) {
        sticker.setPreMatrix(model.getPreMatrix());
        sticker.setPostMatrix(model.getPostMatrix());
        if (sticker instanceof Sticker && model instanceof PlanarRenderModel) {
            ((Sticker) sticker).setPlaneSize(((PlanarRenderModel) model).getWidth(), ((PlanarRenderModel) model).getHeight());
        }
        sticker.setVerticesDirty(true);
        model.addChildByName(name, (Object3D) sticker);
    }
}
