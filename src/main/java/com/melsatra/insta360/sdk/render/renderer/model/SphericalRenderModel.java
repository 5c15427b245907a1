/*
 * RenderModel that owns a StickerManager and, whenever the pre or post matrix is replaced, passes
 * the new matrix to every sticker directly under the deepest layer and marks its vertices dirty so
 * they are recomputed. Sphere-position lookup returns null by default.
 */
package com.melsatra.insta360.sdk.render.renderer.model;

import com.melsatra.insta360.sdk.render.renderer.model.sticker.ISticker;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerManager;

import org.rajawali3d.Object3D;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;

public abstract class SphericalRenderModel extends RenderModel {

    /**
     * Field initializers run after the RenderModel constructor, so the layer chain already exists
     * when the manager is given this model.
     */
    private StickerManager stickerManager = new StickerManager(this);

    public SphericalRenderModel(String cameraType) {
        super(cameraType);
    }

    public SphericalRenderModel(String cameraType, int layerCount) {
        super(cameraType, layerCount);
    }

    @Override
    public void setPreMatrix(Matrix4 preMatrix) {
        super.setPreMatrix(preMatrix);
        // Only direct children of the last layer are checked; stickers nested deeper keep their
        // old matrix.
        Object3D layer = layers.get(layers.size() - 1);
        int childCount = layer.getNumChildren();
        for (int i = 0; i < childCount; i++) {
            Object3D child = layer.getChildAt(i);
            if (child instanceof ISticker) {
                ((ISticker) child).setPreMatrix(preMatrix);
                ((ISticker) child).setVerticesDirty(true);
            }
        }
    }

    @Override
    public void setPostMatrix(Matrix4 postMatrix) {
        super.setPostMatrix(postMatrix);
        Object3D layer = layers.get(layers.size() - 1);
        int childCount = layer.getNumChildren();
        for (int i = 0; i < childCount; i++) {
            Object3D child = layer.getChildAt(i);
            if (child instanceof ISticker) {
                ((ISticker) child).setPostMatrix(postMatrix);
                ((ISticker) child).setVerticesDirty(true);
            }
        }
    }

    @Override
    public StickerManager getStickerManager() {
        return stickerManager;
    }

    /**
     * Default returns null; subclasses that map uv to a 3D point override it.
     */
    public synchronized Vector3 uvTo3DPosition(float _u, float _v) {
        return null;
    }


}
