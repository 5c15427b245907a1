// Stand-in for the Rajawali 3D engine's RajawaliScene (org.rajawali3d.scene): the objects to draw,
// the camera and the background colour.
package org.rajawali3d.scene;

import android.graphics.Color;
import android.opengl.GLES20;

import org.rajawali3d.Object3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.renderer.RajawaliRenderer;
import org.rajawali3d.renderer.RenderTarget;

import java.util.ArrayList;
import java.util.List;

public class RajawaliScene {
    protected final RajawaliRenderer mRenderer;
    protected final List<Object3D> mChildren = new ArrayList<>();
    protected Camera mCamera = new Camera();
    /**
     * Starts as opaque black; Rajawali's scene starts with a clear colour of all zeros, alpha
     * included.
     */
    protected int mBackgroundColor = Color.BLACK;

    public RajawaliScene(RajawaliRenderer renderer) {
        mRenderer = renderer;
    }

    /**
     * Adds at once under the lock; Rajawali's scene queues the add as a task applied at the next
     * frame.
     */
    public synchronized boolean addChild(Object3D child) {
        return mChildren.add(child);
    }

    public synchronized boolean removeChild(Object3D child) {
        return mChildren.remove(child);
    }

    public synchronized void clearChildren() {
        mChildren.clear();
    }

    public synchronized List<Object3D> getChildrenCopy() {
        return new ArrayList<>(mChildren);
    }

    public Camera getCamera() {
        return mCamera;
    }

    public void switchCamera(Camera camera) {
        mCamera = camera;
    }

    public void setBackgroundColor(int color) {
        mBackgroundColor = color;
    }

    public void updateProjectionMatrix(int width, int height) {
        mCamera.setProjectionMatrix(width, height);
    }

    /**
     * Clears to the background colour and draws every object with the camera, into
     * renderTarget's framebuffer when one is given. sceneMaterial, when set, replaces each
     * object's own material.
     */
    public void render(long elapsedTime, double deltaTime, RenderTarget renderTarget, Material sceneMaterial) {
        if (renderTarget != null) {
            renderTarget.bind();
            GLES20.glViewport(0, 0, renderTarget.getWidth(), renderTarget.getHeight());
        }
        GLES20.glClearColor(Color.red(mBackgroundColor) / 255f, Color.green(mBackgroundColor) / 255f,
                Color.blue(mBackgroundColor) / 255f, Color.alpha(mBackgroundColor) / 255f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        Matrix4 view = mCamera.getViewMatrix().clone();
        Matrix4 proj = mCamera.getProjectionMatrix().clone();
        Matrix4 vp = proj.clone().multiply(view);
        for (Object3D child : getChildrenCopy()) {
            child.render(mCamera, vp, proj, view, sceneMaterial);
        }
        if (renderTarget != null) {
            renderTarget.unbind();
        }
    }
}
