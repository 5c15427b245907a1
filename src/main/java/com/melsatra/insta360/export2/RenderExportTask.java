/*
 * Runs one video export job: it configures a native render exporter from an ExportParam, starts
 * and cancels it, and turns the exporter's state notifications into calls on the ExportManager
 * callback. The encode settings go to ExportInfo, and the GPU scene is built by buildRender. That
 * scene covers the render model, sticker, view strategy and post-processing passes. The renderer
 * is built only when the texture filter asks for it. A small int state machine guards the calls:
 * startExport works only from idle or restart, and cancel works only while running. One failure of
 * the encoder, with a specific code and domain, rebuilds the exporter and starts it again, but
 * only once per task.
 */
package com.melsatra.insta360.export2;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;

import com.melsatra.android.gpuimage.GPUImageDashboardFilter;
import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.android.gpuimage.GPUImageMotionBlurBlendFilter;
import com.melsatra.arvmedia.exporter.ExportError;
import com.melsatra.arvmedia.exporter.ExportInfo;
import com.melsatra.arvmedia.exporter.OneExportCallback;
import com.melsatra.arvmedia.exporter.OneRenderExport;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.utils.MetaUtil;
import com.melsatra.insta360.export2.render.FilterParam;
import com.melsatra.insta360.export2.render.RenderExportTextureFilter;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.filter.RajawaliFilterAdapter;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarModel;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.VR180SingleSphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.VR180SphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.VR180_3DDualLenModel;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.ISticker;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerFactory;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerInfo;
import com.melsatra.insta360.sdk.render.renderer.screen.SingleScreen;
import com.melsatra.insta360.sdk.render.renderer.strategy.BaseRenderEffectStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.FishEyeStrategy;

import java.io.File;

import org.rajawali3d.postprocessing.passes.RmPurplePass;

public class RenderExportTask {
    private static final int STATE_FINISH = 4;
    private static final int STATE_RESTART = 6;
    private static final int STATE_ERROR = 5;
    private static final int STATE_CANCELED = 3;
    private static final int STATE_CANCELING = 2;
    private static final int STATE_RUNNING = 1;
    private static final int STATE_IDEL = 0;
    private static final String TAG = "RenderExportTask";

    public @interface State {
    }

    /**
     * Starts at 0 (idle) by Java default; set by startExport and cancel and by the three exporter
     * notifications that come through mOneExportCallback.
     */
    @State
    private int mState;
    private int mId;
    private Context mContext;
    private OneRenderExport mOneRenderExport;
    private ExportParam mExportParam;
    private ExportManager.RenderExportCallback mCallback;
    private Handler mHandler;
    /**
     * Set on the first encoder restart in onError so that a second identical failure is reported
     * as an error instead of restarting again.
     */
    private boolean mRestarted;
    /**
     * Initialized before the constructor body runs, so it is already set when buildFilter passes
     * it to the texture filter. It ignores the source argument and builds the renderer from
     * mExportParam each time it is asked.
     */
    private RenderExportTextureFilter.Callback mTextureFilterCallback = new RenderExportTextureFilter.Callback() {
        @Override
        public Insta360PanoRenderer getRenderer(ISource source) {
            return buildRender(mExportParam);
        }
    };

    /**
     * Registered with mHandler, so the state handlers below run on that handler's thread; codes
     * other than 0, 1 and 2 are ignored.
     */
    private OneExportCallback mOneExportCallback = new OneExportCallback() {
        @Override
        public void onExportStateNotify(int what, ExportError error) {
            // 0 = error, 1 = canceled, 2 = finished
            if (what == 0) {
                onError(new RenderExportError(error));
            } else if (what == 1) {
                onCancel();
            } else if (what == 2) {
                onFinish();
            }
        }
    };

    public RenderExportTask(Context context, ExportParam exportParam, ExportManager.RenderExportCallback callback, Handler handler, int id) {
        this.mContext = context;
        this.mId = id;
        this.mExportParam = exportParam;
        this.mCallback = callback;
        this.mHandler = handler;
        // buildExportInfo creates the output's parent directories, so the output URL must have a
        // parent path; it also parses the source, so construction does I/O.
        mOneRenderExport = new OneRenderExport(mExportParam.getSourceItem(), mExportParam.getBgmItems(), mExportParam.getBgmWeight(), buildExportInfo(mExportParam, true), buildFilter(mExportParam));
        mOneRenderExport.setStateCallback(mOneExportCallback, mHandler);

    }

    public void startExport() {
        // Accepting STATE_RESTART lets onError call this again after swapping in a fresh exporter.
        if (mOneRenderExport != null && (mState == STATE_IDEL || mState == STATE_RESTART)) {
            mOneRenderExport.start();
            mState = STATE_RUNNING;
        } else {
            Log.e(TAG, "startExport failed : mOneRenderExport = " + mOneRenderExport + ", state = " + mState);
        }
    }

    public void cancel() {
        // Cancel only requests a stop; the state moves to canceled later, when the exporter
        // reports back through onCancel or onError.
        if (mOneRenderExport != null && mState == STATE_RUNNING) {
            mOneRenderExport.cancel();
            mState = STATE_CANCELING;
        } else {
            Log.e(TAG, "startExport failed : mOneRenderExport = " + mOneRenderExport + ", state = " + mState);
        }
    }

    public boolean isAlive() {
        // Restart counts as alive because onError calls startExport at once, moving it back to
        // running.
        return mState == STATE_RUNNING || mState == STATE_CANCELING || mState == STATE_RESTART;
    }

    public boolean isRunning() {
        return mState == STATE_RUNNING;
    }

    public int getId() {
        return mId;
    }

    /**
     * Does nothing unless running. The file size is reported only once the output file exists and
     * has grown past zero bytes, so early calls may report progress without a size.
     */
    public void notifyProgress() {
        if (mState == STATE_RUNNING && mCallback != null && mOneRenderExport != null) {
            mCallback.onProgressChange(mId, mOneRenderExport.getProgress());

            File file = new File(mExportParam.getOutputUrl());
            if (file.exists() && file.length() > 0) {
                mCallback.onFileSizeChanged(mId, file.length());
            }
        }
    }

    /**
     * Collects every encoder and output setting the native exporter needs into one ExportInfo. The
     * constructor and the restart path both pass true for enableX264Encoder.
     */
    private ExportInfo buildExportInfo(ExportParam exportParam, boolean enableX264Encoder) {
        ExportInfo exportInfo = new ExportInfo();
        exportInfo.setUrl(exportParam.getOutputUrl());
        File outputFile = new File(exportParam.getOutputUrl());
        if (!outputFile.getParentFile().exists()) {
            outputFile.getParentFile().mkdirs();
        }
        exportInfo.setBitrate(exportParam.getBitrate());
        exportInfo.setFps(exportParam.getFps());
        exportInfo.setWidth(exportParam.getWidth());
        exportInfo.setHeight(exportParam.getHeight());
        ISource source = SourceFactory.create(exportParam.getSourceUrlForParse());
        // A dual-stream source is laid out side by side, so a 1920-wide stream gives a source
        // width of 3840.
        if (exportParam.isDualStream()) {
            exportInfo.setSrcWidth(source.getWidth() * 2);
        } else {
            exportInfo.setSrcWidth(source.getWidth());
        }
        exportInfo.setSrcHeight(source.getHeight());
        exportInfo.setEncFormat(0);
        // A fragment-format export uses type 1, and every other export uses type 0.
        if (exportParam.isFragmentFormat()) {
            exportInfo.setType(1);
        } else {
            exportInfo.setType(0);
        }
        exportInfo.setEnableX264Decoder(false);
        exportInfo.setEnableX264Encoder(enableX264Encoder);
        // The encoder profile and tune strings are set only when the x264 encoder is enabled.
        if(enableX264Encoder){
            exportInfo.setVideoEncoderProfile("baseline");
            exportInfo.setVideoEncodeTune("zerolatency");
        }
        ExportInfo.EdgeInsets edge = new ExportInfo.EdgeInsets();
        // Edge insets and the dashboard apply only to flat, non-panoramic output; for panoramic
        // output the insets keep their defaults and only the convert type below is set.
        if (!exportParam.isPanoOutput()) {
            int edgeV = 0;
            int edgeH = 0;
            // The longer side gets 64 and the shorter side is scaled by the aspect ratio, with
            // integer division. For example, 1920x1080 gives edgeH 64 and edgeV 1080*64/1920 = 36,
            // and 1080x1920 gives edgeV 64 and edgeH 36. Width and height must not be zero here.
            if (exportParam.getHeight() > exportParam.getWidth()) {
                edgeV = 64;
                edgeH = exportParam.getWidth() * edgeV / exportParam.getHeight();
            } else {
                edgeH = 64;
                edgeV = exportParam.getHeight() * edgeH / exportParam.getWidth();
            }

            edge.setLeft(edgeH);
            edge.setRight(edgeH);
            edge.setTop(edgeV);
            edge.setBottom(edgeV);

            exportInfo.setDashBoard(exportParam.enableDashBoard());
        }
        edge.setConvertType(1);

        exportInfo.setSpherical(exportParam.isPanoOutput());
        exportInfo.setEdge(edge);
        exportInfo.setMotionBlur(exportParam.isOpenMotionBlur());

        if (exportParam.getWaterMarkData() != null) {
            ExportInfo.Watermark watermark = new ExportInfo.Watermark();
            watermark.setmWaterMask(exportParam.getWaterMarkData());
            watermark.setmRect(exportParam.getWaterMarkRect());
            watermark.setmWaterWidth(exportParam.getWaterMarkWidth());
            watermark.setmWaterHeight(exportParam.getWaterMarkHeight());
            exportInfo.setWatermark(watermark);
        }
        exportInfo.setTailClear(exportParam.isDrifferOptimize());
        // Overrides the plain fps with the exact NTSC ratio 30000/1001, which is about 29.97 fps.
        if(exportParam.isExportFps29p97()){
            exportInfo.setPriorityFpsNum(30000);
            exportInfo.setPriorityFpsDen(1001);
        }
        // The left/right 3D layout flag is passed only when 3D output is requested.
        if(exportParam.is3DOutPut()){
            exportInfo.setIs3DLefRight(exportParam.isLeftRight3D());
        }
        return exportInfo;
    }

    private RenderExportTextureFilter buildFilter(ExportParam exportParam) {
        RenderExportTextureFilter textureFilter = new RenderExportTextureFilter(mContext, mTextureFilterCallback, exportParam);
        return textureFilter;
    }

    /**
     * Builds the GPU scene used to draw each exported frame: a render model chosen from the source
     * metadata and output mode, an optional sticker, a view strategy, and a fixed chain of
     * post-processing passes.
     */
    private Insta360PanoRenderer buildRender(ExportParam exportParam) {
        Insta360PanoRenderer renderer = new Insta360PanoRenderer(mContext);
        RenderModel renderModel;
        // The two metadata checks are tried in order, and only other sources fall through to the
        // offset check. Panoramic output uses a planar model. Otherwise the stitch, spherical,
        // dual-lens or single-sphere variant is picked by source type.
        if(MetaUtil.isWorkOfEVOPano(exportParam.getSourceUrlForParse())){
            if(mExportParam.isPanoOutput()){
                renderModel = new PlanarStitchModel(renderer.getId(),exportParam.isWaterProofOptimize());
            }else {
                renderModel = new VR180SphericalStitchModel(renderer.getId(),exportParam.isWaterProofOptimize());
            }
        }else if(MetaUtil.isWorkOfEVO3D(exportParam.getSourceUrlForParse())){
            if(mExportParam.is3DOutPut()){
                renderModel = new VR180_3DDualLenModel(renderer.getId(), exportParam.isWaterProofOptimize());
            }else {
                renderModel = new VR180SingleSphericalStitchModel(renderer.getId(),exportParam.isWaterProofOptimize());
            }
        }else {
            ISource source = SourceFactory.create(exportParam.getSourceUrlForParse());
            // Only a source with lens offset data uses a stitch model that takes the waterproof
            // flag; sources without offsets use the plain planar or spherical model.
            if (source.hasOffset()) {
                if (exportParam.isPanoOutput()) {
                    renderModel = new PlanarStitchModel(renderer.getId(), exportParam.isWaterProofOptimize());
                } else {
                    renderModel = new SphericalStitchModel(renderer.getId(), exportParam.isWaterProofOptimize());
                }
            } else {
                if (exportParam.isPanoOutput()) {
                    renderModel = new PlanarModel(renderer.getId());
                } else {
                    renderModel = new SphericalModel(renderer.getId());
                }
            }
        }
        renderModel.setPreMatrix(exportParam.getPreMatrix());
        renderModel.setPostMatrix(exportParam.getPostMatrix());

        ISticker sticker = null;
        StickerInfo stickerInfo = exportParam.getStickerInfo();
        if(stickerInfo != null) {
            // A file-based sticker is used only when the resource id is -1 and a file is present;
            // in every other case the resource id is passed to the factory. Panoramic output gets
            // a planar sticker, and other output gets a spherical one.
            if(stickerInfo.getResid() == -1 && stickerInfo.getFile() != null){
                if (mExportParam.isPanoOutput()) {
                    sticker = StickerFactory.createPlanarSticker(mContext, renderer.getId(), stickerInfo.getFile(),
                            stickerInfo.getAngle(), stickerInfo.getCenter(), stickerInfo.getRotation(), stickerInfo.getAlpha(), stickerInfo.isLogoMode());
                } else {
                    sticker = StickerFactory.createSphericalSticker(mContext, renderer.getId(), stickerInfo.getFile(),
                            stickerInfo.getAngle(), stickerInfo.getCenter(), stickerInfo.getRotation(), stickerInfo.getAlpha(), stickerInfo.isLogoMode());
                }
            }else{
                if (mExportParam.isPanoOutput()) {
                    sticker = StickerFactory.createPlanarSticker(mContext, renderer.getId(), stickerInfo.getResid(),
                            stickerInfo.getAngle(), stickerInfo.getCenter(), stickerInfo.getRotation(), stickerInfo.getAlpha(), stickerInfo.isLogoMode());
                } else {
                    sticker = StickerFactory.createSphericalSticker(mContext, renderer.getId(), stickerInfo.getResid(),
                            stickerInfo.getAngle(), stickerInfo.getCenter(), stickerInfo.getRotation(), stickerInfo.getAlpha(), stickerInfo.isLogoMode());
                }
            }
        }
        if (sticker != null) {
            renderModel.getStickerManager().addSticker(sticker.getName(), sticker);
        }

        // Panoramic output uses the fish-eye strategy. Flat output uses a base strategy with fixed
        // values: normal field of view 100, distance 650, both VR values -1 and degree X 0.
        renderer.init(exportParam.isPanoOutput()?new FishEyeStrategy():new BaseRenderEffectStrategy(){
            @Override protected void initParams() {
                mNormalFov = 100.0D;
                mNormalDistance = 650.0D;
                mVRFov = -1.0D;
                mVRDistance = -1.0D;
                mDegreeX = 0.0D;
            }
        }
                , null, renderModel, new SingleScreen());
        // Passes run in the order they are added: purple removal if enabled, then the user filters
        // in list order, then motion blur blend, then the dashboard. The last two are added
        // whether or not their ExportInfo flags are on.
        if(exportParam.isRemovePurple()){
            renderer.getPostProcessingManager().addPass(new RmPurplePass(renderer.getId()));
        }
        for(FilterParam filterParam:mExportParam.getFilterParams()){
            GPUImageFilter filter = filterParam.createFilter(mContext);
            // A FilterParam that yields no filter is skipped and adds no pass.
            if(filter != null) {
                RajawaliFilterAdapter adapter = new RajawaliFilterAdapter(renderer, filter);
                renderer.getPostProcessingManager().addPass(adapter);
            }
        }
        GPUImageMotionBlurBlendFilter motionBlurBlendFilter = new GPUImageMotionBlurBlendFilter(mContext);
        RajawaliFilterAdapter moblbf = new RajawaliFilterAdapter(renderer, motionBlurBlendFilter);
        renderer.getPostProcessingManager().addPass(moblbf);

        GPUImageDashboardFilter dashboardFilter = new GPUImageDashboardFilter(mContext);
        RajawaliFilterAdapter dbf = new RajawaliFilterAdapter(renderer, dashboardFilter);
        renderer.getPostProcessingManager().addPass(dbf);

        renderer.getRenderModelScene().setBackgroundColor(Color.parseColor("#000000"));
        return renderer;
    }

    /**
     * Handles an error report from the exporter, whether it comes from a real failure or from a
     * cancel that ended in error. The exporter is released first in every case, because each
     * branch either drops it or replaces it.
     */
    private void onError(RenderExportError error) {
        Log.e(TAG, "RenderExport Error : " + (error == null ?
                "ExportError is null" :
                "code = " + error.getErrorCode() + ", domain = " + error.getErrorDomain() + ", desc = " + error.getErrorDesc()));

        mOneRenderExport.release();
        // an FFmpeg encoder failure restarts the export once more
        if (mState == STATE_CANCELING) {
            mState = STATE_CANCELED;
            if (mCallback != null) {
                mCallback.onCanceled(mId);
            }
        } else if(!mRestarted && error.getErrorCode() == -3 && "com.insta360.bmg.FFmpegEnocder".equalsIgnoreCase(error.getErrorDomain())){
            mRestarted = true;
            mOneRenderExport = new OneRenderExport(mExportParam.getSourceItem(), mExportParam.getBgmItems(), mExportParam.getBgmWeight(), buildExportInfo(mExportParam, true), buildFilter(mExportParam));
            // STATE_RESTART must be set before startExport, which refuses any state other than
            // idle or restart. The state callback must be attached before the start so the new
            // exporter's reports reach this task.
            mState = STATE_RESTART;
            mOneRenderExport.setStateCallback(mOneExportCallback, mHandler);
            startExport();
        }else{
            mState = STATE_ERROR;
            if (mCallback != null) {
                mCallback.onError(mId, error);
            }
        }
    }

    /**
     * Handles the exporter's own cancel report: releases it and reports the cancel once, marking
     * the task canceled even if cancel() was never called.
     */
    private void onCancel() {
        Log.d(TAG, "canceled");
        mOneRenderExport.release();
        mState = STATE_CANCELED;
        if (mCallback != null) {
            mCallback.onCanceled(mId);
        }
    }

    /**
     * The state changes to finish only after onComplete returns, so inside that callback the task
     * still reads as running and alive.
     */
    private void onFinish() {
        Log.d(TAG, "export finish: release exporter");
        mOneRenderExport.release();
        if (mCallback != null) {
            mCallback.onComplete(mId, mExportParam.getOutputUrl());
        }
        mState = STATE_FINISH;
    }

}
