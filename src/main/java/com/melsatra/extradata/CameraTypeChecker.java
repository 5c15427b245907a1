/*
 * Classifies an ARObject by camera model and by frame rate. Each check first runs syncParse when
 * the object has no extra metadata yet but does have a URL, then requires isVideoFile before
 * comparing the camera type string or the frame rate.
 */
package com.melsatra.extradata;

import android.text.TextUtils;

class CameraTypeChecker {

    public static boolean isOneModel(ARObject arObject) {
        if (!arObject.hasExtraMetaData() && arObject.getUrl() != null) {
            arObject.syncParse();
        }
        return isVideoFile(arObject) && TextUtils.equals(arObject.getCameraType(), "Insta360 ONE");
    }

    public static boolean isOne2Model(ARObject arObject) {
        if (!arObject.hasExtraMetaData() && arObject.getUrl() != null) {
            arObject.syncParse();
        }
        return isVideoFile(arObject) && TextUtils.equals(arObject.getCameraType(), "Insta360 One2");
    }

    public static boolean isEvoModel(ARObject arObject) {
        if (!arObject.hasExtraMetaData() && arObject.getUrl() != null) {
            arObject.syncParse();
        }
        return isVideoFile(arObject) && TextUtils.equals(arObject.getCameraType(), "Insta360 EVO");
    }

    public static boolean isHighFrameRate(ARObject arObject) {
        if (!arObject.hasExtraMetaData() && arObject.getUrl() != null) {
            arObject.syncParse();
        }
        int frameRate = arObject.getFrameRate();
        // The bounds meet here: 110 or more is high, and isMidFrameRate takes 96 through 109. So a
        // rate of 100 is mid, and 95 is neither.
        return isVideoFile(arObject) && frameRate >= 110;
    }

    public static boolean isMidFrameRate(ARObject arObject) {
        if (!arObject.hasExtraMetaData() && arObject.getUrl() != null) {
            arObject.syncParse();
        }
        int frameRate = arObject.getFrameRate();
        return isVideoFile(arObject) && 95 < frameRate && frameRate < 110;
    }

    public static boolean isVideoFile(ARObject arObject) {
        String url = arObject.getUrl();
        // A null URL also makes the callers skip syncParse, so such an object never matches any
        // check.
        if (url == null) {
            return false;
        }
        // The suffix is matched without a dot and is case-sensitive, so "clip.MP4" is not a video
        // here.
        return url.endsWith("insv") || url.endsWith("mp4");
    }
}
