/*
 * Decodes a picture from a file path or a drawable resource and hands the bitmap to one private
 * builder. The builder picks the sticker's centre direction, builds a Sticker with the planar flag
 * the public method chose, and tags it with the shared name. The four public methods differ only
 * in the source they decode and in that flag.
 */
package com.melsatra.insta360.sdk.render.renderer.model.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.rajawali3d.math.vector.Vector3;

/**
 * Makes stickers from a drawable or a picture file: planar ones lie on a flat (2:1) model,
 * spherical ones on the inside of the sphere. Returns null when the picture can't be read.
 */
public class StickerFactory {
    /**
     * Set by create on every sticker built here.
     */
    public static final String NAME = "sticker";

    public static ISticker createPlanarSticker(Context context, String rendererId, String file, float angle, Vector3 center,
                                               float rotation, float alpha, boolean logoMode) {
        return create(rendererId, BitmapFactory.decodeFile(file), true, angle, center, rotation, alpha, logoMode);
    }

    public static ISticker createPlanarSticker(Context context, String rendererId, int resId, float angle, Vector3 center,
                                               float rotation, float alpha, boolean logoMode) {
        return create(rendererId, BitmapFactory.decodeResource(context.getResources(), resId), true, angle, center,
                rotation, alpha, logoMode);
    }

    public static ISticker createSphericalSticker(Context context, String rendererId, String file, float angle, Vector3 center,
                                                  float rotation, float alpha, boolean logoMode) {
        return create(rendererId, BitmapFactory.decodeFile(file), false, angle, center, rotation, alpha, logoMode);
    }

    public static ISticker createSphericalSticker(Context context, String rendererId, int resId, float angle, Vector3 center,
                                                  float rotation, float alpha, boolean logoMode) {
        return create(rendererId, BitmapFactory.decodeResource(context.getResources(), resId), false, angle, center,
                rotation, alpha, logoMode);
    }

    private static ISticker create(String rendererId, Bitmap bitmap, boolean planar, float angle, Vector3 center,
                                   float rotation, float alpha, boolean logoMode) {
        // BitmapFactory gives null when it cannot decode the source, so a failed read stops here
        // before any Sticker is built.
        if (bitmap == null) {
            return null;
        }
        // Logo mode, or a missing centre, points the sticker straight down the Y axis (0, -1, 0),
        // the bottom of the sphere. Otherwise the caller's vector is used as the direction as it
        // stands.
        Vector3 direction = logoMode || center == null ? new Vector3(0, -1, 0) : center;
        Sticker sticker = new Sticker(rendererId, bitmap, planar, angle, direction, rotation, alpha);
        sticker.setName(NAME);
        return sticker;
    }
}
