/*
 * Looks up the exposure value in effect at a frame time, using exposure records stored in a
 * source's metadata. The constructor loads the records once, along with the first frame's
 * timestamp. getShutterSpeed2 offsets a time by that timestamp and binary-searches the records. It
 * returns 0 when nothing is loaded or the time falls outside the records.
 */
package com.melsatra.insta360.arutils.utils;

import android.util.Log;

import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.ExposureInfo;
import com.melsatra.extradata.protobuf.PBUtils;

import java.util.List;

public class ExposureFinder {

    private static final String TAG = "ExposureFinder";
    /**
     * Stays null when the source has no exposure data; the binary search needs entries in
     * ascending timestamp order.
     */
    private List<ExposureInfo> exposureInfos;
    private long firstFrameTimestamp;

    public ExposureFinder(String sourcePath) {
        ARObject arObject = ARObject.create(sourcePath);
        if (arObject != null && arObject.hasExposureTimeData()) {
            exposureInfos = PBUtils.toExposureInfoList(arObject.syncParseExposureTimeData());
            firstFrameTimestamp = arObject.getFirstFrameTimestamp();
            if (exposureInfos.isEmpty()) {
                Log.e(TAG, "exposure infos empty");
            }
        } else {
            Log.e(TAG, "no exposure time data");
        }
    }

    public long getShutterSpeed2(long ms) {
        if (exposureInfos == null || exposureInfos.isEmpty()) {
            return 0;
        }
        long timestamp = ms + firstFrameTimestamp;
        if (timestamp < exposureInfos.get(0).getTimestamp() ||
            timestamp > exposureInfos.get(exposureInfos.size() - 1).getTimestamp()) {
            return 0;
        }

        int low = 0;
        int high = exposureInfos.size() - 1;
        while (low <= high) {
            int middle = low + (high - low) / 2;
            long midValTimestamp = exposureInfos.get(middle).getTimestamp();
            if (midValTimestamp < timestamp) {
                low = middle + 1;
            } else if (midValTimestamp > timestamp) {
                high = middle - 1;
            } else {
                low = middle;
                break;
            }
        }
        // With no exact match, low ends on the first entry later than the target: timestamps 100,
        // 200, 300 and target 250 end with low 2, the 300 entry.
        return (long) (exposureInfos.get(low).getShutterSpeed() * 1000);
    }
}
