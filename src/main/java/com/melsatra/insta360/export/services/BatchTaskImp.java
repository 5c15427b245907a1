/*
 * Runs one export Request as a batch compositing job and reports its outcome. The constructor
 * parses the input's extra metadata ahead of time, and onInit sets the target size, format and
 * seek position. During rendering the pipeline asks this task for a source, render model, effect
 * strategy, sticker and matrices, all derived from the request. When the job ends, onTaskComplete
 * writes the output bytes, tags the image with pano, EXIF and extra data, and sends at most one
 * finish, cancel or error broadcast, guarded by mSendFlag. Tasks count as compatible when type,
 * offset presence and the seamless flag match.
 */
package com.melsatra.insta360.export.services;

import android.content.Context;
import android.content.Intent;

import com.melsatra.arcompose.BatchImageFilter;
import com.melsatra.arcompose.BatchTask;
import com.melsatra.arcompose.ImageUtils;
import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.Gps;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.MODEL_TYPE;
import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.utils.ExifTools;
import com.melsatra.insta360.arutils.utils.FulldataGyroStabilizerDecoder;
import com.melsatra.insta360.arutils.utils.GyroStabilizerDecoder;
import com.melsatra.insta360.arutils.utils.IGyroStabilizerDecoder;
import com.melsatra.insta360.arutils.utils.MetaUtil;
import com.melsatra.insta360.export.exporter.ARComposerConfig;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.model.CylinderRenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.DoublePlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.PerPlanarRenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarModel;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarParallaxModel;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarRenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.ShaderPlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.VR180SingleSphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.VR180SphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.VR180_3DDualLenModel;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.ISticker;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerFactory;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.StickerInfo;
import com.melsatra.insta360.sdk.render.renderer.strategy.BaseRenderEffectStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.FishEyeStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.IRenderEffectStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.LittleStarStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.MagicBallStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.SlomoStrategy;
import com.melsatra.nativeutils.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;

import org.rajawali3d.cameras.OrthographicCamera;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;

/**
 * The Context is held weakly so a queued task does not keep it alive, which means getContext can
 * return null once the Context is collected.
 */
class BatchTaskImp extends BatchTask implements ITask{
    private Request mRequest;
    /**
     * Registry shared with the creator of the task; onTaskComplete removes the entry keyed by this
     * task and then drops the reference.
     */
    private Map mTaskMap;
    private WeakReference<Context> mContextRef;
    /**
     * Set inside synchronized(this) by the send methods; once true, every later broadcast attempt
     * for this task does nothing.
     */
    protected boolean mSendFlag;
    /**
     * Set true in onInit and false at the start of onTaskComplete, with no synchronization.
     */
    private boolean mIsRunning;

    public BatchTaskImp(Context context, Map taskMap, Request request) {
        super(request.getInput());
        // mRequest must be assigned before preLoadExtraData runs, because that method reads the
        // input path from it.
        this.mRequest = request;
        // 预加载extra data
        preLoadExtraData();
        this.mTaskMap = taskMap;
        mContextRef = new WeakReference<>(context);
        Log.i("xym", "BatchTaskImp init:"+request.toString());
    }

    /**
     * Parses synchronously on the constructing thread, and only when an ARObject can be created
     * for the input and it does not already report extra metadata.
     */
    private void preLoadExtraData() {
        ARObject arObject = ARObject.create(mRequest.getInput());
        if (arObject != null && !arObject.hasExtraMetaData()) {
            arObject.syncParse();
        }
    }

    public Request getRequest() {
        return mRequest;
    }

    public boolean isRunning() {
        return mIsRunning;
    }

    /**
     * The cast expects every task offered for grouping to be a BatchTaskImp; any other BatchTask
     * subclass throws ClassCastException here.
     */
    @Override
    public boolean onIsCompatibleWithTask(BatchTask task) {
        return isSameRenderModel((BatchTaskImp) task);
    }

    @Override
    public void onTaskComplete(int res, byte[] out) {
        // Cleared before any file work, so isRunning reports false even while the output is still
        // being written and tagged.
        mIsRunning = false;
        if (mTaskMap != null) {
            mTaskMap.remove(this);
        }
        // On success the output is written first, then pano info and extra info are applied to
        // that file, and only then is finish broadcast, so listeners see a fully tagged file.
        if (res == 0) {
            android.util.Log.i("Insta360", "task complete, result: " + res + ", out size: " + (out == null ? 0 : out.length));
            try {
                // A write or close failure arrives as a RuntimeException: the task broadcasts
                // error code -1, drops the registry, and skips tagging.
                saveOutputToFile(out);
            } catch (RuntimeException e) {
                sendError(mRequest.getId(), -1);
                mTaskMap = null;
                return;
            }
            applyPanoInfo();
            applyExtraInfo();
            sendFinish(mRequest.getId());
        } else if (res == -231) {
            sendCancel(mRequest.getId());
            android.util.Log.e("Insta360", "task cancel: " + res);
        } else {
            sendError(mRequest.getId(), res);
            android.util.Log.e("Insta360", "task failed: " + res);
        }
        // 释放对任务表的引用
        mTaskMap = null;
    }

    /**
     * A null buffer writes nothing and returns normally, so the caller still tags and broadcasts
     * finish; applyExtraInfo then returns early if no output file exists.
     */
    private void saveOutputToFile(byte[] out) {
        if (out == null) {
            return;
        }

        FileOutputStream fos = null;
        try {
            // Opening the stream creates the output file or truncates an existing one at that
            // path.
            fos = new FileOutputStream(mRequest.getOutput());
            fos.write(out);
        } catch (IOException e) {
            android.util.Log.e("Insta360", "failed to save file, path: " + mRequest.getOutput() + ": " + e);
            // fos is still null when the constructor itself threw, so there is nothing to close in
            // that case.
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
            // onTaskComplete catches the unchecked rethrow and sends an error broadcast instead of
            // finish.
            throw new RuntimeException(e);
        }

        // A failure while closing is also turned into an unchecked exception, so it reaches the
        // same catch in onTaskComplete and produces an error broadcast.
        try {
            fos.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes pano info when the request asks for it. Otherwise it writes only when the crop equals
     * the viewport, the type is planar, and the viewport has the right shape. With an offset, a
     * 1:1 or 2:1 viewport qualifies. Without an offset, the model type must be other than NORMAL
     * and the viewport must be 2:1. For example, a 4000x2000 viewport with a 4000x2000 crop
     * qualifies, but a 4000x2000 crop inside a larger viewport never does.
     */
    private void applyPanoInfo() {
        ISource renderSrc = createSource();
        // hasOffset reflects the request's offset, because createSource applies it before
        // returning.
        boolean revertProc = renderSrc.hasOffset();

        if (mRequest.needPanoInfo()) {
            ImageUtils.writePanoInfo(mRequest.getOutput());
        } else if (getViewportWidth() == getFboWidth() && getViewportHeight() == getFboHeight()) {
            if (revertProc && ARComposerConfig.isPlanarType(mRequest.getType())) {
                if (getViewportWidth() == getViewportHeight()) {
                    ImageUtils.writePanoInfo(mRequest.getOutput());
                } else if (getViewportWidth() == getViewportHeight() * 2) {
                    ImageUtils.writePanoInfo(mRequest.getOutput());
                }
            } else {
                if (!revertProc &&
                        renderSrc.getModelType() != MODEL_TYPE.NORMAL &&
                        ARComposerConfig.isPlanarType(mRequest.getType())) {
                    if (getViewportWidth() == getViewportHeight() * 2) {
                        ImageUtils.writePanoInfo(mRequest.getOutput());
                    }
                }
            }
        }
    }

    /**
     * Tags image outputs only. EXIF is copied from the input first, then the extra data, then the
     * request metadata is written to the output. Every Throwable is caught and logged, so a
     * tagging failure never blocks the finish broadcast.
     */
    private void applyExtraInfo() {
        try {
            // Returns early when either file is missing, which happens when the task produced a
            // null output buffer.
            if (!new File(mRequest.getInput()).exists() || !new File(mRequest.getOutput()).exists()) {
                return;
            }

            ISource input = SourceFactory.create(mRequest.getInput());
            ISource output = SourceFactory.create(mRequest.getOutput());

            if (input == null || output == null) {
                return;
            }

            if (output.getType() == SOURCE_TYPE.IMAGE) {
                ExifTools.copyExifFromOtherFile(mRequest.getInput(), mRequest.getOutput());
                writeExtraData();
                writeExifInfo();
            }
        } catch (Throwable e) {
            Log.e("error", "e:"+e);
        }
    }

    /**
     * Copies the identity fields of the input's ARObject into the output's and marks the output as
     * type "stitch" with the current wall-clock time in milliseconds. commit persists these
     * fields. A null ARObject throws here and is caught in applyExtraInfo.
     */
    private void writeExtraData() {
        ARObject sourceObj = ARObject.create(mRequest.getInput());
        ARObject arObject = ARObject.create(mRequest.getOutput());
        arObject.setFileType("stitch");
        arObject.setVersion(sourceObj.getVersion());
        arObject.setSerialNumber(sourceObj.getSerialNumber());
        arObject.setCreationTime(sourceObj.getCreationTime());
        arObject.setGps(sourceObj.getGps());
        arObject.setIp(sourceObj.getIp());
        arObject.setExportTime(System.currentTimeMillis());
        arObject.setCameraType(sourceObj.getCameraType());
        arObject.setFWVersion(sourceObj.getFWVersion());
        arObject.commit();
    }

    /**
     * Recognizes four metadata keys: Model and Make become EXIF image tags, CreateTime becomes an
     * XMP field, and GPS must be a Gps object that is written as EXIF GPS. Other keys and null
     * values are skipped. The other recognized values must be Strings.
     */
    private void writeExifInfo() {
        ImageUtils.ImageMeta imageMeta = new ImageUtils.ImageMeta();
        for (String key : mRequest.getMetadata().keySet()) {
            Object value = mRequest.getMetadata().get(key);
            if (value == null) {
                continue;
            }
            if (key.equals("Model")) {
                imageMeta.exif.put("Exif.Image.Model", (String) value);
            } else if (key.equals("Make")) {
                imageMeta.exif.put("Exif.Image.Make", (String) value);
            } else if (key.equals("CreateTime")) {
                imageMeta.xmp.put("Xmp.GPano.SourceImageCreateTime", (String) value);
            } else if (key.equals("GPS")) {
                Gps gps = (Gps) value;
                ImageUtils.GpsData gpsData = new ImageUtils.GpsData(gps.getLatitude(), gps.getLongitude(), gps.getAltitude());
                ImageUtils.ExifDataTool.writeGps(imageMeta.exif, gpsData);
            } else {
                continue;
            }
            // imageMeta accumulates across iterations, so each write carries every recognized
            // entry collected so far, not just the current key.
            ImageUtils.writeImageMeta(mRequest.getOutput(), imageMeta);
        }
    }

    @Override
    public BatchImageFilter onCreateNewImageFilter() {
        // Each call builds a new filter from the request's input path and type.
        return new BatchImageFilterProcessor(mRequest.getInput(), mRequest.getType());
    }

    @Override
    public void cancel() {
        android.util.Log.e("error", "The batch task can't cancel for single");
    }

    @Override
    public int onInit() {
        mIsRunning = true;
        // 目标宽度、高度对齐到4的倍数
        targetWidth = getFboWidth() / 4 * 4;
        targetHeight = getFboHeight() / 4 * 4;
        // The match is case-insensitive on the path suffix; any other output keeps the inherited
        // default targetFormat.
        if (mRequest.getOutput().toLowerCase().endsWith("png")) {
            targetFormat = "png";
        }
        android.util.Log.i("BatchTaskImp","targetWidth:" + targetWidth + " targetHeight:" + targetHeight);

        // The seek position is handed to the base class before any frame is produced.
        setPos(mRequest.getSeekPosition());
        android.util.Log.i("BatchTaskImp","getSeekPosition:" + mRequest.getSeekPosition());
        android.util.Log.i("BatchTaskImp","getQuality:" + mRequest.getQuality());
        return 0;
    }

    public Matrix4 getPreMatrix() {
        return mRequest.getPreMatrix();
    }

    /**
     * For video sources, returns the gyro matrix at timestamp ts from a decoder built for each
     * call. 120 fps input uses the full-data decoder; other input uses the standard decoder with
     * the request's gyro input mode. A null decoder result, or any non-video source, falls back to
     * the request's fixed post matrix.
     */
    public Matrix4 getPostMatrix(long ts) {
        if (createSource().getType() == SOURCE_TYPE.VIDEO) {
            IGyroStabilizerDecoder decoder = null;
            if (MetaUtil.is120fpsVideo(mRequest.getInput())) {
                decoder = new FulldataGyroStabilizerDecoder(mRequest.getInput());
            } else {                   
                decoder = new GyroStabilizerDecoder(mRequest.getInput(), mRequest.getGyroInputMode());
            }
            float[] result = decoder.getMatrix(ts, true);
            if (result != null) {
                Matrix4 matrix4 = getMatrix(result);
                android.util.Log.i("xym", "matrix4:" + matrix4 +" framePtsUs:"+ts);
                return matrix4;
            }
            return mRequest.getPostMatrix();
        }
        return mRequest.getPostMatrix();
    }

    /**
     * Builds a matrix from the decoder's 16 floats and transposes it. Unless MetaUtil.isVideoOfOne
     * reports true for the input, it applies dotMultiply with a mask whose -1 entries sit at array
     * positions 2, 6, 8 and 9, with +1 everywhere else.
     */
    private Matrix4 getMatrix(float[] elements) {
        if (elements == null) {
            return new Matrix4();
        }
        Matrix4 matrix4 = new Matrix4(elements);
        matrix4.transpose();

        if (!MetaUtil.isVideoOfOne(mRequest.getInput())) {
            Matrix4 scaleMatrix4 = new Matrix4(new float[] {
                    1,  1, -1, 1,
                    1,  1, -1, 1,
                    -1, -1, 1, 1,
                    1,  1, 1,  1});
            matrix4.dotMultiply(scaleMatrix4);
        }
        return matrix4;
    }

    public int getViewportWidth() {
        return mRequest.getWidth();
    }

    public int getViewportHeight() {
        return mRequest.getHeight();
    }

    /**
     * The FBO takes the crop rectangle's size, while the viewport takes the request's full output
     * size.
     */
    public int getFboWidth() {
        return mRequest.getCropRect().getWidth();
    }

    public int getFboHeight() {
        return mRequest.getCropRect().getHeight();
    }

    /**
     * Example: crop left 100 gives an X offset of -100; crop bottom 1500 with viewport height 2000
     * gives a Y offset of -500.
     */
    public int getViewportOffsetX() {
        return -mRequest.getCropRect().left;
    }

    public int getViewportOffsetY() {
        return mRequest.getCropRect().bottom - getViewportHeight();
    }

    /**
     * Returns a new source each time with the request offset applied. Because hasOffset depends on
     * that offset, callers such as applyPanoInfo, isSameRenderModel, createRenderModel and
     * getPostMatrix all go through this method.
     */
    public ISource createSource() {
        ISource src = SourceFactory.create(mRequest.getInput());

        src.updateOffset(mRequest.getOffset());
        android.util.Log.i(TAG, "update offset:" + src.getOffset());

        return src;
    }

    /**
     * Returns null when the request has no sticker. Planar types get a planar sticker and all
     * other types a spherical one. A resid of -1 with a non-null file loads from the file. Every
     * other case, including resid -1 with a null file, uses the resource id.
     */
    public ISticker createSticker(String id) {
        StickerInfo sticker = mRequest.getSticker();
        if (sticker == null) {
            return null;
        }
        if (ARComposerConfig.isPlanarType(mRequest.getType())) {
            if (sticker.getResid() == -1 && sticker.getFile() != null) {
                return StickerFactory.createPlanarSticker(getContext(), id, sticker.getFile(), sticker.getAngle(), sticker.getCenter(), sticker.getRotation(), sticker.getAlpha(), sticker.isLogoMode());
            } else {
                return StickerFactory.createPlanarSticker(getContext(), id, sticker.getResid(), sticker.getAngle(), sticker.getCenter(), sticker.getRotation(), sticker.getAlpha(), sticker.isLogoMode());
            }
        } else {
            if (sticker.getResid() == -1 && sticker.getFile() != null) {
                return StickerFactory.createSphericalSticker(getContext(), id, sticker.getFile(), sticker.getAngle(), sticker.getCenter(), sticker.getRotation(), sticker.getAlpha(), sticker.isLogoMode());
            } else {
                return StickerFactory.createSphericalSticker(getContext(), id, sticker.getResid(), sticker.getAngle(), sticker.getCenter(), sticker.getRotation(), sticker.getAlpha(), sticker.isLogoMode());
            }
        }
    }

    public Context getContext() {
        return mContextRef.get();
    }

    public boolean useSeamless() {
        return mRequest.useSeamless();
    }

    /**
     * The first matching branch wins, in this order: 120 fps input with type 100, planar types,
     * 108/109/110, 101/104/115, 103/105, then a fisheye fallback. The request's FOV and distance
     * replace the strategy defaults only when both are positive.
     */
    public IRenderEffectStrategy createRenderEffectStrategy() {
        int type = mRequest.getType();
        double FOV = mRequest.getFov();
        double mDistance = mRequest.getDistance();
        IRenderEffectStrategy fkStrategy;
        android.util.Log.i("xxx","in batch task imp");
        if (MetaUtil.is120fpsVideo(mRequest.getInput()) && type == 100) {
            fkStrategy = new SlomoStrategy();
        } else if (ARComposerConfig.isPlanarType(type)) {
            fkStrategy = new FishEyeStrategy();
        } else if (type == 108 || type == 109 || type == 110) {
            // Copied into effectively final locals so the anonymous strategy below can capture
            // them.
            double mFov = FOV;
            double mDis = mDistance;
            fkStrategy = new BaseRenderEffectStrategy() {
                @Override
                protected void initParams() {
                    mNormalFov = mFov;
                    mNormalDistance = mDis;
                }

                @Override
                public Quaternion changeDefaultOrientation(Quaternion q) {
                    if (mRequest.getInitOrientation() != null) {
                        return mRequest.getInitOrientation();
                    } else {
                        return super.changeDefaultOrientation(q);
                    }
                }
            };
        } else if (type == 101 || type == 104 || type == 115) {
            if (FOV > 0 && mDistance > 0) {
                fkStrategy = new LittleStarStrategy(FOV, mDistance, -1.0, -1.0, 0.0);
            } else {
                fkStrategy = new LittleStarStrategy();
            }
        } else if (type == 103 || type == 105) {
            if (FOV > 0 && mDistance > 0) {
                fkStrategy = new MagicBallStrategy(FOV, mDistance);
            } else {
                fkStrategy = new MagicBallStrategy();
            }
        } else {
            if (FOV > 0 && mDistance > 0) {
                fkStrategy = new FishEyeStrategy(FOV, mDistance);
            } else {
                fkStrategy = new FishEyeStrategy();
            }
        }
        android.util.Log.i("xxx","fkstrategy:" + fkStrategy.getClass().getName());
        return fkStrategy;
    }

    /**
     * Two tasks share a render model when their type, offset presence and seamless flag all match;
     * each call builds a fresh source for both tasks.
     */
    private boolean isSameRenderModel(BatchTaskImp another) {
        Request another_request = another.getRequest();
        ISource another_src = another.createSource();
        if (another_request.getType() == mRequest.getType()
                && another_src.hasOffset() == createSource().hasOffset()
                && another_request.useSeamless() == mRequest.useSeamless()) {
            return true;
        }
        return false;
    }

    /**
     * Chooses the model in this order: 120 fps input with type 100, planar types, 109, 108, then
     * the VR180 checks, then the spherical fallback. For planar types the aspect ratio is
     * reconciled afterwards.
     */
    public RenderModel createRenderModel(Insta360PanoRenderer pano) {

        RenderModel rm = null;
        String id = pano.getId();
        ISource src = createSource();
        int t = mRequest.getType();

        // 根据单片源及offset选择 RenderModel
        if (MetaUtil.is120fpsVideo(mRequest.getInput()) &&
            t == 100) {
            rm = new SphericalStitchModel(pano.getId(), mRequest.isWaterProofOptimize());
        } else if (ARComposerConfig.isPlanarType(t)) {
            if (t == 113 &&
                MetaUtil.isWorkOfEVO3D(mRequest.getInput())) {
                rm = new VR180_3DDualLenModel(id, mRequest.isWaterProofOptimize());
            } else {
                int width = src.getWidth();
                int height = src.getHeight();
                // When the source reports a zero dimension, the width and height from the input's
                // ARObject are used instead.
                if (width == 0 || height == 0) {
                    ARObject arObject = ARObject.create(mRequest.getInput());
                    width = arObject.getDimension()[0];
                    height = arObject.getDimension()[1];
                    android.util.Log.i("BatchTaskImp", "use dimension");
                }
                // Source aspect versus output aspect: for example, a 5760x2880 source gives maxU
                // 2.0, and a 1920x1080 viewport gives targetU of about 1.778.
                float maxU = (float) width * 1.0f / height;
                float targetU = (float) getViewportWidth() * 1.0f / getViewportHeight();

                android.util.Log.i("BatchTaskImp", "w=" + width + " h=" + height
                        + " vw=" + getViewportWidth() + " vh=" + getViewportHeight());

                // With an offset, a square viewport picks the parallax model and a "stereo"
                // comment picks the double model. A video whose decoder reports isDefaultApplyed
                // picks the shader model. Images never get a decoder, so they always land on
                // PlanarStitchModel.
                if (src.hasOffset()) {  
                    if (getViewportWidth() == getViewportHeight()) {
                        rm = new PlanarParallaxModel(id); 
                    } else {
                        if (src.getComment() != null && src.getComment().equals("stereo")) {
                            rm = new DoublePlanarStitchModel(id);
                        } else {
                            GyroStabilizerDecoder decoder = null;                            
                            if (src.getType() == SOURCE_TYPE.VIDEO) {
                                decoder = new GyroStabilizerDecoder(mRequest.getInput(), mRequest.getGyroInputMode());
                            }
                            if (decoder == null ? 
                                false : decoder.isDefaultApplyed()) {
                                rm = new ShaderPlanarStitchModel(pano.getId(), mRequest.isWaterProofOptimize());
                            } else {
                                rm = new PlanarStitchModel(pano.getId(), mRequest.isWaterProofOptimize());
                            }
                        }
                    } 
                } else {
                    // Without an offset, the plane is 4 units wide and keeps the source aspect, so
                    // maxU 2.0 gives a height of 2.
                    rm = new PlanarModel(pano.getId(), 4f, 4f / maxU);
                }
                // 根据源类型动态调整Viewport
                if (targetU != maxU) {
                    android.util.Log.i("BatchTaskImp", "vr=" + targetU + " sr=" + maxU + " m=" + src.getModelType());
                    if (src.getModelType() == MODEL_TYPE.SPHERICAL_TOP_BOTTOM) {
                        // Example: targetU 1.778 gives 4 / 1.778 = 2.25, so y = -(4 - 2.25) / 2,
                        // about -0.875.
                        rm.setY(-(4f - (4f / targetU)) / 2);
                    } else if (src.getModelType() == MODEL_TYPE.SPHERICAL_LEFT_RIGHT) {
                        // Example: maxU 2.0 with targetU 1.778 shifts x by about -0.222.
                        rm.setX(-(maxU - (targetU * 1.0f)));
                    } else if (src.getModelType() == MODEL_TYPE.SPHERICAL_MONO) {
                        // 不做调整
                    } else if (src.getModelType() == MODEL_TYPE.NORMAL) {
                        // The casts require the chosen model to be a PlanarRenderModel with an
                        // orthographic camera.
                        OrthographicCamera camera = (OrthographicCamera)rm.getCamera();
                        PlanarRenderModel prm = (PlanarRenderModel)rm;
                        double w = prm.getWidth();
                        double h = prm.getHeight();
                        double targetW = w;
                        double targetH = h;
                        // Keeps one side of the plane and shrinks the other to the output aspect:
                        // a 4x2 plane with targetU 2.5 becomes 4 wide by 1.6 tall, and with
                        // targetU 1.5 it becomes 3 wide by 2 tall.
                        if (targetU > maxU) {
                            targetH = w / targetU;
                        } else {
                            targetW = h * targetU;
                        }
                        camera.setDstWidthAndHeight(targetW, targetH);
                        camera.setProjectionMatrix((int)targetW, (int)targetH);
                    }
                }
            }
        } else if (t == 109) {
            // The angle is passed as a fraction of a full turn, so 180 degrees becomes 0.5; type
            // 108 below does the same.
            rm = new PerPlanarRenderModel(id,
                    mRequest.getAngle() / 360.0f,
                    mRequest.getRadius(),
                    mRequest.getOffsetY());
        } else if (t == 108) {
            rm = new CylinderRenderModel(id,
                    mRequest.getAngle() / 360.0f,
                    mRequest.getRadius(),
                    mRequest.getOffsetY());
        } else if (MetaUtil.isWorkOfEVOPano(mRequest.getInput()) ||
                t == 116) {
            rm = new VR180SphericalStitchModel(id, mRequest.isWaterProofOptimize());
        } else if (MetaUtil.isWorkOfEVO3D(mRequest.getInput()) ||
                t == 114) {
            rm = new VR180SingleSphericalStitchModel(id, mRequest.isWaterProofOptimize());
            ((VR180SingleSphericalStitchModel)rm).setEnableLenIndex(1);
        } else {
            // The fallback uses the stitch model when the request supplies an offset, and the
            // plain spherical model otherwise.
            if (src.hasOffset()) {
                rm = new SphericalStitchModel(id, mRequest.isWaterProofOptimize());
            } else {
                rm = new SphericalModel(id);
            }
        }
        android.util.Log.d("BatchTaskImp", "createRenderModel: " + rm.getClass().getSimpleName());
        return rm;
    }

    /**
     * All three send methods share one pattern: the broadcast is limited to this app's package,
     * and the first call under the lock sets mSendFlag so any later call is ignored. A null
     * Context from the weak reference throws here.
     */
    protected void sendFinish(String id) {
        synchronized (this) {
            if (!mSendFlag) {
                Intent intent = new Intent();
                intent.setAction("com.melsatra.insta360.export.FINISH");
                intent.putExtra("id", id);
                intent.setPackage(getContext().getPackageName());
                getContext().sendBroadcast(intent);
                mSendFlag = true;
            }
        }
    }

    protected void sendCancel(String id) {
        synchronized (this) {
            if (!mSendFlag) {
                Intent intent = new Intent();
                intent.setAction("com.melsatra.insta360.export.CANCEL");
                intent.putExtra("id", id);
                intent.setPackage(getContext().getPackageName());
                getContext().sendBroadcast(intent);
                mSendFlag = true;
            }
        }
    }

    /**
     * The error code travels as the int extra "error" next to the task id.
     */
    protected void sendError(String id, int error) {
        synchronized (this) {
            if (!mSendFlag) {
                Intent intent = new Intent();
                intent.setAction("com.melsatra.insta360.export.ERROR");
                intent.putExtra("id", id);
                intent.putExtra("error", error);
                intent.setPackage(getContext().getPackageName());
                getContext().sendBroadcast(intent);
                mSendFlag = true;
            }
        }
    }
}
