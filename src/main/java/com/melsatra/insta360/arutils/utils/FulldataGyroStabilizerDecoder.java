/*
 * Turns the gyroscope samples embedded in a video into a 4x4 rotation matrix for each frame time.
 * The constructor parses the samples through ARObject. When there are any, calculateGyroData feeds
 * them to a GyroStabilizer and then trains a FootageMotionFilterFIR on smoothed quaternions
 * sampled every 0.025 s. getMatrix later combines the stabilizer's quaternion with the filter's
 * rotation at an adjusted timestamp and caches the result per frame time. The stabilizer and
 * filter are released once, from finalize.
 */
package com.melsatra.insta360.arutils.utils;

import android.os.Looper;
import android.util.Log;

import com.melsatra.algorithm.FootageMotionFilterFIR;
import com.melsatra.algorithm.GyroStabilizer;
import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.GyroInfo;
import com.melsatra.extradata.protobuf.PBGyroDataType;
import com.melsatra.extradata.protobuf.PBUtils;
import com.melsatra.insta360.arutils.math.Quaternion2;

import java.util.List;

import okio.ByteString;

/**
 * 陀螺仪解码器
 */
public class FulldataGyroStabilizerDecoder implements IGyroStabilizerDecoder {

    private String filePath;
    private GyroStabilizer stabilizer;
    /**
     * True only when at least one sample was parsed; getMatrix and forceApply do nothing without
     * it.
     */
    private boolean hasGyroData;
    /**
     * Decides whether getMatrix returns a matrix; it starts at the file's default and is changed
     * through forceApply.
     */
    private boolean forceApplied;
    private boolean defaultApply;
    private long videoGyroTimeOffset;
    private int videoGyroDataType;
    /**
     * Keeps the type code chosen in calculateGyroData; 10 selects a different filter setup and
     * skips the fixed extra quaternion in getMatrix.
     */
    private int gyroType;

    /**
     * Starts at Long.MAX_VALUE so the first getMatrix call does not hit the cache; it names the
     * time whose column-major matrix matrixCache holds.
     */
    private long lastFrameTime = Long.MAX_VALUE;

    private final float[] matrixCache = new float[16];
    private double[] smoothedQuaternion = new double[4];
    private double[] smoothedRotation = new double[4];

    private ExposureFinder offsetCalculator;

    private FootageMotionFilterFIR motionFilter;
    private int timeBias = 3;

    private boolean released;

    /**
     * hasGyroData stays false, so getMatrix returns null, when the file has no gyro data, the list
     * is empty, or a non-local file is opened on the main thread.
     */
    public FulldataGyroStabilizerDecoder(String apiFilePath) {
        this.filePath = apiFilePath;
        ARObject arObject = ARObject.create(apiFilePath);

        ByteString videoGyroData = null;
        if (arObject != null && arObject.hasVideoGyroData() && (arObject.isLocalFile() || !isMainThread())) {
            // 只有本地视频才能在主线程获取陀螺仪(否则主线程Block)或者界面线程获取
            videoGyroData = arObject.syncParseVideoGyroData();
        } else {
            Log.e("error", "current thread :" + Thread.currentThread().getName() + " file:" + apiFilePath);
        }

        if (videoGyroData != null) {
            List<GyroInfo> infoList = PBUtils.toGyroInfoList(videoGyroData);
            defaultApply = arObject.isVideoGyroApply();
            forceApplied = defaultApply;
            videoGyroTimeOffset = arObject.getVideoGyroTimeOffset();
            videoGyroDataType = arObject.getVideoGyroDataType();
            String cameraType = arObject.getCameraType();
            if (infoList != null && !infoList.isEmpty()) {
                hasGyroData = true;
                // Insta360 ONE 没有时间偏移时，使用第一条陀螺仪时间戳
                if (cameraType.equals("Insta360 ONE") && videoGyroTimeOffset == 0) {
                    if (!infoList.isEmpty()) {
                        videoGyroTimeOffset = infoList.get(0).getTimestamp();
                        Log.i("FulldataGyroStabilizer", "Camera type Insta360 ONE, use first gyro timestamp as time offset: " + videoGyroTimeOffset);
                    }
                }
                Log.i("FulldataGyroStabilizer", "gyro item count: " + infoList.size() + ", default apply: " + defaultApply
                        + ", time offset: " + videoGyroTimeOffset + ", type: " + videoGyroDataType + " cameraType:" + cameraType + ", first: " + infoList.get(0).getTimestamp());
                Log.i("FulldataGyroStabilizer", "calculate all gyro data, item count: " + infoList.size());
                long start = System.nanoTime();
                calculateGyroData(infoList);
                long end = System.nanoTime();
                double cost = (end - start) / 1000000.0;
                Log.i("FulldataGyroStabilizer", "calculate all gyro data, item count: " + infoList.size() + " complete, cost " + cost + " ms");
            } else {
                Log.i("FulldataGyroStabilizer", "gyro infos empty");
                hasGyroData = false;
            }
        } else {
            Log.i("FulldataGyroStabilizer", "no gyro data");
        }
    }

    /**
     * The type code depends on which camera MetaUtil reports for the file and is passed unchanged
     * to GyroStabilizer; the cache size is set to the sample count before any input.
     */
    private void calculateGyroData(List<GyroInfo> infoList) {

        int gyroDataType;
        if (MetaUtil.isWorkOfOne2(filePath)) {
            gyroDataType = 16;
        } else if (MetaUtil.isWorkOfEVOPano(filePath)) {
            gyroDataType = 9;
        } else if (MetaUtil.isWorkOfEVO3D(filePath)) {
            gyroDataType = 10;
        } else {
            gyroDataType = 0;
        }
        Log.i("FulldataGyroStabilizer", "gyro data type: " + gyroDataType);
        stabilizer = new GyroStabilizer(gyroDataType, 6);

        int infoCount = infoList.size();

        stabilizer.setCacheSize(infoCount);

        GyroInfo pbInfo;
        double[] gravity = new double[3];
        double[] rotation = new double[3];
        for (int i = 0; i < infoCount; i++) {
            pbInfo = infoList.get(i);
            gravity[0] = pbInfo.getGravity_x();
            gravity[1] = pbInfo.getGravity_y();
            gravity[2] = pbInfo.getGravity_z();
            rotation[0] = pbInfo.getRotation_x();
            rotation[1] = pbInfo.getRotation_y();
            rotation[2] = pbInfo.getRotation_z();

            // For air-type data, the x and z axes of both gravity and rotation are negated before
            // input.
            if (videoGyroDataType == PBGyroDataType.PBGyroDataType_air.getValue()) {
                gravity[0] = -gravity[0];
                gravity[2] = -gravity[2];
                rotation[0] = -rotation[0];
                rotation[2] = -rotation[2];
            }

            // Sample timestamps are divided by 1000 before input; getMatrix scales the adjusted
            // frame time the same way.
            double timestampSec = pbInfo.getTimestamp() / 1000.0;
            stabilizer.inputGyroData(gravity, rotation, timestampSec);
        }

        // A second pass in reverse order runs when isWorkOfOne2 is false or isWorkOfEVO is true.
        if (!MetaUtil.isWorkOfOne2(filePath) || MetaUtil.isWorkOfEVO(filePath)) {
            for (int i = infoCount - 1; i >= 0; i--) {
                pbInfo = infoList.get(i);
                gravity[0] = pbInfo.getGravity_x();
                gravity[1] = pbInfo.getGravity_y();
                gravity[2] = pbInfo.getGravity_z();
                rotation[0] = pbInfo.getRotation_x();
                rotation[1] = pbInfo.getRotation_y();
                rotation[2] = pbInfo.getRotation_z();

                if (videoGyroDataType == PBGyroDataType.PBGyroDataType_air.getValue()) {
                    gravity[0] = -gravity[0];
                    gravity[2] = -gravity[2];
                    rotation[0] = -rotation[0];
                    rotation[2] = -rotation[2];
                }

                double timestampSec = pbInfo.getTimestamp() / 1000.0;
                stabilizer.inputGyroDataBackward(gravity, rotation, timestampSec);
            }
        }

        if (gyroDataType == 10) {
            motionFilter = new FootageMotionFilterFIR(0);
        } else {
            motionFilter = new FootageMotionFilterFIR();
        }
        motionFilter.setMinTimeStep(0.025);
        if (gyroDataType == 10) {
            motionFilter.setFootageType(4);
        } else {
            motionFilter.setFootageType(5);
        }

        gyroType = gyroDataType;


        // The filter is fed from the first to the last sample time in 0.025 s steps, excluding the
        // end, so a 1 s span gives about 40 feeds and a single sample gives none. commit runs once
        // after the feeding, before getMatrix can query the filter.
        double startTimestamp = infoList.get(0).getTimestamp() / 1000.0;
        double endTimestamp = infoList.get(infoCount - 1).getTimestamp() / 1000.0;
        double timeInterval = 0.025;
        for (double currentTimestamp = startTimestamp; currentTimestamp < endTimestamp; currentTimestamp += timeInterval) {
            stabilizer.getSmoothedQuaternion(smoothedQuaternion, currentTimestamp);

            motionFilter.feed(smoothedQuaternion, currentTimestamp);
        }
        motionFilter.commit();
    }

    @Override
    public float[] getMatrix(long sensorTimestamp, boolean curFrameEnableFlag) {
        // The matrix applies when it is forced on; the forced flag starts equal to defaultApply.
        if (!forceApplied) {
            return null;
        }
        if (!hasGyroData) {
            return null;
        }
        // A repeated timestamp returns a copy of the cached matrix without querying the stabilizer
        // again.
        if (sensorTimestamp == lastFrameTime) {
            return matrixCache.clone();
        }
        // Both queries use the same adjusted time, so the smoothed orientation and the filter's
        // rotation refer to one instant.
        stabilizer.getSmoothedQuaternion(smoothedQuaternion, adjustTimestamp(sensorTimestamp) / 1000.0);
        motionFilter.getSmoothedRotation(smoothedRotation, adjustTimestamp(sensorTimestamp) / 1000.0);

        Quaternion2 q0 = new Quaternion2((float) smoothedQuaternion[0], (float) smoothedQuaternion[1], (float) smoothedQuaternion[2], (float) smoothedQuaternion[3]);
        Quaternion2 qr = new Quaternion2((float) smoothedRotation[0], (float) smoothedRotation[1], (float) smoothedRotation[2], (float) smoothedRotation[3]);
        Quaternion2 q1;
        float[] matrixData = new float[9];
        // For type 10 the normalized product q0*qr is used directly; other types also multiply by
        // a fixed quaternion. get fills a 3x3 matrix that expandRotationMatrix pads to 4x4.
        if (gyroType == 10) {
            q1 = q0.multiply(qr).normalize();
            q1.get(matrixData, true);
        } else {
            Quaternion2 offset = new Quaternion2(0.0f, 0.0f, 1.0f, 0.0f);
            q1 = q0.multiply(qr).multiply(offset).normalize();
            q1.get(matrixData, true);
        }
        expandRotationMatrix(matrixData, matrixCache);
        lastFrameTime = sensorTimestamp;

        // A clone is returned so callers cannot change the cache that is reused for the next
        // identical timestamp.
        return matrixCache.clone();
    }

    @Override
    public boolean isDefaultApplyed() {
        return defaultApply;
    }

    @Override
    public void forceApply(boolean apply) {
        Log.i("FulldataGyroStabilizer", "forceApply: " + apply);
        // Without gyro data the request is ignored, so forceApplied keeps its value and getMatrix
        // still returns null.
        if (!hasGyroData) {
            Log.w("FulldataGyroStabilizer", "no gyro data");
            return;
        }
        forceApplied = apply;
    }

    /**
     * Copies each three-element column into the top of a 4x4 column-major matrix, zeroes the
     * translation and sets the last diagonal entry to 1.
     */
    private void expandRotationMatrix(float[] matrix3x3, float[] out) {
        out[0] = matrix3x3[0]; // x, 列优先
        out[1] = matrix3x3[1];
        out[2] = matrix3x3[2];
        out[3] = 0.0f;
        out[4] = matrix3x3[3]; // y
        out[5] = matrix3x3[4];
        out[6] = matrix3x3[5];
        out[7] = 0.0f;
        out[8] = matrix3x3[6]; // z
        out[9] = matrix3x3[7];
        out[10] = matrix3x3[8];
        out[11] = 0.0f;
        out[12] = 0.0f;
        out[13] = 0.0f;
        out[14] = 0.0f;
        out[15] = 1.0f;
    }

    private void releaseResources() {
        // The flag turns a second call into a no-op; the fields are nulled after release.
        if (released) {
            return;
        }
        released = true;
        if (stabilizer != null) {
            stabilizer.release();
            stabilizer = null;
        }
        if (motionFilter != null) {
            motionFilter.release();
            motionFilter = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        releaseResources();
        super.finalize();
    }

    private boolean isMainThread() {
        // A thread without a Looper gets null from myLooper, so it counts as not main.
        return Looper.getMainLooper() == Looper.myLooper();
    }

    private long adjustTimestamp(long sensorTimestamp) {
        // Built on first use and reused for later frames.
        if (offsetCalculator == null) {
            offsetCalculator = new ExposureFinder(filePath);
        }
        // 加上陀螺仪时间偏移和固定偏差，减去一半的曝光时间
        long micros = sensorTimestamp / 1000L;
        // Example: sensorTimestamp 2,000,000,000 gives micros 2,000,000. With offset 500, bias 3
        // and a shutter value of 1001, the result is 500 + 2,000,000 + 3 - 500 = 2,000,003,
        // because the halving is integer division.
        return videoGyroTimeOffset + micros + timeBias - offsetCalculator.getShutterSpeed2(micros) / 2;
    }
}
