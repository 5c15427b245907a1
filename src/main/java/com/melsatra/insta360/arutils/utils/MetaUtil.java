/*
 * Answers questions about a source path from its metadata: the camera model, judged by an exact
 * camera-type string plus the status mode for EVO, and the frame rate. Each public method creates
 * the ARObject for the path and parses its metadata synchronously if it is missing. When the
 * metadata frame rate is 0, the rate comes from the decoded VideoSource, rounded to an integer. A
 * non-video source then gives false or 0.
 */
package com.melsatra.insta360.arutils.utils;

import android.text.TextUtils;

import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.insta360.arutils.source.ISource;
import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.arutils.source.SourceFactory;
import com.melsatra.insta360.arutils.source.VideoSource;

public class MetaUtil {

    /**
     * Only the three camera types checked below qualify. For example, a metadata rate of 0 with a
     * decoded 119.88 fps rounds to 120, which passes the 110 threshold.
     */
    public static boolean is120fpsVideo(String sourcePath) {
        ARObject arObject = ARObject.create(sourcePath);
        if (!arObject.hasExtraMetaData()) {
            arObject.syncParse();
        }
        if (!isCameraOne(arObject) && !isCameraOne2(arObject) && !isCameraEvo(arObject)) {
            return false;
        }
        int fps = arObject.getFrameRate();
        if (fps == 0) {
            ISource source = SourceFactory.create(sourcePath);
            if (source.getType() != SOURCE_TYPE.VIDEO) {
                return false;
            }
            fps = (int) Math.round(((VideoSource) source).getFps());
        }
        return fps >= 110;
    }

    /**
     * Accepts rounded rates from 96 to 109 on the checked cameras; 110 and above belong to
     * is120fpsVideo.
     */
    public static boolean is100fpsVideo(String sourcePath) {
        ARObject arObject = ARObject.create(sourcePath);
        if (!arObject.hasExtraMetaData()) {
            arObject.syncParse();
        }
        if (!isCameraOne2(arObject) && !isCameraEvoPano(arObject) && !isCameraEvo(arObject)) {
            return false;
        }
        int fps = arObject.getFrameRate();
        if (fps == 0) {
            ISource source = SourceFactory.create(sourcePath);
            if (source.getType() != SOURCE_TYPE.VIDEO) {
                return false;
            }
            fps = (int) Math.round(((VideoSource) source).getFps());
        }
        return fps > 95 && fps < 110;
    }

    /**
     * Has no camera check, so any source with a rounded rate from 56 to 64 qualifies; 59.94 rounds
     * to 60.
     */
    public static boolean is60fpsVideo(String sourcePath) {
        ARObject arObject = ARObject.create(sourcePath);
        if (!arObject.hasExtraMetaData()) {
            arObject.syncParse();
        }
        int fps = arObject.getFrameRate();
        if (fps == 0) {
            ISource source = SourceFactory.create(sourcePath);
            if (source.getType() != SOURCE_TYPE.VIDEO) {
                return false;
            }
            fps = (int) Math.round(((VideoSource) source).getFps());
        }
        return fps > 55 && fps < 65;
    }

    public static boolean isVideoOfOne(String sourcePath) {
        ARObject arObject = ARObject.create(sourcePath);
        if (!arObject.hasExtraMetaData()) {
            arObject.syncParse();
        }
        return isCameraOne(arObject);
    }

    public static boolean isWorkOfOne2(String sourcePath) {
        ARObject arObject = ARObject.create(sourcePath);
        if (!arObject.hasExtraMetaData()) {
            arObject.syncParse();
        }
        return isCameraOne2(arObject);
    }

    public static boolean isWorkOfEVO(String sourcePath) {
        ARObject arObject = ARObject.create(sourcePath);
        if (!arObject.hasExtraMetaData()) {
            arObject.syncParse();
        }
        return isCameraEvo(arObject);
    }

    public static boolean isWorkOfEVO3D(String sourcePath) {
        ARObject arObject = ARObject.create(sourcePath);
        if (!arObject.hasExtraMetaData()) {
            arObject.syncParse();
        }
        return isCameraEvo3D(arObject);
    }

    public static boolean isWorkOfEVOPano(String sourcePath) {
        ARObject arObject = ARObject.create(sourcePath);
        if (!arObject.hasExtraMetaData()) {
            arObject.syncParse();
        }
        return isCameraEvoPano(arObject);
    }


    /**
     * Returns 0 when the metadata rate is 0 and the source is not a video.
     */
    public static int getFPS(String sourcePath) {
        ARObject arObject = ARObject.create(sourcePath);
        if (!arObject.hasExtraMetaData()) {
            arObject.syncParse();
        }
        int fps = arObject.getFrameRate();
        if (fps == 0) {
            ISource source = SourceFactory.create(sourcePath);
            if (source.getType() != SOURCE_TYPE.VIDEO) {
                return 0;
            }
            fps = (int) Math.round(((VideoSource) source).getFps());
        }
        return fps;
    }

    private static boolean isCameraOne(ARObject arObject) {
        // TextUtils.equals treats null as unequal to the literal, so a missing camera type fails
        // every model check.
        return TextUtils.equals(arObject.getCameraType(), "Insta360 ONE");
    }

    private static boolean isCameraOne2(ARObject arObject) {
        return TextUtils.equals(arObject.getCameraType(), "Insta360 One2");
    }

    private static boolean isCameraEvo(ARObject arObject) {
        return TextUtils.equals(arObject.getCameraType(), "Insta360 EVO");
    }

    /**
     * An EVO counts as 3D in every status mode except DEGREE360, so the 3D and pano checks never
     * both hold for one object.
     */
    private static boolean isCameraEvo3D(ARObject arObject) {
        return isCameraEvo(arObject) && arObject.getEVOStatusMode() != ExtraMetadata.EvoStatusMode.DEGREE360;
    }

    private static boolean isCameraEvoPano(ARObject arObject) {
        return isCameraEvo(arObject) && arObject.getEVOStatusMode() == ExtraMetadata.EvoStatusMode.DEGREE360;
    }

}
