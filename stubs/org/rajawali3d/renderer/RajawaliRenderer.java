// Stand-in for the Rajawali 3D engine's RajawaliRenderer (org.rajawali3d.renderer): the GL
// thread's callbacks, the scenes, the frame rate and the viewport. Subclasses build their scene
// in initScene() and may draw more in onRender.
package org.rajawali3d.renderer;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.os.SystemClock;

import org.rajawali3d.cameras.Camera;
import org.rajawali3d.scene.RajawaliScene;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class RajawaliRenderer {
    protected final Context mContext;
    protected RajawaliScene mCurrentScene;
    protected double mFrameRate = 60;
    protected int mDefaultViewportWidth;
    protected int mDefaultViewportHeight;
    protected int mCurrentViewportWidth;
    protected int mCurrentViewportHeight;
    protected long mStartTime = SystemClock.elapsedRealtime();
    protected long mLastRender;
    protected boolean mSceneInitialized;
    protected boolean mPaused;

    public RajawaliRenderer(Context context) {
        mContext = context;
        mCurrentScene = new RajawaliScene(this);
    }

    /** Builds the scene; called once the GL surface exists. */
    protected abstract void initScene();

    public Context getContext() {
        return mContext;
    }

    /** Names this renderer's texture manager. */
    public String getRendererId() {
        return Integer.toHexString(System.identityHashCode(this));
    }

    public RajawaliScene getCurrentScene() {
        return mCurrentScene;
    }

    public Camera getCurrentCamera() {
        return mCurrentScene.getCamera();
    }

    public double getFrameRate() {
        return mFrameRate;
    }

    public void setFrameRate(double frameRate) {
        mFrameRate = frameRate;
    }

    public int getDefaultViewportWidth() {
        return mDefaultViewportWidth;
    }

    public int getDefaultViewportHeight() {
        return mDefaultViewportHeight;
    }

    public void setViewPort(int width, int height) {
        mCurrentViewportWidth = width;
        mCurrentViewportHeight = height;
        mCurrentScene.updateProjectionMatrix(width, height);
        GLES20.glViewport(0, 0, width, height);
    }

    public void onRenderSurfaceCreated(EGLConfig config, GL10 gl, int width, int height) {
        mDefaultViewportWidth = width;
        mDefaultViewportHeight = height;
        setViewPort(width, height);
        if (!mSceneInitialized) {
            initScene();
            mSceneInitialized = true;
        }
    }

    public void onRenderSurfaceSizeChanged(GL10 gl, int width, int height) {
        mDefaultViewportWidth = width;
        mDefaultViewportHeight = height;
        setViewPort(width, height);
    }

    /** One frame: onRender with the time since the last frame. */
    public void onRenderFrame(GL10 gl) {
        if (mPaused) {
            return;
        }
        // Elapsed time here is milliseconds since construction; Rajawali's renderer passes
        // System.nanoTime nanoseconds since rendering started.
        long now = SystemClock.elapsedRealtime();
        double delta = mLastRender == 0 ? 0 : (now - mLastRender) / 1000.0;
        mLastRender = now;
        onRender(now - mStartTime, delta);
    }

    protected void onRender(long elapsedRealtime, double deltaTime) {
        mCurrentScene.render(elapsedRealtime, deltaTime, null, null);
    }

    public void onRenderSurfaceDestroyed(SurfaceTexture surface) {
        mSceneInitialized = false;
    }

    public void onResume() {
        mPaused = false;
    }

    public void onPause() {
        mPaused = true;
    }
}
