/*
 * Lays the render target out as one full-size viewport or two half-size viewports and, for 3D
 * models, shows only the sphere that belongs to each viewport. onSizeChanged rebuilds the layer
 * list from the size and the single and side-by-side flags. Landscape halves sit left and right,
 * and other shapes are split by y offset. The trim setters store pixel amounts under mLock and
 * mark the layout dirty, and getRenderLayers then rebuilds the landscape halves with those trims.
 * During drawing, layer index 0 shows "sphere.0" and any other index shows "sphere.1".
 */
package com.melsatra.insta360.sdk.render.renderer.screen;

import android.util.Log;

import com.melsatra.insta360.sdk.render.renderer.BasePanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;

import java.util.ArrayList;
import java.util.List;

import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;

public class DoubleScreen extends BaseScreen {

    /**
     * Guards the four trim fields and mDirty between the setters and updateRenderLayers, while
     * getRenderLayers and onSizeChanged lock on the instance itself.
     */
    private Object mLock = new Object();

    private boolean mSingle;
    private int mViewPortLeftDelta;      // 左屏渲染剔除的
    private int mViewPortRightDelta;     // 右屏渲染剔除的
    private int mViewPortMidLeft;        // 中间渲染区域剔除的部分
    private int mViewPortMidRight;       // 中间渲染区域剔除的部分
    /**
     * Set by either trim setter and cleared once updateRenderLayers has rebuilt the list; while
     * false, getRenderLayers returns the last built list unchanged.
     */
    private boolean mDirty;

    /**
     * When true, the two layers are emitted in swapped order, so index 0 (sphere.0) lands on the
     * right half in landscape, or at y offset 0 otherwise.
     */
    private boolean mSideBySide;

    public DoubleScreen(boolean single) {
        mSingle = single;
    }

    public boolean isSingle() {
        return mSingle;
    }

    /**
     * Re-lays out at the current size, then tells the listener the new type: 1 for two viewports,
     * otherwise the base type.
     */
    public void setSingle(boolean single) {
        mSingle = single;
        onSizeChanged(mWidth, mHeight);
        if (mListener != null) {
            mListener.onChanged(getScreenType());
        }
    }

    public void switchSideBySide() {
        mSideBySide = !mSideBySide;
        onSizeChanged(mWidth, mHeight);
        if (mListener != null) {
            mListener.onChanged(getScreenType());
        }
    }

    /**
     * Ignored in single mode or when width is not greater than height, so trims only ever shape
     * the landscape split.
     */
    public void setLeftRightDelta(int leftDelta, int rightDelta) {
        if (isSingle()) {
            return;
        }
        if (mWidth <= mHeight) {
            return;
        }
        synchronized (mLock) {
            mViewPortLeftDelta = leftDelta;
            mViewPortRightDelta = rightDelta;
            mDirty = true;
            Log.i("DoubleScreen", " mViewPortLeftDelta " + mViewPortLeftDelta + " mViewPortRightDelta " + mViewPortRightDelta);
        }
    }

    /**
     * delta trims the inner edge of the left half, and right trims the inner edge of the right
     * half.
     */
    public void setMiddleDelta(int delta, int right) {
        if (isSingle()) {
            return;
        }

        if (mWidth <= mHeight) {
            return;
        }
        synchronized (mLock) {
            mViewPortMidLeft = delta;
            mViewPortMidRight = right;
            mDirty = true;
            Log.i("DoubleScreen", " mViewPortMidLeft " + mViewPortMidLeft + " mViewPortRightDelta " + mViewPortMidRight);
        }
    }

    /**
     * Worked example for width 2000, height 1000, left 50, midLeft 20, midRight 30, right 40 gives
     * minWidth 1000, a left layer at x 50 with width 930, and a right layer at x 1030 with width
     * 930.
     */
    private void updateRenderLayers() {
        if (isSingle()) {
            return;
        }
        if (mWidth <= mHeight) {
            return;
        }
        synchronized (mLock) {
            if (!mDirty) {
                return;
            }

            List<RenderLayer> renderLayers = new ArrayList<>();
            int minWidth = mWidth / 2;
            if (!mSideBySide) {
                renderLayers.add(new RenderLayer(mViewPortLeftDelta, 0, minWidth - mViewPortLeftDelta - mViewPortMidLeft, mHeight));
                renderLayers.add(new RenderLayer(minWidth + mViewPortMidRight, 0, minWidth - mViewPortMidRight - mViewPortRightDelta, mHeight));
            } else {
                renderLayers.add(new RenderLayer(minWidth + mViewPortMidRight, 0, minWidth - mViewPortMidRight - mViewPortRightDelta, mHeight));
                renderLayers.add(new RenderLayer(mViewPortLeftDelta, 0, minWidth - mViewPortLeftDelta - mViewPortMidLeft, mHeight));
            }

            // Cleared so later calls reuse this list until a setter marks it dirty again.
            mDirty = false;
            mRenderLayers = renderLayers;
        }
    }

    @Override
    public synchronized List<RenderLayer> getRenderLayers() {
        updateRenderLayers();

        return mRenderLayers;
    }

    /**
     * Builds layers without any trims, so a resize drops them from the list until a setter sets
     * mDirty again. For 1920x1080 this gives two 960x1080 layers at x 0 and 960, and for 1080x1920
     * it gives two 1080x960 layers at y 960 and 0. With an odd width such as 1921, the halves are
     * 960 wide and the last column is left out.
     */
    @Override
    public synchronized void onSizeChanged(int width, int height) {
        super.onSizeChanged(width, height);

        List<RenderLayer> renderLayers = new ArrayList<>();
        if (isSingle()) {
            renderLayers.add(new RenderLayer(0, 0, mWidth, mHeight));
        } else if (mWidth > mHeight) {
            int minWidth = mWidth / 2;
            if (!mSideBySide) {
                renderLayers.add(new RenderLayer(0, 0, minWidth, mHeight));
                renderLayers.add(new RenderLayer(minWidth, 0, minWidth, mHeight));
            } else {
                renderLayers.add(new RenderLayer(minWidth, 0, minWidth, mHeight));
                renderLayers.add(new RenderLayer(0, 0, minWidth, mHeight));
            }
        } else {
            int minHeight = mHeight / 2;
            if (!mSideBySide) {
                renderLayers.add(new RenderLayer(0, minHeight, mWidth, minHeight));
                renderLayers.add(new RenderLayer(0, 0, mWidth, minHeight));
            } else {
                renderLayers.add(new RenderLayer(0, 0, mWidth, minHeight));
                renderLayers.add(new RenderLayer(0, minHeight, mWidth, minHeight));
            }
        }

        mRenderLayers = renderLayers;
    }

    /**
     * VR mode is switched on for two viewports before the base call, so the base setup sees it.
     */
    @Override
    public void onRenderBefore(int index, BasePanoRenderer renderer, RenderLayer renderLayer, Camera camera) {
        camera.setVRMode(!mSingle);
        super.onRenderBefore(index, renderer, renderLayer, camera);
    }


    /**
     * Sets sphere visibility before the base draw. Single mode always shows sphere.0, and null or
     * non-3D models are left untouched.
     */
    @Override
    public void onRender(int index, BasePanoRenderer renderer, RenderLayer renderLayer, Material material) {
        RenderModel renderModel = renderer.getRenderModel();
        if (isSingle()) {
            if (renderModel != null && renderModel.is3DModel()) {
                showFirstSphereOnly(renderModel);
            }
        } else {
            if (renderModel != null && renderModel.is3DModel()) {
                if (index == 0) {
                    showFirstSphereOnly(renderModel);
                } else {
                    showSecondSphereOnly(renderModel);
                }
            }
        }

        super.onRender(index, renderer, renderLayer, material);
    }

    /**
     * Children are looked up by name on every call, and a missing child is simply skipped.
     */
    private void showFirstSphereOnly(RenderModel renderModel) {
        if (renderModel.getChildByName("sphere.0") != null) {
            renderModel.getChildByName("sphere.0").setVisible(true);
        }
        if (renderModel.getChildByName("sphere.1") != null) {
            renderModel.getChildByName("sphere.1").setVisible(false);
        }
    }

    private void showSecondSphereOnly(RenderModel renderModel) {
        if (renderModel.getChildByName("sphere.0") != null) {
            renderModel.getChildByName("sphere.0").setVisible(false);
        }
        if (renderModel.getChildByName("sphere.1") != null) {
            renderModel.getChildByName("sphere.1").setVisible(true);
        }
    }

    @Override
    public void onRenderAfter(int index) {
        super.onRenderAfter(index);
    }

    @Override
    public int getScreenType() {
        if (!mSingle) {
            return 1;
        } else {
            return super.getScreenType();
        }
    }
}
