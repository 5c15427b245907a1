/*
 * Stabilizes rendered models by turning per-frame gyro data into a post matrix or an orientation
 * for each holder in the inherited holders collection. The main constructor picks a decoder from
 * the AntiShakeMode and input type, and wraps it in an OnGyroDecodeGetter that reads the current
 * frame time from the surface player's extras. onUpdate takes an optional field from its arguments
 * and passes it through update to that getter. The getter then either pushes rolling-shutter
 * matrices from the decoder or converts plain gyro matrices, using transformGyroToUVMatrix for
 * PlanarRenderModel holders and transformGyroToVertexQuaternion for the rest. rscEnabled is fixed
 * at construction and chooses between these two paths; destroy checks it again.
 */
package com.melsatra.insta360.sdk.render.controller.gyro;

import android.util.Log;

import com.melsatra.insta360.arutils.utils.FulldataGyroStabilizerDecoder;
import com.melsatra.insta360.arutils.utils.GyroStabilizerDecoder;
import com.melsatra.insta360.arutils.utils.IGyroStabilizerDecoder;
import com.melsatra.insta360.arutils.utils.MetaUtil;
import com.melsatra.insta360.sdk.render.controller.PanoramaController;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarRenderModel;
import com.melsatra.insta360.sdk.render.util.QuaternionUtils;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.Object3D;
import org.rajawali3d.materials.textures.ISurfacePlayer;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;

public class VideoAntiShakeController extends PanoramaController {

    public @interface GyroInputType {}
    /**
     * Public input types; the constructors map DEFAULT to decoder input type 0 and SEGMENT to 2.
     */
    public static final int GYRO_INPUT_TYPE_DEFAULT = 0x00;
    public static final int GYRO_INPUT_TYPE_SEGMENT = 0x01;

    /**
     * The constructors wrap this callback in the decoder's own callback type and forward both
     * methods to it; when no callback is given, progress is dropped and onInterruptInput answers
     * false, so input runs to the end.
     */
    public interface ISegmentInputProgressCallback {

        int PROGRESS_TYPE_LOAD_GYRO = 0x00;
        int PROGRESS_TYPE_INPUT_GYRO = 0x01;

        /**
         * Notify the progress changes
         * @param type 0: process for load gyro data; 1:process for input segment data
         * @param current current progress value
         * @param total total progress value
         */
        void onProgressChanged(final int type, final int current, final int total);

        /**
         * @return true if you want to break the process of input
         */
        boolean onInterruptInput();

    }

    /**
     * BULLET_TIME builds a FulldataGyroStabilizerDecoder, the three ROLLING_SHUTTER variants build
     * a RollingShutterGyroStabilizerDecoder, and DEFAULT builds a GyroStabilizerDecoder.
     */
    public enum AntiShakeMode {
        DEFAULT, ROLLING_SHUTTER, ROLLING_SHUTTER_DIRECTIONAL, BULLET_TIME, ROLLING_SHUTTER_BULLET_TIME
    }

    private IGyroStabilizerDecoder gyroDecoder;
    /**
     * Records whether the last onUpdate carried a field of its own; it is read only to log changes
     * between the two sources.
     */
    private boolean useInnerGyro;
    /**
     * True only for the rolling-shutter modes; it routes the frame-time path to
     * applyRollingShutterMatrices and lets destroy safely cast the decoder.
     */
    private boolean rscEnabled;
    /**
     * Replaced by setGyroDecodeGetter and set to null by destroy, after which update does nothing.
     */
    protected OnGyroDecodeGetter gyroDecodeGetter;

    @Deprecated
    public VideoAntiShakeController(OnGyroDecodeGetter decodeGetter) {
        // Sets the inherited flags that onUpdate's hasFlag test is checked against.
        this.flags = 2;
        this.gyroDecodeGetter = decodeGetter;
    }

    /**
     * No decoder is built here, so gyroDecoder stays null and rscEnabled stays false; every matrix
     * comes from the provider or from the caller.
     */
    public VideoAntiShakeController(GyroMatrixProvider provider) {
        this.flags = 2;
        this.gyroDecodeGetter = new OnGyroDecodeGetter() {
            @Override
            public void onUpdate(float[] field) {
                // A null field falls back to the provider's matrix at time 0.0; a non-null field
                // is applied as given.
                float[] matrices = field == null ? provider.getMatrix(0.0) : field;
                applyGyroMatrices(matrices, provider.getGyroMatrixType());
            }
        };
    }

    private MCallback callback;

    public void setCallback(MCallback callback) {
        this.callback = callback;
    }

    public interface MCallback {
        void callback(ATransformable3D holder);
    }

    /**
     * 初始化防抖控制器
     *
     * @param videoDataPath 视频文件地址或metadata路径
     * @param surfacePlayer 播放器幕布
     */
    @Deprecated
    public VideoAntiShakeController(
            String videoDataPath,
            ISurfacePlayer surfacePlayer) {
        this(videoDataPath, surfacePlayer, false);
    }

    /**
     * 初始化防抖控制器
     *
     * @param videoDataPath 视频文件地址或metadata路径
     * @param surfacePlayer 播放器幕布
     * @param directionLock 为true时使用果冻效应矫正模式
     */
    @Deprecated
    public VideoAntiShakeController(
            String videoDataPath,
            ISurfacePlayer surfacePlayer,
            boolean directionLock) {
        this(videoDataPath, surfacePlayer, directionLock, false);
    }

    /**
     * 初始化防抖控制器
     *
     * @param videoDataPath       视频文件地址或metadata路径
     * @param surfacePlayer       播放器幕布
     * @param directionLock       为true时使用果冻效应矫正模式
     * @param rollingShutterCorrection 前者为true时是否同时开启方向锁
     */
    @Deprecated
    public VideoAntiShakeController(
            String videoDataPath,
            ISurfacePlayer surfacePlayer,
            boolean directionLock,
            boolean rollingShutterCorrection) {
        // directionLock false always gives DEFAULT; with true, rollingShutterCorrection picks
        // ROLLING_SHUTTER_DIRECTIONAL (true) or ROLLING_SHUTTER (false).
        this(videoDataPath, surfacePlayer, directionLock ? rollingShutterCorrection ? AntiShakeMode.ROLLING_SHUTTER_DIRECTIONAL : AntiShakeMode.ROLLING_SHUTTER : AntiShakeMode.DEFAULT);
    }

    /**
     * 初始化防抖控制器
     *
     * @param videoDataPath 视频文件地址或metadata路径
     * @param surfacePlayer 播放器幕布
     * @param mode          抗抖模式
     */
    @Deprecated
    public VideoAntiShakeController(
            String videoDataPath,
            ISurfacePlayer surfacePlayer,
            AntiShakeMode mode) {
        // Both delay values default to zero.
        this(videoDataPath, surfacePlayer, mode, 0, 0);
    }

    /**
     * 初始化防抖控制器
     *
     * @param videoDataPath    视频文件地址或metadata路径
     * @param surfacePlayer    播放器幕布
     * @param mode             抗抖模式
     * @param baseDelayMs      延时基准值(ms)
     * @param diffRatioDelayMs 延时量化值(ms)
     */
    @Deprecated
    public VideoAntiShakeController(
            String videoDataPath,
            ISurfacePlayer surfacePlayer,
            AntiShakeMode mode,
            final int baseDelayMs,
            final float diffRatioDelayMs) {
        // Uses whole-file gyro input with no progress callback.
        this(videoDataPath, surfacePlayer, mode, GYRO_INPUT_TYPE_DEFAULT, baseDelayMs, diffRatioDelayMs, null);
    }

    /**
     * 初始化防抖控制器
     *
     * @param videoDataPath    视频文件地址或metadata路径
     * @param surfacePlayer    播放器幕布
     * @param mode             抗抖模式
     * @param type             陀螺仪数据输入方式 {@link #GYRO_INPUT_TYPE_DEFAULT} or {@link #GYRO_INPUT_TYPE_SEGMENT}
     * @param baseDelayMs      延时基准值(ms)
     * @param diffRatioDelayMs 延时量化值(ms)
     */
    public VideoAntiShakeController(
            String videoDataPath,
            ISurfacePlayer surfacePlayer,
            AntiShakeMode mode,
            @GyroInputType int type,
            final int baseDelayMs,
            final float diffRatioDelayMs,
            ISegmentInputProgressCallback callback) {
        // Only BULLET_TIME and the three rolling-shutter modes are tested by name; DEFAULT falls
        // to the last branch.
        if(mode == AntiShakeMode.BULLET_TIME) {
            this.gyroDecoder = new FulldataGyroStabilizerDecoder(videoDataPath);
            rscEnabled = false;
        } else if (mode == AntiShakeMode.ROLLING_SHUTTER_BULLET_TIME ||
                mode == AntiShakeMode.ROLLING_SHUTTER ||
                mode == AntiShakeMode.ROLLING_SHUTTER_DIRECTIONAL) {
            // The same mapping as the plain decoder: SEGMENT becomes 2 and any other value becomes
            // 0.
            int inputType = (type == GYRO_INPUT_TYPE_SEGMENT ? 2 : 0);
            this.gyroDecoder = new RollingShutterGyroStabilizerDecoder(videoDataPath, baseDelayMs, diffRatioDelayMs,
                    inputType,
                    mode == AntiShakeMode.ROLLING_SHUTTER_BULLET_TIME,
                    new IGyroStabilizerDecoder.ISegmentInputProgressCallback() {
                        @Override
                        public void onProgressChanged(int type, int current, int total) {
                            // Forwarding tolerates a null callback, which the chained constructors
                            // pass.
                            if(callback != null) {
                                callback.onProgressChanged(type, current, total);
                            }
                        }

                        @Override
                        public boolean onInterruptInput() {
                            if(callback != null) {
                                return callback.onInterruptInput();
                            }
                            return false;
                        }
                    });
            rscEnabled = true;

            if (mode == AntiShakeMode.ROLLING_SHUTTER_DIRECTIONAL) {
                ((RollingShutterGyroStabilizerDecoder) this.gyroDecoder).setDirectionalEnable(true);
            }
        } else {
            // In the plain branch the input type is matched exactly against 0 and 1.
            if(type == GYRO_INPUT_TYPE_DEFAULT) {
                this.gyroDecoder = new GyroStabilizerDecoder(videoDataPath, 0, null);
            } else if(type == GYRO_INPUT_TYPE_SEGMENT) {
                this.gyroDecoder = new GyroStabilizerDecoder(videoDataPath, 2, new IGyroStabilizerDecoder.ISegmentInputProgressCallback() {
                    @Override
                    public void onProgressChanged(int type, int current, int total) {
                        if(callback != null) {
                            callback.onProgressChanged(type, current, total);
                        }
                    }

                    @Override
                    public boolean onInterruptInput() {
                        if(callback != null) {
                            return callback.onInterruptInput();
                        }
                        return false;
                    }
                });
            }
            rscEnabled = false;
        }

        this.gyroDecoder.forceApply(true);
        this.flags = 2;
        // The matrix type is ONE when any of the three MetaUtil checks on videoDataPath passes,
        // otherwise AIR; it is fixed for the controller's life and decides which transform applies
        // the axis mask.
        final GyroMatrixType matrixType = MetaUtil.isVideoOfOne(videoDataPath) ||
                MetaUtil.isWorkOfOne2(videoDataPath) ||
                MetaUtil.isWorkOfEVO(videoDataPath)
                ? GyroMatrixType.ONE : GyroMatrixType.AIR;

        this.gyroDecodeGetter = new OnGyroDecodeGetter() {
            @Override
            public void onUpdate(float[] field) {
                // With no player the getter returns at once, even when a field was supplied.
                if(surfacePlayer == null) {
                    return;
                }

                // Frame time comes from glOriginalPts for a GL target; otherwise, once readExtras
                // succeeds, from frameSrcTime times 1000 (40 becomes 40000) or else from
                // originalPts; if neither holds it stays 0.
                if(field == null) {
                    long startTime = 0;
                    if (surfacePlayer.useGLTarget()) {
                        startTime = surfacePlayer.getExtra().getLong("glOriginalPts");
                    } else if (surfacePlayer.readExtras()) {
                        if(surfacePlayer.getExtra().containsKey("frameSrcTime")) {
                            startTime = surfacePlayer.getExtra().getLong("frameSrcTime") * 1000L;
                        } else {
                            startTime = surfacePlayer.getExtra().getLong("originalPts");
                        }
                    }
                    // Rolling-shutter decoders write straight into each holder, while plain
                    // decoders return a matrix that is converted here.
                    if(rscEnabled) {
                        applyRollingShutterMatrices(startTime, matrixType);
                    } else {
                        final float[] matrices = gyroDecoder.getMatrix(startTime, false);
                        applyGyroMatrices(matrices, matrixType);
                    }
                } else {
                    // A caller-supplied field skips the decoder and the timestamp lookup.
                    applyGyroMatrices(field, matrixType);
                }
            }
        };
    }

    /**
     * Does nothing unless the decoder is a rolling-shutter one.
     */
    public void setDirectionalEnable(boolean directionalEnable) {
        if (gyroDecoder != null && gyroDecoder instanceof RollingShutterGyroStabilizerDecoder) {
            ((RollingShutterGyroStabilizerDecoder) gyroDecoder).setDirectionalEnable(directionalEnable);
        }
    }

    /**
     * Answers false when there is no rolling-shutter decoder.
     */
    public boolean isDirectionalEnable() {
        if (gyroDecoder != null && gyroDecoder instanceof RollingShutterGyroStabilizerDecoder) {
            return ((RollingShutterGyroStabilizerDecoder) gyroDecoder).isDirectionalEnable();
        }
        return false;
    }

    public boolean isRSCEnabled() {
        return rscEnabled;
    }

    /**
     * Builds a Matrix4 from the array, transposes it, and applies the ±1 mask via dotMultiply only
     * for non-ONE types, the reverse of the condition in transformGyroToVertexQuaternion.
     */
    public Matrix4 transformGyroToUVMatrix(float[] matrices, GyroMatrixType type) {
        Matrix4 matrix4 = new Matrix4(matrices);

        // The transpose comes first, so the mask acts on the transposed layout.
        matrix4.transpose();
        if(type != GyroMatrixType.ONE) { // flip axes of non-ONE gyro matrices
            matrix4.dotMultiply(new Matrix4(new float[]{
                    1, 1, -1, 1,
                    1, 1, -1, 1,
                    -1, -1, 1, 1,
                    1, 1, 1, 1
            }));
        }
        return matrix4;
    }

    /**
     * Applies the ±1 mask for ONE matrices, converts to a quaternion and then to Euler angles,
     * negates the middle angle, and rebuilds the quaternion from the three angles.
     */
    public Quaternion transformGyroToVertexQuaternion(float[] matrices, GyroMatrixType type) {
        Quaternion quaternion = new Quaternion();

        final Matrix4 matrix4 = new Matrix4(matrices);
        if(type == GyroMatrixType.ONE) { // flip axes of ONE gyro matrices
            matrix4.dotMultiply(new Matrix4(new float[]{
                    1, 1, -1, 1,
                    1, 1, -1, 1,
                    -1, -1, 1, 1,
                    1, 1, 1, 1
            }));
        }

        quaternion.fromMatrix(matrix4);
        double[] euler = QuaternionUtils.quaternion2euler(quaternion);
        double y = euler[2];
        // For example, angles (a, 0.3, c) become (a, -0.3, c) before the quaternion is rebuilt.
        euler[1] = -euler[1];
        euler[2] = y;
        quaternion = QuaternionUtils.angleQuaternion(euler[0], euler[1], euler[2]);
        return quaternion;
    }

    /**
     * This is reached only while rscEnabled, so the decoder is a
     * RollingShutterGyroStabilizerDecoder. On each pass the decoder's holder is set to that pass's
     * holder.
     */
    private void applyRollingShutterMatrices(long startTime, GyroMatrixType type) {
        // A null holders collection makes this a no-op.
        if(holders != null) {
            for (ATransformable3D holder : holders) {
                ((RollingShutterGyroStabilizerDecoder)gyroDecoder).setHolder((Object3D) holder);
                ((RollingShutterGyroStabilizerDecoder)gyroDecoder).setRSCEnabled(true);

                // The holder is read back from the decoder after setHolder, and it is null-checked
                // before use.
                Object3D object3D = ((RollingShutterGyroStabilizerDecoder)gyroDecoder).getHolder();

                // Planar holders take two RSC matrix sets and others take one; a null result
                // leaves that object's current RSC matrices untouched.
                if(holder instanceof PlanarRenderModel) {
                    float[] tempMatrix1 = ((RollingShutterGyroStabilizerDecoder) gyroDecoder).getRSCMatrices(startTime, false);
                    float[] tempMatrix2 = ((RollingShutterGyroStabilizerDecoder) gyroDecoder).getRSCMatrices2(startTime, false);
                    if (object3D != null && tempMatrix1 != null && tempMatrix2 != null) {
                        object3D.setRSCMatrices(tempMatrix1);
                        object3D.setRSCMatrices2(tempMatrix2);
                    }
                } else {
                    float[] tempMatrix = ((RollingShutterGyroStabilizerDecoder) gyroDecoder).getRSCMatrices(startTime, false);
                    if(object3D != null && tempMatrix != null) {
                        object3D.setRSCMatrices(tempMatrix);
                    }
                }
            }
        }
    }

    /**
     * Either input being null makes this a no-op; the transform is recomputed for each holder, so
     * every holder gets its own Matrix4 or Quaternion.
     */
    private void applyGyroMatrices(float[] matrices, GyroMatrixType type) {
        if(holders != null && matrices != null) {
            for (ATransformable3D holder : holders) {
                if(holder instanceof PlanarRenderModel) {
                    Matrix4 matrix4 = transformGyroToUVMatrix(matrices, type);
                    ((PlanarRenderModel)holder).setPostMatrix(matrix4);
                } else {
                    holder.setOrientation(transformGyroToVertexQuaternion(matrices, type));
                }
            }
        }
    }

    /**
     * 防抖数据获取器赋值
     *
     * @param getter 防抖数据获取器
     */
    public void setGyroDecodeGetter(OnGyroDecodeGetter getter) {
        // A getter set here replaces the constructor's pipeline, including its timestamp lookup.
        this.gyroDecodeGetter = getter;
    }

    /**
     * 对外开放的手动驱动接口
     *
     * @param field 轴向数据
     */
    public void update(float[] field) {
        // After destroy the getter is null, so later calls are ignored.
        if (gyroDecodeGetter != null) {
            gyroDecodeGetter.onUpdate(field);
        }
    }

    @Override
    public void onUpdate(int updateFlag, Object... args) {
        // Updates are ignored while disabled or when updateFlag fails the flag test.
        if (!enabled || !hasFlag(updateFlag))
            return;

        float[] field = null;
        // A field is taken only from args[1] of a two-argument call; any other call leaves it
        // null, and the decoder and frame-time path is used.
        if (args.length == 2 && args[1] != null) {
            field = (float[]) args[1];
        }

        // Logs only on a change, starting from false; the sequence null, null, field logs once, at
        // the third call.
        boolean tmpCameraInfo = (field != null);
        if(useInnerGyro != tmpCameraInfo) {
            Log.i("AntiShakeController", "use " + (tmpCameraInfo ? "inner" : "outside") + " gyro info");
            useInnerGyro = tmpCameraInfo;
        }

        update(field);
    }

    @Override
    public void setEnabled(boolean value) {
        super.setEnabled(value);
    }

    @Override
    public void destroy() {
        // RSC is switched off on the decoder before the parent is torn down, and the getter is
        // dropped afterwards so update becomes a no-op.
        if(rscEnabled && gyroDecoder != null) {
            ((RollingShutterGyroStabilizerDecoder)gyroDecoder).setRSCEnabled(false);
        }
        super.destroy();
        gyroDecodeGetter = null;
    }
}
