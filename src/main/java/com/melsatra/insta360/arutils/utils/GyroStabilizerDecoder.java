/*
 * Feeds a video's gyro samples into a GyroStabilizer during construction, then turns each frame
 * time into a smoothed 4x4 rotation matrix. The constructor parses metadata and picks a stabilizer
 * type from the camera. It then loads samples chunk by chunk or all at once, depending on the
 * input type, and reads optional time-lapse timestamps. getMatrix maps a frame time through the
 * time-lapse table, shifts it by the gyro time offset, a fixed delay and half the exposure, asks
 * the stabilizer for a matrix and caches the last one. applyForced and hasGyroData, set while
 * loading, gate every request.
 */
package com.melsatra.insta360.arutils.utils;

import android.os.Looper;
import android.util.Log;

import com.melsatra.algorithm.GyroStabilizer;
import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.GyroInfo;
import com.melsatra.extradata.protobuf.PBGyroDataType;
import com.melsatra.extradata.protobuf.PBUtils;

import java.util.ArrayList;
import java.util.List;

import okio.ByteString;

/**
 * 陀螺仪稳定器解码器，使用陀螺仪数据进行防抖运算，每帧调用获得矩阵
 * <p>在主线程上创建且输入源不是本地文件时，不会加载陀螺仪数据
 */
public class GyroStabilizerDecoder implements IGyroStabilizerDecoder {

    private static final String TAG = "GyroStabilizerDecoder";
    private String sourcePath;
    private GyroStabilizer stabilizer;
    /**
     * Segment input sets this from the first parsed chunk; default input sets it from all
     * collected samples. forceApply and getMatrix both do nothing useful without it.
     */
    private boolean hasGyroData;
    private boolean defaultApply;
    /**
     * Decides whether getMatrix returns matrices; stays false when construction returns early, so
     * such a decoder only returns null.
     */
    private boolean applyForced;
    private boolean released;
    /**
     * gravity, rotation and rotationMatrix are scratch buffers reused for every sample and every
     * matrix request rather than allocated per call.
     */
    private float[] gravity = new float[3];
    private float[] rotation = new float[3];
    private double[] rotationMatrix = new double[9];
    /**
     * Gyro time offset from the metadata, in milliseconds: mapTimeLapsePts compares it with
     * time-lapse entries and getExposureAdjustedPts adds it to frame times.
     */
    private long timeOffset;

    private List<Long> timeLapseList;
    private ExposureFinder exposureFinder;
    /**
     * Frame time of lastMatrix; starting at Long.MAX_VALUE makes an ordinary first request compute
     * a matrix.
     */
    private long lastPts = Long.MAX_VALUE;
    private final float[] lastMatrix = new float[16];
    private long delay = 3;
    private ISegmentInputProgressCallback progressCallback;
    private int gyroDataType;

    /**
     * 构造一个GyroDecoder
     *
     * @param inputPath 输入源
     * @param inputType 输入方式
     * @see ISegmentInputProgressCallback
     */
    public GyroStabilizerDecoder(String inputPath, int inputType) {
        this(inputPath, inputType, null);
    }

    /**
     * 构造一个GyroDecoder
     *
     * @param inputPath 输入源
     * @param inputType 输入方式
     * @param callback  陀螺仪加载和输入进度回调接口，可为null
     * @see ISegmentInputProgressCallback
     */
    public GyroStabilizerDecoder(String inputPath, int inputType, ISegmentInputProgressCallback callback) {
        sourcePath = inputPath;
        progressCallback = callback;
        ARObject arObject = ARObject.create(inputPath);
        // Metadata is parsed synchronously only off the main thread, so a main-thread caller may
        // continue with unparsed metadata.
        if (arObject != null && !arObject.hasExtraMetaData() && !isMainThread()) {
            arObject.syncParse();
        }
        // Reads as null, or not local and on the main thread: a remote source opened on the main
        // thread skips loading entirely.
        if (arObject == null || !arObject.isLocalFile() && isMainThread()) {
            Log.i(TAG, "no gyro data");
            return;
        }
        Log.i(TAG, "calculate all gyro data");
        long t1 = System.nanoTime();
        loadGyroData(arObject, inputType);
        parseTimeLapseData(arObject);
        long t2 = System.nanoTime();
        Log.i(TAG, "calculate all gyro data complete, cost " + (t2 - t1) * 1.0 / 1000000 + " ms");
        // Runs after loading, so it takes the defaultApply reported by the metadata and replaces
        // any applyForced value set during loading.
        this.applyForced = defaultApply;
    }

    private boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * The released flag makes repeated calls do nothing.
     */
    private void release() {
        if (released) {
            return;
        }
        released = true;
        if (stabilizer != null) {
            stabilizer.release();
            stabilizer = null;
        }
    }

    private void loadGyroData(ARObject arObject, int inputType) {
        gyroDataType = arObject.getVideoGyroDataType();
        // The first matching check in this order sets the type: camera-model checks, then the air
        // and nano data types, with 1 for anything else. The pano check precedes the 3D one; both
        // need an EVO camera.
        if (stabilizer == null) {
            int defaultType;
            if (MetaUtil.isVideoOfOne(sourcePath)) {
                defaultType = 0;
            } else if (MetaUtil.isWorkOfOne2(sourcePath)) {
                defaultType = 16;
            } else if (MetaUtil.isWorkOfEVOPano(sourcePath)) {
                defaultType = 9;
            } else if (MetaUtil.isWorkOfEVO3D(sourcePath)) {
                defaultType = 10;
            } else if (gyroDataType == PBGyroDataType.PBGyroDataType_air.getValue()) {
                defaultType = 2;
            } else if (gyroDataType == PBGyroDataType.PBGyroDataType_nano.getValue()) {
                defaultType = 1;
            } else {
                defaultType = 1;
            }
            stabilizer = new GyroStabilizer(defaultType, 6);
        }
        if (inputType == INPUT_TYPE_SEGMENT) {
            // Single-element arrays let the anonymous callback keep these values across chunks.
            int[] isFirst = new int[]{0};

            final int[] count = new int[]{0};
            arObject.syncParseVideoGyroData(new ARObject.ParseVideoGyroDataCallback() {
                @Override
                public boolean result(ByteString data, int offset, int length) {

                    List<GyroInfo> gyroInfoList = PBUtils.toGyroInfoList(data);
                    // Settings are read and the cache sized once, on the first chunk. hasGyroData
                    // depends on that chunk alone, so an empty first chunk makes every later chunk
                    // be skipped.
                    if (isFirst[0] == 0) {
                        stabilizer.setCacheSize(arObject.getVideoGyroCount());
                        stabilizer.setAccelFilterWin(150);
                        hasGyroData = gyroInfoList != null && !gyroInfoList.isEmpty();
                        defaultApply = arObject.isVideoGyroApply();
                        timeOffset = arObject.getVideoGyroTimeOffset();
                        gyroDataType = arObject.getVideoGyroDataType();

                        if (gyroInfoList == null || gyroInfoList.isEmpty()) {
                            applyForced = false;
                        }
                        isFirst[0] = 1;
                    }
                    if (hasGyroData && gyroInfoList != null && !gyroInfoList.isEmpty()) {
                        for (int i = 0; i < gyroInfoList.size(); i++) {
                            if (progressCallback != null && progressCallback.onInterruptInput()) {
                                return false;
                            }
                            count[0]++;
                            // Only every fourth sample overall is fed (counts 1, 5, 9, ...),
                            // because count runs across chunks instead of restarting per chunk.
                            if ((count[0] - 1) % 4 == 0) {
                                final GyroInfo gyroInfo = gyroInfoList.get(i);
                                inputGyroInfo(gyroInfo);
                            }
                        }
                    }
                    if (progressCallback != null) {
                        progressCallback.onProgressChanged(offset, length, ISegmentInputProgressCallback.PROGRESS_TYPE_LOAD_GYRO);
                    }
                    return true;
                }
            });
            // Called once after parsing ends, including after an interrupt.
            stabilizer.endGyroDataBlock();
        } else if (inputType == INPUT_TYPE_DEFAULT) {
            // Collects every chunk before feeding anything, so cache size and settings are in
            // place before the first sample goes in.
            final List<GyroInfo> gyroList = new ArrayList<>();
            arObject.syncParseVideoGyroData(new ARObject.ParseVideoGyroDataCallback() {
                @Override
                public boolean result(ByteString data, int offset, int length) {
                    List<GyroInfo> gyroInfoList = PBUtils.toGyroInfoList(data);
                    if (gyroInfoList != null && !gyroInfoList.isEmpty()) {
                        gyroList.addAll(gyroInfoList);
                    }
                    if (progressCallback != null) {
                        progressCallback.onProgressChanged(offset, length, ISegmentInputProgressCallback.PROGRESS_TYPE_LOAD_GYRO);
                        if (progressCallback.onInterruptInput()) {
                            return false;
                        }
                    }
                    return true;
                }
            });
            stabilizer.setCacheSize(arObject.getVideoGyroCount());
            hasGyroData = !gyroList.isEmpty();
            defaultApply = arObject.isVideoGyroApply();
            timeOffset = arObject.getVideoGyroTimeOffset();
            gyroDataType = arObject.getVideoGyroDataType();

            if (!hasGyroData || gyroList.isEmpty()) return;
            for (int i = 0; i < gyroList.size(); i++) {
                inputGyroInfo(gyroList.get(i));
                // Progress and interrupt checks run only at samples 0, 500, 1000, ..., so up to
                // 499 more samples are fed after an interrupt is requested.
                if (progressCallback != null && i % 500 == 0) {
                    progressCallback.onProgressChanged(i, gyroList.size(), ISegmentInputProgressCallback.PROGRESS_TYPE_INPUT_GYRO);
                    if (progressCallback.onInterruptInput()) {
                        return;
                    }
                }
            }
        }
    }

    private void parseTimeLapseData(ARObject arObject) {
        if (arObject.hasTimeLapseData()) {
            timeLapseList = PBUtils.toTimeLapseData(arObject.syncParseTimeLapseData());
        }
    }

    private long mapTimeLapsePts(long ptsUs) {
        if (timeLapseList == null || timeLapseList.isEmpty()) {
            return ptsUs;
        }
        // Shifts the frame time so the first time-lapse entry lines up with the gyro time offset.
        // Entries and timeOffset are in milliseconds, hence the factor 1000.
        long offsetMs = timeOffset - timeLapseList.get(0);
        ptsUs += offsetMs * 1000;
        // 输出帧间隔（毫秒）
        double outputInterval = 33.36666666666667;

        // Adding 0.1 before truncation rounds values just below a whole frame up: offset 0 and
        // ptsUs 100000 give 100 / 33.3667 = 2.997, so index 3.
        int index = (int) (ptsUs / 1000 / outputInterval + 0.1);

        // An out-of-range index returns the caller's input, with the offset shift undone.
        if (index < 0 || index >= timeLapseList.size()) {
            Log.e(TAG, "index error ! bigger than timeLapseList size");
            return ptsUs - offsetMs * 1000;
        }
        // The matched entry's time relative to timeOffset, converted back to microseconds.
        return (timeLapseList.get(index) - timeOffset) * 1000;
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    /**
     * Creates the ExposureFinder on the first request. Without exposure data it yields 0, so only
     * timeOffset and delay shift the time.
     */
    private long getExposureAdjustedPts(long ptsUs) {
        if (exposureFinder == null) {
            exposureFinder = new ExposureFinder(sourcePath);
        }
        long ptsMs = ptsUs / 1000;
        // Result in milliseconds: timeOffset 0, ptsUs 40000 and a shutter value of 10 give 0 + 40
        // + 3 - 5 = 38.
        return timeOffset + ptsMs + delay - exposureFinder.getShutterSpeed2(ptsMs) / 2;
    }

    /**
     * Repeats loadGyroData's type selection when no stabilizer exists.
     */
    private void inputGyroInfo(GyroInfo gyroInfo) {
        if (stabilizer == null) {
            int defaultType;
            if (MetaUtil.isVideoOfOne(sourcePath)) {
                defaultType = 0;
            } else if (MetaUtil.isWorkOfOne2(sourcePath)) {
                defaultType = 16;
            } else if (MetaUtil.isWorkOfEVOPano(sourcePath)) {
                defaultType = 9;
            } else if (MetaUtil.isWorkOfEVO3D(sourcePath)) {
                defaultType = 10;
            } else if (gyroDataType == PBGyroDataType.PBGyroDataType_air.getValue()) {
                defaultType = 2;
            } else if (gyroDataType == PBGyroDataType.PBGyroDataType_nano.getValue()) {
                defaultType = 1;
            } else {
                defaultType = 1;
            }
            stabilizer = new GyroStabilizer(defaultType, 6);
        }
        gravity[0] = (float) gyroInfo.getGravity_x();
        gravity[1] = (float) gyroInfo.getGravity_y();
        gravity[2] = (float) gyroInfo.getGravity_z();
        rotation[0] = (float) gyroInfo.getRotation_x();
        rotation[1] = (float) gyroInfo.getRotation_y();
        rotation[2] = (float) gyroInfo.getRotation_z();
        // For the air data type, the x and z axes of both vectors are negated before input.
        if (gyroDataType == PBGyroDataType.PBGyroDataType_air.getValue()) {
            gravity[0] = -gravity[0];
            gravity[2] = -gravity[2];
            rotation[0] = -rotation[0];
            rotation[2] = -rotation[2];
        }
        // Sample timestamps are divided by 1000, the same scaling getMatrix applies to the
        // adjusted frame time.
        double timestamp = gyroInfo.getTimestamp() * 1.0 / 1000;
        stabilizer.inputGyroData(gravity, rotation, timestamp);
    }

    private float[] getSmoothedMatrix(double timeMs) {
        // Fills the shared 3x3 rotationMatrix, then expands it into a newly allocated 4x4 array.
        stabilizer.getSmoothedMatrix(rotationMatrix, timeMs);
        float[] matrix = new float[16];
        toMatrix4x4(rotationMatrix, matrix);
        return matrix;
    }

    /**
     * 获得指定时刻的陀螺仪稳定矩阵
     *
     * @param ptsUs 指定时刻（微秒）
     * @return 陀螺仪矩阵
     */
    @Override
    public float[] getMatrix(long ptsUs, boolean isGetPreciseMatrix) {
        // Stabilization is on when the forced flag is set; it starts equal to the file's default flag.
        if (!applyForced) {
            return null;
        }

        if (!hasGyroData) {
            return null;
        }

        // The cache is keyed on the caller's raw time, before time-lapse mapping. A clone is
        // returned so callers cannot alter the cached copy.
        if (ptsUs == lastPts) {
            return lastMatrix.clone();
        }

        long mappedPts = mapTimeLapsePts(ptsUs);

        // The millisecond result is divided by 1000.0 to match the scale of the sample timestamps.
        final float[] matrix = getSmoothedMatrix(getExposureAdjustedPts(mappedPts) / 1000.0);
        if (matrix == null) {
            Log.w(TAG, "no matrix at ptsUs: " + mappedPts);
            return null;
        }
        lastPts = ptsUs;
        System.arraycopy(matrix, 0, lastMatrix, 0, matrix.length);
        return matrix;
    }

    /**
     * 文件是否被默认开启了陀螺仪数据
     *
     * @return 是否开启
     */
    @Override
    public boolean isDefaultApplyed() {
        return defaultApply;
    }

    /**
     * 强制是否开启或关闭防抖
     *
     * @param apply 是否开启
     */
    @Override
    public void forceApply(boolean apply) {
        Log.i(TAG, "forceApply: " + apply);
        // Without gyro data the request is ignored, so stabilization cannot be switched on for a
        // file with no samples.
        if (!hasGyroData) {
            Log.w(TAG, "no gyro data");
            return;
        }
        applyForced = apply;
    }

    private static void toMatrix4x4(double[] m3x3, float[] m4x4) {
        MatrixUtil.matrix3x3To4x4(m3x3, m4x4);
    }
}
