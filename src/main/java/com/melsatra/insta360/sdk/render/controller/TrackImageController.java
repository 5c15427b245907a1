/*
 * Follows a chosen region of the rendered panorama across frames with a KCF tracker. Each enabled
 * update renders the scene into an offscreen target shrunk by scale, reads its pixels, and either
 * initializes the tracker on the first frame or updates it. A successful update turns the initial
 * and new region centres into 3D directions and reports the rotation between them, along with the
 * region scaled back to view size, to the callback. A failure retries the frame until the retry
 * budget runs out, then reports onFailed. The tracker object is the lock for rects, render target
 * and tracker state.
 */
package com.melsatra.insta360.sdk.render.controller;

import android.graphics.Rect;
import android.opengl.GLES20;
import android.os.Environment;
import android.util.Log;

import com.melsatra.algorithm.KCFTracker;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;

import java.util.Stack;

import org.rajawali3d.materials.textures.TextureManager;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.renderer.RenderTarget;
import org.rajawali3d.scene.RajawaliScene;
import org.rajawali3d.util.ScreenGrab;

public class TrackImageController extends PanoramaController {

    private static final String TAG = "TrackImageController";

    OnTrackImageCallback callback;

    Insta360PanoRenderer renderer;
    RajawaliScene scene;

    Rect viewRect;
    Rect trackRect;
    boolean initialized;
    /**
     * Offscreen target sized by getTargetWidth and getTargetHeight; rebuilt whenever those change.
     */
    RenderTarget renderTarget = null;

    KCFTracker tracker = new KCFTracker();

    /**
     * Direction of the initial region centre, which each later result is compared against.
     */
    Vector3 initialDirection;

    /**
     * Downscale factor from view pixels to tracker pixels; 6 means the tracker sees one sixth of
     * each view dimension.
     */
    float scale = 6;

    int retryLimit = 1;
    /**
     * Counts down across failures and is restored only by releaseTrack and setRetryTime, not after
     * a success.
     */
    int retriesLeft = retryLimit;
    boolean rollEnabled;

    public TrackImageController(Insta360PanoRenderer renderer, OnTrackImageCallback callback) {
        this.renderer = renderer;
        this.callback = callback;
        scene = renderer.getRenderModelScene();
        // Bit 2 is the only update flag this controller reacts to by default.
        flags = 2;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    /**
     * Both rects are in view pixels. Tracking starts on the next update; an already initialized
     * tracker is not reset here, so call releaseTrack first to track a new region.
     */
    public void initTrack(Rect viewRect, Rect trackRect) {
        this.viewRect = viewRect;
        this.trackRect = trackRect;
    }

    public void releaseTrack() {
        synchronized (tracker) {
            viewRect = null;
            trackRect = null;
            retriesLeft = retryLimit;
            releaseTracker();
        }
    }

    /**
     * A new scale changes the target size, so the next frame rebuilds the render target and
     * reinitializes the tracker.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setRetryTime(int retryLimit) {
        this.retryLimit = retryLimit;
        this.retriesLeft = retryLimit;
    }

    public void setRollEnabled(boolean rollEnabled) {
        this.rollEnabled = rollEnabled;
    }

    @Override
    public void onUpdate(int flag, Object... data) {
        if (enabled && getHolders() != null && hasFlag(flag)) {
            trackFrame();
        }
    }

    private void trackFrame() {
        synchronized (tracker) {
            if (viewRect == null || trackRect == null) {
                return;
            }

            try {
                // Also covers the first call; releasing the tracker makes it reinitialize on
                // frames of the new size.
                if (renderTarget == null || renderTarget.getWidth() != getTargetWidth() || renderTarget.getHeight() != getTargetHeight()) {
                    if (renderTarget != null) {
                        TextureManager.getInstance(renderer.getId()).taskReset(renderTarget.getTexture());
                        renderTarget.getTexture().shouldRecycle(true);
                        TextureManager.getInstance(renderer.getId()).taskRemove(renderTarget.getTexture());
                        renderTarget.deinit();
                    }
                    releaseTracker();
                    renderTarget = new RenderTarget(renderer.getId(), "fc_rt_" + System.currentTimeMillis(), getTargetWidth(), getTargetHeight());
                    renderTarget.createAndCatchException();
                }

                // Viewport and render screen switch to the target size so the scene renders at
                // tracker resolution; the finally block restores both.
                GLES20.glViewport(0, 0, getTargetWidth(), getTargetHeight());
                renderer.getRenderScreen().onSizeChanged(getTargetWidth(), getTargetHeight());
                scene.render(0, 0, renderTarget, null);

                // Binding the target's framebuffer makes the pixel read below come from the
                // offscreen render.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, renderTarget.getFrameBufferHandle());

                KCFTracker.TrackerImage trackerImage = new KCFTracker.TrackerImage();
                trackerImage.width = getTargetWidth();
                trackerImage.height = getTargetHeight();
                trackerImage.data = ScreenGrab.getRGBPixelsFromBuffer(0, 0, trackerImage.width, trackerImage.height);

                if (!initialized) {
                    // Works on a copy so trackRect stays in view pixels; e.g. with scale 6, a left
                    // edge of 600 becomes 100.
                    Rect rect = new Rect(trackRect.left, trackRect.top, trackRect.right, trackRect.bottom);
                    scaleRect(rect, 1 / scale);
                    Log.i(TAG, "init: " + rect.toString());

                    tracker.init(trackerImage, rect);
                    initialized = true;

                    initialDirection = screenToDirection(rect.centerX(), rect.centerY());
                } else {
                    Rect trackResult = new Rect();
                    boolean result = tracker.update(trackerImage, trackResult);
                    if (result) {
                        Vector3 newDirection = screenToDirection(trackResult.centerX(), trackResult.centerY());
                        // Rotation that takes the initial direction to the current one.
                        Quaternion quaternion = Quaternion.createFromRotationBetween(initialDirection, newDirection);

                        Log.i(TAG, "success:" + retriesLeft + " result: " + trackResult.toString());
                        // Back to view pixels before reporting.
                        scaleRect(trackResult, scale);
                        if (callback != null) {
                            callback.onTrackResult(trackResult, quaternion);
                        }
                    } else {
                        // Post-decrement: with a limit of 1, the first failure retries once (1 >
                        // 0, leaving 0) and the next one reports onFailed (0 > 0 is false, leaving
                        // -1). The retry recurses under the same reentrant lock and renders a
                        // fresh frame.
                        if (retriesLeft-- > 0) {
                            Log.i(TAG, "retry time:" + retriesLeft);
                            trackFrame();
                        } else {
                            Log.i(TAG, "failed:" + retriesLeft);
                            if (callback != null) {
                                callback.onFailed();
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // Any error is only logged, so this frame is skipped and the next update tries
                // again.
                Log.e(TAG, String.valueOf(e.getMessage()));
            } finally {
                // Runs even after an exception, returning to the default framebuffer and the
                // renderer's own viewport size.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
                GLES20.glViewport(0, 0, renderer.getDefaultViewportWidth(), renderer.getDefaultViewportHeight());
                renderer.getRenderScreen().onSizeChanged(renderer.getDefaultViewportWidth(), renderer.getDefaultViewportHeight());
            }
        }
    }


    private Vector3 screenToDirection(int x, int y) {
        // The viewport is the target size, so x and y are target pixels; a result of exactly two
        // points yields the normalized second point, anything else yields null.
        Stack<Vector3> lv = renderer.getRenderModel().screenPointTo3D(x, y, new int[]{0, 0, getTargetWidth(), getTargetHeight()});
        if (lv != null && lv.size() == 2) {
            Vector3 newDirection = lv.get(1).clone();
            newDirection.normalize();
            return newDirection;
        } else {
            return null;
        }
    }

    /**
     * Rotates the argument in place by the inverse of the sphere child's parent matrix, normalizes
     * it and returns the same instance.
     */
    public Vector3 transformVector(Vector3 toBeTransformed) {
        renderer.getRenderModel().getChildByName("sphere").getParentMatrix().clone().inverse().rotateVector(toBeTransformed);
        toBeTransformed.normalize();
        return toBeTransformed;
    }

    public Quaternion getHolderQuaternion() {
        if (getHolder(0) != null) {
            return getHolder(0).getOrientation();
        } else {
            return null;
        }
    }

    public interface OnTrackImageCallback {
        void onTrackResult(Rect trackResult, Quaternion quaternion);
        void onFailed();
    }

    public int getTargetWidth() {
        // Needs viewRect set and rounds half up: a 1000-pixel view at scale 6 gives 166.67 + 0.5,
        // so 167.
        return (int) (viewRect.width() / scale + 0.5f);
    }

    public int getTargetHeight() {
        return (int) (viewRect.height() / scale + 0.5f);
    }

    /**
     * Multiplies all four edges by the given factor with rounding; the check reads the field
     * scale, not the parameter, so edges stay unchanged only when the field is 1.
     */
    public void scaleRect(Rect rect, float scale) {
        if (this.scale != 1) {
            rect.left = (int) (rect.left * scale + 0.5f);
            rect.top = (int) (rect.top * scale + 0.5f);
            rect.right = (int) (rect.right * scale + 0.5f);
            rect.bottom = (int) (rect.bottom * scale + 0.5f);
        }
    }

    /**
     * deinit runs only if init ran, so a second call just leaves initialized false.
     */
    private void releaseTracker() {
        if (initialized) {
            tracker.deinit();
        }
        initialized = false;
    }

    @Override
    public void destroy() {
        // Frees the render target the same way trackFrame does when replacing it.
        if (renderTarget != null) {
            TextureManager.getInstance(renderer.getId()).taskReset(renderTarget.getTexture());
            renderTarget.getTexture().shouldRecycle(true);
            TextureManager.getInstance(renderer.getId()).taskRemove(renderTarget.getTexture());
            renderTarget.deinit();
            renderTarget = null;
        }
        releaseTracker();
        renderer = null;
        callback = null;
        super.destroy();
    }

    /**
     * Paths under the external storage Download folder, built once at class load; allDir and
     * rectDir are subfolders of smartTrackDir.
     */
    private static final String smartTrackDir = Environment.getExternalStorageDirectory() + "/Download/SmartTrack/";
    private static final String allDir = smartTrackDir + "All/";
    private static final String rectDir = smartTrackDir + "Rect/";
}
