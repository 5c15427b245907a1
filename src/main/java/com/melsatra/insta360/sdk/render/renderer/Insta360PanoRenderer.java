package com.melsatra.insta360.sdk.render.renderer;

import android.content.Context;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.arutils.source.TextureSource;
import com.melsatra.insta360.sdk.render.controller.IPanoController;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.screen.BaseScreen;
import com.melsatra.insta360.sdk.render.renderer.screen.RenderLayer;
import com.melsatra.insta360.sdk.render.renderer.strategy.IRenderEffectStrategy;
import com.melsatra.insta360.sdk.render.util.CameraFactory;

import java.util.LinkedList;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.rajawali3d.cameras.Camera;
import org.rajawali3d.materials.Material;
import org.rajawali3d.materials.textures.ATexture;
import org.rajawali3d.postprocessing.PostProcessingManager;
import org.rajawali3d.postprocessing.passes.RenderPass;
import org.rajawali3d.scene.RajawaliScene;

/**
 * Draws a panorama: init gives it the view preset, the model and the screen; setTextureDirty
 * gives it the source, which the next frame builds the model from (or updates it with) and binds
 * the source's textures to. Each frame runs the queued tasks, lets the controller move the model,
 * then draws the screen: a single layer through the post-processing chain, whose first pass
 * draws the model's scene; the layers of a split screen each straight into their viewport.
 */
public class Insta360PanoRenderer extends BasePanoRenderer {
    /** The update a controller gets once a frame, before the frame is drawn. */
    public static final int UPDATE_FRAME = 2;

    private IRenderEffectStrategy mStrategy;
    private IPanoController mController;
    private BaseScreen mScreen;
    private final PostProcessingManager mPostProcessingManager;
    private final TextureHolder mTextureHolder = new TextureHolder();
    private final LinkedList<Runnable> mTasks = new LinkedList<>();
    private ISource mDirtySource;
    private boolean mAppliedVRMode;
    private long mElapsedTime;
    private double mDeltaTime;

    public Insta360PanoRenderer(Context context) {
        super(context);
        mPostProcessingManager = new PostProcessingManager(this, 0, 0);
        mPostProcessingManager.addPass(new RenderPass(getRenderModelScene()));
    }

    /**
     * @param controller moves the model (its holder) on every frame; may be null
     */
    public void init(IRenderEffectStrategy strategy, IPanoController controller, RenderModel renderModel, BaseScreen screen) {
        mStrategy = strategy;
        mController = controller;
        if (controller != null) {
            controller.setHolders(renderModel);
        }
        mScreen = screen;
        if (renderModel.getCamera() == null) {
            renderModel.switchCamera(CameraFactory.createCamera(getId()));
        }
        RajawaliScene scene = getRenderModelScene();
        if (mRenderModel != null) {
            scene.removeChild(mRenderModel);
        }
        scene.addChild(renderModel);
        mRenderModel = renderModel;
        scene.switchCamera(renderModel.getCamera());
        applyStrategy(renderModel.getCamera());
        renderModel.setOrientation(strategy.getDefaultOrientation());
    }

    private void applyStrategy(Camera camera) {
        mAppliedVRMode = camera.isVRMode();
        camera.setFieldOfView(mStrategy.getFov(mAppliedVRMode));
        camera.setZ(mStrategy.getDistance(mAppliedVRMode));
    }

    @Override
    protected void initScene() {
    }

    public RajawaliScene getRenderModelScene() {
        return getCurrentScene();
    }

    public PostProcessingManager getPostProcessingManager() {
        return mPostProcessingManager;
    }

    public BaseScreen getRenderScreen() {
        return mScreen;
    }

    public TextureHolder getTextureHolder() {
        return mTextureHolder;
    }

    /**
     * The next frame builds or updates the model from source and binds its textures.
     */
    public synchronized void setTextureDirty(ISource source) {
        mDirtySource = source;
    }

    /**
     * Runs task on the GL thread at the start of the next frame.
     */
    public void internalOfferTask(Runnable task) {
        synchronized (mTasks) {
            mTasks.offer(task);
        }
    }

    @Override
    public void onRenderSurfaceCreated(EGLConfig config, GL10 gl, int width, int height) {
        super.onRenderSurfaceCreated(config, gl, width, height);
        onSizeChanged(width, height);
    }

    @Override
    public void onRenderSurfaceSizeChanged(GL10 gl, int width, int height) {
        super.onRenderSurfaceSizeChanged(gl, width, height);
        onSizeChanged(width, height);
    }

    private void onSizeChanged(int width, int height) {
        mPostProcessingManager.setSize(width, height);
        if (mScreen != null) {
            mScreen.onSizeChanged(width, height);
        }
        if (mRenderModel != null) {
            mRenderModel.onSurfaceSizeChanged(width, height);
        }
    }

    @Override
    protected void onRender(long elapsedRealtime, double deltaTime) {
        Runnable task;
        while (true) {
            synchronized (mTasks) {
                task = mTasks.poll();
            }
            if (task == null) {
                break;
            }
            task.run();
        }
        ISource source;
        synchronized (this) {
            source = mDirtySource;
            mDirtySource = null;
        }
        if (mRenderModel == null) {
            return;
        }
        if (source != null) {
            applySource(source);
        }
        if (mController != null) {
            mController.onUpdate(UPDATE_FRAME);
        }
        mElapsedTime = elapsedRealtime;
        mDeltaTime = deltaTime;
        List<RenderLayer> layers = mScreen.getRenderLayers();
        Camera camera = mRenderModel.getCamera();
        for (int i = 0; i < layers.size(); i++) {
            mScreen.onRenderBefore(i, this, layers.get(i), camera);
            mScreen.onRender(i, this, layers.get(i), null);
            mScreen.onRenderAfter(i);
        }
    }

    private void applySource(ISource source) {
        mTextureHolder.update(source);
        if (!mRenderModel.hasBuild()) {
            mRenderModel.buildModel(this, source);
        } else {
            mRenderModel.updateModel(this, source);
        }
        mRenderModel.updateTexture(mTextureHolder.getTexture(), mTextureHolder.getSecondaryTexture());
    }

    @Override
    public void renderLayer(RenderLayer renderLayer, Material sceneMaterial) {
        Camera camera = mRenderModel.getCamera();
        if (camera.isVRMode() != mAppliedVRMode) {
            applyStrategy(camera);
        }
        if (sceneMaterial == null && mScreen.getRenderLayers().size() == 1) {
            mPostProcessingManager.render(mElapsedTime, mDeltaTime);
            return;
        }
        // A split screen draws each layer straight into its part of the surface; the scissor
        // keeps the scene's clear there too.
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glScissor(renderLayer.x, renderLayer.y, renderLayer.width, renderLayer.height);
        GLES20.glViewport(renderLayer.x, renderLayer.y, renderLayer.width, renderLayer.height);
        getRenderModelScene().render(mElapsedTime, mDeltaTime, null, sceneMaterial);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
    }

    /**
     * Drops the model's geometry and the queued work. The textures belong to whoever fills them.
     */
    public void onDestroy() {
        synchronized (mTasks) {
            mTasks.clear();
        }
        if (mRenderModel != null) {
            mRenderModel.deInit();
            mRenderModel.destroy();
            getRenderModelScene().removeChild(mRenderModel);
        }
    }

    /**
     * The textures the source's frames arrive in: uTexture, and for a dual-stream source the
     * second lens's uSecondaryTexture. Video frames come in external (OES) textures. Whoever
     * decodes the frames sets the texture ids.
     */
    public static class TextureHolder {
        private ATexture mTexture;
        private ATexture mSecondaryTexture;

        synchronized void update(ISource source) {
            boolean video = source.getType() == SOURCE_TYPE.VIDEO;
            if (mTexture == null || isVideo(mTexture) != video) {
                mTexture = new SourceTexture("uTexture", video);
            }
            boolean dual = source instanceof TextureSource && ((TextureSource) source).isDualStream();
            if (!dual) {
                mSecondaryTexture = null;
            } else if (mSecondaryTexture == null || isVideo(mSecondaryTexture) != video) {
                mSecondaryTexture = new SourceTexture("uSecondaryTexture", video);
            }
        }

        private static boolean isVideo(ATexture texture) {
            return texture.getTextureType() == ATexture.TextureType.VIDEO_TEXTURE;
        }

        public synchronized ATexture getTexture() {
            return mTexture;
        }

        public synchronized ATexture getSecondaryTexture() {
            return mSecondaryTexture;
        }
    }

    private static class SourceTexture extends ATexture {
        SourceTexture(String name, boolean video) {
            super(video ? TextureType.VIDEO_TEXTURE : TextureType.DIFFUSE, name);
            if (video) {
                mGLTextureType = GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
            }
        }
    }
}
