/*
 * Turns a panoramic renderer into a per-frame texture filter for video export. init obtains a
 * renderer for the export source, creates two offscreen render targets, and swaps in a
 * texture-backed source that reads the decoder's textures. It also shifts the watermark border and
 * applies the crop offset. filter then sets each decoded frame's texture ids and applies
 * stabilization, watermark state, camera view, keyframed play state, motion blur and the GPS
 * dashboard, then renders to the output framebuffer or a blur target. The post-processing chain is
 * addressed by position from its end: last for output and dashboard, second-to-last for motion
 * blur, third-to-last for watermark.
 */
package com.melsatra.insta360.export2.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.opengl.GLES20;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.melsatra.algorithm.TailClear;
import com.melsatra.android.gpuimage.GPUImageDashboardFilter;
import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.android.gpuimage.GPUImageMotionBlurBlendFilter;
import com.melsatra.android.gpuimage.GPUImageSourceOverBlendFilter;
import com.melsatra.arvmedia.exporter.TextureFilter;
import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.GpsData;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.source.TextureSource;
import com.melsatra.insta360.arutils.source.VideoSource;
import com.melsatra.insta360.arutils.utils.BidirectionalGyroStabilizerDecoder;
import com.melsatra.insta360.arutils.utils.CropRect;
import com.melsatra.insta360.arutils.utils.IGyroStabilizerDecoder;
import com.melsatra.insta360.dashboard.DashBoardView;
import com.melsatra.insta360.export2.ExportParam;
import com.melsatra.insta360.export2.R;
import com.melsatra.insta360.playstate.PlayState;
import com.melsatra.insta360.playstate.StatePoint;
import com.melsatra.insta360.playstate.TransformPointHelper;
import com.melsatra.insta360.sdk.render.controller.gyro.RollingShutterGyroStabilizerDecoder;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.animation.FrameAnimation.AnimationState;
import com.melsatra.insta360.sdk.render.renderer.filter.RajawaliFilterAdapter;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarRenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;

import java.nio.ByteBuffer;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import okio.ByteString;

import org.rajawali3d.Object3D;
import org.rajawali3d.materials.textures.TextureManager;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.postprocessing.IPostProcessingComponent;
import org.rajawali3d.postprocessing.passes.RenderPass;
import org.rajawali3d.renderer.RenderTarget;

/**
 * init must run before filter. deinit releases resources only after a completed init.
 */
public class RenderExportTextureFilter implements TextureFilter {
    private static final String TAG = "RenderExportFilter";
    /**
     * Set only as the last effective step of init. If init throws partway, deinit skips all
     * release work.
     */
    private boolean mInited;
    private ExportParam mExportParam;
    private Callback mCallback;
    private Context mContext;
    private Insta360PanoRenderer mRenderer;
    /**
     * Created lazily on the first filtered frame, and only when stabilization is requested. While
     * it is null, every stabilization branch in filter is skipped.
     */
    private IGyroStabilizerDecoder mGyroDecoder;
    private TailClear mTailClear;
    // Frames handed to TailClear so far; it takes a rotation and a frame index, not the size.
    private int mTailClearIndex;
    /**
     * Output framebuffer size. It can exceed the export size in ExportParam; convertFov and
     * changeWaterMarkRect use the difference.
     */
    private int mTargetHeight;
    private int mTargetWidth;
    private ISource mSource;
    private List<PlayState> mPlayStates;
    private TransformPointHelper mTransformPointHelper;
    /**
     * The exporter's framebuffer handle. filter switches back to it for frames whose renderTarget
     * flag is set.
     */
    private int mDefaultFb;

    /**
     * Ping-pong pair: offscreen frames are written into the write target while the motion blur
     * pass samples the read target's texture. swapBlurRenderTarget exchanges them after each
     * frame.
     */
    private RenderTarget mBlurWriteRenderTarget;
    private RenderTarget mBlurReadRenderTarget;
    /**
     * Watermark state last pushed to the blend filter. It starts false, so frames with the
     * watermark on change nothing until one frame turns it off.
     */
    private boolean mLastFrameOffWaterMark = false;
    /**
     * Starts true so that the first frame always reaches the bitmap update in applyDashBoard, even
     * when that frame has the dashboard off.
     */
    private boolean mLastFrameRenderDashboard = true;
    /**
     * yRotated from init. It is restored on the last pass for output frames, while blur-target
     * frames render unrotated.
     */
    private boolean mDefaultRotate = false;

    private DashBoardView mDashBoardView;
    /**
     * View size and padding computed in initDashBoard. The padding is the gap between target and
     * export size, converted into view pixels.
     */
    private int mDashBoardWidth;
    private int mDashBoardHeight;
    private int mDashBoardHorizonPadding;
    private int mDashBoardVerticalPadding;
    private List<GpsData> mGpsDataList;
    /**
     * UTC milliseconds of the first GPS sample in the video's span; it stays 0 for sources that
     * are not a VideoSource. Frame timestamps and trim points are added to it before the dashboard
     * view sees them.
     */
    private long mGpsStartTime;

    /**
     * Only records parameters and builds the source from its URL. All GL work waits for init.
     */
    public RenderExportTextureFilter(Context context, Callback callback, ExportParam exportParam) {
        mExportParam = exportParam;
        mCallback = callback;
        mContext = context;
        mSource = SourceFactory.create(mExportParam.getSourceUrlForParse());
        mPlayStates = mExportParam.getPlayStates();
    }

    /**
     * Needs the exporter's EGL context current on this thread, because the GL object passed to the
     * renderer comes from eglGetCurrentContext. The renderer is driven by hand, as a view would
     * drive it: resume, surface created, surface resized to the target size, then one frame
     * rendered. Returns 0 on every path that completes.
     */
    @Override
    public int init(int width, int height, int targetWidth, int targetHeight, boolean isOestexture, int targetFbh, boolean yRotated) {
        Log.i(TAG, "init");
        EGLContext eglContext = ((EGL10) EGLContext.getEGL()).eglGetCurrentContext();
        mTargetHeight = targetHeight;
        mTargetWidth = targetWidth;
        mDefaultFb = targetFbh;
        mDefaultRotate = yRotated;

        // Runs before the renderer is obtained because it needs only sizes and GPS data. It leaves
        // mDashBoardView null whenever the overlay cannot or should not be shown.
        initDashBoard(targetWidth, targetHeight);
        mRenderer = mCallback.getRenderer(mSource);

        // The final pass writes into the exporter's framebuffer rather than a surface of the
        // renderer's own.
        mRenderer.getPostProcessingManager().setTargetFb(targetFbh);
        String offset = mSource.getOffset();
        // TailClear exists only with this option. When it is null, the three tailClear methods do
        // nothing.
        if (mExportParam.isDrifferOptimize()) {
            mTailClear = new TailClear(offset);
        }
        // Switched off before the surface callbacks below are delivered.
        mRenderer.getRenderModel().getCamera().setNeedAutoResize(false);
        mRenderer.onResume();

        // Surface creation gets -1 sizes; the real target size follows in the size-changed call.
        mRenderer.onRenderSurfaceCreated(null, (javax.microedition.khronos.opengles.GL10) eglContext.getGL(), -1, -1);
        mRenderer.onRenderSurfaceSizeChanged((javax.microedition.khronos.opengles.GL10) eglContext.getGL(), targetWidth,
                targetHeight);

        // Both targets match the target size, so the blur texture read later lines up pixel for
        // pixel with the frame being rendered.
        mBlurWriteRenderTarget = new RenderTarget(mRenderer.getId(), "blur_write_render_target", targetWidth, targetHeight);
        mBlurReadRenderTarget = new RenderTarget(mRenderer.getId(), "blur_read_render_target", targetWidth, targetHeight);
        mBlurWriteRenderTarget.create();
        mBlurReadRenderTarget.create();

        Log.i(TAG, " target:" + targetFbh);

        // The texture source copies the file source's dimensions and offset. This lets the
        // renderer sample the texture ids that filter sets on every frame instead of decoding the
        // file itself.
        TextureSource textureSource = (TextureSource) SourceFactory.createSourceFromTexture(mSource.getWidth(), mSource.getHeight());
        textureSource.updateOffset(offset);
        textureSource.setIsOESTexture(isOestexture);
        textureSource.setDualStream(mExportParam.isDualStream());
        mRenderer.setTextureDirty(textureSource);

        List<IPostProcessingComponent> components = mRenderer.getPostProcessingManager().getComponents();
        // The last component draws to the output, so its rotation follows yRotated. If it is a
        // plain RenderPass, the model's back side is rendered to match the flip instead.
        IPostProcessingComponent last = components.get(components.size() - 1);
        last.setRotated(yRotated);
        if (last instanceof RenderPass) {
            mRenderer.getRenderModel().setBackSided(yRotated);
        }
        Log.i(TAG, " yRotated:" + yRotated);
        // With three or more passes, the third from the end is taken as the watermark blend. Its
        // border is recentred for a target larger than the export frame.
        if (components.size() >= 3) {
            IPostProcessingComponent waterMark = components.get(components.size() - 3);
            changeWaterMarkRect(waterMark, targetHeight, targetWidth);
        }

        // The crop rect moves the output: its left edge becomes a negative X offset and its top a
        // positive Y offset.
        if (mExportParam.getCropRect() != null) {
            mRenderer.getPostProcessingManager().setTargetFbOffsetX(-mExportParam.getCropRect().left);
            mRenderer.getPostProcessingManager().setTargetFbOffsetY(mExportParam.getCropRect().top);
        }

        // One frame is rendered during init, before any decoded texture id has been set.
        mRenderer.onRenderFrame((javax.microedition.khronos.opengles.GL10) eglContext.getGL());

        mInited = true;

        // Culling and depth testing are disabled after the renderer's frame, so the GL state
        // handed back to the exporter has both off. filter repeats this after every frame.
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        // Init transform point helper
        if (mPlayStates != null && !mPlayStates.isEmpty()) {
            // Built only when play states exist. deinit clears it under the same condition, and
            // applyPlayState runs only then too.
            mTransformPointHelper = new TransformPointHelper();
            mTransformPointHelper.setStateList(mPlayStates);
        }
        return 0;
    }

    /**
     * Renders one decoded frame and always returns 0. frame.renderTarget selects the destination:
     * the exporter framebuffer when true, the blur write target when false. blurIndex controls how
     * much of the blur read target is mixed in. The order of the steps is fixed: all state changes
     * come before the single onRenderFrame call, and the swap comes after it.
     */
    @Override
    public int filter(TextureFilter.Frame frame) {
        final String tag = TAG;
        Log.d(tag, "filter frame blurIndex = " + frame.blurIndex + ", renderTarget = " + frame.renderTarget + ", waterMarkOff = " + frame.waterMarkOff + ", pts = " + frame.rawPtsMs);
        // Attempted on each frame until a decoder exists. Once created, isDefaultApplyed below
        // decides whether it is used at all.
        if (mGyroDecoder == null && mExportParam.isApplyGyroStabilizer()) {
            initGyroDecoder();
        }
        EGLContext eglContext = EGL10.class.cast(EGLContext.getEGL()).eglGetCurrentContext();

        // The renderer's texture object is reused and only its id changes per frame. A secondary
        // id is set only for dual-stream sources that have a secondary texture.
        mRenderer.getTextureHolder().getTexture().setTextureId(frame.textureId);
        if (mExportParam.isDualStream() && mRenderer.getTextureHolder().getSecondaryTexture() != null) {
            mRenderer.getTextureHolder().getSecondaryTexture().setTextureId(frame.secTextureId);
        }

        // Timestamps reach the decoder in microseconds, e.g. 40 ms becomes 40000. Bullet time and
        // rolling-shutter correction both use per-row RSC matrices. Otherwise a single
        // stabilization matrix is transposed and set as the model's post matrix; a null matrix
        // leaves the previous post matrix in place.
        if (mGyroDecoder != null && mGyroDecoder.isDefaultApplyed()) {
            if (mExportParam.isBulletTime()) {
                applyRSC(frame.rawPtsMs * 1000L);
            } else if (mExportParam.isRSCEnable()) {
                applyRSC(frame.rawPtsMs * 1000L);
            } else {
                float[] matrix = mGyroDecoder.getMatrix( frame.rawPtsMs * 1000L, true);
                if (matrix != null) {
                    Matrix4 m = new Matrix4(matrix);
                    m.transpose();
                    mRenderer.getRenderModel().setPostMatrix(m);
                }
            }
        }

        // Watermark, fixed view and play state are applied before rendering so that they affect
        // this frame. Play state comes after applyDefaultView, so its fov and distance override
        // the fixed values.
        applyWaterMark(frame.waterMarkOff);

        applyDefaultView();

        if (mPlayStates != null && !mPlayStates.isEmpty()) {
            applyPlayState(frame.rawPtsMs);
        }

        applyMotionBlur(frame.renderTarget, frame.blurIndex);

        // The dashboard is drawn only on output frames that also have the watermark on.
        applyDashBoard(frame.renderTarget, frame.renderTarget && !frame.waterMarkOff, frame.rawPtsMs);

        List<IPostProcessingComponent> components = mRenderer.getPostProcessingManager().getComponents();
        IPostProcessingComponent last = components.get(components.size() - 1);
        // Output frames go to the exporter framebuffer with the original rotation. Other frames go
        // unrotated into the blur write target, which becomes the read target after the swap
        // below.
        if (frame.renderTarget) {
            mRenderer.getPostProcessingManager().setTargetFb(mDefaultFb);
            last.setRotated(mDefaultRotate);
        } else {
            mRenderer.getPostProcessingManager().setTargetFb(mBlurWriteRenderTarget.getFrameBufferHandle());
            last.setRotated(false);
        }
        mRenderer.onRenderFrame((javax.microedition.khronos.opengles.GL10) eglContext.getGL());

        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        // The swap runs after every frame, whatever its destination. For example, a blur frame
        // written into target A makes A the read target for the next frame's motion blur.
        swapBlurRenderTarget();

        return 0;
    }

    /**
     * Builds a dashboard image at export size for the exporter to composite. Width and height are
     * always set. Pixel data is set only when a dashboard view exists and drawing succeeds;
     * otherwise it is left unset.
     */
    @Override
    public TextureFilter.DashBoardImage getDashboardData(long ptsMs) {
        Log.d(TAG, "getDashboardData " + ptsMs);
        TextureFilter.DashBoardImage dashBoardImage = new TextureFilter.DashBoardImage();
        dashBoardImage.setWidth(mExportParam.getWidth());
        dashBoardImage.setHeight(mExportParam.getHeight());
        if (mDashBoardView != null) {
            // The padded variant crops the target-size margins off and scales the rest to the
            // export size.
            Bitmap bitmap = getDashBoardBitmap(ptsMs, true);
            if (bitmap != null) {
                // The buffer holds raw pixels, 4 bytes each for ARGB_8888, e.g. 20000 bytes for a
                // 100x50 bitmap. The bitmap is recycled once its pixels are copied.
                ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
                bitmap.copyPixelsToBuffer(byteBuffer);
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                dashBoardImage.setData(byteBuffer.array());
            }
        }
        return dashBoardImage;
    }

    /**
     * Returns early, leaving the overlay disabled, in this order: panoramic output, no parseable
     * file, no GPS data, null GPS bytes, dashboard option off, empty GPS list. A fresh file is
     * parsed synchronously before its GPS flag is read.
     */
    private void initDashBoard(int targetWidth, int targetHeight) {
        if (mExportParam.isPanoOutput()) {
            return;
        }
        ARObject arObject = ARObject.create(mExportParam.getSourceUrlForParse());
        if (arObject == null) {
            return;
        }
        if (arObject.isFreshFile()) {
            arObject.syncParse();
        }
        if (!arObject.hasGpsData()) {
            return;
        }
        ByteString gpsData = arObject.syncParseGpsData();
        if (gpsData == null) {
            return;
        }
        if (!mExportParam.enableDashBoard()) {
            return;
        }
        mGpsDataList = GpsData.ByteArray2GpsData(gpsData.toByteArray());
        if (mGpsDataList == null || mGpsDataList.isEmpty()) {
            return;
        }

        mDashBoardView = new DashBoardView(mContext);
        // getViewSize gives the view size for the target, and scale maps target pixels to view
        // pixels. Example: a target 2000 wide, export 1920 wide and a view 1000 wide give scale
        // 0.5 and horizontal padding round(80 / 2 * 0.5) = 20.
        int[] dashBoardSize = mDashBoardView.getViewSize(new int[] {targetWidth, targetHeight});
        mDashBoardWidth = dashBoardSize[0];
        mDashBoardHeight = dashBoardSize[1];
        float scale = dashBoardSize[0] * 1.0f / targetWidth;
        mDashBoardHorizonPadding = Math.round((targetWidth - mExportParam.getWidth()) / 2f * scale);
        mDashBoardVerticalPadding = Math.round((targetHeight - mExportParam.getHeight()) / 2f * scale);
        mDashBoardView.setLayoutParams(new RelativeLayout.LayoutParams(dashBoardSize[0], dashBoardSize[1]));
        mDashBoardView.setPadding(mDashBoardHorizonPadding, mDashBoardVerticalPadding, mDashBoardHorizonPadding, mDashBoardVerticalPadding);
        // Chosen only by which side is larger, not by exact proportions: wider gives 16x9, square
        // gives 1x1, taller gives 9x16.
        if (mExportParam.getWidth() > mExportParam.getHeight()) {
            mDashBoardView.setScreenRatio(DashBoardView.ScreenRatio.Ratio16X9);
        } else if (mExportParam.getWidth() == mExportParam.getHeight()) {
            mDashBoardView.setScreenRatio(DashBoardView.ScreenRatio.Ratio1X1);
        } else {
            mDashBoardView.setScreenRatio(DashBoardView.ScreenRatio.Ratio9X16);
        }

        // For a video, the GPS list is formatted to the span from the file's first GPS timestamp
        // to that timestamp plus the duration. The first formatted sample's UTC time becomes the
        // base for all later lookups.
        if (mSource != null && mSource instanceof VideoSource) {
            long videoStartTime = ARObject.create(mExportParam.getSourceUrlForParse()).getFirstGpsTimestamp();
            List<GpsData> videoExportGpsData = GpsData.getGpsDataListFormatted(mGpsDataList, videoStartTime, videoStartTime + ((VideoSource) mSource).getDuration());
            mGpsStartTime = videoExportGpsData.get(0).getUTCTimeMs();
        }

        // The trim window, as offsets from the GPS base, bounds the data the view shows. The view
        // is first drawn at trim start.
        mDashBoardView.initData(mGpsDataList, mGpsStartTime + mExportParam.getTrimStart(), mGpsStartTime + mExportParam.getTrimEnd());
        mDashBoardView.setSpeedViewEnable(mExportParam.isEnableDashBoardSpeed());
        mDashBoardView.setElevationViewEnable(mExportParam.isEnableDashBoardElevation());
        mDashBoardView.setDirectionViewEnable(mExportParam.isEnableDashBoardDirection());
        mDashBoardView.setDistanceViewEnable(mExportParam.isEnableDashBoardDistance());
        mDashBoardView.setSlopeViewEnable(mExportParam.isEnableDashBoardSlope());
        mDashBoardView.setTrackViewEnable(mExportParam.isEnableDashBoardTrack());
        mDashBoardView.setUnitSystem(mExportParam.isDashBoardUseInternationalUnitSystem());
        mDashBoardView.setElevationTitleText(mExportParam.getDashboardElevationTitleText());
        mDashBoardView.setSlopeTitleText(mExportParam.getDashboardSlopeTitleText());

        // Measured and laid out at exact size here so that the view has the width and height
        // getDashBoardBitmap reads when it creates its bitmap.
        mDashBoardView.measure(View.MeasureSpec.makeMeasureSpec(dashBoardSize[0], View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dashBoardSize[1], View.MeasureSpec.EXACTLY));
        mDashBoardView.layout(0, 0, dashBoardSize[0], dashBoardSize[1]);
        mDashBoardView.updateView(mGpsStartTime + mExportParam.getTrimStart(), true);
    }

    /**
     * Picks one decoder by priority: bullet time, then rolling-shutter correction, then
     * bidirectional. applyRSC casts to RollingShutterGyroStabilizerDecoder and is reached only in
     * the first two cases, so those branches must keep building that type.
     */
    private void initGyroDecoder() {
        if (mExportParam.isBulletTime()) {
            mGyroDecoder = new RollingShutterGyroStabilizerDecoder(
                    mExportParam.getSourceUrlForParse(),
                    mExportParam.getBiasTimeMs(),
                    mExportParam.getSweepTimeMs(),
                    0,
                    true);
            Log.i(TAG, "using 120fps gyro stabilizer");
        } else if (mExportParam.isRSCEnable()) {
            mGyroDecoder = new RollingShutterGyroStabilizerDecoder(
                    mExportParam.getSourceUrlForParse(),
                    mExportParam.getBiasTimeMs(),
                    mExportParam.getSweepTimeMs(),
                    mExportParam.getGyroInputType());
            ((RollingShutterGyroStabilizerDecoder) mGyroDecoder).setDirectionalEnable(mExportParam.isDirectionalEnable());
            Log.i(TAG, "using rolling shutter gyro stabilizer");
        } else {
            mGyroDecoder = new BidirectionalGyroStabilizerDecoder(
                    mExportParam.getSourceUrlForParse(),
                    mExportParam.getGyroInputType(),
                    false);
            Log.i(TAG, "using bidirectional gyro stabilizer");
        }
        Log.i(TAG, "gyro apply:" + mGyroDecoder.isDefaultApplyed());
    }

    /**
     * Acts only when the on/off state differs from the previous frame and watermark data exists.
     * Turning it off loads the translate drawable when the watermark size has a zero side, or a
     * blank ARGB_8888 bitmap of the watermark size otherwise. Turning it on reloads the watermark
     * resource into the same bitmap slot, index 0.
     */
    private void applyWaterMark(boolean waterMarkOff) {
        if (mLastFrameOffWaterMark == waterMarkOff) return;
        if (mExportParam.getWaterMarkData() == null) return;
        // Recorded before the component checks, so when those checks fail the same state change is
        // not retried on later frames.
        mLastFrameOffWaterMark = waterMarkOff;
        List<IPostProcessingComponent> components = mRenderer.getPostProcessingManager().getComponents();
        if (components.size() < 3) return;
        IPostProcessingComponent comp = components.get(components.size() - 3);
        if (!(comp instanceof RajawaliFilterAdapter)) return;
        GPUImageFilter filter = ((RajawaliFilterAdapter) comp).getFilter();
        if (filter == null || !(filter instanceof GPUImageSourceOverBlendFilter)) return;

        if (mLastFrameOffWaterMark) {
            if (mExportParam.getWaterMarkHeight() == 0 || mExportParam.getWaterMarkWidth() == 0) {
                ((GPUImageSourceOverBlendFilter) filter).setBitmapByIndex(mContext.getResources(), R.drawable.translate, 0);
            } else {
                ((GPUImageSourceOverBlendFilter) filter)
                        .setBitmapByIndex(Bitmap.createBitmap(mExportParam.getWaterMarkWidth(), mExportParam.getWaterMarkHeight(), Bitmap.Config.ARGB_8888), 0);
            }
        } else {
            ((GPUImageSourceOverBlendFilter) filter).setBitmapByIndex(mContext.getResources(), mExportParam.getWaterMarkResId(), 0);
        }
    }

    private void swapBlurRenderTarget() {
        RenderTarget tmp = mBlurWriteRenderTarget;
        mBlurWriteRenderTarget = mBlurReadRenderTarget;
        mBlurReadRenderTarget = tmp;
    }

    /**
     * The mix is blurIndex / (1 + blurIndex): 0 gives 0, 1 gives 0.5 and 3 gives 0.75, approaching
     * 1 as the index grows. The blur texture is always the current read target, i.e. the offscreen
     * result from before the last swap.
     */
    private void applyMotionBlur(boolean isRenderTarget, int blurIndex) {
        List<IPostProcessingComponent> components = mRenderer.getPostProcessingManager().getComponents();
        IPostProcessingComponent motionBlurComp = components.get(components.size() - 2);
        if (!(motionBlurComp instanceof RajawaliFilterAdapter)) return;
        GPUImageFilter motionBlurFilter = ((RajawaliFilterAdapter) motionBlurComp).getFilter();
        if (motionBlurFilter == null || !(motionBlurFilter instanceof GPUImageMotionBlurBlendFilter)) return;
        ((GPUImageMotionBlurBlendFilter) motionBlurFilter).setMixPercent(blurIndex / (1.0f + blurIndex));
        ((GPUImageMotionBlurBlendFilter) motionBlurFilter).setBlurTexture(mBlurReadRenderTarget.getTexture().getTextureId());
    }

    /**
     * The last component is cast unchecked to an adapter wrapping a GPUImageDashboardFilter. With
     * no view or GPS data, it receives the translate drawable on every frame. Otherwise the bitmap
     * is redrawn on every frame with the dashboard on. The first frame with it off after a frame
     * with it on gets a blank view-size bitmap, and later off frames return early, keeping that
     * blank.
     */
    private void applyDashBoard(boolean isRenderTarget, boolean renderDashboard, long ptsMs) {
        List<IPostProcessingComponent> components = mRenderer.getPostProcessingManager().getComponents();
        IPostProcessingComponent dashBoardComp = components.get(components.size() - 1);

        if (mDashBoardView == null
                || mGpsDataList == null || mGpsDataList.isEmpty()) {
            ((GPUImageDashboardFilter) ((RajawaliFilterAdapter) dashBoardComp).getFilter())
                    .setBitmap(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.translate));
            return;
        }

        if (!mLastFrameRenderDashboard && !renderDashboard) {
            return;
        }
        mLastFrameRenderDashboard = renderDashboard;
        if (mGpsDataList != null && !mGpsDataList.isEmpty() && renderDashboard) {
            Bitmap bitmap = getDashBoardBitmap(ptsMs, false);
            ((GPUImageDashboardFilter) ((RajawaliFilterAdapter) dashBoardComp).getFilter())
                    .setBitmap(bitmap);
        } else {
            ((GPUImageDashboardFilter) ((RajawaliFilterAdapter) dashBoardComp).getFilter())
                    .setBitmap(Bitmap.createBitmap(mDashBoardWidth, mDashBoardHeight, Bitmap.Config.ARGB_8888));
        }
    }

    /**
     * Draws the view at ptsMs plus the GPS base into a fresh view-size bitmap. With needPadding,
     * the padding is cropped and the rest scaled to export size; e.g. a 1000x563 view with padding
     * 20 and 10 and a 1920x1080 export leaves 960x543, giving scales 2.0 and about 1.989. Any
     * Exception or Error, such as running out of memory, is logged and null is returned.
     */
    private Bitmap getDashBoardBitmap(long ptsMs, boolean needPadding) {
        try {
            Bitmap dashboardBitmap = Bitmap.createBitmap(mDashBoardView.getWidth(), mDashBoardView.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas dashBoardCanvas = new Canvas(dashboardBitmap);
            mDashBoardView.measure(View.MeasureSpec.makeMeasureSpec(mDashBoardWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(mDashBoardHeight, View.MeasureSpec.EXACTLY));
            mDashBoardView.layout(0, 0, mDashBoardWidth, mDashBoardHeight);
            mDashBoardView.updateView(ptsMs + mGpsStartTime, false);
            mDashBoardView.draw(dashBoardCanvas);

            if (needPadding) {
                float scaleX = mExportParam.getWidth() * 1.0f / (dashboardBitmap.getWidth() - 2 * mDashBoardHorizonPadding);
                float scaleY = mExportParam.getHeight() * 1.0f / (dashboardBitmap.getHeight() - 2 * mDashBoardVerticalPadding);
                // The crop is skipped only when there is no padding and both scales are exactly 1;
                // the view-size bitmap is then returned unchanged.
                if (mDashBoardVerticalPadding != 0 || mDashBoardHorizonPadding != 0 || scaleX != 1 || scaleY != 1) {
                    Matrix matrix = new Matrix();
                    matrix.postScale(scaleX, scaleY);
                    Bitmap bitmap = Bitmap.createBitmap(
                            dashboardBitmap,
                            mDashBoardHorizonPadding,
                            mDashBoardVerticalPadding,
                            dashboardBitmap.getWidth() - mDashBoardHorizonPadding * 2,
                            dashboardBitmap.getHeight() - mDashBoardVerticalPadding * 2,
                            matrix,
                            false);
                    if (!dashboardBitmap.isRecycled()) {
                        dashboardBitmap.recycle();
                        dashboardBitmap = bitmap;
                    }
                }
            }
            return dashboardBitmap;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } catch (Error e) {
            Log.e(TAG, e.getMessage());
        }

        return null;
    }

    /**
     * Centres the export frame inside a larger target by shifting the watermark border by half the
     * size difference on each axis; e.g. target height 1088 and export height 1080 move top and
     * bottom down by 4. Integer division drops an odd remainder, so 1081 against 1080 shifts by 0
     * yet still counts as a change. Parameters are height first, then width.
     */
    private void changeWaterMarkRect(IPostProcessingComponent comp, int ah, int aw) {
        if (!(comp instanceof RajawaliFilterAdapter)) {
            return;
        }
        GPUImageFilter filter = ((RajawaliFilterAdapter) comp).getFilter();
        if (filter == null || !(filter instanceof GPUImageSourceOverBlendFilter)) {
            return;
        }

        GPUImageSourceOverBlendFilter blendFilter = (GPUImageSourceOverBlendFilter) filter;

        CropRect boarder = blendFilter.getBoader();
        if (boarder == null) {
            return;
        }
        boolean hasChanged = false;
        if (ah != mExportParam.getHeight()) {
            int dh = (ah - mExportParam.getHeight()) / 2;
            boarder.top += dh;
            boarder.bottom += dh;
            hasChanged = true;
        }

        if (aw != mExportParam.getWidth()) {
            int dw = (aw - mExportParam.getWidth()) / 2;
            boarder.left += dw;
            boarder.right += dw;
            hasChanged = true;
        }
        if (hasChanged) {
            blendFilter.setBoarder(boarder);
        }
    }

    /**
     * Does nothing unless init completed, and clears the flag either way, so a second call is a
     * no-op. Tail clear is released first and then the renderer is paused. Each blur target's
     * texture is reset, marked for recycling and removed through the texture manager bound to the
     * renderer's id before the target is deinitialized. The renderer is destroyed only after that.
     */
    @Override
    public void deinit() {
        if (mInited) {
            if (mTailClear != null) {
                mTailClear.release();
                mTailClear = null;
            }
            if (mRenderer != null) {
                mRenderer.onPause();

                if (mBlurWriteRenderTarget != null) {
                    TextureManager.getInstance(mRenderer.getId()).taskReset(mBlurWriteRenderTarget.getTexture());
                    mBlurWriteRenderTarget.getTexture().shouldRecycle(true);
                    TextureManager.getInstance(mRenderer.getId()).taskRemove(mBlurWriteRenderTarget.getTexture());
                    mBlurWriteRenderTarget.deinit();
                    mBlurWriteRenderTarget = null;
                }
                if (mBlurReadRenderTarget != null) {
                    TextureManager.getInstance(mRenderer.getId()).taskReset(mBlurReadRenderTarget.getTexture());
                    mBlurReadRenderTarget.getTexture().shouldRecycle(true);
                    TextureManager.getInstance(mRenderer.getId()).taskRemove(mBlurReadRenderTarget.getTexture());
                    mBlurReadRenderTarget.deinit();
                    mBlurReadRenderTarget = null;
                }

                mRenderer.onDestroy();
                mRenderer.onRenderSurfaceDestroyed(null);
                mRenderer = null;
            }

            // Same condition under which init built the helper, so the helper is non-null here.
            if (mPlayStates != null && !mPlayStates.isEmpty()) {
                mTransformPointHelper.clear();
                mTransformPointHelper = null;
            }
        }
        mInited = false;
    }

    /**
     * Processes the frame buffers in place when TailClear exists; width and height are not passed
     * on. All three formats advance the same frame counter.
     */
    @Override
    public void tailClearNV12(ByteBuffer dataY, ByteBuffer dataUV, int width, int height) {
        if (mTailClear != null) {
            mTailClear.processNV12(dataY, dataUV, 0, mTailClearIndex++);
        }
    }

    /**
     * Same as the NV12 path, with separate U and V planes.
     */
    @Override
    public void tailClearI420(ByteBuffer dataY, ByteBuffer dataU, ByteBuffer dataV, int width, int height) {
        if (mTailClear != null) {
            mTailClear.processI420(dataY, dataU, dataV, 0, mTailClearIndex++);
        }
    }

    /**
     * Same as the NV12 path, for a single packed RGBA buffer.
     */
    @Override
    public void tailClearRGBA(ByteBuffer data, int width, int height) {
        if (mTailClear != null) {
            mTailClear.processRGBA(data, 0, mTailClearIndex++);
        }
    }

    /**
     * Runs every frame. Fov is applied only when positive and distance only when zero or more, so
     * negative values leave the camera's current settings alone.
     */
    private void applyDefaultView() {
        RenderModel renderModel = mRenderer.getRenderModel();
        if (mExportParam.getFov() > 0) {
            renderModel.getCamera().setFieldOfView(convertFov(mExportParam.getFov()));
        }
        if (mExportParam.getDistance() >= 0) {
            renderModel.getCamera().setZ(mExportParam.getDistance());
        }
    }

    /**
     * Called only when play states exist, so the helper is set. Angles are stored in radians and
     * converted to degrees for fromEuler in yaw, pitch, roll order; e.g. a pitch of π/2 becomes
     * 90. When no point is returned, the camera keeps its previous values.
     */
    private synchronized void applyPlayState(long rawPtsMs) {
        RenderModel renderModel = mRenderer.getRenderModel();
        StatePoint statePoint = mTransformPointHelper.getTransformPointForced(rawPtsMs);
        if (statePoint != null) {
            renderModel.getCamera().setFieldOfView(convertFov(statePoint.getFov()));
            renderModel.getCamera().setZ(statePoint.getDistance());
            double yawDegree = statePoint.getYaw() * 180d / Math.PI;
            double pitchDegree = statePoint.getPitch() * 180d / Math.PI;
            double rollDegree = statePoint.getRoll() * 180d / Math.PI;
            renderModel.setOrientation(new Quaternion().fromEuler(yawDegree, pitchDegree, rollDegree));
        }
    }

    /**
     * Widens the fov so the export frame keeps its vertical extent inside a taller target, scaling
     * the tangent of the half angle by target height over export height. Example: fov 90, target
     * 1200 and export 1080 give atan(1.111) = 48.01°, doubled to about 96.03°. Equal heights
     * return the input unchanged.
     */
    private double convertFov(double fov) {
        if (mTargetHeight == mExportParam.getHeight()) {
            return fov;
        }
        double srcRadius = Math.toRadians(fov);
        double dstFov = Math.atan(mTargetHeight * Math.tan(srcRadius / 2d) / mExportParam.getHeight()) * 2d;
        return Math.toDegrees(dstFov);
    }

    /**
     * Called only with a rolling-shutter decoder, which the casts require. The current model is
     * bound as the holder on every call and RSC is enabled before the holder is read back. Planar
     * models take two matrix sets; other models take one. The timestamp is in microseconds.
     */
    private void applyRSC(long microTimestamp) {
        RenderModel model = mRenderer.getRenderModel();
        ((RollingShutterGyroStabilizerDecoder)mGyroDecoder).setHolder(model);
        ((RollingShutterGyroStabilizerDecoder)mGyroDecoder).setRSCEnabled(true);
        Object3D object3D = ((RollingShutterGyroStabilizerDecoder)mGyroDecoder).getHolder();
        if (model instanceof PlanarRenderModel) {
            float[] part_0 = ((RollingShutterGyroStabilizerDecoder)mGyroDecoder).getRSCMatrices(microTimestamp, false);
            float[] part_1 = ((RollingShutterGyroStabilizerDecoder)mGyroDecoder).getRSCMatrices2(microTimestamp, false);
            object3D.setRSCMatrices(part_0);
            object3D.setRSCMatrices2(part_1);
        } else {
            float[] matrix = ((RollingShutterGyroStabilizerDecoder)mGyroDecoder).getRSCMatrices(microTimestamp, false);
            object3D.setRSCMatrices(matrix);
        }
    }

    /**
     * Blends two animation states at rate, where 0 yields start and 1 yields end. Fov and distance
     * are linear; e.g. fov 60 to 90 at 0.5 gives 75. If either state lacks an orientation, the
     * axis angles are linear too. Otherwise orientations are slerped, and the two layer
     * quaternions are slerped as well when start has a layer 0 quaternion.
     */
    private AnimationState mixAnimationState(AnimationState start, AnimationState end, double rate) {
        if (start.getOrientation() == null || end.getOrientation() == null) {
            double fov = start.getFov() + (end.getFov() - start.getFov()) * rate;
            double zDistance = start.getZDistance() + (end.getZDistance() - start.getZDistance()) * rate;
            double xAxisAngle = start.getXAxisAngle() + (end.getXAxisAngle() - start.getXAxisAngle()) * rate;
            double yAxisAngle = start.getYAxisAngle() + (end.getYAxisAngle() - start.getYAxisAngle()) * rate;
            return new AnimationState(fov, zDistance, xAxisAngle, yAxisAngle, 0.0);
        } else {
            double fov = start.getFov() + (end.getFov() - start.getFov()) * rate;
            double zDistance = start.getZDistance() + (end.getZDistance() - start.getZDistance()) * rate;
            Quaternion quaternion_start = start.getOrientation();
            Quaternion quaternion_end = end.getOrientation();
            Quaternion quaternion = Quaternion.slerpAndCreate(quaternion_start, quaternion_end, rate);
            if (start.getLayer0Quaternion() == null) {
                return new AnimationState(fov, zDistance, quaternion, 0.0);
            } else {
                Quaternion q_l0_s = start.getLayer0Quaternion();
                Quaternion q_l0_e = end.getLayer0Quaternion();
                Quaternion q_l0 = Quaternion.slerpAndCreate(q_l0_s, q_l0_e, rate);

                Quaternion q_l1_s = start.getLayer1Quaternion();
                Quaternion q_l1_e = end.getLayer1Quaternion();
                Quaternion q_l1 = Quaternion.slerpAndCreate(q_l1_s, q_l1_e, rate);
                return new AnimationState(fov, zDistance, quaternion, q_l0, q_l1, 0.0);
            }
        }
    }

    /**
     * Supplies the renderer during init. The filter then drives its whole lifecycle: deinit
     * pauses, destroys and drops it.
     */
    public interface Callback {
        Insta360PanoRenderer getRenderer(ISource source);
    }
}
