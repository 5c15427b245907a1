/*
 * Adds rolling-shutter correction to the bidirectional gyro decoder. Each vertex of the render
 * mesh gets its own rotation matrix, taken from the gyro orientation at the moment that vertex's
 * image row was exposed, within a frame-long window centred on pts. The constructor sets the frame
 * duration and gyro bias from fps and camera model, or from explicit arguments, and picks a matrix
 * convention. The caller must call setHolder before getRSCMatrices or getRSCMatrices2 can return
 * anything. Those methods route by model class to a spherical or planar path, which also push a
 * whole-frame post matrix onto stickers or the planar model and return every vertex's 16 floats
 * concatenated. The per-vertex results are cached per pts in lastPts and lastPts2.
 */
package com.melsatra.insta360.sdk.render.controller.gyro;

import com.melsatra.insta360.arutils.utils.BidirectionalGyroStabilizerDecoder;
import com.melsatra.insta360.arutils.utils.IGyroStabilizerDecoder;
import com.melsatra.insta360.arutils.utils.MetaUtil;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarRenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.PlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.ShaderPlanarStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.VR180DualSingleSphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.VR180SingleSphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.VR180SphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.model.VR180_3DDualLenModel;
import com.melsatra.insta360.sdk.render.renderer.model.VR180_3DSingleLenModel;
import com.melsatra.insta360.sdk.render.renderer.model.sticker.ISticker;
import com.melsatra.insta360.sdk.render.util.QuaternionUtils;

import org.rajawali3d.Geometry3D;
import org.rajawali3d.Object3D;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.util.ArrayUtils;

/**
 * 带RSC的防抖解码器
 */
public class RollingShutterGyroStabilizerDecoder extends BidirectionalGyroStabilizerDecoder {

    /**
     * ONE for media that matches isVideoOfOne, isWorkOfOne2 or isWorkOfEVO, and AIR for everything
     * else; it selects the sign handling in toPostMatrix and matrixToCorrectedQuaternion.
     */
    private GyroMatrixType matrixType;
    /**
     * The exposure span of one frame in microseconds; each vertex samples the gyro at some point
     * inside this span.
     */
    private long frameDurationUs;
    private Object3D holder;
    /**
     * These are allocated once, with the vertex count of the first geometry seen, and are only
     * overwritten after that. rotationMatrices serves the spherical path and planar lens 1, and
     * rotationMatrices2 serves planar lens 0.
     */
    private float[][] rotationMatrices;
    private float[][] rotationMatrices2;
    /**
     * Long.MAX_VALUE is a sentinel, so the first real pts never counts as a cache hit.
     */
    private long lastPts = Long.MAX_VALUE;
    private long lastPts2 = Long.MAX_VALUE;
    /**
     * This is refreshed on each uncached update. It keeps its previous value when correction is
     * enabled but getFootageQuaternion returns null.
     */
    Quaternion footageCorrection = null;

    private boolean directionalEnabled = false;
    private boolean footageEnabled = false;

    /**
     * A zero bias and a zero duration make the constructor below use the fps-based defaults.
     */
    public RollingShutterGyroStabilizerDecoder(String mediaPath) {
        this(mediaPath, 0, 0.0f);
    }

    public RollingShutterGyroStabilizerDecoder(String mediaPath, int gyroBiasTimeMs, float frameDuration) {
        this(mediaPath, gyroBiasTimeMs, frameDuration, 0);
    }

    public RollingShutterGyroStabilizerDecoder(String mediaPath, int gyroBiasTimeMs, float frameDuration, int videoDataSourceType) {
        this(mediaPath, gyroBiasTimeMs, frameDuration, videoDataSourceType, false);
    }

    public RollingShutterGyroStabilizerDecoder(String mediaPath, int gyroBiasTimeMs, float frameDuration, int videoDataSourceType, boolean orientationCorrectionEnable) {
        this(mediaPath, gyroBiasTimeMs, frameDuration, videoDataSourceType, orientationCorrectionEnable, null);
    }

    public RollingShutterGyroStabilizerDecoder(String mediaPath, int gyroBiasTimeMs, float frameDuration, int videoDataSourceType, boolean orientationCorrectionEnable, IGyroStabilizerDecoder.ISegmentInputProgressCallback callback) {
        super(mediaPath, videoDataSourceType, orientationCorrectionEnable, callback);
        footageEnabled = orientationCorrectionEnable;
        int fps = MetaUtil.getFPS(mediaPath);
        // Integer microseconds per frame, so 30 fps gives 33333. An fps of 0 falls back to 31000.
        frameDurationUs = fps != 0 ? 1000000 / fps : 31000;
        // The lookup tables apply only when both arguments are zero. For other camera models the
        // fps-based duration stays, and mGyroBiasTimeMs is left as the superclass set it.
        if (gyroBiasTimeMs == 0 && frameDuration == 0.0f) {
            if (MetaUtil.isWorkOfOne2(mediaPath)) {
                // For example, a 60 fps clip skips the 96 check, matches 56, and gets a bias of 7
                // ms and a span of 16330 µs.
                if (fps >= 96) {
                    mGyroBiasTimeMs = 14;
                    frameDurationUs = 7270L;
                } else if (fps >= 56) {
                    mGyroBiasTimeMs = 7;
                    frameDurationUs = 16330L;
                } else if (fps >= 48) {
                    mGyroBiasTimeMs = 23;
                    frameDurationUs = 16880L;
                } else {
                    mGyroBiasTimeMs = 34;
                    frameDurationUs = 23510L;
                }
            } else if (MetaUtil.isWorkOfEVO(mediaPath)) {
                if (fps >= 96) {
                    mGyroBiasTimeMs = 14;
                    frameDurationUs = 7270L;
                } else if (fps >= 56) {
                    mGyroBiasTimeMs = 7;
                    frameDurationUs = 16330L;
                } else if (fps >= 48) {
                    mGyroBiasTimeMs = 23;
                    frameDurationUs = 16880L;
                } else {
                    mGyroBiasTimeMs = 34;
                    frameDurationUs = 23510L;
                }
            }
        } else {
            mGyroBiasTimeMs = gyroBiasTimeMs;
            // The milliseconds are converted to microseconds, so 16.5 becomes 16500.
            frameDurationUs = (long) (frameDuration * 1000);
        }

        matrixType = MetaUtil.isVideoOfOne(mediaPath) || MetaUtil.isWorkOfOne2(mediaPath) || MetaUtil.isWorkOfEVO(mediaPath) ? GyroMatrixType.ONE : GyroMatrixType.AIR;
    }

    public void setDirectionalEnable(boolean directionalEnable) {
        directionalEnabled = directionalEnable;
    }

    public boolean isDirectionalEnable() {
        return directionalEnabled;
    }

    public void setHolder(Object3D holder) {
        this.holder = holder;
    }

    /**
     * Sends the flag to the model's "sphere" child through setVertexRSCEnabled or to its "plane"
     * child through setVertexRSC2Enabled. It does nothing with no holder or with an unlisted model
     * class.
     */
    public void setRSCEnabled(boolean rsc) {
        if (holder == null) {
            return;
        } else if (holder instanceof SphericalStitchModel) {
            ((SphericalStitchModel) holder).getChildByTag("sphere").setVertexRSCEnabled(rsc);
        } else if (holder instanceof VR180SphericalStitchModel) {
            ((VR180SphericalStitchModel) holder).getChildByTag("sphere").setVertexRSCEnabled(rsc);
        } else if (holder instanceof VR180SingleSphericalStitchModel) {
            ((VR180SingleSphericalStitchModel) holder).getChildByTag("sphere").setVertexRSCEnabled(rsc);
        } else if (holder instanceof VR180DualSingleSphericalStitchModel) {
            ((VR180DualSingleSphericalStitchModel) holder).getChildByTag("sphere").setVertexRSCEnabled(rsc);
        } else if (holder instanceof VR180_3DSingleLenModel) {
            ((VR180_3DSingleLenModel) holder).getChildByTag("plane").setVertexRSC2Enabled(rsc);
        } else if (holder instanceof VR180_3DDualLenModel) {
            ((VR180_3DDualLenModel) holder).getChildByTag("plane").setVertexRSC2Enabled(rsc);
        } else if (holder instanceof PlanarStitchModel) {
            ((PlanarStitchModel) holder).getChildByTag("plane").setVertexRSC2Enabled(rsc);
        } else if (holder instanceof ShaderPlanarStitchModel) {
            ((ShaderPlanarStitchModel) holder).getChildByTag("plane").setVertexRSC2Enabled(rsc);
        }
    }

    /**
     * Returns the tagged child mesh of the stored model, not the model itself, and null for a
     * model class not listed.
     */
    public Object3D getHolder() {
        if (holder == null) {
            return null;
        } else if (holder instanceof SphericalStitchModel) {
            return ((SphericalStitchModel) holder).getChildByTag("sphere");
        } else if (holder instanceof VR180SphericalStitchModel) {
            return ((VR180SphericalStitchModel) holder).getChildByTag("sphere");
        } else if (holder instanceof VR180SingleSphericalStitchModel) {
            return ((VR180SingleSphericalStitchModel) holder).getChildByTag("sphere");
        } else if (holder instanceof VR180DualSingleSphericalStitchModel) {
            return ((VR180DualSingleSphericalStitchModel) holder).getChildByTag("sphere");
        } else if (holder instanceof VR180_3DSingleLenModel) {
            return ((VR180_3DSingleLenModel) holder).getChildByTag("plane");
        } else if (holder instanceof VR180_3DDualLenModel) {
            return ((VR180_3DDualLenModel) holder).getChildByTag("plane");
        } else if (holder instanceof PlanarStitchModel) {
            return ((PlanarStitchModel) holder).getChildByTag("plane");
        } else if (holder instanceof ShaderPlanarStitchModel) {
            return ((ShaderPlanarStitchModel) holder).getChildByTag("plane");
        }
        return null;
    }

    /**
     * The pts is passed through timeLapsePtsFilter first. Spherical models use the spherical path,
     * and planar models use lens 1.
     */
    public float[] getRSCMatrices(long pts, boolean isInterpolation) {
        pts = timeLapsePtsFilter(pts);
        if (holder == null) {
            return null;
        } else if (holder instanceof SphericalStitchModel) {
            return getSphericalRscMatrices(pts, isInterpolation);
        } else if (holder instanceof VR180SphericalStitchModel) {
            return getSphericalRscMatrices(pts, isInterpolation);
        } else if (holder instanceof VR180SingleSphericalStitchModel) {
            return getSphericalRscMatrices(pts, isInterpolation);
        } else if (holder instanceof VR180DualSingleSphericalStitchModel) {
            return getSphericalRscMatrices(pts, isInterpolation);
        } else if (holder instanceof VR180_3DSingleLenModel) {
            return getPlanarRscMatrices(pts, isInterpolation, 1);
        } else if (holder instanceof VR180_3DDualLenModel) {
            return getPlanarRscMatrices(pts, isInterpolation, 1);
        } else if (holder instanceof PlanarStitchModel) {
            return getPlanarRscMatrices(pts, isInterpolation, 1);
        } else if (holder instanceof ShaderPlanarStitchModel) {
            return getShaderPlanarRscMatrices(pts, isInterpolation, 1);
        }
        return null;
    }

    /**
     * Gives the second lens's matrices: null for every spherical model, and lens 0 for the planar
     * ones.
     */
    public float[] getRSCMatrices2(long pts, boolean isInterpolation) {
        pts = timeLapsePtsFilter(pts);
        if (holder == null) {
            return null;
        } else if (holder instanceof SphericalStitchModel) {
            return null;
        } else if (holder instanceof VR180SphericalStitchModel) {
            return null;
        } else if (holder instanceof VR180SingleSphericalStitchModel) {
            return null;
        } else if (holder instanceof VR180DualSingleSphericalStitchModel) {
            return null;
        } else if (holder instanceof VR180_3DSingleLenModel) {
            return getPlanarRscMatrices(pts, isInterpolation, 0);
        } else if (holder instanceof VR180_3DDualLenModel) {
            return getPlanarRscMatrices(pts, isInterpolation, 0);
        } else if (holder instanceof PlanarStitchModel) {
            return getPlanarRscMatrices(pts, isInterpolation, 0);
        } else if (holder instanceof ShaderPlanarStitchModel) {
            return getShaderPlanarRscMatrices(pts, isInterpolation, 0);
        }
        return null;
    }

    /**
     * VR180SphericalStitchModel is not in this list, so matToInvertedQuatAndFootageCorrection
     * treats it like the non-VR180 models.
     */
    private boolean isVr180Model() {
        if (holder != null
                && (holder instanceof VR180SingleSphericalStitchModel
                || holder instanceof VR180DualSingleSphericalStitchModel
                || holder instanceof VR180_3DSingleLenModel
                || holder instanceof VR180_3DDualLenModel)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Does nothing when pts matches the cached lastPts. Otherwise each vertex's gyro time is pts -
     * D/2 + v*D, where v is the vertex's texture-coordinate v. For example, pts 1,000,000, D
     * 33,333 and v 0.25 give 991,666. The vertex's x chooses the lens: below -40 it uses the first
     * texture coordinates, above 40 the second, and in between it blends the two.
     */
    private void updateSphericalVertexRotations(Object3D obj, long pts) {
        if (pts == lastPts && rotationMatrices != null) {
            return;
        }
        lastPts = pts;
        Geometry3D geometry = obj.getGeometry();
        int len = geometry.getNumVertices();
        float[] vertices = ArrayUtils.getFloatArrayFromBuffer(geometry.getVertices());
        float[] textureCoords = ArrayUtils.getFloatArrayFromBuffer(geometry.getTextureCoords());
        float[] textureCoords2 = ArrayUtils.getFloatArrayFromBuffer(geometry.getTextureCoords2());
        if (rotationMatrices == null) {
            rotationMatrices = new float[len][16];
        }
        double frameDuration = frameDurationUs;
        if (ptsUsToGyroTimestamp((long) (pts - frameDuration * 0.5)) < getFirstGyroTimestamp()) {
            // clamp to the start of the gyro data and drop the rolling shutter spread
            pts = (getFirstGyroTimestamp() - getGyroBiasTimeMs() - getTimeOffsetMs()) * 1000L;
            frameDuration = 0;
        }

        // The footage correction is recomputed for this pts before the loop, because every vertex
        // rotation below applies it.
        if (directionalEnabled || footageEnabled) {
            double[] foot = getFootageQuaternion(pts);
            if (foot != null) {
                footageCorrection = new Quaternion(foot[3], foot[0], foot[1], foot[2]);
            }
        } else {
            footageCorrection = null;
        }

        for (int i = 0; i < len; i++) {
            float x = vertices[i * 3];
            if (x < -40) {
                double[] q = getQuaternion((long) (pts - frameDuration * 0.5 + textureCoords[i * 2 + 1] * frameDuration), false);
                Quaternion quaternion = new Quaternion(q[3], q[0], q[1], q[2]);
                matToInvertedQuatAndFootageCorrection(quaternion);
                // The per-vertex rotation goes through matrixToCorrectedQuaternion and back to a
                // matrix, unlike the planar path, which uses toPostMatrix.
                rotationMatrices[i] = matrixToCorrectedQuaternion(quaternion.toRotationMatrix().getFloatValues(), matrixType).toRotationMatrix().getFloatValues();
            } else if (x > 40) {
                double[] q = getQuaternion((long) (pts - frameDuration * 0.5 + textureCoords2[i * 2 + 1] * frameDuration), false);
                Quaternion quaternion = new Quaternion(q[3], q[0], q[1], q[2]);
                matToInvertedQuatAndFootageCorrection(quaternion);
                rotationMatrices[i] = matrixToCorrectedQuaternion(quaternion.toRotationMatrix().getFloatValues(), matrixType).toRotationMatrix().getFloatValues();
            } else {
                // In the seam band each vertex needs one sample from each lens, each at its own
                // row time.
                double biasedPts = pts - frameDuration * 0.5;
                long pts1 = (long) (textureCoords[i * 2 + 1] * frameDuration + biasedPts);
                long pts2 = (long) (biasedPts + textureCoords2[i * 2 + 1] * frameDuration);
                double[] pre = getQuaternion(pts1, false);
                double[] post = getQuaternion(pts2, false);

                // blend the two lenses' rotations across the seam region
                Quaternion interpolatedQuaternion = Quaternion.slerpAndCreate(
                        new Quaternion(pre[3], pre[0], pre[1], pre[2]),
                        new Quaternion(post[3], post[0], post[1], post[2]),
                        (x + 40) / 80f);
                matToInvertedQuatAndFootageCorrection(interpolatedQuaternion);
                rotationMatrices[i] = matrixToCorrectedQuaternion(interpolatedQuaternion.toRotationMatrix().getFloatValues(), matrixType).toRotationMatrix().getFloatValues();
            }
        }
    }

    /**
     * Changes q in place and does nothing while footageCorrection is null. Non-VR180 models also
     * get the extra w=0, z=1 half-turn about z.
     */
    private void matToInvertedQuatAndFootageCorrection(Quaternion q) {
        if (footageCorrection != null) {
            if (isVr180Model()) {
                q.multiply(footageCorrection);
            } else {
                q.multiply(footageCorrection).multiply(new Quaternion(0, 0, 0, 1));
            }
        }
    }

    /**
     * Per-vertex rotations are updated before the whole-frame quaternion is corrected, so both use
     * the footage correction refreshed for this pts. That whole-frame matrix goes to each ISticker
     * under the model's last node, and the sticker's UVs are marked dirty.
     */
    private float[] getSphericalRscMatrices(long pts, boolean isInterpolation) {
        double[] qd = getQuaternion(pts, false);
        // A null sample returns at once and leaves the cache and the stickers untouched.
        if (qd == null) {
            return null;
        } else {
            Quaternion quaternion = new Quaternion(qd[3], qd[0], qd[1], qd[2]);
            // This local is the child mesh and hides the field; the cast to RenderModel below uses
            // this.holder, the model itself.
            Object3D holder = getHolder();
            updateSphericalVertexRotations(holder, pts);
            matToInvertedQuatAndFootageCorrection(quaternion);
            Matrix4 mat = toPostMatrix(quaternion.toRotationMatrix().getFloatValues(), matrixType);

            Object3D lastNode = ((RenderModel) this.holder).getLastNode();
            int len = lastNode.getNumChildren();
            for (int i = 0; i < len; ++i) {
                Object3D object3D = lastNode.getChildAt(i);
                if (object3D instanceof ISticker) {
                    ISticker tSticker = (ISticker) object3D;
                    tSticker.setPostMatrix(mat);
                    tSticker.setUVsDirty(true);
                }
            }
            return ArrayUtils.concatAllFloat(rotationMatrices);
        }
    }

    /**
     * Lens 1 uses lastPts and rotationMatrices, and any other lens uses lastPts2 and
     * rotationMatrices2. lastPts is shared with the spherical path. Vertices come from the
     * getHolder() mesh, while texture coordinates are asked of obj for the given lens.
     */
    private void updatePlanarVertexRotations(Object3D obj, long pts, int lensType) {
        if (lensType == 1) {
            if (pts == lastPts && rotationMatrices != null) {
                return;
            }
            lastPts = pts;
        } else {
            if (pts == lastPts2 && rotationMatrices2 != null) {
                return;
            }
            lastPts2 = pts;
        }

        Object3D holder = getHolder();
        Geometry3D geometry = holder.getGeometry();
        int len = geometry.getNumVertices();
        // Both arrays are allocated on the first call, whichever lens comes first, and use the
        // same vertex count.
        if (rotationMatrices == null) {
            rotationMatrices = new float[len][16];
        }
        if (rotationMatrices2 == null) {
            rotationMatrices2 = new float[len][16];
        }
        float[] vertices = ArrayUtils.getFloatArrayFromBuffer(geometry.getVertices());
        if (directionalEnabled || footageEnabled) {
            double[] foot = getFootageQuaternion(pts);
            if (foot != null) {
                footageCorrection = new Quaternion(foot[3], foot[0], foot[1], foot[2]);
            }
        } else {
            footageCorrection = null;
        }

        for (int i = 0; i < len; ++i) {
            Vector3 vec = new Vector3(vertices[i * 3], vertices[i * 3 + 1], vertices[i * 3 + 2]);
            float v = (float) obj.getTexCoord(vec, lensType).getY();
            // Same row-time rule as the spherical path: v = 0 samples half a frame before pts and
            // v = 1 samples half a frame after.
            double[] q = getQuaternion((long) (pts - frameDurationUs * 0.5 + frameDurationUs * (double) v), false);
            Quaternion quaternion = new Quaternion(q[3], q[0], q[1], q[2]);
            matToInvertedQuatAndFootageCorrection(quaternion);
            float[] temp = quaternion.toRotationMatrix().getFloatValues();
            if (lensType == 1) {
                rotationMatrices[i] = toPostMatrix(temp, matrixType).getFloatValues();
            } else {
                rotationMatrices2[i] = toPostMatrix(temp, matrixType).getFloatValues();
            }
        }
    }

    /**
     * Updates the per-vertex cache for this lens, sets the whole-frame post matrix on the holder
     * as a PlanarRenderModel, and returns the chosen lens's matrices flattened.
     */
    private float[] getPlanarRscMatrices(long pts, boolean isInterpolation, int lensType) {
        double[] qd = getQuaternion(pts, false);
        if (qd == null) {
            return null;
        }
        updatePlanarVertexRotations(getHolder(), pts, lensType);
        Quaternion quaternion = new Quaternion(qd[3], qd[0], qd[1], qd[2]);
        matToInvertedQuatAndFootageCorrection(quaternion);
        Matrix4 mat = toPostMatrix(quaternion.toRotationMatrix().getFloatValues(), matrixType);
        ((PlanarRenderModel) holder).setPostMatrix(mat);
        if (lensType == 1) {
            return ArrayUtils.concatAllFloat(rotationMatrices);
        } else {
            return ArrayUtils.concatAllFloat(rotationMatrices2);
        }
    }

    /**
     * Matches getPlanarRscMatrices except that the stored model itself, not its child mesh, is
     * passed as obj for the texture-coordinate lookups.
     */
    private float[] getShaderPlanarRscMatrices(long pts, boolean isInterpolation, int lensType) {
        double[] qd = getQuaternion(pts, false);
        if (qd == null) {
            return null;
        } else {
            Quaternion quaternion = new Quaternion(qd[3], qd[0], qd[1], qd[2]);
            updatePlanarVertexRotations(holder, pts, lensType);
            matToInvertedQuatAndFootageCorrection(quaternion);
            Matrix4 mat = toPostMatrix(quaternion.toRotationMatrix().getFloatValues(), matrixType);
            ((PlanarRenderModel) holder).setPostMatrix(mat);
            if (lensType == 1) {
                return ArrayUtils.concatAllFloat(rotationMatrices);
            } else {
                return ArrayUtils.concatAllFloat(rotationMatrices2);
            }
        }
    }

    /**
     * Transposes the rotation matrix. For any type other than ONE it then applies the sign pattern
     * through dotMultiply; that pattern has -1 where the third row or column meets the first two.
     */
    private Matrix4 toPostMatrix(float[] mat, GyroMatrixType type) {
        Matrix4 ret = new Matrix4(mat);
        ret.transpose();
        if (type != GyroMatrixType.ONE) {
            ret.dotMultiply(new Matrix4(new float[]{
                    1, 1, -1, 1,
                    1, 1, -1, 1,
                    -1, -1, 1, 1,
                    1, 1, 1, 1
            }));
        }
        return ret;
    }

    /**
     * ONE applies the inverseMatForOne pattern before the conversion, the opposite of
     * toPostMatrix. The result is then rebuilt from Euler angles with the second angle negated.
     */
    private Quaternion matrixToCorrectedQuaternion(float[] mat, GyroMatrixType type) {
        Quaternion ret = new Quaternion();
        Matrix4 m4 = new Matrix4(mat);
        if (type == GyroMatrixType.ONE) {
            m4.dotMultiply(inverseMatForOne);
        }
        ret.fromMatrix(m4);
        double[] eulerAngles = QuaternionUtils.quaternion2euler(ret);
        double yaw = eulerAngles[2];
        return QuaternionUtils.angleQuaternion(eulerAngles[0], -eulerAngles[1], yaw);
    }

    /**
     * A single static instance, passed as the argument on each matrixToCorrectedQuaternion call
     * for ONE media; it has the same values as the pattern in toPostMatrix.
     */
    private final static Matrix4 inverseMatForOne = new Matrix4(new float[]{1, 1, -1, 1,
            1, 1, -1, 1,
            -1, -1, 1, 1,
            1, 1, 1, 1});
}
