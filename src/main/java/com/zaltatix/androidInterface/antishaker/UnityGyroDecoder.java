/*
 * Computes yaw, pitch and roll for every vertex of a UnityModel mesh, using timestamped
 * quaternions from the base class and correcting for rolling shutter. The constructor sets the
 * sweep time and gyro bias from file metadata when it has them, from fps tables for two camera
 * families otherwise, and from the frame period as a last resort. getRSCMatrices is the entry
 * point. It spreads each vertex's sample time across the sweep by its UV v coordinate and slerps
 * between the two UV sets inside the seam band. It can add the footage direction, flips signs by
 * matrix type, and writes the angles into one shared array. The static helpers convert between
 * quaternions in x,y,z,w order, Euler angles and 4x4 matrices.
 */
package com.zaltatix.androidInterface.antishaker;

import android.util.Log;

import com.melsatra.extradata.ARObject;
import com.melsatra.insta360.arutils.utils.MetaUtil;
import com.melsatra.insta360.sdk.render.controller.gyro.GyroMatrixType;
import com.zaltatix.androidInterface.data.Work;

import java.util.Arrays;

public class UnityGyroDecoder extends BaseUnityAntiShaker {
	
	/**
	 * Three floats per vertex (yaw, pitch, roll). It is allocated on the first calculation, then
	 * reused and handed to callers as is.
	 */
	private float[] mMatrices;
	/**
	 * Long.MAX_VALUE means the first call can never count as a repeat of the previous timestamp.
	 */
	private long mPrePtsUs = Long.MAX_VALUE;
	private GyroMatrixType mType;
	/**
	 * Duration of the rolling-shutter sweep in microseconds; the vertex sample times are spread
	 * across it.
	 */
	private long mSweepTimeUs;
	private boolean isVR180;

	// 当前画面方向四元数，仅方向防抖模式使用
	private double[] mFootageQuaternion = null;
	// 方向防抖开关，打开后叠加画面方向四元数
	private boolean mDirectionalEnabled = false;

	/**
	 * A 180-degree rotation about z, stored in x,y,z,w order.
	 */
	private double[] QUATERNION_Z_180 = new double[] {0, 0, 1, 0};

	public UnityGyroDecoder(Work work) {
		super(work.getPlayUrl1());

		String inputPath = work.getPlayUrl1();
		int fps = MetaUtil.getFPS(inputPath);
		// Uses 31 ms when the fps is unknown, otherwise one frame period; at 30 fps that is 33,333
		// us.
		mSweepTimeUs = 31 * 1000;
		if (fps != 0) {
			mSweepTimeUs = 1000000 / fps;
		}

		isVR180 = work.isIs3d();

		switch (work.getAntiShakeMode())
		{
			case DIRECTIONAL:
				Log.i("GyroDecoder", "use directional gyro decoder");
				mDirectionalEnabled = true;
				break;

			default:
				Log.i("GyroDecoder", "use default gyro decoder");
				mDirectionalEnabled = false;
		}

		final ARObject arObject = ARObject.create(inputPath);

		int bias = arObject == null ? 0 : (int) arObject.getGyroTimestamp();
		int sweep = arObject == null ? 0 : (int) arObject.getRollingShutterTime();
		// Only when the file reports neither a bias nor a sweep are the fps tables used; at 60 fps
		// they give a bias of 7 and a sweep of 16,330. For other cameras the frame-period sweep
		// stays in place.
		if (bias == 0 && sweep == 0) {
			if (MetaUtil.isWorkOfOne2(inputPath)) {
				
				if (fps >= 96) {
					mGyroBiasTimeMs = 14;
					mSweepTimeUs = 7270;
				} else if (fps >= 56) {
					mGyroBiasTimeMs = 7;
					mSweepTimeUs = 16330;
				} else if (fps >= 48) {
					mGyroBiasTimeMs = 23;
					mSweepTimeUs = 16880;
				} else {
					mGyroBiasTimeMs = 34;
					mSweepTimeUs = 23510;
				}

			} else if (MetaUtil.isWorkOfEVO(inputPath)) {
				if (fps >= 96) {
					mGyroBiasTimeMs = 14;
					mSweepTimeUs = 7270;
				} else if (fps >= 56) {
					mGyroBiasTimeMs = 7;
					mSweepTimeUs = 16330;
				} else if (fps >= 48) {
					mGyroBiasTimeMs = 23;
					mSweepTimeUs = 16880;
				} else {
					mGyroBiasTimeMs = 34;
					mSweepTimeUs = 23510;
				}
			}
		} else {
			mGyroBiasTimeMs = bias;
			// Multiplying by 1000 puts the reported sweep in the microsecond unit of mSweepTimeUs.
			mSweepTimeUs = sweep * 1000;
		}

		// The ONE type skips the x and y sign flip in calculateSphericalRSCMatrices.
		mType = MetaUtil.isVideoOfOne(inputPath) || MetaUtil.isWorkOfOne2(inputPath) || MetaUtil.isWorkOfEVO(inputPath) ?
				GyroMatrixType.ONE : GyroMatrixType.AIR;
	}

	public void setDirectionalEnable(boolean enable) {
		mDirectionalEnabled = enable;
	}

	/**
	 * Returns null when the model is missing, when there is no quaternion at the filtered time, or
	 * when that time repeats the previous call. A caller should keep the array it got before.
	 */
	public float[] getRSCMatrices(UnityModel model, long ptsUs) {

		ptsUs = timeLapsePtsFilter(ptsUs);

		if (model == null)
			return null;
		
		if (getQuaternion(ptsUs) == null)
			return null;
		
		if (ptsUs == mPrePtsUs && mMatrices != null)
			return null;
		
		calculateSphericalRSCMatrices(model, ptsUs);
		
		return mMatrices;
	}
	
	/**
	 * Sample times are centred on ptsUs. A sweep of 16,330 at ptsUs 1,000,000 starts at 991,835,
	 * and a vertex with v = 0.5 samples exactly 1,000,000.
	 */
	private void calculateSphericalRSCMatrices(UnityModel model, long ptsUs) {
		
		mPrePtsUs = ptsUs;

		int number = model.getNumVertices();
		float[] meshVertices = model.getVertices();
		float[] uv1 = model.getUV1();
		float[] uv2 = model.getUV2();
		float blendWidth = model.getBlendWidth();
		
		if (mMatrices == null)
			mMatrices = new float[number * 3];

		double sweepTimeUs = mSweepTimeUs;
		long mGyroStartPtsUs = ptsUsToGyroTimestamp((long)(ptsUs - sweepTimeUs * 0.5));
		if (mGyroStartPtsUs < mFirstGyroTimestamp) {
			// 起点早于首个陀螺仪数据时，固定到首个陀螺仪时间，不做卷帘扫描
			ptsUs = (mFirstGyroTimestamp - mGyroBiasTimeMs - mTimeOffsetMs) * 1000L;
			sweepTimeUs = 0;
		}
		double startPtsUs = ptsUs - sweepTimeUs * 0.5;

		// If no footage quaternion is found, the one from the previous call is kept.
		if (mDirectionalEnabled) {
			double[] footageQ = getFootageQuaternion(ptsUs);
			if (footageQ != null) {
				mFootageQuaternion = footageQ;
			}
		} else {
			mFootageQuaternion = null;
		}

		double[] q, q1, q2;
		float s;
		for (int i = 0; i < number; i++) {
			// Vertex x picks the UV set: below the band uses uv1, above it uses uv2, and inside it
			// blends both.
			if (meshVertices[i * 3] < -blendWidth) {
				double q1PtsUs = startPtsUs + sweepTimeUs * uv1[i * 2 + 1];
				q = getQuaternion((long)q1PtsUs);
			} else if (meshVertices[i * 3] > blendWidth) {
				double q2PtsUs = startPtsUs + sweepTimeUs * uv2[i * 2 + 1];
				q = getQuaternion((long)q2PtsUs);
			} else {
				double q1PtsUs = startPtsUs + sweepTimeUs * uv1[i * 2 + 1];
				double q2PtsUs = startPtsUs + sweepTimeUs * uv2[i * 2 + 1];

				// a copy, since the next getQuaternion call overwrites the array it returns
				q1 = Arrays.copyOf(getQuaternion((long)q1PtsUs), 4);
				q2 = getQuaternion((long)q2PtsUs);
				// s runs from 0 at x = -blendWidth to 1 at +blendWidth. With blendWidth 40, x = 0
				// gives 0.5.
				s = (meshVertices[i * 3] + blendWidth) / (blendWidth * 2);
				q = slerp(q1, q2, s);
			}

			// 拷贝出来使用
			double[] rotatedQuaternion = Arrays.copyOf(q, q.length);
			if (mFootageQuaternion != null) {
				// The footage direction is applied first, then the 180-degree turn about z.
				multiply(rotatedQuaternion, mFootageQuaternion);
				multiply(rotatedQuaternion, QUATERNION_Z_180);
			}

			rotatedQuaternion[2] = -rotatedQuaternion[2];
			
			if (mType != GyroMatrixType.ONE) {
				rotatedQuaternion[0] = -rotatedQuaternion[0];
				rotatedQuaternion[1] = -rotatedQuaternion[1];
			}

			float[] euler = quaternion2euler(rotatedQuaternion);
			// Each vertex owns three slots starting at i * 3.
			System.arraycopy(euler, 0, mMatrices, i * 3, 3);
		}
	}

	/**
	 * When dot is negative, r is negated in place to take the shorter arc, which changes the
	 * caller's array. Close quaternions (1 - dot of 0.1 or less, for example dot 0.95) get a plain
	 * linear blend with no normalisation.
	 */
	private double[] slerp(double[] q, double[] r, double ratio) {
		double[] res = new double[4];
		
		if (q[0] == r[0] && q[1] == r[1] && q[2] == r[2] && q[3] == r[3]) {
			res[0] = q[0];
			res[1] = q[1];
			res[2] = q[2];
			res[3] = q[3];
		} else {
			double dot = q[0] * r[0] + q[1] * r[1] + q[2] * r[2] + q[3] * r[3];
			if (dot < 0) {
				r[0] = -r[0];
				r[1] = -r[1];
				r[2] = -r[2];
				r[3] = -r[3];
				dot = -dot;
			}

			double ratioA = 1 - ratio;
	        if( (1 - dot)> 0.1) {
	            double theta = Math.acos(dot);
	            double sinTheta = 1.f / Math.sin(theta);
	            ratioA = Math.sin((1 - ratio) * theta) * sinTheta;
	            ratio = Math.sin(ratio * theta) * sinTheta;
	        }
	        
	        res[0] = ratioA * q[0] + ratio * r[0];
	        res[1] = ratioA * q[1] + ratio * r[1];
	        res[2] = ratioA * q[2] + ratio * r[2];
	        res[3] = ratioA * q[3] + ratio * r[3];
		}

        return res;
	}
	
	public static float[] quaternion2euler(double[] q) {
	    float[] euler = new float[3];

	    // this will have a magnitude of 0.5 or greater if and only if this is a singularity case
	    double test = q[0] * q[1] + q[2] * q[3];

	    // Near the poles, pitch is fixed at minus or plus pi/2, roll is 0, and yaw comes from x
	    // and w alone.
	    if (test >= 0.4999999) {
	        euler[0] = (float) (2 * Math.atan2(q[0], q[3]));
	        euler[2] = 0.0f;
	        euler[1] = (float) -(Math.PI / 2);
	    } else if (test <= -0.4999999) {
	         euler[0] = (float) (-2 * Math.atan2(q[0], q[3]));
	         euler[2] = 0.0f;
	         euler[1] = (float) (Math.PI / 2);
	    } else {
	    	float yaw = (float)Math.atan2(2 * q[1] * q[3] - 2 * q[0] * q[2], 1 - 2 * (q[1] * q[1]) - 2 * (q[2] * q[2]));
	    	float pitch = (float) - Math.asin(test * 2);
	    	float roll = (float)Math.atan2(2 * q[0] * q[3] - 2 * q[1] * q[2], 1 - 2 * (q[0] * q[0]) - 2 * (q[2] * q[2]));
	    	
	    	euler[0] = yaw;
	    	euler[1] = pitch;
	    	euler[2] = roll;
	    }

	    return euler;
	}
	
	private static float[] euler2quaternion(float[] euler) {
		float[] r = new float[4];

		double sinYaw = Math.sin(euler[1] * 0.5);
		double cosYaw = Math.cos(euler[1] * 0.5);
		double sinVoid = Math.sin(euler[2] * 0.5);
		double cosVoid = Math.cos(euler[2] * 0.5);
		double sinRoll = Math.sin(euler[0] * 0.5);
		double cosRoll = Math.cos(euler[0] * 0.5);

		r[0] = (float)(sinRoll * cosVoid * cosYaw - cosRoll * sinVoid * sinYaw);
		r[1] = (float)(cosRoll * sinVoid * cosYaw + sinRoll * cosVoid * sinYaw);
		r[2] = (float)(cosRoll * cosVoid * sinYaw - sinRoll * sinVoid * cosYaw);
		r[3] = (float)(cosRoll * cosVoid * cosYaw + sinRoll * sinVoid * sinYaw);

		return r;
	}
	
	/**
	 * Builds a 4x4 matrix from a unit x,y,z,w quaternion; the translation is zero and the last
	 * element is 1.
	 */
	public static float[] toRotationMatrix(float[] q) {
        float[] m = new float[16];
        float xx = q[0] * q[0];
        float yy = q[1] * q[1];
        float zz = q[2] * q[2];
        float xy = q[0] * q[1];
        float xz = q[0] * q[2];
        float yz = q[1] * q[2];
        float wx = q[3] * q[0];
        float wy = q[3] * q[1];
        float wz = q[3] * q[2];

        m[0] = 1.0f - 2.0f * (yy + zz);
        m[1] = 2.0f * (xy - wz);
        m[2] = 2.0f * (xz + wy);
        m[3] = 0.0f;

        m[4] = 2.0f * (xy + wz);
        m[5] = 1.0f - 2.0f * (xx + zz);
        m[6] = 2.0f * (yz - wx);
        m[7] = 0.0f;

        m[8] = 2.0f * (xz - wy);
        m[9] = 2.0f * (yz + wx);
        m[10] = 1.0f - 2.0f * (xx + yy);
        m[11] = 0.0f;

        m[12] = 0.0f;
        m[13] = 0.0f;
        m[14] = 0.0f;
        m[15] = 1.0f;

        return m;
    }

	// 四元数注意为<x,y,z,w>形式
	// 四元数乘法，结果更新到q1
	public static void multiply(double[] q1, double[] q2) {
		// All four products go into locals first, because writing into q1 during the calculation
		// would corrupt the terms still being computed.
		double w = q1[3] * q2[3] - q1[0] * q2[0] - q1[1] * q2[1] - q1[2] * q2[2];
		double x = q1[3] * q2[0] + q1[0] * q2[3] + q1[1] * q2[2] - q1[2] * q2[1];
		double y = q1[3] * q2[1] + q1[1] * q2[3] + q1[2] * q2[0] - q1[0] * q2[2];
		double z = q1[3] * q2[2] + q1[2] * q2[3] + q1[0] * q2[1] - q1[1] * q2[0];

		q1[0] = x;
		q1[1] = y;
		q1[2] = z;
		q1[3] = w;
	}

    // 经过旋转矩阵转化为四元数
	public static double[] fromAxes(float[] mat) {
		// Only the upper-left 3x3 of a 16-element matrix is read, at indices 0-2, 4-6 and 8-10.
		float m00 = mat[0],
				m01 = mat[1],
				m02 = mat[2],
				m10 = mat[4],
				m11 = mat[5],
				m12 = mat[6],
				m20 = mat[8],
				m21 = mat[9],
				m22 = mat[10];

		double tr = m00 + m11 + m22;
		double qw, qx, qy, qz;

		// Each branch takes the square root of the term for the largest component, so s stays well
		// above zero and the divisions stay stable.
		if (tr >= 0) {
			double s = Math.sqrt(tr + 1.0);
			qw = s * 0.5;
			s = 0.5 / s;
			qx = (m12 - m21) * s;
			qy = (m20 - m02) * s;
			qz = (m01 - m10) * s;
		} else if ((m00 > m11) && (m00 > m22)) {
			double s = Math.sqrt(1.0 + m00 - m11 - m22);
			qx = s * 0.5;
			s = 0.5 / s;
			qy = (m01 + m10) * s;
			qz = (m20 + m02) * s;
			qw = (m12 - m21) * s;
		} else if (m11 > m22) {
			double s = Math.sqrt(1.0 + m11 - m00 - m22);
			qy = s * 0.5;
			s = 0.5 / s;
			qx = (m01 + m10) * s;
			qz = (m12 + m21) * s;
			qw = (m20 - m02) * s;
		} else {
			double s = Math.sqrt(1.0 + m22 - m00 - m11);
			qz = s * 0.5;
			s = 0.5 / s;
			qx = (m02 + m20) * s;
			qy = (m12 + m21) * s;
			qw = (m01 - m10) * s;
		}

		return new double[] {qx, qy, qz, qw};
	}
}
