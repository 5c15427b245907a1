/*
 * Loads exposure records from the file at inputPath and keeps only the record where the shutter
 * speed changes, plus the final record. It rebases their timestamps to the first frame and stores
 * them in two parallel arrays of timestamps and scaled shutter speeds. search binary-searches
 * those arrays for the speed in effect at a presentation time. It returns 0 when nothing loaded or
 * the time is outside the recorded span.
 */
package com.zaltatix.androidInterface.antishaker;

import android.util.Log;

import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.ExposureInfo;
import com.melsatra.extradata.protobuf.PBUtils;

import java.util.ArrayList;
import java.util.List;

public class UnityExposureFinder {

	private static final String TAG = "ExposureFinder";

	private long[] mTimestamps;
	private long[] mShutterSpeeds;
	private long mExposureStart;
	private long mExposureEnd;
	private int mLastIndex;

	private boolean isValid;

	public UnityExposureFinder(String inputPath) {

		ARObject arObject = ARObject.create(inputPath);
		if (arObject == null || !arObject.hasExposureTimeData()) {
			Log.e(TAG, "no exposure time data");
		} else {
			List<ExposureInfo> infoList = PBUtils.toExposureInfoList(arObject.syncParseExposureTimeData());
			long firstPtsUs = arObject.getFirstFrameTimestamp();
			if (infoList.isEmpty()) {
				Log.e(TAG, "exposure infos empty");
			} else {
				// 去重，快门相同的只取第一个
				List<ExposureInfo> timestampList = new ArrayList<>();
				ExposureInfo previous = infoList.get(0);
				timestampList.add(previous);
				for (int i = 1; i < infoList.size(); i ++) {
					double shutterSpeed = infoList.get(i).getShutterSpeed();
					ExposureInfo current = infoList.get(i);
					if (shutterSpeed != previous.getShutterSpeed()) {
						timestampList.add(current);
					}

					previous = current;
				}
				// Appending the final record lets mExposureEnd cover the whole recording, not just
				// the start of the last run.
				if (!timestampList.contains(infoList.get(infoList.size() - 1))) { // 最后一个
					timestampList.add(infoList.get(infoList.size() - 1));
				}
				// 首帧置0
				mTimestamps = new long[timestampList.size()];
				mShutterSpeeds = new long[timestampList.size()];
				for (int i = 0; i < timestampList.size(); i++) {
					ExposureInfo info = timestampList.get(i);
					// Rebasing changes the shared ExposureInfo objects in place; a first frame at
					// 1,000,000 and a record at 1,033,000 give 33,000.
					info.setTimestamp(info.getTimestamp() - firstPtsUs);

					mTimestamps[i] = info.getTimestamp();
					// The speed is scaled by 1000 and truncated, so 0.0125 becomes 12.
					mShutterSpeeds[i] = (long)(info.getShutterSpeed() * 1000.0);
				}
				mLastIndex = mTimestamps.length - 1;
				mExposureStart = mTimestamps[0];
				mExposureEnd = mTimestamps[mLastIndex];
			}
		}

		// Stays false when the file or its records were missing, which makes every search return
		// 0.
		isValid = mTimestamps != null && mTimestamps.length != 0;
	}

	public long search(long ptsUs) {
		if (!isValid) {
			return 0;
		}

		if (ptsUs < mExposureStart || ptsUs > mExposureEnd) {
			return 0;
		}

		int start = 0, end = mLastIndex;
		int halfIndex;

		while (start <= end) {
			// Taking half the distance from start avoids the int overflow that (start + end) / 2
			// could hit.
			halfIndex  = start + (end-start)/2;
			if (mTimestamps[halfIndex] < ptsUs)
				start = halfIndex+1;
			else if (mTimestamps[halfIndex] > ptsUs)
				end = halfIndex-1;
			else
				return mShutterSpeeds[halfIndex];
		}

		// With no exact match, start is the first timestamp after ptsUs, so the entry before it
		// holds the speed in effect at ptsUs.
		return mShutterSpeeds[start - 1];
	}
}
