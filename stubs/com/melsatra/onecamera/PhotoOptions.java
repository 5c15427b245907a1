// Stand-in for the camera device SDK: the photography options of one function mode. A field left
// null was not sent, so the camera keeps its own value for it.
package com.melsatra.onecamera;

/**
 * Each option is a nullable box, so a setter marks it as sent; the getters turn an unsent option
 * into 0 or false, and merge copies only another instance's sent fields over this one's, keeping
 * the rest.
 */
public class PhotoOptions {
    Integer videoProgram, videoIso, stillProgram, stillIso, exposureBias, whiteBalance, videoIsoTopLimit, rawCaptureType;
    Double videoShutter, stillShutter;
    Boolean logMode;

    public void setVideoExposureOption(int program, int iso, double shutter) {
        videoProgram = program;
        videoIso = iso;
        videoShutter = shutter;
    }

    public void setStillExposureOption(int program, int iso, double shutter) {
        stillProgram = program;
        stillIso = iso;
        stillShutter = shutter;
    }

    public void setExposureBias(int bias) {
        exposureBias = bias;
    }

    public void setWhiteBalance(int wb) {
        whiteBalance = wb;
    }

    public void setLogModeEnable(boolean enable) {
        logMode = enable;
    }

    public void setVideoISOTopLimit(int limit) {
        videoIsoTopLimit = limit;
    }

    public void setRawCaptureType(int type) {
        rawCaptureType = type;
    }

    public int getVideoExposureOptionProgram() {
        return videoProgram == null ? 0 : videoProgram;
    }

    public int getVideoExposureOptionISO() {
        return videoIso == null ? 0 : videoIso;
    }

    public double getVideoExposureOptionShutter() {
        return videoShutter == null ? 0 : videoShutter;
    }

    public int getStillExposureOptionProgram() {
        return stillProgram == null ? 0 : stillProgram;
    }

    public int getStillExposureOptionISO() {
        return stillIso == null ? 0 : stillIso;
    }

    public double getStillExposureOptionShutter() {
        return stillShutter == null ? 0 : stillShutter;
    }

    public int getExposureBias() {
        return exposureBias == null ? 0 : exposureBias;
    }

    public int getWhiteBalance() {
        return whiteBalance == null ? 0 : whiteBalance;
    }

    public boolean getLogModeEnable() {
        return logMode != null && logMode;
    }

    public int getVideoISOTopLimit() {
        return videoIsoTopLimit == null ? 0 : videoIsoTopLimit;
    }

    public int getRawCaptureType() {
        return rawCaptureType == null ? 0 : rawCaptureType;
    }

    /** The fields of other that were sent replace this one's. */
    void merge(PhotoOptions other) {
        if (other.videoProgram != null) videoProgram = other.videoProgram;
        if (other.videoIso != null) videoIso = other.videoIso;
        if (other.videoShutter != null) videoShutter = other.videoShutter;
        if (other.stillProgram != null) stillProgram = other.stillProgram;
        if (other.stillIso != null) stillIso = other.stillIso;
        if (other.stillShutter != null) stillShutter = other.stillShutter;
        if (other.exposureBias != null) exposureBias = other.exposureBias;
        if (other.whiteBalance != null) whiteBalance = other.whiteBalance;
        if (other.logMode != null) logMode = other.logMode;
        if (other.videoIsoTopLimit != null) videoIsoTopLimit = other.videoIsoTopLimit;
        if (other.rawCaptureType != null) rawCaptureType = other.rawCaptureType;
    }
}
