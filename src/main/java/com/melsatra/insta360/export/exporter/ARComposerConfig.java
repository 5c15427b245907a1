package com.melsatra.insta360.export.exporter;

/**
 * Settings of the batch composer's request types.
 */
public class ARComposerConfig {

    /**
     * Whether a request type is drawn flat, as an unwrapped 2:1 panorama: 100 (the panorama, as the
     * album thumbnails ask for it) and 113 (its 3D form). Every other type is viewed on a sphere,
     * cylinder or plane through the render strategy.
     */
    public static boolean isPlanarType(int type) {
        return type == 100 || type == 113;
    }
}
