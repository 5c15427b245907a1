package com.melsatra.insta360.export.services;

import com.melsatra.arcompose.BatchImageFilter;
import com.melsatra.arcompose.BatchTask;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.ImageSource;
import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.ISticker;
import com.melsatra.insta360.sdk.render.renderer.screen.SingleScreen;
import com.melsatra.nativeutils.Log;

import org.rajawali3d.postprocessing.PostProcessingManager;

/**
 * Draws the pictures of BatchTaskImps through one Insta360PanoRenderer. The renderer is made for
 * the first task: its model, view strategy and sticker come from that task, and the composer hands
 * this filter only tasks compatible with it. Each picture is drawn into the composer's framebuffer
 * at the task's viewport, with the task's lens offset and matrices.
 */
public class BatchImageFilterProcessor extends BatchImageFilter {
    private static final String TAG = "BatchImageFilterProcessor";

    private final String mInput;
    private final int mType;
    private Insta360PanoRenderer mRenderer;

    public BatchImageFilterProcessor(String input, int type) {
        mInput = input;
        mType = type;
    }

    @Override
    public int init(BatchTask batchTask) {
        BatchTaskImp task = (BatchTaskImp) batchTask;
        mRenderer = new Insta360PanoRenderer(task.getContext());
        mRenderer.getSeamlessWorker().setEnabled(task.useSeamless());
        RenderModel model = task.createRenderModel(mRenderer);
        mRenderer.init(task.createRenderEffectStrategy(), null, model, new SingleScreen());
        ISticker sticker = task.createSticker(mRenderer.getId());
        if (sticker != null) {
            model.getStickerManager().addSticker(sticker.getName(), sticker);
        }
        mRenderer.onResume();
        mRenderer.onRenderSurfaceCreated(null, null, -1, -1);
        Log.i(TAG, "renderer for type " + mType + " from " + mInput + ": " + model.getClass().getSimpleName());
        return 0;
    }

    @Override
    public int filter(BatchTask batchTask, int textureId, int srcWidth, int srcHeight, int fbo, long posUs) {
        BatchTaskImp task = (BatchTaskImp) batchTask;
        PostProcessingManager postProcessing = mRenderer.getPostProcessingManager();
        postProcessing.setTargetFb(fbo);
        postProcessing.setTargetFbOffsetX(task.getViewportOffsetX());
        postProcessing.setTargetFbOffsetY(task.getViewportOffsetY());
        mRenderer.onRenderSurfaceSizeChanged(null, task.getViewportWidth(), task.getViewportHeight());

        ISource source = task.createSource();
        if (source.getType() == SOURCE_TYPE.IMAGE) {
            mRenderer.getSeamlessWorker().reinit(srcWidth, srcHeight, source.getOffset());
            mRenderer.getSeamlessWorker().setImageSource((ImageSource) source);
        }
        mRenderer.setTextureDirty(source);
        if (mRenderer.getTextureHolder().getTexture() == null) {
            // The first frame builds the model from the source and makes the textures it reads.
            mRenderer.onRenderFrame(null);
        }
        mRenderer.getTextureHolder().getTexture().setTextureId(textureId);
        mRenderer.getRenderModel().setPreMatrix(task.getPreMatrix());
        mRenderer.getRenderModel().setPostMatrix(task.getPostMatrix(posUs));
        mRenderer.onRenderFrame(null);
        return 0;
    }

    @Override
    public void deinit() {
        if (mRenderer != null) {
            mRenderer.onPause();
            mRenderer.onDestroy();
            mRenderer.onRenderSurfaceDestroyed(null);
            mRenderer = null;
        }
    }
}
