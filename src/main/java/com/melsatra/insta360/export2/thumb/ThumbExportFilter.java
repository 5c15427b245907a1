/*
 * Renders a thumbnail of a panoramic input texture into a framebuffer given by the caller, acting
 * as one TextureFilter stage of an exporter. The settings come from a ThumbExportParam, which sets
 * the projection strategy, the render model and the GPU image filters; each filter becomes a
 * post-processing pass on an Insta360PanoRenderer. Callers first use setInput and setTargetSize,
 * then call init on a thread with a current EGL context, which builds the renderer, binds the
 * input texture and draws once. Each later filter call swaps texture ids, applies the pre and gyro
 * matrices and draws again. deinit releases the renderer.
 */
package com.melsatra.insta360.export2.thumb;

import android.content.Context;
import android.graphics.Color;
import android.opengl.GLES20;
import android.text.TextUtils;
import android.util.Log;

import com.melsatra.android.gpuimage.GPUImageFilter;
import com.melsatra.arvmedia.exporter.TextureFilter;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.ImageSource;
import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.source.TextureSource;
import com.melsatra.insta360.arutils.utils.BidirectionalGyroStabilizerDecoder;
import com.melsatra.insta360.arutils.utils.GyroStabilizerDecoder;
import com.melsatra.insta360.arutils.utils.IGyroStabilizerDecoder;
import com.melsatra.insta360.arutils.utils.MetaUtil;
import com.melsatra.insta360.export2.render.FilterParam;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.filter.RajawaliFilterAdapter;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarModel;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.ShaderPlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.VR180SingleSphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.VR180SphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.screen.SingleScreen;
import com.melsatra.insta360.sdk.render.renderer.strategy.BaseRenderEffectStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.FishEyeStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.IRenderEffectStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.LittleStarStrategy;
import com.melsatra.insta360.sdk.render.renderer.strategy.MagicBallStrategy;

import java.nio.ByteBuffer;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL10;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.postprocessing.IPostProcessingComponent;
import org.rajawali3d.postprocessing.passes.RenderPass;

public class ThumbExportFilter implements TextureFilter {
    private final static String TAG = "ARVMediaThumbnailCF";

    /**
     * Created in init and set back to null by deinit; filter dereferences it without a check, so
     * init must come first.
     */
    private Insta360PanoRenderer mRenderer;
    /**
     * Built from the first input url; init copies its offset into the texture source and, for
     * images, hands it to the seamless worker.
     */
    private ISource mSource;

    /**
     * Created lazily on the first filter call that needs gyro data, then reused for every later
     * frame.
     */
    private IGyroStabilizerDecoder mGyroDecoder;
    private ThumbExportParam mExportParam;

    private Context mContext;

    private int mTargetWidth;
    private int mTargetHeight;

    /**
     * Exactly two entries mark a dual-stream input, which turns on the secondary texture in init
     * and filter.
     */
    private String[] mUrls;


    public ThumbExportFilter(Context context, ThumbExportParam param) {
        mContext = context;
        mExportParam = param;
    }

    /**
     * Reads urls[0], so the array must be non-null and non-empty.
     */
    public void setInput(String[] urls) {
        mUrls = urls;
        mSource = SourceFactory.create(urls[0]);
    }

    /**
     * Must be called before init, which passes these values as the surface size; until then both
     * are 0.
     */
    public void setTargetSize(int targetWidth, int targetHeight) {
        mTargetWidth = targetWidth;
        mTargetHeight = targetHeight;
    }

    @Override
    public int init(int textureId, int inputWidth, int inputHeight, int secTextureId, boolean isOESTexture, int fbo, boolean rotated) {
        mRenderer = createRenderer();
        // Sends the renderer's final output to the caller's framebuffer instead of the default
        // one.
        mRenderer.getPostProcessingManager().setTargetFb(fbo);
        // Uses whatever EGL context is current, so init and filter must run on the thread that
        // owns it.
        EGL10 egl10 = (EGL10)EGLContext.getEGL();
        EGLContext context = egl10.eglGetCurrentContext();
        mRenderer.onResume();
        // The surface is created with -1 sizes and then resized to the real target size on the
        // next line.
        mRenderer.onRenderSurfaceCreated(null, (GL10) context.getGL(), -1, -1);
        mRenderer.onRenderSurfaceSizeChanged(((GL10) context.getGL()), mTargetWidth, mTargetHeight);
        TextureSource textureSource = (TextureSource) SourceFactory.createSourceFromTexture(textureId, inputWidth);
        // Copies the file-derived offset so the texture is stitched like the file; this is skipped
        // when setInput was never called.
        if (mSource != null) {
            textureSource.updateOffset(mSource.getOffset());
        }
        textureSource.setIsOESTexture(isOESTexture);
        // Only an input of exactly two urls counts as dual stream; a single url or three urls does
        // not.
        textureSource.setDualStream(mUrls != null && mUrls.length == 2);

        // The seamless worker is fed only when the texture source reports an image type and a file
        // source exists, and mSource is then cast to ImageSource.
        if (textureSource.getType() == SOURCE_TYPE.IMAGE && mSource != null) {
            mRenderer.getSeamlessWorker().init(textureId, inputWidth, mSource.getOffset());
            mRenderer.getSeamlessWorker().setImageSource((ImageSource)mSource);
        }
        mRenderer.setTextureDirty(textureSource);
        List<IPostProcessingComponent> components = mRenderer.getPostProcessingManager().getComponents();
        // Rotation is applied to the last component in the post-processing list, which is the
        // final stage before the target framebuffer.
        IPostProcessingComponent postProcessingComponent = components.get(components.size() - 1);
        postProcessingComponent.setRotated(rotated);
        // When that final stage is a plain RenderPass, the model's back-sided flag follows the
        // same rotated value.
        if (postProcessingComponent instanceof RenderPass) {
            mRenderer.getRenderModel().setBackSided(rotated);
        }
        // Draws one frame right away, so init already leaves output in the framebuffer.
        mRenderer.onRenderFrame((GL10) context.getGL());
        // Culling and depth testing stay disabled after each draw, so the shared context goes on
        // without them.
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        return 0;
    }

    @Override
    public int filter(Frame frame) {
        EGL10 egl10 = (EGL10)EGLContext.getEGL();
        EGLContext context = egl10.eglGetCurrentContext();
        // Only the texture id changes per frame; the texture object set up in init is reused.
        mRenderer.getTextureHolder().getTexture().setTextureId(frame.textureId);
        // A secondary id of 0 or below counts as absent even for dual-stream input.
        if (mUrls != null && mUrls.length == 2 && frame.secTextureId > 0) {
            mRenderer.getTextureHolder().getSecondaryTexture().setTextureId(frame.secTextureId);
        }
        // The param's preMatrix is null unless the builder set one, and in that case the model
        // keeps its current pre matrix.
        Matrix4 preMatrix = mExportParam.getPreMatrix();
        if (preMatrix != null) {
            mRenderer.getRenderModel().setPreMatrix(preMatrix);
        }

        if (mGyroDecoder == null && mExportParam.isNeedGyro()) {
            // Built from the first input url with the param's mapped gyro input type.
            mGyroDecoder = new BidirectionalGyroStabilizerDecoder(mExportParam.getInputUrl()[0], mExportParam.getGyroInputType(), false);
        }

        if (mExportParam.isNeedGyro() && mGyroDecoder != null && mGyroDecoder.isDefaultApplyed()) {
            // The presentation time is passed in microseconds: a rawPtsMs of 40 becomes 40000.
            float[] attArr = mGyroDecoder.getMatrix(frame.rawPtsMs * 1000L, true);
            // A null attitude leaves the previous frame's post matrix on the model.
            if (attArr != null) {
                Matrix4 attMatrix = getMatrix(attArr);
                mRenderer.getRenderModel().setPostMatrix(attMatrix);
            }
        }
        mRenderer.onRenderFrame((GL10) context.getGL());
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        return 0;
    }

    /**
     * The three tail-clear hooks do nothing, so the rendered buffers pass through unchanged.
     */
    @Override
    public void tailClearRGBA(ByteBuffer rgbaBuffer, int fixWidth, int fixHeight) {

    }

    @Override
    public void tailClearNV12(ByteBuffer yBuffer, ByteBuffer uvBuffer, int fixWidth, int fixHeight) {

    }

    @Override
    public void tailClearI420(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer, int fixWidth, int fixHeight) {

    }

    @Override
    public DashBoardImage getDashboardData(long frameIndex) {
        return null;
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

    private Matrix4 getMatrix(float[] attArr) {
        Matrix4 mAttMatrix;
        if (attArr == null) {
            mAttMatrix = new Matrix4();
        }
        // Builds the matrix from the decoder's float array and transposes it, so row i of the
        // input becomes column i.
        mAttMatrix = new Matrix4(attArr);
        mAttMatrix.transpose();
        return mAttMatrix;
    }

    private Insta360PanoRenderer createRenderer() {
        Insta360PanoRenderer renderer = new Insta360PanoRenderer(mContext);
        // Seamless is enabled or disabled before renderer init, so init sees the setting.
        renderer.getSeamlessWorker().setEnabled(mExportParam.useSeamless());
        // createRenderModel needs the renderer's id, so the renderer is constructed before the
        // model is built.
        renderer.init(createRenderEffectStrategy(), null, createRenderModel(renderer), new SingleScreen());
        List<FilterParam> filters = mExportParam.getFilterParams();
        // Filters become passes in list order, which is the order the builder's filter setters
        // were called; a filter whose createFilter returns null is skipped.
        for (FilterParam filterParam : filters) {
            GPUImageFilter gpuImageFilter = filterParam.createFilter(mContext);
            if (gpuImageFilter != null) {
                RajawaliFilterAdapter adapter = new RajawaliFilterAdapter(renderer, gpuImageFilter);
                renderer.getPostProcessingManager().addPass(adapter);
            }
        }
        // Areas the model does not cover are painted white.
        renderer.getRenderModelScene().setBackgroundColor(Color.parseColor("#ffffff"));
        return renderer;
    }

    private IRenderEffectStrategy createRenderEffectStrategy() {
        // Non-panoramic sources always get a default FishEyeStrategy. Panoramic sources choose by
        // type: perspective, little star and magic ball each get their own strategy, and every
        // other value, including fish eye and slow motion, falls to fish eye. Custom fov and
        // distance are used only when both are positive; fov 120 with distance 0 takes the default
        // constructor.
        int strategyType = mExportParam.getStrategyType();
        double fov = mExportParam.getFov();
        double distance = mExportParam.getDistance();
        IRenderEffectStrategy iRenderEffectStrategy;
        Log.i("xxx","in batch task imp");
        if (mExportParam.isPanaSource()) {
            if (strategyType == ThumbExportParam.STRATEGY_PERSPECTIVE) {
                iRenderEffectStrategy = new BaseRenderEffectStrategy() {

                    @Override
                    protected void initParams() {
                        // The perspective branch uses fov and distance as given, even when they
                        // are zero.
                        this.mNormalFov = fov;
                        this.mNormalDistance = distance;
                    }

                    @Override
                    public Quaternion changeDefaultOrientation(Quaternion oriQuaternion) {
                        // A non-null initial orientation from the param replaces the default one;
                        // null falls back to the base behaviour.
                        if (mExportParam.getInitOrientation() != null) {
                            return mExportParam.getInitOrientation();
                        }
                        return super.changeDefaultOrientation(oriQuaternion);
                    }
                };
            } else if (strategyType == ThumbExportParam.STRATEGY_LITTLE_START) {
                if (fov > 0 && distance > 0) {
                    iRenderEffectStrategy = new LittleStarStrategy(fov, distance, -1, -1, 0);
                } else {
                    iRenderEffectStrategy = new LittleStarStrategy();
                }
            } else if (strategyType == ThumbExportParam.STRATEGY_MAGIC_BALL) {
                if (fov > 0 && distance > 0) {
                    iRenderEffectStrategy = new MagicBallStrategy(fov, distance);
                } else {
                    iRenderEffectStrategy = new MagicBallStrategy();
                }
            } else {
                if (fov > 0 && distance > 0) {
                    iRenderEffectStrategy = new FishEyeStrategy(fov, distance);
                } else {
                    iRenderEffectStrategy = new FishEyeStrategy();
                }
            }
        } else {
            iRenderEffectStrategy = new FishEyeStrategy();
        }
        return iRenderEffectStrategy;
    }

    private RenderModel createRenderModel(Insta360PanoRenderer renderer) {
        // Spherical output checks the file metadata before the offset, so the two VR180 models
        // take priority over the offset-based choice. Planar output uses PlanarModel unless
        // stitching is requested and the source has an offset. In that case a video whose gyro
        // data is applied by default gets the shader stitch model, and anything else gets
        // PlanarStitchModel.
        RenderModel renderModel;
        final String id = renderer.getId();
        // This is a separate source built from the param's input url, not mSource, and a non-empty
        // offset from the param replaces its own.
        ISource source = SourceFactory.create(mExportParam.getInputUrl()[0]);
        if (!TextUtils.isEmpty(mExportParam.getOffset())) {
            source.updateOffset(mExportParam.getOffset());
        }
        if (!mExportParam.isPanoOutPut()) {
            if (MetaUtil.isWorkOfEVOPano(mExportParam.getInputUrl()[0])) {
                renderModel = new VR180SphericalStitchModel(id, mExportParam.isWaterProofOptimize());
            } else if (MetaUtil.isWorkOfEVO3D(mExportParam.getInputUrl()[0])) {
                renderModel = new VR180SingleSphericalStitchModel(id, mExportParam.isWaterProofOptimize());
            } else if (source.hasOffset()) {
                renderModel = new SphericalStitchModel(id, mExportParam.isWaterProofOptimize());
            } else {
                renderModel = new SphericalModel(id);
            }
        } else {
            if (!mExportParam.isNeedStitch()) {
                renderModel = new PlanarModel(id);
            } else {
                if (source.hasOffset()) {
                    boolean needAntiShakeShader = false;
                    GyroStabilizerDecoder gyroDecoder = null;
                    // Only video sources get a decoder, so images never choose the shader stitch
                    // model.
                    if (source.getType() == SOURCE_TYPE.VIDEO) {
                        gyroDecoder = new GyroStabilizerDecoder(mExportParam.getInputUrl()[0], mExportParam.getGyroInputType());
                    }
                    if (gyroDecoder != null) {
                        needAntiShakeShader = gyroDecoder.isDefaultApplyed();
                    }
                    if (needAntiShakeShader) {
                        renderModel = new ShaderPlanarStitchModel(renderer.getId(), mExportParam.isWaterProofOptimize());
                    } else {
                        renderModel = new PlanarStitchModel(renderer.getId(), mExportParam.isWaterProofOptimize());
                    }
                } else {
                    renderModel = new PlanarModel(id);
                }
            }
        }
        return renderModel;
    }
}
