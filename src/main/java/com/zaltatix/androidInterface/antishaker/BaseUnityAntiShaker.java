/*
 * Reads a video's gyro samples once, at construction, and turns them into orientation data for
 * frame timestamps. The constructor parses the file through ARObject and calls
 * calculateAllGyroData. That method feeds the samples into a GyroStabilizer, then samples its
 * smoothed quaternions every timeStep seconds into a FootageMotionFilterFIR. Later calls convert a
 * frame pts in microseconds to gyro time in milliseconds through ptsUsToGyroTimestamp, then query
 * either the stabilizer (getQuaternion) or the filter (getFootageQuaternion). timeLapsePtsFilter
 * maps pts through the file's time-lapse table when one exists, and release frees the stabilizer.
 */
package com.zaltatix.androidInterface.antishaker;

import android.os.Looper;
import android.util.Log;

import com.melsatra.algorithm.FootageMotionFilterFIR;
import com.melsatra.algorithm.GyroStabilizer;
import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.extradata.protobuf.GyroInfo;
import com.melsatra.extradata.protobuf.PBGyroDataType;
import com.melsatra.extradata.protobuf.PBUtils;
import com.melsatra.insta360.arutils.utils.MetaUtil;

import java.util.ArrayList;
import java.util.List;

import okio.ByteString;

public class BaseUnityAntiShaker {
    private static final String TAG = "BaseUnityAntiShaker";

    /**
     * Gyro time in ms that pts 0 maps to. It is read from the file, and for some camera types it
     * is replaced by the first sample's timestamp when the file gives 0.
     */
    long mTimeOffsetMs;

    /**
     * Timestamp in ms of the first gyro sample, where the filter's sampling range starts.
     */
    long mFirstGyroTimestamp;

    private UnityExposureFinder mExposureFinder;

    /**
     * Raw data type from the file. It is compared with the air type to pick the stabilizer data
     * type and, on the buffered path, to negate axes.
     */
    private int mGyroDataType;

    /**
     * pts of the last computed getQuaternion result. Starting at Long.MAX_VALUE makes the first
     * request compute.
     */
    private long mPreviousRequestPtsUs = Long.MAX_VALUE;
    private GyroStabilizer mStabilizer;
    private double[] mQuaternionArrays = null;

    private FootageMotionFilterFIR mFilter;


    int mGyroBiasTimeMs = 3; // 陀螺仪时间戳数据校正 于exposureMs 旋转中心补偿值

    /**
     * Timestamp in ms of the last parsed sample, where the filter's sampling range ends.
     */
    private long mLastGyroTimeStamp;

    /**
     * Decides whether getQuaternion returns data. It starts from the file's applied flag.
     */
    private boolean mApply;

    private boolean mHasGyroData = false;

    private ARObject arObject;

    private String mUrl;

    /**
     * Frame times in ms from the file's time-lapse data, or null when the file has none.
     */
    private List<Long> mTimeLapseList;

    /**
     * All gyro work runs here, so construction costs the parse plus the filtering time logged
     * below. When ARObject.create returns null or the file has no video gyro data, nothing is
     * computed. mApply then stays false and mFilter null, so both quaternion getters return null.
     */
    BaseUnityAntiShaker(String mUrl) {
        this.mUrl = mUrl;
        arObject = ARObject.create(mUrl);

        if (null != arObject) {
            arObject.startSequenctialRead();
            if (arObject.isFreshFile()) {
                arObject.syncParse();
            }
            arObject.stopSequenctialRead();

            // 从 ARObject 获取陀螺仪数据并计算四元数
            // get video gyro data and calculate quaternion
            if (arObject.hasVideoGyroData()) {
                mApply = arObject.isVideoGyroApply();
                mTimeOffsetMs = arObject.getVideoGyroTimeOffset();
                mGyroDataType = arObject.getVideoGyroDataType();


                boolean isBulletTime = (arObject.getSubMediaType() == ExtraMetadata.SubMediaType.VIDEO_BULLETTIME.getValue());
                Log.i(TAG, "calculate all gyro data");

                long tsStart = System.nanoTime();
                // Type 1 selects the block-streaming path, and a time step of 0 selects the
                // default 0.015 s.
                calculateAllGyroData(arObject, 1, isBulletTime, 0);
                long tsEnd = System.nanoTime();
                Log.i(TAG, "calculate all gyro data complete, cost " + ((double)(tsEnd - tsStart) / 1E6) + " ms");
            } else {
                mHasGyroData = false;
                Log.i(TAG, "no gyro data");
            }
        }
    }


    /**
     * Only the stabilizer is dropped; mFilter stays, so getFootageQuaternion still answers.
     * getQuaternion needs mStabilizer, so it must not run after this while gyro is applied.
     */
    public void release() {
        if (mStabilizer != null) {
            mStabilizer.release();
            mStabilizer = null;
        }
    }

    /**
     * Callers pass only a non-empty list, because the first sample is read unconditionally at the
     * end.
     */
    private void initTimeOffset(List<GyroInfo> gyroInfoList, String cameraType) {
        boolean use_first_timestamp_as_offset = "Insta360 ONE".equals(cameraType)
                || MetaUtil.isWorkOfOne2(mUrl)
                || "Insta360 EVO".equals(cameraType)
                || MetaUtil.isWorkOfEVO(mUrl);
        // The offset is overwritten only when the file gave 0, so a stored offset wins.
        if (use_first_timestamp_as_offset && mTimeOffsetMs == 0 && !gyroInfoList.isEmpty()) {
            mTimeOffsetMs = gyroInfoList.get(0).getTimestamp();
            Log.i(TAG, "Camera type Insta360 ONE, use first gyro timestamp as time offset: " + mTimeOffsetMs);
        }
        mFirstGyroTimestamp = gyroInfoList.get(0).getTimestamp();
    }

    /**
     * Returns null unless application is forced on; it starts on when the file marks gyro as
     * applied. The returned array is shared and overwritten by the next call with another pts;
     * callers must copy it to keep it.
     */
    double[] getQuaternion(long ptsUs) {
        if (!mApply) {
            return null;
        }
        if (!mHasGyroData) {
            return null;
        }
        // A repeated pts returns the cached array without asking the stabilizer again.
        if (ptsUs == mPreviousRequestPtsUs && mQuaternionArrays != null) {
            return mQuaternionArrays;
        }
        if (mQuaternionArrays == null) {
            mQuaternionArrays = new double[4];
        }
        // ptsUsToGyroTimestamp gives ms. Dividing by 1000.0 gives seconds, the unit of the
        // stabilizer's input timestamps.
        double ts = ptsUsToGyroTimestamp(ptsUs) / 1000.0;

        mStabilizer.getSmoothedQuaternion(mQuaternionArrays, ts);

        mPreviousRequestPtsUs = ptsUs;

        return mQuaternionArrays;
    }

    /**
     * Unlike getQuaternion, this ignores mApply and mHasGyroData and returns a fresh array on each
     * call. It returns null only when no filter was built.
     */
    double[] getFootageQuaternion(long ptsUs) {
        if (mFilter == null) return null;
        double[] result = new double[4];
        double ts = ptsUsToGyroTimestamp(ptsUs) / 1000.0;
        mFilter.getSmoothedRotation(result, ts);
        return result;
    }



    // Force Apply Gyro Data
    public void forceApply(boolean apply) {
        Log.i(TAG, "forceApply: " + apply);
        // Without gyro data the request is ignored, so mApply keeps its value.
        if (!mHasGyroData) {
            Log.w(TAG, "no gyro data");
            return;
        }
        mApply = apply;
    }

    private boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }

    /**
     * Builds mStabilizer along one of two input paths chosen by type, then builds mFilter from the
     * stabilizer's output. Type 1 streams blocks and keeps every fourth sample. Type 0 collects
     * all samples and feeds them forward, then backward. Any other type only logs before the
     * filter stage.
     */
    private void calculateAllGyroData(ARObject arObject, int type, boolean isBulletTime, double timeStepInput) {
        int dataType = 0;

        // The first matching check wins, so a file kind detected by MetaUtil takes precedence over
        // the stored air data type.
        if (MetaUtil.isVideoOfOne(mUrl)) {
            dataType = 0;
        } else if (MetaUtil.isWorkOfOne2(mUrl)) {
            dataType = 16;
        } else if (MetaUtil.isWorkOfEVOPano(mUrl)) {
            dataType = 9;
        } else if (MetaUtil.isWorkOfEVO3D(mUrl)) {
            dataType = 10;
        } else if (mGyroDataType == PBGyroDataType.PBGyroDataType_air.getValue()) {
            dataType = 2;
        } else {
            dataType = 1;
        }

        Log.i(TAG, "gyro data type: " + dataType);

        // Only the buffered type 0 path reads this flag. It turns off the backward pass for 100
        // fps videos matched by isWorkOfOne2 or isWorkOfEVO.
        boolean synReverse = !((MetaUtil.isWorkOfOne2(mUrl) || MetaUtil.isWorkOfEVO(mUrl)) && MetaUtil.is100fpsVideo(mUrl));

        if (type == 1) {
            mStabilizer = new GyroStabilizer(dataType, 6);
            // One-element arrays let the anonymous callback keep counters across blocks. gyroIndex
            // counts samples seen, to detect the first block. dataIndex numbers samples globally
            // for the decimation.
            final int[] gyroIndex = {0};
            final int[] dataIndex = {0};
            arObject.syncParseVideoGyroData(new ARObject.ParseVideoGyroDataCallback() {
                @Override
                public boolean result(ByteString data, int current, int length) {
                    List<GyroInfo> gyroInfoList = PBUtils.toGyroInfoList(data);
                    // Setup runs on the first block only, with the cache sized from the file's
                    // total sample count. mHasGyroData is decided here, so an empty first block
                    // makes every later block skip as well.
                    if (gyroIndex[0] == 0) {
                        mStabilizer.setCacheSize(arObject.getVideoGyroCount());
                        mStabilizer.setAccelFilterWin(150);
                        mHasGyroData = gyroInfoList != null && !gyroInfoList.isEmpty();
                        if (mHasGyroData) {
                            initTimeOffset(gyroInfoList, arObject.getCameraType());
                        }
                    }

                    if (!mHasGyroData || gyroInfoList == null || gyroInfoList.isEmpty()) {
                        Log.e(TAG, "no gyro data");
                        return true;
                    }
                    double[] accelBuffer = new double[3];
                    double[] gyroBuffer = new double[3];
                    for (int i = 0; i < gyroInfoList.size(); i++) {
                        // only every fourth sample is fed to the stabilizer
                        dataIndex[0]++;
                        // Counting continues across blocks. With blocks of 6, global samples 0 and
                        // 4 come from the first block, and sample 8 is the third of the second
                        // block.
                        if ((dataIndex[0] - 1) % 4 != 0) {
                            continue;
                        }
                        GyroInfo gyroInfo = gyroInfoList.get(i);
                        accelBuffer[0] = gyroInfo.getGravity_x();
                        accelBuffer[1] = gyroInfo.getGravity_y();
                        accelBuffer[2] = gyroInfo.getGravity_z();
                        gyroBuffer[0] = gyroInfo.getRotation_x();
                        gyroBuffer[1] = gyroInfo.getRotation_y();
                        gyroBuffer[2] = gyroInfo.getRotation_z();
                        double timestamp = gyroInfo.getTimestamp() / 1000.0;

                        // Samples go in as parsed, with no axis negation for air data, and their
                        // timestamps are converted from ms to seconds.
                        mStabilizer.inputGyroDataBlock(accelBuffer, gyroBuffer, timestamp, false);
                    }
                    // Updated per block, so it ends as the last sample of the last non-empty
                    // block, whether or not that sample passed the decimation.
                    mLastGyroTimeStamp = gyroInfoList.get(gyroInfoList.size() - 1).getTimestamp();
                    gyroIndex[0] += gyroInfoList.size();

                    return true;
                }
            });

            // Called once, after syncParseVideoGyroData returns, to close the block input.
            mStabilizer.endGyroDataBlock();
        } else if (type == 0) {
            Log.d(TAG, "start load gyro ");
            List<GyroInfo> gyroInfoList = new ArrayList<>();

            arObject.syncParseVideoGyroData(new ARObject.ParseVideoGyroDataCallback() {
                @Override
                public boolean result(ByteString data, int current, int length) {
                    List<GyroInfo> blockGyroInfoList = PBUtils.toGyroInfoList(data);
                    if (blockGyroInfoList != null && !blockGyroInfoList.isEmpty()) {
                        gyroInfoList.addAll(blockGyroInfoList);
                    }
                    return true;
                }
            });

            // This path returns early when there is no data, so mFilter stays null. The streaming
            // path instead goes on with zero timestamps.
            if (gyroInfoList.isEmpty()) {
                Log.e(TAG, "no gyro data");
                mHasGyroData = false;
                return;
            }

            initTimeOffset(gyroInfoList, arObject.getCameraType());

            int size = gyroInfoList.size();
            mHasGyroData = true;

            mStabilizer = new GyroStabilizer(dataType, 6);
            // The cache is sized to the exact sample count.
            mStabilizer.setCacheSize(size);

            double[] accelBuffer = new double[3];
            double[] gyroBuffer = new double[3];
            double timestamp = 0;
            Log.d(TAG, "start input gyro");
            for (int i = 0; i < size; i++) {
                GyroInfo gyroInfo = gyroInfoList.get(i);
                accelBuffer[0] = gyroInfo.getGravity_x();
                accelBuffer[1] = gyroInfo.getGravity_y();
                accelBuffer[2] = gyroInfo.getGravity_z();
                gyroBuffer[0] = gyroInfo.getRotation_x();
                gyroBuffer[1] = gyroInfo.getRotation_y();
                gyroBuffer[2] = gyroInfo.getRotation_z();
                // Air-type data has its x and z axes negated on both passes.
                if (mGyroDataType == PBGyroDataType.PBGyroDataType_air.getValue()) {
                    accelBuffer[0] = -accelBuffer[0];
                    accelBuffer[2] = -accelBuffer[2];
                    gyroBuffer[0] = -gyroBuffer[0];
                    gyroBuffer[2] = -gyroBuffer[2];
                }
                timestamp = gyroInfo.getTimestamp() / 1000.0;
                mStabilizer.inputGyroData(accelBuffer, gyroBuffer, timestamp);
            }
            mLastGyroTimeStamp = gyroInfoList.get(gyroInfoList.size() - 1).getTimestamp();
            Log.d(TAG, "start input reverse gyro");
            // 反向再输入一遍，One2/EVO 的 100fps 视频不需要
            if (synReverse) {
                for (int i = size - 1; i >= 0; i--) {
                    GyroInfo gyroInfo = gyroInfoList.get(i);
                    accelBuffer[0] = gyroInfo.getGravity_x();
                    accelBuffer[1] = gyroInfo.getGravity_y();
                    accelBuffer[2] = gyroInfo.getGravity_z();
                    gyroBuffer[0] = gyroInfo.getRotation_x();
                    gyroBuffer[1] = gyroInfo.getRotation_y();
                    gyroBuffer[2] = gyroInfo.getRotation_z();
                    if (mGyroDataType == PBGyroDataType.PBGyroDataType_air.getValue()) {
                        accelBuffer[0] = -accelBuffer[0];
                        accelBuffer[2] = -accelBuffer[2];
                        gyroBuffer[0] = -gyroBuffer[0];
                        gyroBuffer[2] = -gyroBuffer[2];
                    }
                    timestamp = gyroInfo.getTimestamp() / 1000.0;

                    mStabilizer.inputGyroDataBackward(accelBuffer, gyroBuffer, timestamp);
                }
            }
            Log.d(TAG, "start input gyro finish");
        } else {
            Log.e(TAG, "input type is unSupport");
        }
        // Both paths reach this unless they returned early. In the streaming path without gyro
        // data both timestamps are 0, so the sampling loop below runs zero times and the filter is
        // committed empty.
        calculateTimeLapseData(arObject);
        mFilter = new FootageMotionFilterFIR();
        double timeStep = 0.015;
        if (timeStepInput != 0) {
            timeStep = timeStepInput;
        }
        Log.i("ldh timStep:",timeStep+"");
        mFilter.setMinTimeStep(timeStep);
        // The 3D check comes before bullet time, so a 3D bullet-time file gets footage type 2.
        if (MetaUtil.isWorkOfEVO3D(mUrl)) {
            Log.i("ldh is3d:","true");
            mFilter.setFootageType(2);
        } else {
            if (isBulletTime) {
                Log.i("ldh isBulletTime:","true");
                mFilter.setFootageType(5);
            } else {
                Log.i("ldh isBulletTime:","false");
                mFilter.setFootageType(1);
            }
        }
        double[] quaternion = new double[4];
        // The end keeps its fraction (12345 ms gives 12.345 s); the start's long division
        // truncates before the conversion.
        double end = mLastGyroTimeStamp / 1000.0;
        double start = (double)(mFirstGyroTimestamp   /1000);
        // Feeds the filter one stabilizer sample every timeStep seconds across the gyro range. A
        // range of 1000 ms to 11000 ms at 0.015 s gives 667 samples.
        for (double ts = start; ts < end; ts += timeStep) {
            mStabilizer.getSmoothedQuaternion(quaternion, ts);
            mFilter.feed(quaternion, ts);
        }
        // Commit comes after every feed and before any getFootageQuaternion query.
        mFilter.commit();
    }

    private void calculateTimeLapseData(ARObject arObject) {
        if (arObject.hasTimeLapseData()) {
            // When the file has no time-lapse data, mTimeLapseList stays null and
            // timeLapsePtsFilter passes pts through.
            mTimeLapseList = PBUtils.toTimeLapseData(arObject.syncParseTimeLapseData());
        }
    }
    /**
     * Result in ms is offset plus pts plus the fixed bias, minus half the exposure. For example,
     * pts 1,000,000 µs with offset 500 and exposure 9 gives 500 + 1000 + 3 - 4 = 1499, the half
     * truncated by long division.
     */
    protected long ptsUsToGyroTimestamp(long ptsUs) {
        if (mExposureFinder == null) {
            // The exposure finder is created on first use and then reused.
            mExposureFinder = new UnityExposureFinder(mUrl);
        }
        long ptsMs = ptsUs / 1000;
        long exposureMs = mExposureFinder.search(ptsMs);
        return mTimeOffsetMs + ptsMs + mGyroBiasTimeMs - (exposureMs / 2);
    }

    /**
     * Maps a pts in µs to the recorded time of the matching time-lapse frame, returned in µs
     * relative to mTimeOffsetMs.
     */
    protected long timeLapsePtsFilter(long ptsUs) {
        if (mTimeLapseList != null && !mTimeLapseList.isEmpty()) {
            // Shifts pts by the difference between mTimeOffsetMs and the table's first entry,
            // converted to µs. An offset of 100 ms and a first entry of 40 ms add 60,000 µs.
            ptsUs += (mTimeOffsetMs - mTimeLapseList.get(0)) * 1000;
            // One frame every 33.3667 ms, about 29.97 fps; the added 0.1 keeps exact frame times
            // from rounding down, so 100.1 ms gives index 3. Out of range, the caller's pts is
            // returned.
            int index = (int) ((ptsUs / 1000 / 33.36666666666667) + 0.1);
            if (index >= 0 && index < mTimeLapseList.size()) {
                // The table entry minus the offset, converted from ms to µs.
                return (mTimeLapseList.get(index) - mTimeOffsetMs) * 1000;
            } else {
                Log.e(TAG, "index error ! bigger than timeLapseList size");
                return ptsUs - (mTimeOffsetMs - mTimeLapseList.get(0)) * 1000;
            }
        }
        return ptsUs;
    }

}
