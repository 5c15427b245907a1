/*
 * Computes one stabilizing orientation for an image from the gyro samples stored with the media.
 * The samples come either from the file at mediaPath through ARObject or from protobuf bytes the
 * caller passes in. Both constructors decode the bytes into a GyroInfo list and hand it to
 * computeGyroQuaternion. That method chooses a stabilizer type from the camera-model checks, feeds
 * every sample forward and then backward into a GyroStabilizer, and reads the smoothed orientation
 * at relative time zero. getGyroQuaternion returns that result, or the default-constructed
 * quaternion when there was no usable data.
 */
package com.melsatra.insta360.sdk.render.controller.gyro;

import android.util.Log;

import com.melsatra.algorithm.GyroStabilizer;
import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.GyroInfo;
import com.melsatra.extradata.protobuf.PBGyroDataType;
import com.melsatra.extradata.protobuf.PBUtils;
import com.melsatra.insta360.arutils.utils.MetaUtil;

import java.util.List;

import okio.ByteString;

import org.rajawali3d.math.Quaternion;

/**
 * Extends BaseImageGyroController and overrides getGyroQuaternion.
 */
public class BiImageGyroController extends BaseImageGyroController {

    /**
     * Holds the default-constructed quaternion until computeGyroQuaternion replaces it.
     */
    private Quaternion gyroQuaternion = new Quaternion();

    private GyroStabilizer stabilizer;

    /**
     * Every sample timestamp has this value subtracted so that the first frame lands at relative
     * time 0.
     */
    private double firstFrameTimestamp;

    public BiImageGyroController(String mediaPath) {
        ARObject arObject = ARObject.create(mediaPath);
        if (arObject != null && arObject.hasVideoGyroData()) {
            ByteString bs = arObject.syncParseVideoGyroData();
            int videoGyroDataType = arObject.getVideoGyroDataType();
            // This is stored before the null check on bs, so it keeps the file's value even when
            // there is no gyro payload.
            firstFrameTimestamp = arObject.getFirstFrameTimestamp();
            if (bs == null) {
                return;
            }
            List<GyroInfo> gyroInfos = PBUtils.toGyroInfoList(bs);
            if (gyroInfos == null || gyroInfos.isEmpty()) {
                Log.i("BiImageGyroController", "gyro infos empty");
                return;
            }
            long t = System.nanoTime();
            // An empty or missing list has already returned above, keeping the default quaternion.
            computeGyroQuaternion(gyroInfos, mediaPath, videoGyroDataType);
            long t2 = System.nanoTime();
            // The nanosecond difference is divided by 1e6 to get milliseconds, so 2,500,000 ns is
            // logged as 2.5 ms.
            double costTime = (double) (t2 - t) / 1000000D;
            Log.i("BiImageGyroController", "calculate all gyro data, item count: " + gyroInfos.size() + " complete, cost " + costTime + " ms");
        } else {
            Log.i("BiImageGyroController", "no gyro data");
        }
    }

    /**
     * mediaPath is still needed here because computeGyroQuaternion uses it for the camera-model
     * checks.
     */
    public BiImageGyroController(String mediaPath, ByteString gyroData, double firstFrameTimestamp, int gyroDataType) {
        if (gyroData == null) {
            return;
        }

        List<GyroInfo> gyroInfos = PBUtils.toGyroInfoList(gyroData);
        // As in the path-only constructor, an empty list returns before any computation, so
        // stabilizer stays null.
        if (gyroInfos == null || gyroInfos.isEmpty()) {
            Log.i("BiImageGyroController", "gyro infos empty");
            return;
        }
        // This is assigned only after the list has passed the empty check, so on an early return
        // the field stays 0.
        this.firstFrameTimestamp = firstFrameTimestamp;
        computeGyroQuaternion(gyroInfos, mediaPath, gyroDataType);
    }

    @Override
    public Quaternion getGyroQuaternion() {
        return gyroQuaternion;
    }

    /**
     * 计算陀螺仪四元数
     */
    private void computeGyroQuaternion(List<GyroInfo> gyroInfos, String mediaPath, int videoGyroDataType) {
        // The branches are tried in order and the first match wins, so the media-path checks take
        // priority over videoGyroDataType. The nano type and the fallback both give 1.
        int gyroType;
        if (MetaUtil.isVideoOfOne(mediaPath)) {
            gyroType = 0;
        } else if (MetaUtil.isWorkOfOne2(mediaPath)) {
            gyroType = 16;
        } else if (MetaUtil.isWorkOfEVOPano(mediaPath)) {
            gyroType = 9;
        } else if (MetaUtil.isWorkOfEVO3D(mediaPath)) {
            gyroType = 10;
        } else if (videoGyroDataType == PBGyroDataType.PBGyroDataType_air.getValue()) {
            gyroType = 2;
        } else if (videoGyroDataType == PBGyroDataType.PBGyroDataType_nano.getValue()) {
            gyroType = 1;
        } else {
            gyroType = 1;
        }
        Log.i("BiImageGyroController", "gyro data type: " + gyroType);
        stabilizer = new GyroStabilizer(gyroType, 6);

        int length = gyroInfos.size();
        double[][] gravityData = new double[length][3];
        double[][] gyroData = new double[length][3];
        double[] time = new double[length];

        // The cache is sized to the sample count so that the whole sequence can be held for the
        // two passes below.
        stabilizer.setCacheSize(length);
        for (int j = 0; j < length; j++) {
            GyroInfo gyroInfo = gyroInfos.get(j);
            gravityData[j][0] = gyroInfo.getGravity_x();
            gravityData[j][1] = gyroInfo.getGravity_y();
            gravityData[j][2] = gyroInfo.getGravity_z();
            gyroData[j][0] = gyroInfo.getRotation_x();
            gyroData[j][1] = gyroInfo.getRotation_y();
            gyroData[j][2] = gyroInfo.getRotation_z();
            if (videoGyroDataType == PBGyroDataType.PBGyroDataType_air.getValue()) {
                // air gyro data has its x and z axes flipped
                gravityData[j][0] = -gravityData[j][0];
                gravityData[j][2] = -gravityData[j][2];
                gyroData[j][0] = -gyroData[j][0];
                gyroData[j][2] = -gyroData[j][2];
            }

            // The time is measured from the first frame and divided by 1000, so a timestamp of
            // 1500 with a first frame of 1000 gives 0.5.
            double relativeTimestamp = (gyroInfo.getTimestamp() - firstFrameTimestamp) / 1000.0f;
            time[j] = relativeTimestamp;
            stabilizer.inputGyroData(gravityData[j], gyroData[j], time[j]);
        }
        // The backward pass walks the same arrays from the last sample to the first, which is why
        // every per-sample value was kept in arrays above.
        for (int j = length - 1; j >= 0; j--) {
            stabilizer.inputGyroDataBackward(gravityData[j], gyroData[j], time[j]);
        }

        double[] quaternion = new double[4];
        stabilizer.getSmoothedQuaternion(quaternion, 0.0);
        // The stabilizer fills x, y, z, w, while this constructor takes w first, so index 3 leads.
        // The multiply below then changes gyroQuaternion in place by the w=0, z=1 quaternion,
        // which is a half-turn about z.
        gyroQuaternion = new Quaternion(quaternion[3], quaternion[0], quaternion[1], quaternion[2]);

        Quaternion rotationVideoCenterQuaternion = new Quaternion(0, 0, 0, 1);
        gyroQuaternion.multiply(rotationVideoCenterQuaternion);
    }

}
