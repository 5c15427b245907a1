/*
 * Keeps camera shooting settings per fine-grained Mode in static maps, with two top-level
 * CaptureMode values that each select one current Mode. Every getter returns a per-mode default
 * when nothing is stored, and the getSupported methods give the choices a UI may offer, some of
 * which depend on other stored values such as exposure or resolution. setCaptureMode and
 * updateCaptureMode translate between the selected Mode and an integer sync code 1..6 exchanged
 * with the Camera singleton. syncCameraSettings works the other way: once the camera is READY, it
 * reads the camera's current Mode and, for six modes, the exposure program and each setting that
 * mode lists, storing them through the same setters. All state is static and shared by every
 * caller.
 */
package com.zaltatix.androidInterface.capture;

import android.util.Log;

import com.zaltatix.androidInterface.camera.Camera;
import com.zaltatix.androidInterface.capture.data.BurstRate;
import com.zaltatix.androidInterface.capture.data.CameraStreamResolution;
import com.zaltatix.androidInterface.capture.data.EVInterval;
import com.zaltatix.androidInterface.capture.data.EVSetting;
import com.zaltatix.androidInterface.capture.data.Exposure;
import com.zaltatix.androidInterface.capture.data.Interval;
import com.zaltatix.androidInterface.capture.data.Shutter;
import com.zaltatix.androidInterface.capture.data.ShutterMode;
import com.zaltatix.androidInterface.capture.data.TimeLapseParams;
import com.zaltatix.androidInterface.capture.data.WB;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * 模式參數以及支援的setting value 之管理，前端主要使用此class以管理目前模式以及設定
 */

public class CaptureSettingUtils {

    /**
     * Fine-grained shooting modes used as the key of every settings map. Each CaptureMode owns a
     * subset, as returned by getSupportedModeList; BURST and BULLETTIME are in neither subset, and
     * BULLETTIME is only stored by syncCameraSettings while the camera is busy with bullet-time
     * work.
     */
    enum Mode {
        CAPTURE_NORMAL,
        HDR_CAPTURE,
        BURST,
        INTERVAL,
        RECORD_NORMAL,
        BULLETTIME,
        TIMELAPSE,
        HDR_RECORD
    }

    /**
     * Top-level choice between still capture and video recording; captureMode holds the current
     * one and sModeHashMap records which Mode each one last selected.
     */
    public enum CaptureMode {
        CAPTURE,
        RECORD
    }

    /**
     * Current top-level mode, starting as CAPTURE; written only by setCaptureMode and
     * updateCaptureMode.
     */
    private static CaptureMode captureMode = CaptureMode.CAPTURE;
    /**
     * Last Mode chosen for each CaptureMode. A missing entry is not an error: getMode then
     * supplies CAPTURE_NORMAL or RECORD_NORMAL.
     */
    private static HashMap<CaptureMode, Mode> sModeHashMap = new HashMap<>();
    /**
     * This map and the ones below hold one value per Mode and stay empty until a setter or
     * syncCameraSettings fills them; each getter returns its own default for a missing entry, so
     * none of them hands back null.
     */
    private static HashMap<Mode, CameraStreamResolution> sCaptureResolutionHashMap = new HashMap<>();
    private static HashMap<Mode, Interval> sIntervalHashMap = new HashMap<>();
    private static HashMap<Mode, BurstRate> sRateHashMap = new HashMap<>();
    private static HashMap<Mode, Integer> sLatencyHashMap = new HashMap<>();
    private static HashMap<Mode, Exposure> sExposureHashMap = new HashMap<>();
    private static HashMap<Mode, Integer> sEVHashMap = new HashMap<>();
    private static HashMap<Mode, EVInterval> sEVIntervalHashMap = new HashMap<>();
    private static HashMap<Mode, WB> sWBHashMap = new HashMap<>();
    /**
     * ISO is kept per Mode and then per Exposure program, so ISO_FIRST and MANUAL in the same mode
     * keep separate ISO values; the inner map is created lazily by setISO.
     */
    private static HashMap<Mode, HashMap<Exposure, Integer>> sISOHashMap = new HashMap<>();
    private static HashMap<Mode, Integer> sISOTopLimitHashMap = new HashMap<>();
    /**
     * Shutter is nested the same way as ISO, per Mode and then per Exposure, with the inner map
     * created lazily by setShutter.
     */
    private static HashMap<Mode, HashMap<Exposure, Shutter>> sShutterHashMap = new HashMap<>();
    private static HashMap<Mode, ShutterMode> sShutterModeHashMap = new HashMap<>();
    private static HashMap<Mode, Boolean> sIsLogModeHashMap = new HashMap<>();
    /**
     * Image format code per Mode; setRawMode only writes 0 or 2, and getIsRawMode treats 2 as raw.
     */
    private static HashMap<Mode, Integer> sImageModeHashMap = new HashMap<>();
    /**
     * GSV on/off per Mode and then per camera EvoStatusMode, with the inner map created lazily by
     * setGSVOpened.
     */
    private static HashMap<Mode, HashMap<Camera.EvoStatusMode, Boolean>> sIsGSVOpenedHashMap = new HashMap<>();

    /**
     * Switches the top-level mode, then sends the camera the sync code of the Mode now selected
     * for it. Example: after setMode(RECORD, TIMELAPSE), setCaptureMode(RECORD) sends 6; if RECORD
     * instead had BULLETTIME stored, that entry is removed, getMode falls back to RECORD_NORMAL
     * and 2 is sent.
     */
    public static void setCaptureMode(CaptureMode mode) {
        captureMode = mode;
        Mode workingType = getMode(captureMode);
        // A mode without a sync code (set only by syncCameraSettings) falls back to the default.
        if (!getSupportedModeList(captureMode).contains(workingType)) {
            sModeHashMap.remove(captureMode);
            workingType = getMode(captureMode);
        }
        // The check above leaves workingType inside getSupportedModeList, so one of the six cases
        // always matches and the value sent is in 1..6, never this initial 0. The code table must
        // match updateCaptureMode and the idle branch of syncCameraSettings.
        int value = 0;
        switch (workingType) {
            case CAPTURE_NORMAL:
                value = 1;
                break;
            case RECORD_NORMAL:
                value = 2;
                break;
            case HDR_CAPTURE:
                value = 3;
                break;
            case HDR_RECORD:
                value = 4;
                break;
            case INTERVAL:
                value = 5;
                break;
            case TIMELAPSE:
                value = 6;
                break;
        }
        Camera.getInstance().setSyncCaptureMode(value);
    }

    /**
     * Inverse of setCaptureMode: takes a sync code 1..6, sets both captureMode and the Mode stored
     * for it, then echoes the code to the camera. A code outside 1..6 changes no local state but
     * is still passed to setSyncCaptureMode.
     */
    public static void updateCaptureMode(int workingType) {
        switch (workingType) {
            case 1://拍照
                captureMode = CaptureMode.CAPTURE;
                setMode(captureMode, Mode.CAPTURE_NORMAL);
                break;
            case 2://錄影
                captureMode = CaptureMode.RECORD;
                setMode(captureMode, Mode.RECORD_NORMAL);
                break;
            case 3://拍照 + HDR
                captureMode = CaptureMode.CAPTURE;
                setMode(captureMode, Mode.HDR_CAPTURE);
                break;
            case 4://錄影 + HDR
                captureMode = CaptureMode.RECORD;
                setMode(captureMode, Mode.HDR_RECORD);
                break;
            case 5://Interval
                captureMode = CaptureMode.CAPTURE;
                setMode(captureMode, Mode.INTERVAL);
                break;
            case 6://延時攝影
                captureMode = CaptureMode.RECORD;
                setMode(captureMode, Mode.TIMELAPSE);
                break;
        }
        Camera.getInstance().setSyncCaptureMode(workingType);
    }

    public static CaptureMode getCaptureMode() {
        return captureMode;
    }

    /**
     * Builds the ordered list of settings a UI should show for a Mode. The middle entries depend
     * on the exposure stored for that same mode (AUTO when unset), so the list changes after
     * setExposure; e.g. CAPTURE_NORMAL under MANUAL gives MODE, LATENCY, EXPOSURE, ISO, SHUTTER,
     * WB, RAW. BURST has no case and yields an empty list.
     */
    public static List<CaptureSetting> getSupportedCaptureSettingList(Mode mode, Camera.EvoStatusMode evoStatusMode) {
        List<CaptureSetting> list = new ArrayList<>();
        switch (mode) {
            case CAPTURE_NORMAL:
                list.add(CaptureSetting.MODE);
                list.add(CaptureSetting.LATENCY);
                list.add(CaptureSetting.EXPOSURE);
                switch (getExposure(mode)) {
                    case AUTO:
                        list.add(CaptureSetting.EV);
                        break;
                    case SHUTTER_FIRST:
                        list.add(CaptureSetting.SHUTTER);
                        list.add(CaptureSetting.EV);
                        break;
                    case ISO_FIRST:
                        list.add(CaptureSetting.ISO);
                        list.add(CaptureSetting.EV);
                        break;
                    case MANUAL:
                        list.add(CaptureSetting.ISO);
                        list.add(CaptureSetting.SHUTTER);
                        break;
                }
                list.add(CaptureSetting.WB);
                list.add(CaptureSetting.RAW);
                break;
            case HDR_CAPTURE:
                list.add(CaptureSetting.MODE);
                list.add(CaptureSetting.LATENCY);
                list.add(CaptureSetting.EXPOSURE);
                // HDR_CAPTURE offers EV_INTERVAL in place of EV and has no RAW; an exposure
                // without a case here, such as MANUAL, adds nothing between EXPOSURE and WB.
                switch (getExposure(mode)) {
                    case AUTO:
                        list.add(CaptureSetting.EV_INTERVAL);
                        break;
                    case SHUTTER_FIRST:
                        list.add(CaptureSetting.SHUTTER);
                        list.add(CaptureSetting.EV_INTERVAL);
                        break;
                    case ISO_FIRST:
                        list.add(CaptureSetting.ISO);
                        list.add(CaptureSetting.EV_INTERVAL);
                        break;
                }
                list.add(CaptureSetting.WB);
                break;
            case INTERVAL:
                list.add(CaptureSetting.MODE);
                list.add(CaptureSetting.INTERVAL);
                list.add(CaptureSetting.EXPOSURE);
                switch (getExposure(mode)) {
                    case AUTO:
                        list.add(CaptureSetting.EV);
                        break;
                    case SHUTTER_FIRST:
                        list.add(CaptureSetting.SHUTTER);
                        list.add(CaptureSetting.EV);
                        break;
                    case ISO_FIRST:
                        list.add(CaptureSetting.ISO);
                        list.add(CaptureSetting.EV);
                        break;
                    case MANUAL:
                        list.add(CaptureSetting.ISO);
                        list.add(CaptureSetting.SHUTTER);
                        break;
                }
                list.add(CaptureSetting.WB);
                list.add(CaptureSetting.RAW);
                break;
            case RECORD_NORMAL:
                list.add(CaptureSetting.MODE);
                list.add(CaptureSetting.RESOLUTION);
                list.add(CaptureSetting.EXPOSURE);
                // Video modes only distinguish AUTO and MANUAL; with ISO_FIRST or SHUTTER_FIRST
                // stored, no exposure-dependent entry is listed.
                switch (getExposure(mode)) {
                    case AUTO:
                        list.add(CaptureSetting.ISO_TOP_LIMIT);
                        list.add(CaptureSetting.EV);
                        list.add(CaptureSetting.SHUTTER_MODE);
                        break;
                    case MANUAL:
                        list.add(CaptureSetting.ISO);
                        list.add(CaptureSetting.SHUTTER);
                        break;
                }
                list.add(CaptureSetting.WB);
                list.add(CaptureSetting.LOG);
                // GSV is offered only for the record modes and only when the camera reports the
                // VR360 EVO mode.
                if (evoStatusMode == Camera.EvoStatusMode.VR360) {
                    list.add(CaptureSetting.GSV);
                }
                break;
            // HDR_RECORD has a fixed list with no EXPOSURE entry, so its stored exposure has no
            // effect on it.
            case HDR_RECORD:
                list.add(CaptureSetting.MODE);
                list.add(CaptureSetting.EV);
                list.add(CaptureSetting.WB);
                if (evoStatusMode == Camera.EvoStatusMode.VR360) {
                    list.add(CaptureSetting.GSV);
                }
                break;
            case TIMELAPSE:
                list.add(CaptureSetting.MODE);
                list.add(CaptureSetting.INTERVAL);
                list.add(CaptureSetting.EXPOSURE);
                switch (getExposure(mode)) {
                    case AUTO:
                        list.add(CaptureSetting.ISO_TOP_LIMIT);
                        list.add(CaptureSetting.EV);
                        list.add(CaptureSetting.SHUTTER_MODE);
                        break;
                    case MANUAL:
                        list.add(CaptureSetting.ISO);
                        list.add(CaptureSetting.SHUTTER);
                        break;
                }
                list.add(CaptureSetting.WB);
                list.add(CaptureSetting.LOG);
                if (evoStatusMode == Camera.EvoStatusMode.VR360) {
                    list.add(CaptureSetting.GSV);
                }
                break;
            case BULLETTIME:
                list.add(CaptureSetting.MODE);
                list.add(CaptureSetting.EXPOSURE);
                switch (getExposure(mode)) {
                    case AUTO:
                        list.add(CaptureSetting.ISO_TOP_LIMIT);
                        list.add(CaptureSetting.EV);
                        list.add(CaptureSetting.SHUTTER_MODE);
                        break;
                    case MANUAL:
                        list.add(CaptureSetting.ISO);
                        list.add(CaptureSetting.SHUTTER);
                        break;
                }
                list.add(CaptureSetting.WB);
                list.add(CaptureSetting.LOG);
                break;
        }
        return list;
    }

    /**
     * Modes a user may pick under each CaptureMode, in display order. setCaptureMode checks stored
     * Modes against this list, which is how BULLETTIME gets rejected for RECORD.
     */
    public static List<Mode> getSupportedModeList(CaptureMode model) {
        List<Mode> list = new ArrayList<>();
        switch (model) {
            case CAPTURE:
                list.add(Mode.CAPTURE_NORMAL);
                list.add(Mode.HDR_CAPTURE);
                list.add(Mode.INTERVAL);
                break;
            case RECORD:
                list.add(Mode.RECORD_NORMAL);
                list.add(Mode.TIMELAPSE);
                list.add(Mode.HDR_RECORD);
                break;
        }
        return list;
    }

    /**
     * Returns the Mode last stored for model, or CAPTURE_NORMAL / RECORD_NORMAL if none. The
     * stored Mode is not checked against getSupportedModeList here; setCaptureMode does that.
     */
    public static Mode getMode(CaptureMode model) {
        Mode mode = sModeHashMap.get(model);
        if (mode == null) {
            switch (model) {
                case CAPTURE:
                    mode = Mode.CAPTURE_NORMAL;
                    break;
                case RECORD:
                    mode = Mode.RECORD_NORMAL;
                    break;
            }
        }
        return mode;
    }

    /**
     * Only records the choice locally; unlike setCaptureMode it neither changes captureMode nor
     * sends anything to the camera.
     */
    public static void setMode(CaptureMode model, Mode mode) {
        sModeHashMap.put(model, mode);
    }

    /**
     * RECORD_NORMAL adds 1504P_100FPS, TIMELAPSE drops 1920P_50FPS, and every other mode shares
     * the three-entry default. Arrays.asList gives a fixed-size list, so callers cannot add or
     * remove items.
     */
    public static List<CameraStreamResolution> getSupportedCaptureResolutionList(Mode mode) {
        switch (mode) {
            case TIMELAPSE:
                return Arrays.asList(CameraStreamResolution.CAMERA_STREAM_1920P, CameraStreamResolution.CAMERA_STREAM_2880P);
            case RECORD_NORMAL:
                return Arrays.asList(CameraStreamResolution.CAMERA_STREAM_1920P, CameraStreamResolution.CAMERA_STREAM_1920P_50FPS, CameraStreamResolution.CAMERA_STREAM_2880P, CameraStreamResolution.CAMERA_STREAM_1504P_100FPS);
            default:
                return Arrays.asList(CameraStreamResolution.CAMERA_STREAM_1920P, CameraStreamResolution.CAMERA_STREAM_1920P_50FPS, CameraStreamResolution.CAMERA_STREAM_2880P);
        }
    }

    /**
     * Stored resolution, else 2880P for every mode. getSupportedShutterList reads this to filter
     * video shutter speeds by frame rate, so changing the resolution can shrink that list.
     */
    public static CameraStreamResolution getCaptureResolution(Mode mode) {
        CameraStreamResolution captureResolution = sCaptureResolutionHashMap.get(mode);
        if (captureResolution == null) {
            switch (mode) {
                case TIMELAPSE:
                    return CameraStreamResolution.CAMERA_STREAM_2880P;
                case RECORD_NORMAL:
                default:
                    return CameraStreamResolution.CAMERA_STREAM_2880P;
            }
        }
        return captureResolution;
    }

    public static void setCaptureResolution(Mode mode, CameraStreamResolution res) {
        if (sCaptureResolutionHashMap.get(mode) == null) {
            sCaptureResolutionHashMap.put(mode, res);
        }
        sCaptureResolutionHashMap.put(mode, res);
    }

    /**
     * Only INTERVAL and TIMELAPSE have interval choices; any other mode returns an empty list.
     * TIMELAPSE adds INTERVAL_1_2, INTERVAL_1 and INTERVAL_2 and drops INTERVAL_3.
     */
    public static List<Interval> getSupportedIntervalList(Mode mode) {
        ArrayList<Interval> list = new ArrayList<>();
        switch (mode) {
            case INTERVAL:
                list.addAll(Arrays.asList(Interval.INTERVAL_3, Interval.INTERVAL_5, Interval.INTERVAL_10, Interval.INTERVAL_30, Interval.INTERVAL_60, Interval.INTERVAL_120));
                break;
            case TIMELAPSE:
                list.addAll(Arrays.asList(Interval.INTERVAL_1_2, Interval.INTERVAL_1, Interval.INTERVAL_2, Interval.INTERVAL_5, Interval.INTERVAL_10, Interval.INTERVAL_30, Interval.INTERVAL_60, Interval.INTERVAL_120));
                break;
        }
        return list;
    }

    /**
     * Defaults are INTERVAL_1 for TIMELAPSE and INTERVAL_3 for INTERVAL and for every other mode.
     */
    public static Interval getInterval(Mode mode) {
        Interval interval = sIntervalHashMap.get(mode);
        if (interval == null) {
            switch (mode) {
                case INTERVAL:
                    return Interval.INTERVAL_3;
                case TIMELAPSE:
                    return Interval.INTERVAL_1;
            }
            return Interval.INTERVAL_3;
        }
        return interval;
    }

    public static void setInterval(Mode mode, Interval interval) {
        sIntervalHashMap.put(mode, interval);
    }

    /**
     * The same nine burst choices for every mode; getBurstRate falls back to the first of them,
     * RATE_30_1.
     */
    public static List<BurstRate> getSupportedBurstRateList() {
        return Arrays.asList(BurstRate.RATE_30_1, BurstRate.RATE_30_2, BurstRate.RATE_30_3, BurstRate.RATE_30_6, BurstRate.RATE_10_1, BurstRate.RATE_10_2, BurstRate.RATE_10_3, BurstRate.RATE_5_1, BurstRate.RATE_3_1);
    }

    public static BurstRate getBurstRate(Mode mode) {
        BurstRate rate = sRateHashMap.get(mode);
        if (rate == null) {
            return BurstRate.RATE_30_1;
        }
        return rate;
    }

    public static void setBurstRate(Mode mode, BurstRate rate) {
        sRateHashMap.put(mode, rate);
    }

    /**
     * Latency choices; 0 is also what getLatency returns when none is stored.
     */
    public static List<Integer> getSupportedLatencyList() {
        return Arrays.asList(0, 3, 5, 10, 15, 20, 30, 45, 60);
    }

    public static int getLatency(Mode mode) {
        Integer latency = sLatencyHashMap.get(mode);
        if (latency == null) {
            return 0;
        }
        return latency;
    }

    public static void setLatency(Mode mode, int latency) {
        sLatencyHashMap.put(mode, latency);
    }

    /**
     * Photo modes get all four exposure programs, HDR_CAPTURE lacks MANUAL, the video-style modes
     * get only AUTO and MANUAL, and HDR_RECORD gets an empty list.
     */
    public static List<Exposure> getSupportedExposureList(Mode mode) {
        List<Exposure> list = new ArrayList<>();
        switch (mode) {
            case CAPTURE_NORMAL:
            case BURST:
            case INTERVAL:
                list.add(Exposure.AUTO);
                list.add(Exposure.ISO_FIRST);
                list.add(Exposure.SHUTTER_FIRST);
                list.add(Exposure.MANUAL);
                break;
            case HDR_CAPTURE:
                list.add(Exposure.AUTO);
                list.add(Exposure.ISO_FIRST);
                list.add(Exposure.SHUTTER_FIRST);
                break;
            case RECORD_NORMAL:
            case TIMELAPSE:
            case BULLETTIME:
                list.add(Exposure.AUTO);
                list.add(Exposure.MANUAL);
                break;
        }
        return list;
    }

    /**
     * The AUTO default also decides which settings getSupportedCaptureSettingList shows for a mode
     * that was never set or synced.
     */
    public static Exposure getExposure(Mode mode) {
        Exposure exposure = sExposureHashMap.get(mode);
        if (exposure == null) {
            return Exposure.AUTO;
        }
        return exposure;
    }

    public static void setExposure(Mode mode, Exposure exposure) {
        sExposureHashMap.put(mode, exposure);
    }

    /**
     * A single EV range shared by all modes is returned rather than a list.
     */
    public static EVSetting getSupportedEvSettingList() {
        return EVSetting.EV_RANGE_1;
    }

    /**
     * HDR_CAPTURE always reports 0 even if setEVSetting stored another value for it; its settings
     * list carries EV_INTERVAL, not EV. Other modes return the stored value or 0.
     */
    public static int getEVSetting(Mode mode) {
        switch (mode) {
            case HDR_CAPTURE:
                return 0;
        }
        Integer evSetting = sEVHashMap.get(mode);
        if (evSetting == null) {
            return 0;
        }
        return evSetting;
    }

    public static void setEVSetting(Mode mode, int evSetting) {
        sEVHashMap.put(mode, evSetting);
    }

    /**
     * The same seven steps for every mode; the mode argument is not used. getEVInterval falls back
     * to the last of them, EV_INTERVAL_4.
     */
    public static List<EVInterval> getSupportedEVIntervalList(Mode mode) {
        return Arrays.asList(EVInterval.EV_INTERVAL_0_3, EVInterval.EV_INTERVAL_0_5, EVInterval.EV_INTERVAL_0_7, EVInterval.EV_INTERVAL_1, EVInterval.EV_INTERVAL_2, EVInterval.EV_INTERVAL_3, EVInterval.EV_INTERVAL_4);
    }

    public static EVInterval getEVInterval(Mode mode) {
        EVInterval interval = sEVIntervalHashMap.get(mode);
        if (interval == null) {
            return EVInterval.EV_INTERVAL_4;
        }
        return interval;
    }

    public static void setEVInterval(Mode mode, EVInterval interval) {
        sEVIntervalHashMap.put(mode, interval);
    }

    /**
     * Five white-balance presets for every mode, built fresh on each call, so callers may modify
     * the returned list.
     */
    public static List<WB> getSupportedWBList(Mode mode) {
        List<WB> list = new ArrayList<>();
        list.add(WB.AUTO);
        list.add(WB.INCANDESCENT);
        list.add(WB.SUNNY);
        list.add(WB.CLOUDY);
        list.add(WB.FLUORESCENT);
        return list;
    }

    public static WB getWB(Mode mode) {
        WB wb = sWBHashMap.get(mode);
        if (wb == null) {
            return WB.AUTO;
        }
        return wb;
    }

    public static void setWB(Mode mode, WB wb) {
        sWBHashMap.put(mode, wb);
    }

    /**
     * ISO choices double from 100 to 3200; getISO's default of 800 is one of them and matches the
     * fallback iso used in syncCameraSettings.
     */
    public static List<Integer> getSupportedISOList() {
        List<Integer> list = new ArrayList<>();
        list.add(100);
        list.add(200);
        list.add(400);
        list.add(800);
        list.add(1600);
        list.add(3200);
        return list;
    }

    public static Integer getISO(Mode mode, Exposure exposure) {
        Integer iso = null;
        HashMap<Exposure, Integer> hashMap = sISOHashMap.get(mode);
        if (hashMap != null) {
            iso = hashMap.get(exposure);
        }
        if (iso == null) {
            return 800;
        }
        return iso;
    }

    /**
     * Creates the inner map on the first write for a mode, then files the value under the exposure
     * program; values are not checked against getSupportedISOList.
     */
    public static void setISO(Mode mode, Exposure exposure, int value) {
        if (sISOHashMap.get(mode) == null) {
            sISOHashMap.put(mode, new HashMap<Exposure, Integer>());
        }
        sISOHashMap.get(mode).put(exposure, value);
    }

    /**
     * 0 is offered as a choice and is also getISOTopLimit's default.
     */
    public static List<Integer> getSupportISOTopLimitList(Mode mode) {
        return Arrays.asList(0, 400, 800, 1600);
    }

    public static Integer getISOTopLimit(Mode mode) {
        Integer isoTopLimit = sISOTopLimitHashMap.get(mode);
        if (isoTopLimit == null) {
            return 0;
        }
        return isoTopLimit;
    }

    public static void setISOTopLimit(Mode mode, int value) {
        sISOTopLimitHashMap.put(mode, value);
    }

    /**
     * Photo modes under MANUAL get 22 steps from 1/8000 to 55, under SHUTTER_FIRST the 17 steps up
     * to 2, and under AUTO or ISO_FIRST an empty list. Video modes under MANUAL get seven fixed
     * steps plus slower ones allowed by the stream frame rate; BULLETTIME under MANUAL stops at
     * 1/120.
     */
    public static List<Shutter> getSupportedShutterList(Mode mode, Exposure exposure) {
        List<Shutter> list = new ArrayList<>();
        switch (mode) {
            case CAPTURE_NORMAL:
            case HDR_CAPTURE:
            case BURST:
            case INTERVAL:
                if (exposure == Exposure.MANUAL) {
                    list.add(Shutter.SHUTTER_1_8000);
                    list.add(Shutter.SHUTTER_1_4000);
                    list.add(Shutter.SHUTTER_1_2000);
                    list.add(Shutter.SHUTTER_1_1000);
                    list.add(Shutter.SHUTTER_1_500);
                    list.add(Shutter.SHUTTER_1_240);
                    list.add(Shutter.SHUTTER_1_120);
                    list.add(Shutter.SHUTTER_1_100);
                    list.add(Shutter.SHUTTER_1_60);
                    list.add(Shutter.SHUTTER_1_50);
                    list.add(Shutter.SHUTTER_1_30);
                    list.add(Shutter.SHUTTER_1_15);
                    list.add(Shutter.SHUTTER_1_10);
                    list.add(Shutter.SHUTTER_1_5);
                    list.add(Shutter.SHUTTER_1_2);
                    list.add(Shutter.SHUTTER_1);
                    list.add(Shutter.SHUTTER_2);
                    list.add(Shutter.SHUTTER_5);
                    list.add(Shutter.SHUTTER_10);
                    list.add(Shutter.SHUTTER_20);
                    list.add(Shutter.SHUTTER_30);
                    list.add(Shutter.SHUTTER_55);
                } else if (exposure == Exposure.SHUTTER_FIRST) {
                    list.add(Shutter.SHUTTER_1_8000);
                    list.add(Shutter.SHUTTER_1_4000);
                    list.add(Shutter.SHUTTER_1_2000);
                    list.add(Shutter.SHUTTER_1_1000);
                    list.add(Shutter.SHUTTER_1_500);
                    list.add(Shutter.SHUTTER_1_240);
                    list.add(Shutter.SHUTTER_1_120);
                    list.add(Shutter.SHUTTER_1_100);
                    list.add(Shutter.SHUTTER_1_60);
                    list.add(Shutter.SHUTTER_1_50);
                    list.add(Shutter.SHUTTER_1_30);
                    list.add(Shutter.SHUTTER_1_15);
                    list.add(Shutter.SHUTTER_1_10);
                    list.add(Shutter.SHUTTER_1_5);
                    list.add(Shutter.SHUTTER_1_2);
                    list.add(Shutter.SHUTTER_1);
                    list.add(Shutter.SHUTTER_2);
                }
                break;
            case RECORD_NORMAL:
            case TIMELAPSE:
                CameraStreamResolution captureResolution = getCaptureResolution(mode);
                if (exposure == Exposure.MANUAL) {
                    list.add(Shutter.SHUTTER_1_8000);
                    list.add(Shutter.SHUTTER_1_4000);
                    list.add(Shutter.SHUTTER_1_2000);
                    list.add(Shutter.SHUTTER_1_1000);
                    list.add(Shutter.SHUTTER_1_500);
                    list.add(Shutter.SHUTTER_1_240);
                    list.add(Shutter.SHUTTER_1_120);
                    // Each slower speed 1/N is kept only when mFps is at most N, so the exposure
                    // fits within one frame: a stream with mFps 50 gets 1/100, 1/60 and 1/50 but
                    // not 1/30, and one with mFps 30 gets all four.
                    if (captureResolution.mFps <= 100) {
                        list.add(Shutter.SHUTTER_1_100);
                    }
                    if (captureResolution.mFps <= 60) {
                        list.add(Shutter.SHUTTER_1_60);
                    }
                    if (captureResolution.mFps <= 50) {
                        list.add(Shutter.SHUTTER_1_50);
                    }
                    if (captureResolution.mFps <= 30) {
                        list.add(Shutter.SHUTTER_1_30);
                    }
                }
                break;
            case BULLETTIME:
                if (exposure == Exposure.MANUAL) {
                    list.add(Shutter.SHUTTER_1_8000);
                    list.add(Shutter.SHUTTER_1_4000);
                    list.add(Shutter.SHUTTER_1_2000);
                    list.add(Shutter.SHUTTER_1_1000);
                    list.add(Shutter.SHUTTER_1_500);
                    list.add(Shutter.SHUTTER_1_240);
                    list.add(Shutter.SHUTTER_1_120);
                }
                break;
        }
        return list;
    }

    /**
     * Falls back to 1/120 for BULLETTIME and 1/30 for every other mode when nothing is stored for
     * this mode and exposure.
     */
    public static Shutter getShutter(Mode mode, Exposure exposure) {
        Shutter shutter = null;
        HashMap<Exposure, Shutter> hashMap = sShutterHashMap.get(mode);
        if (hashMap != null) {
            shutter = hashMap.get(exposure);
        }
        if (shutter == null) {
            switch (mode) {
                case BULLETTIME:
                    return Shutter.SHUTTER_1_120;
            }
            return Shutter.SHUTTER_1_30;
        }
        return shutter;
    }

    public static void setShutter(Mode mode, Exposure exposure, Shutter shutter) {
        if (sShutterHashMap.get(mode) == null) {
            sShutterHashMap.put(mode, new HashMap<Exposure, Shutter>());
        }
        sShutterHashMap.get(mode).put(exposure, shutter);
    }

    /**
     * Shutter modes exist only for the three video-style modes; every other mode gets an empty
     * list.
     */
    public static ArrayList<ShutterMode> getSupportedShutterModeList(Mode mode) {
        ArrayList<ShutterMode> list = new ArrayList<>();
        switch (mode) {
            case RECORD_NORMAL:
            case TIMELAPSE:
            case BULLETTIME:
                list.add(ShutterMode.SPORT);
                list.add(ShutterMode.AUTO);
                break;
        }
        return list;
    }

    /**
     * The stored value wins; otherwise the switch covers every Mode, giving SPORT for the
     * video-style modes and AUTO for the rest.
     */
    public static ShutterMode getShutterMode(Mode mode) {
        ShutterMode shutterMode = sShutterModeHashMap.get(mode);
        if (shutterMode == null) {
            switch (mode) {
                case CAPTURE_NORMAL:
                case BURST:
                case INTERVAL:
                case HDR_CAPTURE:
                case HDR_RECORD:
                    return ShutterMode.AUTO;
                case RECORD_NORMAL:
                case TIMELAPSE:
                case BULLETTIME:
                    return ShutterMode.SPORT;
            }
        }
        return shutterMode;
    }

    public static void setShutterMode(Mode mode, ShutterMode shutterMode) {
        sShutterModeHashMap.put(mode, shutterMode);
    }

    /**
     * An unset mode reads as not logging.
     */
    public static boolean getIsLogMode(Mode mode) {
        Boolean isLogMode = sIsLogModeHashMap.get(mode);
        return isLogMode == null ? false : isLogMode;
    }

    public static void setLogMode(Mode mode, boolean isLog) {
        sIsLogModeHashMap.put(mode, isLog);
    }

    public static int getImageMode(Mode mode) {
        Integer imageMode = sImageModeHashMap.get(mode);
        return imageMode == null ? 0 : imageMode;
    }

    /**
     * Raw means image mode code exactly 2; any other stored code, including the default 0, reads
     * as not raw.
     */
    public static boolean getIsRawMode(Mode mode) {
        return getImageMode(mode) == 2;
    }

    public static void setRawMode(Mode mode, boolean isRawMode) {
        int value = isRawMode ? 0x02 : 0x00;
        sImageModeHashMap.put(mode, value);
    }

    /**
     * Returns true only when true was stored for both this mode and this EvoStatusMode; any
     * missing level reads as false.
     */
    public static boolean getIsGSVOpened(Mode mode, Camera.EvoStatusMode evoStatusMode) {
        boolean isGSVOpened = false;
        HashMap<Camera.EvoStatusMode, Boolean> hashMap = sIsGSVOpenedHashMap.get(mode);
        if (hashMap != null) {
            Boolean isGSVOpenedValue = hashMap.get(evoStatusMode);
            isGSVOpened = (isGSVOpenedValue != null) ? isGSVOpenedValue : false;
        }
        return isGSVOpened;
    }

    public static void setGSVOpened(Mode mode, Camera.EvoStatusMode evoStatusMode, boolean isGSVOpened) {
        HashMap<Camera.EvoStatusMode, Boolean> hashMap = sIsGSVOpenedHashMap.get(mode);
        if (hashMap == null) {
            hashMap = new HashMap<>();
            sIsGSVOpenedHashMap.put(mode, hashMap);
        }
        hashMap.put(evoStatusMode, isGSVOpened);
    }

    // 清除所有設定
    private static void clearAllSetting() {
        // captureMode is left unchanged; each map emptied here makes its getter return its default
        // afterwards.
        sModeHashMap.clear();
        sLatencyHashMap.clear();
        sExposureHashMap.clear();
        sEVHashMap.clear();
        sEVIntervalHashMap.clear();
        sWBHashMap.clear();
        sShutterHashMap.clear();
        sISOHashMap.clear();
        sISOTopLimitHashMap.clear();
        sCaptureResolutionHashMap.clear();
        sIsLogModeHashMap.clear();
        sImageModeHashMap.clear();
        sIntervalHashMap.clear();
        sRateHashMap.clear();
        sIsGSVOpenedHashMap.clear();
    }

    /**
     * Pulls the camera's current state into the local maps, and does nothing unless the camera
     * status is READY. It first stores a Mode for one CaptureMode, taken from the running work
     * type when busy or from the sync code when idle, then for six modes reads the exposure
     * program and each setting listed for that mode.
     */
    public static void syncCameraSettings() {
        if (Camera.getInstance().getCameraStatus() != Camera.CameraStatus.READY.ordinal()) {
            return;
        }
        // While busy, the running job decides the Mode; BULLET_TIME stores BULLETTIME under
        // RECORD, which a later setCaptureMode(RECORD) replaces with RECORD_NORMAL because it is
        // not a supported RECORD mode.
        if (Camera.getInstance().getCameraWorkingStatus() != Camera.CameraWorkingStatus.IDLE) {
            Log.i("CameraSync", "WorkingStatus != IDLE");
            switch (Camera.getInstance().getCameraWorkingType()) {
                case CAPTURE:
                    setMode(CaptureMode.CAPTURE, Mode.CAPTURE_NORMAL);
                    break;
                case INTERVAL_SHOOTING:
                    setMode(CaptureMode.CAPTURE, Mode.INTERVAL);
                    break;
                case BULLET_TIME:
                    setMode(CaptureMode.RECORD, Mode.BULLETTIME);
                    break;
                case HDR_RECORD:
                    setMode(CaptureMode.RECORD, Mode.HDR_RECORD);
                    break;
                case NORMAL_RECORD:
                    setMode(CaptureMode.RECORD, Mode.RECORD_NORMAL);
                    break;
                case TIMELAPSE_RECORD:
                    setMode(CaptureMode.RECORD, Mode.TIMELAPSE);
                    break;
            }
            // captureMode itself is not changed here, so this logs the Mode of whichever
            // CaptureMode was already current.
            Log.i("CameraSync", "MODE : " + getMode(getCaptureMode()));
        } else {
            Log.i("CameraSync", "WorkingStatus == IDLE");
            // The idle branch uses the same 1..6 code table as updateCaptureMode; any other code
            // leaves sModeHashMap unchanged.
            switch (Camera.getInstance().getSyncCaptureMode()) {
                case 1:
                    setMode(CaptureMode.CAPTURE, Mode.CAPTURE_NORMAL);
                    break;
                case 2:
                    setMode(CaptureMode.RECORD, Mode.RECORD_NORMAL);
                    break;
                case 3:
                    setMode(CaptureMode.CAPTURE, Mode.HDR_CAPTURE);
                    break;
                case 4:
                    setMode(CaptureMode.RECORD, Mode.HDR_RECORD);
                    break;
                case 5:
                    setMode(CaptureMode.CAPTURE, Mode.INTERVAL);
                    break;
                case 6:
                    setMode(CaptureMode.RECORD, Mode.TIMELAPSE);
                    break;
            }
            Log.i("CameraSync", "MODE : " + getMode(getCaptureMode()));
        }
        // BURST and BULLETTIME are not in this set, so their settings are never read from the
        // camera here.
        Mode[] modeSet = {Mode.CAPTURE_NORMAL, Mode.HDR_CAPTURE, Mode.INTERVAL, Mode.RECORD_NORMAL, Mode.TIMELAPSE, Mode.HDR_RECORD};
        for (Mode mode : modeSet) {
            int exposureMode = 0;
            switch (mode) {
                case CAPTURE_NORMAL:
                case HDR_CAPTURE:
                case INTERVAL:
                    // The boolean tells the camera whether to answer for the video variant: false
                    // for the three photo modes, true for the record modes; the ISO and shutter
                    // reads below use the same split.
                    exposureMode = Camera.getInstance().getExposureMode(getFuncMode(mode), false);
                    break;
                case RECORD_NORMAL:
                case HDR_RECORD:
                case TIMELAPSE:
                case BULLETTIME:
                    exposureMode = Camera.getInstance().getExposureMode(getFuncMode(mode), true);
                    break;
            }
            // Exposure must be stored before the settings list is built, because
            // getSupportedCaptureSettingList picks the ISO, SHUTTER and EV entries from the
            // exposure just read; the ISO and shutter values below are then filed under that same
            // exposure.
            setExposure(mode, Exposure.getExposureForValue(exposureMode));
            Log.i("CameraSync", "EXPOSURE : " + getExposure(mode));
            // Only settings this mode lists are fetched, so e.g. ISO is skipped for an AUTO mode
            // and any ISO stored earlier for it stays as it was.
            List<CaptureSetting> settings = getSupportedCaptureSettingList(mode, Camera.getInstance().getEVOMode());
            for (CaptureSetting setting : settings) {
                switch (setting) {
                    case EV:
                        setEVSetting(mode, Camera.getInstance().getExposureEV(getFuncMode(mode)));
                        Log.i("CameraSync", "EV : " + getEVSetting(mode));
                        break;
                    case ISO:
                        // 800 here and 1/60 below are only starting values; every mode in the loop
                        // matches one of the cases, so the camera's value always replaces them.
                        int iso = 800;
                        switch (mode) {
                            case CAPTURE_NORMAL:
                            case HDR_CAPTURE:
                            case INTERVAL:
                                iso = Camera.getInstance().getISO(getFuncMode(mode), false);
                                break;
                            case RECORD_NORMAL:
                            case HDR_RECORD:
                            case TIMELAPSE:
                            case BULLETTIME:
                                iso = Camera.getInstance().getISO(getFuncMode(mode), true);
                                break;
                        }
                        setISO(mode, getExposure(mode), iso);
                        Log.i("CameraSync", "ISO : " + getISO(mode, getExposure(mode)));
                        break;
                    case SHUTTER:
                        double shutterValue = 1.0 / 60.0;
                        switch (mode) {
                            case CAPTURE_NORMAL:
                            case HDR_CAPTURE:
                            case INTERVAL:
                                shutterValue = Camera.getInstance().getShutter(getFuncMode(mode), false);
                                break;
                            case RECORD_NORMAL:
                            case HDR_RECORD:
                            case TIMELAPSE:
                            case BULLETTIME:
                                shutterValue = Camera.getInstance().getShutter(getFuncMode(mode), true);
                                break;
                        }
                        // The shutter arrives as a double and Shutter.getShutterForValue turns it
                        // into one of the Shutter steps before it is stored.
                        setShutter(mode, getExposure(mode), Shutter.getShutterForValue(shutterValue));
                        Log.i("CameraSync", "SHUTTER : " + getShutter(mode, getExposure(mode)));
                        break;
                    case EV_INTERVAL:
                        // EV_INTERVAL reads the same getExposureEV value as EV and converts it
                        // with EVInterval.getEvIntervalForValue, so for HDR_CAPTURE the camera's
                        // exposure EV becomes the bracket step.
                        setEVInterval(mode, EVInterval.getEvIntervalForValue(Camera.getInstance().getExposureEV(getFuncMode(mode))));
                        Log.i("CameraSync", "EV_INTERVAL : " + getEVInterval(mode));
                        break;
                    case WB:
                        setWB(mode, WB.getWBForValue(Camera.getInstance().getWhiteBalance(getFuncMode(mode))));
                        Log.i("CameraSync", "WB : " + getWB(mode));
                        break;
                    case LOG:
                        setLogMode(mode, Camera.getInstance().isPluginRecordLog(getFuncMode(mode)));
                        Log.i("CameraSync", "LOG : " + getIsLogMode(mode));
                        break;
                    case RESOLUTION:
                        // The camera's video resolution is read without a function mode;
                        // RECORD_NORMAL is the only mode that lists RESOLUTION.
                        setCaptureResolution(mode, Camera.getInstance().getVideoResolution());
                        Log.i("CameraSync", "RESOLUTION : " + Camera.getInstance().getVideoResolution());
                        break;
                    case ISO_TOP_LIMIT:
                        setISOTopLimit(mode, Camera.getInstance().getVideoISOTopLimit(getFuncMode(mode)));
                        Log.i("CameraSync", "ISO_TOP_LIMIT : " + getISOTopLimit(mode));
                        break;
                    case RAW:
                        // The camera's raw flag becomes image mode code 2 when true and 0 when
                        // false.
                        setRawMode(mode, Camera.getInstance().isPluginCaptureRaw(getFuncMode(mode)));
                        Log.i("CameraSync", "LOG : " + getIsRawMode(mode));
                        break;
                    case INTERVAL:
                        // INTERVAL is listed only for the INTERVAL and TIMELAPSE modes, so one of
                        // the two cases below always sets timelapseParams before mIntervalInMs is
                        // read; the boolean again selects the video variant.
                        TimeLapseParams timelapseParams = null;
                        switch (mode) {
                            case INTERVAL:
                                timelapseParams = Camera.getInstance().getTimelapseParams(false);
                                break;
                            case TIMELAPSE:
                                timelapseParams = Camera.getInstance().getTimelapseParams(true);
                                break;
                        }
                        setInterval(mode, Interval.getIntervalForValue(timelapseParams.mIntervalInMs));
                        Log.i("CameraSync", "INTERVAL : " + getInterval(mode));
                        break;
                }
            }
        }
    }

    // 對應相機端的 function mode 編號
    public static int getFuncMode(Mode mode) {
        // Example: TIMELAPSE gives 2 and HDR_RECORD gives 9. BURST breaks out of the switch and,
        // like any mode without a case, gets 1; syncCameraSettings passes this number to every
        // per-mode Camera getter.
        switch (mode) {
            case BURST:
                break;
            case CAPTURE_NORMAL:
                return 6;
            case RECORD_NORMAL:
                return 7;
            case INTERVAL:
                return 3;
            case TIMELAPSE:
                return 2;
            case BULLETTIME:
                return 4;
            case HDR_CAPTURE:
                return 8;
            case HDR_RECORD:
                return 9;
        }
        return 1;
    }

}
