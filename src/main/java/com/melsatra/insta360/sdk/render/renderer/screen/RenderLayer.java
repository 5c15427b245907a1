package com.melsatra.insta360.sdk.render.renderer.screen;

/**
 * One viewport of a screen, in pixels from the surface's lower left corner.
 */
public class RenderLayer {
    public final int x;
    public final int y;
    public final int width;
    public final int height;

    public RenderLayer(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
