package com.melsatra.insta360.sdk.render.renderer.model.sticker;

import org.rajawali3d.math.vector.Vector3;

/**
 * What a sticker shows and where: a drawable (resid) or, when resid is -1, a picture file; the
 * arc it spans (degrees), the direction of its centre, its turn about that direction (degrees)
 * and its opacity (0..1). A logo sticker covers the bottom of the sphere, whatever the centre.
 */
public class StickerInfo {
    private final int resid;
    private final String file;
    private final float angle;
    private final Vector3 center;
    private final float rotation;
    private final float alpha;
    private final boolean logoMode;

    public StickerInfo(int resid, String file, float angle, Vector3 center, float rotation, float alpha, boolean logoMode) {
        this.resid = resid;
        this.file = file;
        this.angle = angle;
        this.center = center;
        this.rotation = rotation;
        this.alpha = alpha;
        this.logoMode = logoMode;
    }

    public int getResid() {
        return resid;
    }

    public String getFile() {
        return file;
    }

    public float getAngle() {
        return angle;
    }

    public Vector3 getCenter() {
        return center;
    }

    public float getRotation() {
        return rotation;
    }

    public float getAlpha() {
        return alpha;
    }

    public boolean isLogoMode() {
        return logoMode;
    }
}
