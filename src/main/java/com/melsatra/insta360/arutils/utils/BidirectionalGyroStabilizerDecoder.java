/*
 * Builds rotation smoothing for one video from its embedded gyroscope and accelerometer samples,
 * then answers per-frame queries against it. The constructor parses the file's metadata, and
 * loadGyroData feeds the samples into a GyroStabilizer in one of three ways chosen by
 * videoDataSourceType. When that feeding finishes, loadGyroData samples the smoothed quaternions
 * every 0.015 to build a FootageMotionFilterFIR. getMatrix, getQuaternion and getFootageQuaternion
 * each turn a frame pts in microseconds into a gyro timestamp through ptsUsToGyroTimestamp before
 * querying those filters. getMatrix and getQuaternion share lastPtsUs and each clears the other's
 * cache, so only the kind of result asked for last can be reused.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okio.ByteString;

public class BidirectionalGyroStabilizerDecoder implements IGyroStabilizerDecoder {

    private String videoPath;

    /**
     * Created in loadGyroData. It stays null when the constructor skips parsing or the chosen
     * source path never reaches construction, and release() sets it back to null.
     */
    private GyroStabilizer gyroStabilizer;
    /**
     * Built only at the end of loadGyroData; early returns there leave it null, and
     * getFootageQuaternion then returns null.
     */
    private FootageMotionFilterFIR footageFilter;

    /**
     * Created lazily by ptsUsToGyroTimestamp on its first call.
     */
    private ExposureFinder exposureEstimator;

    /**
     * Gates getMatrix and getQuaternion. It starts equal to defaultApplied, and forceApply changes
     * it only once gyro data has been loaded.
     */
    private boolean forceApplied;
    private boolean defaultApplied;
    /**
     * Read from metadata; initTimestamps may replace a zero value with the first sample's
     * timestamp. It is added to every converted pts.
     */
    private long timeOffsetMs;
    /**
     * Raw sample timestamps; loadGyroData divides both by 1000.0 to bound the footage filter's
     * sampling loop.
     */
    private long firstGyroTimestamp;
    private long lastGyroTimestamp;
    private boolean released;

    private ISegmentInputProgressCallback progressCallback;
    private int gyroDataType;

    /**
     * A single 3x3 buffer that getMatrixAt overwrites on every call.
     */
    private double[] matrixBuffer = new double[9];
    /**
     * Long.MAX_VALUE makes the first query at any ordinary pts miss the cache.
     */
    private long lastPtsUs = Long.MAX_VALUE;
    private float[] cachedMatrix = null;
    private double[] cachedQuaternion = null;
    /**
     * Added to every timestamp produced by ptsUsToGyroTimestamp.
     */
    protected int mGyroBiasTimeMs = 3;    // 陀螺仪时间偏差（毫秒）
    /**
     * Stays null unless the file carries time-lapse data; read only by timeLapsePtsFilter.
     */
    private List<Long> timeLapseList;

    /**
     * 标识是否已读取到陀螺仪数据
     */
    private boolean hasGyroData = false;

    /**
     * Uses source type 0, no high dynamic range and no progress callback.
     */
    public BidirectionalGyroStabilizerDecoder(String videoPath) {
        this(videoPath, 0, false);
    }

    public BidirectionalGyroStabilizerDecoder(String videoPath, int videoDataSourceType, boolean isHighDynamicRange) {
        this(videoPath, videoDataSourceType, isHighDynamicRange, null);
    }

    /**
     * Parsing and the synchronous gyro load happen only for local files or off the main thread.
     * Otherwise every flag stays false and every query returns null.
     */
    public BidirectionalGyroStabilizerDecoder(String videoPath, int videoDataSourceType, boolean isHighDynamicRange, ISegmentInputProgressCallback callback) {
        this.videoPath = videoPath;
        progressCallback = callback;
        ARObject arObject = ARObject.create(videoPath);
        if (arObject != null && (arObject.isLocalFile() || !isMainThread())) {
            if (!arObject.hasExtraMetaData()) {
                arObject.syncParse();
            }
            if (arObject.hasVideoGyroData()) {
                defaultApplied = arObject.isVideoGyroApply();
                forceApplied = defaultApplied;
                timeOffsetMs = arObject.getVideoGyroTimeOffset();
                gyroDataType = arObject.getVideoGyroDataType();
                Log.i("BiGyroStabilizerDecoder", "calculate all gyro data");
                long s = System.nanoTime();
                loadGyroData(arObject, videoDataSourceType, isHighDynamicRange);
                Log.i("BiGyroStabilizerDecoder", "calculate all gyro data complete, cost " + (System.nanoTime() - s) / 1e6 + " ms");
            } else {
                hasGyroData = false;
                Log.i("BiGyroStabilizerDecoder", "no gyro data");
            }
        }
    }

    protected long getFirstGyroTimestamp() {
        return firstGyroTimestamp;
    }

    /**
     * The released flag makes repeated calls do nothing; finalize is its only caller.
     */
    private void release() {
        if (released) {
            return;
        }
        released = true;
        if (gyroStabilizer != null) {
            gyroStabilizer.release();
            gyroStabilizer = null;
        }
    }

    /**
     * The caller must pass a non-empty list, because list.get(0) runs for every camera type. Each
     * caller checks this first.
     */
    private void initTimestamps(List<GyroInfo> list, String cameraType) {
        // ONE/EVO系列在没有时间偏移时，使用第一个陀螺仪数据的时间戳作为时间偏移
        if ("Insta360 ONE".equals(cameraType) || MetaUtil.isWorkOfOne2(this.videoPath)
                || "Insta360 EVO".equals(cameraType) || MetaUtil.isWorkOfEVO(this.videoPath)) {
            // Example: with timeOffsetMs 0 and a first sample at 5000, timeOffsetMs becomes 5000,
            // so pts 0 maps to 5000 plus the bias minus half the shutter value.
            if (timeOffsetMs == 0 && !list.isEmpty()) {
                timeOffsetMs = list.get(0).getTimestamp();
                Log.i("BiGyroStabilizerDecoder", "Camera type Insta360 ONE, use first gyro timestamp as time offset: " + timeOffsetMs);
            }
        }

        firstGyroTimestamp = list.get(0).getTimestamp();
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    @Override
    public float[] getMatrix(long ptsUs, boolean isGetPreciseMatrix) {
        if (!forceApplied) {
            return null;
        }

        if (!hasGyroData) {
            return null;
        }

        // The clone keeps callers from altering the cached copy.
        if (ptsUs == lastPtsUs && cachedMatrix != null) {
            return cachedMatrix.clone();
        }
        long ts = ptsUsToGyroTimestamp(ptsUs);
        // Dividing by 1000.0 matches the scale at which samples were fed, timestamp / 1e3.
        float[] matrix = getMatrixAt(ts / 1000.0);
        if (matrix == null) {
            Log.w("BiGyroStabilizerDecoder", "no matrix at ptsUs: " + ptsUs);
            return null;
        }
        lastPtsUs = ptsUs;
        // The shared lastPtsUs now describes a matrix, so a stale quaternion for another pts must
        // not be served.
        cachedQuaternion = null;

        if (cachedMatrix == null) {
            cachedMatrix = new float[16];
        }
        // The cache receives a copy; the caller gets the freshly built array.
        System.arraycopy(matrix, 0, cachedMatrix, 0, matrix.length);
        return matrix;
    }

    /**
     * Fills cachedQuaternion in place and returns a clone. A cache hit needs the previous call to
     * be getQuaternion at the same pts, because getMatrix nulls cachedQuaternion.
     */
    public double[] getQuaternion(long ptsUs, boolean isGetPreciseMatrix) {
        if (!forceApplied) {
            return null;
        }
        if (!hasGyroData) {
            return null;
        }
        if (ptsUs == lastPtsUs && cachedQuaternion != null) {
            return cachedQuaternion.clone();
        }
        if (cachedQuaternion == null) {
            cachedQuaternion = new double[4];
        }
        long ts = ptsUsToGyroTimestamp(ptsUs);
        gyroStabilizer.getSmoothedQuaternion(cachedQuaternion, ts / 1000.0);
        lastPtsUs = ptsUs;
        cachedMatrix = null;
        return cachedQuaternion.clone();
    }

    /**
     * Unlike the other queries, it skips forceApplied and the cache and allocates a new array on
     * each call.
     */
    public double[] getFootageQuaternion(long ptsUs) {
        if (footageFilter == null) {
            return null;
        }
        double[] quaternion = new double[4];
        long ts = ptsUsToGyroTimestamp(ptsUs);
        footageFilter.getSmoothedRotation(quaternion, ts / 1000.0);
        return quaternion;
    }

    @Override
    public boolean isDefaultApplyed() {
        return defaultApplied;
    }

    @Override
    public void forceApply(boolean enable) {
        Log.i("BiGyroStabilizerDecoder", "forceApply: " + enable);
        // If no data was loaded, forceApplied keeps its value, and getMatrix still returns null
        // through the hasGyroData check.
        if (!hasGyroData) {
            //We should donot apply gyro
            Log.w("BiGyroStabilizerDecoder", "no gyro data");
            return;
        }
        forceApplied = enable;
    }

    private boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * The local gyroDataType is the algorithm type chosen here. It shadows the field
     * this.gyroDataType, which holds the type read from metadata. File-family checks win;
     * otherwise the metadata type decides.
     */
    private void loadGyroData(final ARObject arObject, int videoDataSourceType, boolean isHighDynamicRange) {
        int gyroDataType;
        if (MetaUtil.isVideoOfOne(videoPath)) {
            gyroDataType = 0;
        } else if (MetaUtil.isWorkOfOne2(videoPath)) {
            gyroDataType = 16;
        } else if (MetaUtil.isWorkOfEVOPano(videoPath)) {
            gyroDataType = 9;
        } else if (MetaUtil.isWorkOfEVO3D(videoPath)) {
            gyroDataType = 10;
        } else {
            if (this.gyroDataType == PBGyroDataType.PBGyroDataType_air.getValue()) {
                gyroDataType = 2;
            } else {
                if (this.gyroDataType == PBGyroDataType.PBGyroDataType_nano.getValue()) {
                    gyroDataType = 1;
                } else {
                    gyroDataType = 1;
                }
            }
        }
        Log.i("BiGyroStabilizerDecoder", "gyro data type: " + gyroDataType);
        // Cleared for 100 fps videos of those families. Path 1 passes it to inputGyroDataBatch,
        // and path 0 uses it for the backward pass and progress scaling.
        boolean biDirection = true;
        if (MetaUtil.isWorkOfOne2(videoPath) || MetaUtil.isWorkOfEVO(videoPath)) {
            if (MetaUtil.is100fpsVideo(videoPath)) {
                biDirection = false;
            }
        }

        // Path 2 streams chunks and keeps every fourth sample across chunk boundaries. Example:
        // with chunks of 3 and 3, indexCnt runs 1 to 6, and it keeps the first sample of chunk one
        // and the second of chunk two.
        if (videoDataSourceType == 2) {
            gyroStabilizer = new GyroStabilizer(gyroDataType, 6);
            // One-element arrays let the anonymous callback update counters that outlive a single
            // call.
            final int[] cnt = {0};
            final int[] indexCnt = {0};
            arObject.syncParseVideoGyroData(new ARObject.ParseVideoGyroDataCallback() {
                @Override
                public boolean result(ByteString data, int index, int count) {
                    List<GyroInfo> list = PBUtils.toGyroInfoList(data);
                    // cnt grows by each chunk's size, so this setup runs again on later chunks
                    // while every earlier chunk was empty.
                    if (cnt[0] == 0) {
                        gyroStabilizer.setCacheSize(arObject.getVideoGyroCount());
                        gyroStabilizer.setAccelFilterWin(150);
                        hasGyroData = list != null && !list.isEmpty();
                        //初始化时间戳
                        if (hasGyroData) {
                            initTimestamps(list, arObject.getCameraType());
                        }
                    }
                    if (!hasGyroData || list == null || list.isEmpty()) {
                        Log.e("BiGyroStabilizerDecoder", "no gyro data");
                        // The return is true, as on the normal path; only an interrupt returns
                        // false.
                        return true;
                    }
                    double[] accel = new double[3];
                    double[] gyro = new double[3];
                    for (int i = 0; i < list.size(); i++) {
                        if (progressCallback != null) {
                            // The interrupt is checked for every sample, before the every-fourth
                            // filter.
                            if (progressCallback.onInterruptInput()) {
                                return false;
                            }
                        }
                        indexCnt[0]++;
                        if ((indexCnt[0] - 1) % 4 != 0) {
                            continue;
                        }
                        GyroInfo gyroInfo = list.get(i);
                        accel[0] = gyroInfo.getGravity_x();
                        accel[1] = gyroInfo.getGravity_y();
                        accel[2] = gyroInfo.getGravity_z();
                        gyro[0] = gyroInfo.getRotation_x();
                        gyro[1] = gyroInfo.getRotation_y();
                        gyro[2] = gyroInfo.getRotation_z();
                        double ts = gyroInfo.getTimestamp() / 1e3;
                        gyroStabilizer.inputGyroDataBlock(accel, gyro, ts, false);
                    }
                    lastGyroTimestamp = list.get(list.size() - 1).getTimestamp();
                    cnt[0] += list.size();
                    if (progressCallback != null) {
                        progressCallback.onProgressChanged(index, count, 0);
                    }
                    return true;
                }
            });
            // Runs after all chunks, including after an interrupt.
            gyroStabilizer.endGyroDataBlock();
        } else if (videoDataSourceType == 1) {
            // Path 1 collects samples into an array sized by getVideoGyroCount and hands them over
            // as one batch.
            gyroStabilizer = new GyroStabilizer(gyroDataType, 8);
            final int[] cnt = {0};
            hasGyroData = false;
            final GyroStabilizer.GyroData[][] dataHolder = new GyroStabilizer.GyroData[1][];
            arObject.syncParseVideoGyroData(new ARObject.ParseVideoGyroDataCallback() {
                @Override
                public boolean result(ByteString data, int index, int count) {
                    List<GyroInfo> list = PBUtils.toGyroInfoList(data);
                    if (cnt[0] == 0) {
                        gyroStabilizer.setCacheSize(arObject.getVideoGyroCount());
                        gyroStabilizer.setAccelFilterWin(150);
                        dataHolder[0] = new GyroStabilizer.GyroData[arObject.getVideoGyroCount()];
                        hasGyroData = list != null && !list.isEmpty();
                        //初始化时间戳
                        if (hasGyroData) {
                            initTimestamps(list, arObject.getCameraType());
                        }
                    }

                    if (list != null && !list.isEmpty()) {
                        GyroStabilizer.GyroData[] dataSet = dataHolder[0];
                        for (GyroInfo gyroInfo : list) {
                            GyroStabilizer.GyroData gyroData = new GyroStabilizer.GyroData();
                            gyroData.setAccel(new double[]{gyroInfo.getGravity_x(), gyroInfo.getGravity_y(), gyroInfo.getGravity_z()});
                            gyroData.setGyro(new double[]{gyroInfo.getRotation_x(), gyroInfo.getRotation_y(), gyroInfo.getRotation_z()});
                            gyroData.setTimestamp(gyroInfo.getTimestamp() / 1e3);
                            // Samples beyond the declared count are dropped.
                            if (cnt[0] >= dataSet.length) {
                                break;
                            }
                            dataSet[cnt[0]] = gyroData;
                            cnt[0]++;
                        }

                        lastGyroTimestamp = list.get(list.size() - 1).getTimestamp();
                    }

                    if (progressCallback != null) {
                        progressCallback.onProgressChanged(index, count, 0);
                        if (progressCallback.onInterruptInput()) {
                            return false;
                        }
                    }
                    return true;
                }
            });
            // This return skips the time-lapse parse and the footage filter, leaving footageFilter
            // null.
            if (dataHolder[0] == null || dataHolder[0].length < 1 || cnt[0] < 1) {
                return;
            }
            // Trims unused slots. Example: declared 1000 but 998 received gives a copy of length
            // 998.
            GyroStabilizer.GyroData[] filled = cnt[0] < dataHolder[0].length ? Arrays.copyOf(dataHolder[0], cnt[0]) : dataHolder[0];
            gyroStabilizer.inputGyroDataBatch(filled, biDirection);
        } else if (videoDataSourceType == 0) {
            Log.d("BiGyroStabilizerDecoder", "start load gyro ");
            // Path 0 gathers every chunk first, then makes a forward pass and an optional backward
            // pass over all samples.
            List<GyroInfo> samples = new ArrayList<>();
            arObject.syncParseVideoGyroData(new ARObject.ParseVideoGyroDataCallback() {
                @Override
                public boolean result(ByteString data, int index, int count) {
                    List<GyroInfo> list = PBUtils.toGyroInfoList(data);
                    if (list != null && !list.isEmpty()) {
                        samples.addAll(list);
                    }
                    if (progressCallback != null) {
                        if (progressCallback.onInterruptInput()) {
                            return false;
                        }
                    }
                    return true;
                }
            });
            // Returning here also leaves footageFilter null.
            if (samples.isEmpty()) {
                Log.e("BiGyroStabilizerDecoder", "no gyro data");
                hasGyroData = false;
                return;
            }
            //初始化时间戳
            initTimestamps(samples, arObject.getCameraType());

            int count = samples.size();
            hasGyroData = true;
            gyroStabilizer = new GyroStabilizer(gyroDataType, 6);
            gyroStabilizer.setCacheSize(count);

            double[] accel = new double[3];
            double[] gyro = new double[3];
            Log.d("BiGyroStabilizerDecoder", "start input gyro");
            double lastTs = 0;
            for (int i = 0; i < count; i++) {
                GyroInfo gyroInfo = samples.get(i);
                accel[0] = gyroInfo.getGravity_x();
                accel[1] = gyroInfo.getGravity_y();
                accel[2] = gyroInfo.getGravity_z();
                gyro[0] = gyroInfo.getRotation_x();
                gyro[1] = gyroInfo.getRotation_y();
                gyro[2] = gyroInfo.getRotation_z();
                // For air data, the x and z axes of both accel and gyro are negated, on both
                // passes.
                if (this.gyroDataType == PBGyroDataType.PBGyroDataType_air.getValue()) {
                    accel[0] = -accel[0];
                    accel[2] = -accel[2];
                    gyro[0] = -gyro[0];
                    gyro[2] = -gyro[2];
                }
                lastTs = gyroInfo.getTimestamp() / 1e3;
                gyroStabilizer.inputGyroData(accel, gyro, lastTs);
                if (progressCallback != null) {
                    // Reports every 500 samples. With biDirection, the forward pass reports half
                    // its index: at i=1000 of 2000 it reports 500.
                    if (i % 500 == 0) {
                        progressCallback.onProgressChanged(
                                biDirection ? i / 2 : i,
                                count,
                                1);
                        if (progressCallback.onInterruptInput()) {
                            // An interrupt returns from loadGyroData, skipping the backward pass
                            // and the footage filter.
                            return;
                        }
                    }
                }
            }

            lastGyroTimestamp = samples.get(samples.size() - 1).getTimestamp();
            Log.d("BiGyroStabilizerDecoder", "start input reverse gyro");
            if (biDirection) {
                for (int i = count - 1; i >= 0; i--) {
                    GyroInfo gyroInfo = samples.get(i);
                    accel[0] = gyroInfo.getGravity_x();
                    accel[1] = gyroInfo.getGravity_y();
                    accel[2] = gyroInfo.getGravity_z();
                    gyro[0] = gyroInfo.getRotation_x();
                    gyro[1] = gyroInfo.getRotation_y();
                    gyro[2] = gyroInfo.getRotation_z();
                    if (this.gyroDataType == PBGyroDataType.PBGyroDataType_air.getValue()) {
                        accel[0] = -accel[0];
                        accel[2] = -accel[2];
                        gyro[0] = -gyro[0];
                        gyro[2] = -gyro[2];
                    }
                    lastTs = gyroInfo.getTimestamp() / 1e3;
                    gyroStabilizer.inputGyroDataBackward(accel, gyro, lastTs);
                    if (progressCallback != null) {
                        if (i % 500 == 0) {
                            // Continues the scale of the forward pass: with count 2000, i=1500
                            // reports 1250 and i=0 reports 2000.
                            progressCallback.onProgressChanged(
                                    count - (i / 2),
                                    count,
                                    1);
                            if (progressCallback.onInterruptInput()) {
                                return;
                            }
                        }
                    }
                }
            }
            Log.d("BiGyroStabilizerDecoder", "start input gyro finish");
        } else {
            Log.e("BiGyroStabilizerDecoder", "input type is unSupport");
        }

        // 读取延时摄影的时间戳信息（如果有）
        parseTimeLapseData(arObject);

        // Type 10 selects constructor argument 1 and footage type 4. Other types use the default
        // constructor, with type 5 for high dynamic range and 1 otherwise.
        if (gyroDataType == 10) {
            footageFilter = new FootageMotionFilterFIR(1);
        } else {
            footageFilter = new FootageMotionFilterFIR();
        }
        footageFilter.setMinTimeStep(0.015);
        if (gyroDataType == 10) {
            footageFilter.setFootageType(4);
        } else {
            if (isHighDynamicRange) {
                footageFilter.setFootageType(5);
            } else {
                footageFilter.setFootageType(1);
            }
        }
        double[] quaternion = new double[4];
        // The division is in floating point: a timestamp of 12345 gives 12.345.
        // Sampling then steps by 0.015, the same value passed to setMinTimeStep.
        double gyroTimeEnd = lastGyroTimestamp / 1000.0;
        // Example: first 0 and last 1000 give sample times 0, 0.015 and so on below 1.0, about 67
        // feeds. If last is not greater than first, nothing is fed but commit still runs.
        for (double timestamp = firstGyroTimestamp / 1000.0; timestamp < gyroTimeEnd; timestamp += 0.015) {
            gyroStabilizer.getSmoothedQuaternion(quaternion, timestamp);
            footageFilter.feed(quaternion, timestamp);
        }
        footageFilter.commit();
    }

    /**
     * Fills the shared 3x3 buffer, then expands it into a new 16-float array.
     */
    private float[] getMatrixAt(double timestampMs) {
        gyroStabilizer.getSmoothedMatrix(matrixBuffer, timestampMs);
        float[] matrix = new float[16];
        convertMatrix(matrixBuffer, matrix);
        return matrix;
    }

    private void parseTimeLapseData(ARObject arObject) {
        if (arObject.hasTimeLapseData()) {
            timeLapseList = PBUtils.toTimeLapseData(arObject.syncParseTimeLapseData());
        }
    }

    /**
     * 将视频帧的pts转换为陀螺仪数据的时间戳
     *
     * @param pts 视频帧的pts，单位是us
     * @return 返回陀螺仪数据的时间戳，单位是ms
     */
    protected long ptsUsToGyroTimestamp(long pts) {
        // Built on the first conversion for this videoPath and reused for every later one.
        if (exposureEstimator == null) {
            // 判空
            exposureEstimator = new ExposureFinder(videoPath);
        }
        pts /= 1000;
        // Example: pts 2,000,000 us becomes 2000 ms; with offset 100, bias 3 and shutter value 10,
        // the result is 2000+100+3-5=2098. The halving is integer division.
        return pts + timeOffsetMs + mGyroBiasTimeMs - exposureEstimator.getShutterSpeed2(pts) / 2L;
    }

    /**
     * Maps a pts in microseconds to the recorded time-lapse timestamp of the matching frame index,
     * and returns pts unchanged when there is no list.
     */
    protected long timeLapsePtsFilter(long pts) {
        if (timeLapseList == null || timeLapseList.isEmpty()) {
            return pts;
        }
        // 将pts转为gyro timestamp
        pts += (timeOffsetMs - timeLapseList.get(0)) * 1000;
        // Example: with timeOffsetMs equal to the first entry, pts 1,000,000 gives
        // 1000/33.36666666666667 = 29.97, plus 0.1 = 30.07, so index 30.
        int index = (int) (pts / 1000L / 33.36666666666667 + 0.1);
        if (index >= 0 && index < timeLapseList.size()) {
            // 再将gyro timestamp的转为视频帧pts
            return (timeLapseList.get(index) - timeOffsetMs) * 1000;
        }
        Log.e("BiGyroStabilizerDecoder", "index error ! bigger than timeLapseList size");
        // Out of range, the shift is undone, so the original pts is returned.
        return pts - (timeOffsetMs - timeLapseList.get(0)) * 1000;
    }

    protected long getTimeOffsetMs() {
        return timeOffsetMs;
    }

    protected int getGyroBiasTimeMs() {
        return mGyroBiasTimeMs;
    }

    private void convertMatrix(double[] mat33, float[] fmat44) {
        MatrixUtil.matrix3x3To4x4(mat33, fmat44);
    }
}
