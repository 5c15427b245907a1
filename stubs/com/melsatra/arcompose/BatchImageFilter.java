// Stand-in for the native batch composer's per-image filter (com.melsatra.arcompose): the composer
// hands it each image of a run of compatible tasks, on the composer's GL thread.
package com.melsatra.arcompose;

public abstract class BatchImageFilter {
    /**
     * Called once, before the first image, with the task that made the filter. Returns 0 when
     * ready.
     */
    public abstract int init(BatchTask task);

    /**
     * Draws the image of task, uploaded in textureId (srcWidth x srcHeight), into the framebuffer
     * fbo of the task's target size. posUs is the task's position in its input. Returns 0 when
     * drawn.
     */
    public abstract int filter(BatchTask task, int textureId, int srcWidth, int srcHeight, int fbo, long posUs);

    /** Called once the composer has no more compatible images for the filter. */
    public abstract void deinit();
}
