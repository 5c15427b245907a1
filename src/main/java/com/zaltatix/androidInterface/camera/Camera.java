/*
 * Wraps a OneCamera SDK session as a singleton HandlerThread that links to the camera over Wi-Fi
 * and offers preview, capture, recording, file and option calls. connect moves the state from
 * PLUGIN to OPENING, the SDK's link-up moves it to SYNC, and a first all-options answer moves it
 * to READY, which many calls require. Answers arrive as OneCallbacks methods or as typed
 * notifications in CameraUpdateInfoListener, which match request ids to stored callbacks or
 * advance the sync chain that syncCamera starts. A working type and status track one capture job
 * at a time. A heartbeat thread pings the camera every 500 ms while SYNC or READY.
 */
package com.zaltatix.androidInterface.camera;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;

import com.melsatra.arcompose.GyroType;
import com.melsatra.onecamera.AudioSource;
import com.melsatra.onecamera.InfoUpdateListener;
import com.melsatra.onecamera.OneCallbacks;
import com.melsatra.onecamera.OneCamera;
import com.melsatra.onecamera.Options;
import com.melsatra.onecamera.PhotoOptions;
import com.melsatra.onecamera.RecordType;
import com.melsatra.onecamera.StartStreamingParam;
import com.melsatra.onecamera.cameranotification.NotificationCaptureStopped;
import com.melsatra.onecamera.cameranotification.NotifyTimelapseState;
import com.melsatra.onecamera.camerarequest.AudioParam;
import com.melsatra.onecamera.camerarequest.GetFileExtra;
import com.melsatra.onecamera.camerarequest.GetTimelapseOptions;
import com.melsatra.onecamera.camerarequest.GyroOptionIndexRange;
import com.melsatra.onecamera.camerarequest.GyroOptionTimeRange;
import com.melsatra.onecamera.camerarequest.SetTimelapseOptions;
import com.melsatra.onecamera.camerarequest.StartTimelapse;
import com.melsatra.onecamera.camerarequest.StopTimelapse;
import com.melsatra.onecamera.camerarequest.TakePicture;
import com.melsatra.onecamera.camerarequest.TimelapseOptionsInfo;
import com.melsatra.onecamera.camerarequest.VideoParam;
import com.melsatra.onecamera.cameraresponse.CameraCaptureStatus;
import com.melsatra.onecamera.cameraresponse.FileInfo;
import com.melsatra.onecamera.cameraresponse.GetCurrentCaptureStatusResp;
import com.melsatra.onecamera.cameraresponse.GetFileExtraResp;
import com.melsatra.onecamera.cameraresponse.GetFileInfoListResp;
import com.melsatra.onecamera.cameraresponse.GetOptionsResp;
import com.melsatra.onecamera.cameraresponse.GetPhotographyOptionsResp;
import com.melsatra.onecamera.cameraresponse.GetSyncCaptureModeResp;
import com.melsatra.onecamera.cameraresponse.GetTimelapseOptionsResp;
import com.melsatra.onecamera.cameraresponse.StartStreamResp;
import com.melsatra.onecamera.cameraresponse.TakePictureResponse;
import com.melsatra.onecamera.cameraresponse.VideoResult;
import com.melsatra.onecamera.render.RenderMode;
import com.zaltatix.androidInterface.capture.CaptureSettingUtils;
import com.zaltatix.androidInterface.capture.data.CameraStreamResolution;
import com.zaltatix.androidInterface.capture.data.TimeLapseParams;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;

/**
 * oneCamera 底层库
 */
public class Camera extends HandlerThread implements OneCallbacks {
    /**
     * Serves as the log tag and also, through super(TAG) in the constructor, as the name of this
     * HandlerThread.
     */
    private static final String TAG = "Camera";
    // 用于判断WIFI 是否正确连接上的逻辑
    private static final int CAMERA_CONNECT_FAIL_FOR_CAMERA_MODE_IS_IOS = -9991;
    // The camera's address is one setting, the system property "camera.address" given as
    // ip:controlPort:filePort. Runs and tests point it at this machine.
    private static final String[] CAMERA_ADDRESS = System.getProperty("camera.address", "192.168.42.1:6666:80").split(":");
    // onecamera socket 通道参数
    private static final String CAMERA_SERVICE_WIFI_AP_IP = CAMERA_ADDRESS[0];
    // 用于下载图像sdk
    public static final String CAMERA_HOST_WIFI_AP = "http://" + CAMERA_SERVICE_WIFI_AP_IP + ":";
    /**
     * Third field of the address. CAMERA_HOST_WIFI_AP ends in a colon, so this port can be
     * appended to it directly to form a base URL.
     */
    public static final int CAMERA_FILE_PORT = Integer.parseInt(CAMERA_ADDRESS[2]);
    /**
     * Second field of the address, handed to openWifi in connect as the control socket port.
     */
    private static final int CAMERA_SOCKET_PORT = Integer.parseInt(CAMERA_ADDRESS[1]);
    // 打开超时时间
    private static final long OPEN_TIME_OUT_TIME_WIFI = 10 * 1000;

    // 单例
    private static Camera mInstance;
    /**
     * The Is prepared.
     */
    private volatile boolean isPrepared = false;

    // sdk 暴露地方--所有对相机得控制都要通过该类来完成
    private OneCamera mCamera;
    /**
     * Moves from CLOSED to OPENING in openPreviewStream, then to OPENED only when a type 50
     * response carries mStartStreamingId, and back to CLOSED in closePreviewStream. Every capture
     * and record start method requires OPENED.
     */
    private volatile PreviewStatus mPreviewStatus = PreviewStatus.CLOSED;
    /**
     * Starts true, so callers see a card before the first options answer. Each type 54 response
     * rewrites it: false on an error or on storage card states 1, 3 or 5, true otherwise.
     */
    private boolean isSdCardInsert = true;
    /**
     * Volatile because getters on other threads read it. Writes go through changeCameraStatus,
     * which holds the instance lock.
     */
    private volatile CameraStatus mCameraStatus;
    /**
     * Request id returned by startStreaming. A type 50 response is accepted only when its id
     * equals this one, so a late answer to an earlier stream start cannot mark the current preview
     * as opened.
     */
    private long mStartStreamingId;
    /**
     * -1 until the first getFileList. Only the type 76 response with this id reaches
     * listFileCallback, and a newer request replaces both the id and the callback.
     */
    private long mListFileId = -1;
    private WifiManager wifiManager;
    private ConnectivityManager connectivityManager;
    /**
     * Together with mCameraWorkingStatus, describes the current job. Start methods set a type and
     * STARTING (WORKING straight away for single and HDR stills), stop methods set STOPPING, and
     * completion handlers reset both to IDLE. Every start method requires status IDLE, so jobs
     * never overlap.
     */
    private CameraWorkingType mCameraWorkingType;
    private CameraWorkingStatus mCameraWorkingStatus;

    // 缓存处理
    private Options mOptionsCache;
    /**
     * Photo options keyed by the function mode values of SUPPORTED_FUNCTION_MODE, one entry per
     * type 56 response during sync. syncCamera replaces the map with an empty one, so modes left
     * from an older session do not linger.
     */
    private HashMap<Integer, PhotoOptions> mPhotoOptionsCacheMap = new HashMap<>();
    /**
     * Video (mode 1) and photo (mode 2) timelapse options from the sync chain. Both are set to
     * null by syncCamera and stay null until their own type 61 response arrives.
     */
    private TimelapseOptionsInfo mTimelapseOptionsInfoVideo;
    private TimelapseOptionsInfo mTimelapseOptionsInfoPhoto;
    /**
     * -1 from syncCamera until the type 94 answer. setSyncCaptureMode writes it at once, without
     * waiting for the camera to confirm.
     */
    private int mSyncModeCache;
    /**
     * String-keyed values that getters check before the synced caches. syncCamera clears it and
     * then stores only the tunnel port under "PORT". The getters build keys from a mode, a video
     * flag and a suffix, for example "1_isVideo-true_ISO".
     */
    private HashMap<String, Object> mUpdatedCache;

    // 按请求 id 保存的回调
    private LongSparseArray<GetMetaDataCallback> getMetaDataCallbacks = new LongSparseArray<>();
    private LongSparseArray<GetGyroDataCallback> getGyroDataCallbacks = new LongSparseArray<>();
    private LongSparseArray<GetThumbDataCallback> getThumbDataCallbacks = new LongSparseArray<>();
    /**
     * Keyed by the id from getAllOptionsAsync. Options requests made without storing an id, such
     * as after a storage change, still refresh the cache when answered but call no one.
     */
    private LongSparseArray<GetAllOptionCallback> getAllOptionCallback = new LongSparseArray<>();

    /**
     * These are single slots, unlike the arrays above: a new registration replaces the previous
     * one, and only the latest caller is told.
     */
    private ListFileCallback listFileCallback;
    private SyncAllCallback syncAllCallback;
    private ShutterClickCallback shutterClickCallback;
    private PreviewListener previewListener;
    private CaptureModeCallback captureModeCallback;
    /**
     * Holds the job type that a sync found running, or the one that was cleared when the camera
     * reported idle. getChangedCameraWorkingType returns it once and then resets it to IDLE.
     */
    private CameraWorkingType mChangedCameraWorkingType;

    // sdk 相机选项参数
    private RenderMode mRenderMode;
    /**
     * Last values passed to openPreviewStream. -1 (and null for mRenderMode) mean no preview has
     * been opened yet.
     */
    private int mAudioCodec;
    private int mPreviewNum;

    // 超时任务
    private Runnable mOpenTimeOutRunnable;
    // 主线程 Handler
    private Handler mHandler;

    /**
     * Shots taken so far in interval shooting. It comes from type 16 or 81 notifications, or from
     * capture_time in a synced status, and is reset to 0 on start and on completion.
     */
    private int mIntervalShootingCount;
    /**
     * Elapsed-time counter for recordings. Each tick adds the wall-clock gap since mLastCountTime
     * to mTimeCounterInMillis. For example, a last tick at 10,000 ms and a new one at 10,260 ms
     * add 260 and set mLastCountTime to 10,260.
     */
    private long mLastCountTime;
    private long mTimeCounterInMillis;

    private Runnable mTimeCounterRunnable;

    // 心跳处理
    private HeartBeatHandlerThread mHeartBeatHandlerThread;

    /**
     * Private, so getInstance is the only way to create it. UnityPlayer.currentActivity must
     * already be set, because the Wi-Fi and connectivity services come from it. mCamera stays null
     * until onLooperPrepared, which runs only after this thread is started.
     */
    private Camera() {
        super(TAG);
        mOpenTimeOutRunnable = new Runnable() {

            @Override
            public void run() {
                // Posted by connect 10 s ahead. If the link has not reached READY by then, the
                // state becomes ERROR, which connect accepts again. Reaching READY removes the
                // runnable in changeCameraStatus, so on a good link it does not run.
                if (mCameraStatus == CameraStatus.OPENING || mCameraStatus == CameraStatus.SYNC) {
                    changeCameraStatus(CameraStatus.ERROR, CAMERA_CONNECT_FAIL_FOR_CAMERA_MODE_IS_IOS);
                }
            }
        };

        mTimeCounterRunnable = new Runnable() {

            @Override
            public void run() {
                // Reschedules itself every 250 ms until removeCallbacks stops it. Adding the
                // measured gap rather than a fixed 250 keeps the total right when a tick runs
                // late.
                long countInterval = 250;
                long currentTimeInMills = System.currentTimeMillis();

                mTimeCounterInMillis += (currentTimeInMills - mLastCountTime);
                mLastCountTime = currentTimeInMills;

                mHandler.postDelayed(mTimeCounterRunnable, countInterval);
            }
        };

        // Timers go to the main looper rather than this thread's, so the counter and open timeout
        // run on the main thread.
        mHandler = new Handler(Looper.getMainLooper());

        mPreviewStatus = PreviewStatus.CLOSED;
        mUpdatedCache = new HashMap<>();
        // Only SYNC touches mHeartBeatHandlerThread, which is not created until below, so only a
        // state with no side effects such as PLUGIN may be set here. onLooperPrepared sets PLUGIN
        // again once the SDK exists.
        changeCameraStatus(CameraStatus.PLUGIN, 0);
        mCameraWorkingType = CameraWorkingType.IDLE;
        mCameraWorkingStatus = CameraWorkingStatus.IDLE;
        mChangedCameraWorkingType = CameraWorkingType.IDLE;
        mRenderMode = null;
        wifiManager = (WifiManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        connectivityManager = (ConnectivityManager) UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null so that the first getWifiName call reads the network name and caches it.
        wifiName = null;
        mAudioCodec = -1;
        mPreviewNum = -1;

        // Started at once, but it only sends heartbeats after startHeartBeat, which
        // changeCameraStatus calls on entering SYNC.
        mHeartBeatHandlerThread = new HeartBeatHandlerThread("CameraHeartBeat");
        mHeartBeatHandlerThread.start();
    }

    @Override
    protected void onLooperPrepared() {
        // Runs on this thread once its looper exists. The SDK is handed a Handler on this looper
        // for its callbacks and info updates. Until this runs mCamera is null, so calls such as
        // connect need isPrepared() to return true first.
        Handler cameraCallbackHandler = new Handler(Looper.myLooper());
        mCamera = new OneCamera(UnityPlayer.currentActivity, this, cameraCallbackHandler);
        // 150000000 ns is 150 ms; the value is passed to the SDK as given.
        mCamera.setPreviewDeltaNs(150000000L);
        mCamera.setInfoUpdateListener(cameraCallbackHandler, new CameraUpdateInfoListener());
        changeCameraStatus(CameraStatus.PLUGIN, 0);
        // Set last, after the SDK and its listener exist. The field is volatile, so threads
        // polling isPrepared see the finished setup.
        isPrepared = true;
        super.onLooperPrepared();
    }

    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static Camera getInstance() {
        // Lazy creation under the class lock, so concurrent first calls still produce one
        // instance. The heartbeat thread also reaches the camera through this method.
        synchronized (Camera.class) {
            if (mInstance == null) {
                mInstance = new Camera();
            }
            return mInstance;
        }
    }

    /**
     * Is prepared boolean.
     *
     * @return the boolean
     */
    public boolean isPrepared() {
        return isPrepared;
    }

    /**
     * 连接相机
     */
    public synchronized void connect() {
        // Only PLUGIN or ERROR may start a connection. A call while OPENING, SYNC or READY is
        // logged and ignored, so repeated calls do not open parallel sessions.
        if (mCameraStatus != CameraStatus.PLUGIN && mCameraStatus != CameraStatus.ERROR) {
            Log.d(TAG, "current status is " + mCameraStatus + ", not open");
            return;
        }
        changeCameraStatus(CameraStatus.OPENING, 0);
        // close and openWifi run on a throwaway thread, so connect returns at once and holds the
        // instance lock only while it checks and sets the state.
        new Thread(() -> {
            // Any previous session is closed before the new socket to the camera AP is opened.
            // OPENING is set first, so a link-up reported at once is not dropped.
            mCamera.close(null);
            // Posted before openWifi, so time spent blocked inside the open still counts toward
            // the 10 s limit.
            mHandler.postDelayed(mOpenTimeOutRunnable, OPEN_TIME_OUT_TIME_WIFI);
            mCamera.openWifi(null, 5000, CAMERA_SERVICE_WIFI_AP_IP, CAMERA_SOCKET_PORT);
        }).start();
    }

    /**
     * Open preview stream.
     *
     * @param resolution       the resolution
     * @param secondResolution the second resolution
     */
    public void openPreviewStream(CameraStreamResolution resolution, CameraStreamResolution secondResolution, int audioCodec, RenderMode renderMode, int previewNum, boolean dualStrem, String stichType, final PreviewListener previewListener) {
        // Needs READY and a first resolution. secondResolution must also be non-null, because
        // getVideoParam reads its fields.
        if (mCameraStatus != CameraStatus.READY || resolution == null) {
            return;
        }

        // A second call while OPENING or OPENED is ignored; closePreviewStream must run first.
        if (mPreviewStatus != PreviewStatus.CLOSED) {
            return;
        }
        this.previewListener = previewListener;
        Log.d(TAG, " preview status is set to " + PreviewStatus.OPENING);
        mPreviewStatus = PreviewStatus.OPENING;

        // Render mode, stitch offset, audio source and stabilizer are all applied before
        // startStreaming is sent below.
        mRenderMode = renderMode;
        mCamera.switchRenderMode(mRenderMode);
        mCamera.updatePanoOffset(stichType);
        mCamera.setAudioSource(AudioSource.AUDIO_NONE);
        mCamera.suggestApplyGyroStabilizer(true, false);
        StartStreamingParam param = new StartStreamingParam();
        param.setDualStream(dualStrem);
        // getEVOMode returns null when no options are cached; no gyro type is set then.
        EvoStatusMode evoMode = getEVOMode();
        // VR180 picks the EVO3D_3D gyro type and VR360 picks EVO3D_Z90; with no mode the param
        // keeps its default.
        if (evoMode != null) switch (evoMode) {
            case VR180:
                param.setGyroType(GyroType.EVO3D_3D);
                break;
            case VR360:
                param.setGyroType(GyroType.EVO3D_Z90);
                break;
            default:
                break;
        }

        param.setFirstVideoParam(getVideoParam(resolution));
        param.setSecVideoParam(getVideoParam(secondResolution));
        mAudioCodec = audioCodec;
        AudioParam audioParam = new AudioParam();
        audioParam.codec = mAudioCodec;
        audioParam.enable = false;
        // The codec is stored and sent, but enable is false, matching the AUDIO_NONE source set
        // above.
        param.setAudioParam(audioParam);
        mPreviewNum = previewNum;
        param.setPreviewNum(mPreviewNum);
        // The returned id is kept so the type 50 response can be matched. The preview becomes
        // OPENED, and previewListener is called, only at that point.
        mStartStreamingId = mCamera.startStreaming(param);
    }

    /**
     * Close preview stream.
     */
    public void closePreviewStream() {
        Log.d(TAG, "closePreviewStream");
        // Does nothing when already CLOSED. The status becomes CLOSED and the listener is dropped
        // before stopStreaming, so a type 50 response still in transit no longer finds OPENING and
        // is ignored.
        if (mPreviewStatus == PreviewStatus.CLOSED) {
            return;
        }
        previewListener = null;
        Log.d(TAG, "preview status is set to " + PreviewStatus.CLOSED);
        mPreviewStatus = PreviewStatus.CLOSED;
        mCamera.stopStreaming(null);
    }

    public void setCaptureModeCallback(CaptureModeCallback captureModeCallback) {
        this.captureModeCallback = captureModeCallback;
    }

    /**
     * Update all options.
     *
     * @param function          the function
     * @param exposureProgram   the exposure program
     * @param iso               the iso
     * @param shutter           the shutter
     * @param iso_top_limit     the iso top limit
     * @param expViaOptions     the exposure bias
     * @param whiteBalance      the white balance
     * @param pluginRecordLog   the plugin record log
     * @param pluginCaptureRaw  the plugin capture raw
     * @param timelapseParams   the timelapse params
     * @param isCurrentTypePlay the is current type play
     */
    public void updateAllOptions(int function, int exposureProgram, int iso, double shutter, int iso_top_limit, int expViaOptions, int whiteBalance, boolean pluginRecordLog, boolean pluginCaptureRaw, TimeLapseParams timelapseParams, boolean isCurrentTypePlay) {
        // Requires READY; otherwise nothing is sent and no caches change.
        if (mCameraStatus != CameraStatus.READY) {
            return;
        }
        PhotoOptions photoOptions = new PhotoOptions();
        photoOptions.setVideoExposureOption(exposureProgram, iso, shutter);
        photoOptions.setExposureBias(expViaOptions);
        photoOptions.setWhiteBalance(whiteBalance);
        photoOptions.setLogModeEnable(pluginRecordLog);

        if (null != timelapseParams) {
            TimelapseOptionsInfo timelapseOptionsInfo = new TimelapseOptionsInfo();
            timelapseOptionsInfo.durationS = timelapseParams.mDurationInS;
            timelapseOptionsInfo.lapseTimeMs = timelapseParams.mIntervalInMs;

            SetTimelapseOptions setTimelapseOptions = new SetTimelapseOptions();
            // Mode 1 is the video timelapse and 2 the photo one, the same numbers used by
            // requestVideoTimelapseOptions and requestPhotoTimelapseOptions. isCurrentTypePlay
            // selects video.
            setTimelapseOptions.mode = isCurrentTypePlay ? 1 : 2;
            setTimelapseOptions.timelapse_options = timelapseOptionsInfo;
            mCamera.setTimelapseOptionsAsync(setTimelapseOptions);
        }

        // Video sends only the ISO top limit as an extra. Photo instead sends the raw capture flag
        // (1 or 0) and the still exposure with the same program, ISO and shutter.
        if (isCurrentTypePlay) {
            photoOptions.setVideoISOTopLimit(iso_top_limit);
        } else {
            int rawType = pluginCaptureRaw ? 1 : 0;
            photoOptions.setRawCaptureType(rawType);
            photoOptions.setStillExposureOption(exposureProgram, iso, shutter);
        }
        mCamera.setPhotoOptionsAsync(function, photoOptions);

        // 功能 8 时曝光补偿置 0 后再同步到普通模式
        if (function == 8) {
            photoOptions.setExposureBias(0);
        }
        // The options go first to the requested function and then to function 1. When function is
        // 1 itself, the same object is sent to mode 1 twice.
        mCamera.setPhotoOptionsAsync(1, photoOptions);
    }

    // ========== 拍照 ==========

    /**
     * capture
     *
     * @param photoMode the photo mode
     * @param extraData the extra data
     */
    public void startCapture(int photoMode, byte[] extraData) {
        // Needs an open preview and no running job. Single stills skip STARTING and go straight to
        // WORKING; onStillImageCaptured or onStillImageWithStorageNotify resets the state to IDLE.
        if (mPreviewStatus != PreviewStatus.OPENED || mCameraWorkingStatus != CameraWorkingStatus.IDLE) {
            return;
        }
        TakePicture parameters = new TakePicture();
        parameters.mode = photoMode;
        parameters.extra_metadata = extraData;
        mCamera.captureStillImage(parameters);
        this.mCameraWorkingType = CameraWorkingType.CAPTURE;
        this.mCameraWorkingStatus = CameraWorkingStatus.WORKING;
    }

    private void handleCaptureComplete(int error, String fileUrl) {
        this.mCameraWorkingType = CameraWorkingType.IDLE;
        this.mCameraWorkingStatus = CameraWorkingStatus.IDLE;
    }

    /**
     * Start HDR capture.
     *
     * @param aebevbias the aebevbias
     * @param extraData the extra data
     */
    public void startHDRCapture(int[] aebevbias, byte[] extraData) {
        if (mPreviewStatus != PreviewStatus.OPENED || mCameraWorkingStatus != CameraWorkingStatus.IDLE) {
            return;
        }
        TakePicture parameters = new TakePicture();
        // Fixed mode 1 with the caller's bias array. The result is collected in
        // onStillImageWithStorageNotify, one uri per entry of aeb_images.
        parameters.mode = 1;
        parameters.aeb_ev_bias = aebevbias;
        parameters.extra_metadata = extraData;
        mCamera.captureStillImage(parameters);
        this.mCameraWorkingType = CameraWorkingType.HDR_CAPTURE;
        this.mCameraWorkingStatus = CameraWorkingStatus.WORKING;
    }

    private void handleHDRCaptureComplete(int error, String[] fileUrls) {
        this.mCameraWorkingType = CameraWorkingType.IDLE;
        this.mCameraWorkingStatus = CameraWorkingStatus.IDLE;
    }

    /**
     * Start interval shooting.
     *
     * @param extraData the extra data
     */
    public void startIntervalShooting(byte[] extraData) {
        if (mPreviewStatus != PreviewStatus.OPENED || mCameraWorkingStatus != CameraWorkingStatus.IDLE) {
            return;
        }

        // Stays STARTING until onTimelapseNotify state 0 moves it to WORKING. Mode 2 is the photo
        // timelapse mode, as in stopIntervalShooting.
        mCameraWorkingType = CameraWorkingType.INTERVAL_SHOOTING;
        mCameraWorkingStatus = CameraWorkingStatus.STARTING;

        mIntervalShootingCount = 0;
        StartTimelapse startTimelapse = new StartTimelapse();
        startTimelapse.mode = 2;
        startTimelapse.extraData = extraData;
        mCamera.startTimeplapse(startTimelapse);
    }

    /**
     * Stop interval shooting.
     */
    public void stopIntervalShooting() {
        // Acts only on an interval shooting job that is STARTING or WORKING. A second stop while
        // STOPPING sends nothing.
        if ((mCameraWorkingType == CameraWorkingType.INTERVAL_SHOOTING) && ((mCameraWorkingStatus == CameraWorkingStatus.STARTING) || (mCameraWorkingStatus == CameraWorkingStatus.WORKING))) {

            this.mCameraWorkingStatus = CameraWorkingStatus.STOPPING;

            StopTimelapse stopTimelapse = new StopTimelapse();
            stopTimelapse.mode = 2;
            mCamera.stopTimeplapse(stopTimelapse);
        }
    }

    private void handleIntervalShootingComplete(int error) {
        this.mCameraWorkingType = CameraWorkingType.IDLE;
        this.mCameraWorkingStatus = CameraWorkingStatus.IDLE;

        // Also zeroed here, so getIntervalShootingCount reads 0 once the job ends.
        mIntervalShootingCount = 0;
    }

    // ========== 录像 ==========

    /**
     * 普通录像
     *
     * @param recordResolution the record resolution
     */
    public void startRecord(CameraStreamResolution recordResolution) {
        if (mPreviewStatus != PreviewStatus.OPENED || mCameraWorkingStatus != CameraWorkingStatus.IDLE) {
            return;
        }

        // The status stays STARTING until onRecordVideoStateNotify state 0, which also starts the
        // elapsed-time counter.
        mCamera.startRecord();
        mTimeCounterInMillis = 0;
        mCameraWorkingType = CameraWorkingType.NORMAL_RECORD;
        mCameraWorkingStatus = CameraWorkingStatus.STARTING;
    }

    /**
     * Stop record.
     *
     * @param extraData the extra data
     */
    public void stopRecord(byte[] extraData) {
        if ((mCameraWorkingType == CameraWorkingType.NORMAL_RECORD)
                && ((mCameraWorkingStatus == CameraWorkingStatus.STARTING) || (mCameraWorkingStatus == CameraWorkingStatus.WORKING))) {
            // The counter is stopped and zeroed at once rather than after the camera's final
            // notification, so getTimeCounterInMillis reads 0 while STOPPING.
            mCameraWorkingStatus = CameraWorkingStatus.STOPPING;
            mCamera.stopRecord(extraData);
            mHandler.removeCallbacks(mTimeCounterRunnable);
            mTimeCounterInMillis = 0;
        }
    }

    /**
     * On success, the job finishes only if a stop was requested (STOPPING); a success report while
     * STARTING or WORKING leaves the state alone. On an error, any normal recording that is not
     * IDLE is reset through resetRecord and finished, so an error mid-recording also returns to
     * IDLE.
     */
    private void handleRecordComplete(int error_code, String fileUrl) {
        if (error_code == 0) {
            if ((mCameraWorkingType == CameraWorkingType.NORMAL_RECORD)
                    && (mCameraWorkingStatus == CameraWorkingStatus.STOPPING)) {
                finishRecord(0, fileUrl);
            }
        } else {
            Log.i(TAG, "handleRecordComplete error" + mCameraWorkingType.name() + "," + mCameraWorkingStatus.name());
            if ((mCameraWorkingType == CameraWorkingType.NORMAL_RECORD)
                    && (mCameraWorkingStatus != CameraWorkingStatus.IDLE)) {
                mCamera.resetRecord(null);
                finishRecord(error_code, fileUrl);
            }
        }
    }

    /**
     * The error and fileUrl arguments are accepted but unused; the method only resets the state
     * and the counter.
     */
    private void finishRecord(int error, String fileUrl) {
        this.mCameraWorkingType = CameraWorkingType.IDLE;
        this.mCameraWorkingStatus = CameraWorkingStatus.IDLE;
        mHandler.removeCallbacks(mTimeCounterRunnable);
        mTimeCounterInMillis = 0;
    }

    /**
     * Start timelapse record.
     */
    public void startTimelapseRecord() {
        if (mPreviewStatus != PreviewStatus.OPENED || mCameraWorkingStatus != CameraWorkingStatus.IDLE) {
            return;
        }

        // Mode 1 is the video timelapse; STARTING changes to WORKING and the counter starts on
        // onTimelapseNotify state 0.
        this.mCameraWorkingType = CameraWorkingType.TIMELAPSE_RECORD;
        this.mCameraWorkingStatus = CameraWorkingStatus.STARTING;

        StartTimelapse startTimelapse = new StartTimelapse();
        startTimelapse.mode = 1;
        mCamera.startTimeplapse(startTimelapse);

        mTimeCounterInMillis = 0;
    }

    /**
     * Stop timelapse record.
     *
     * @param metaByte the meta byte
     */
    public void stopTimelapseRecord(byte[] metaByte) {
        if ((mCameraWorkingType == CameraWorkingType.TIMELAPSE_RECORD)
                && ((mCameraWorkingStatus == CameraWorkingStatus.STARTING) || (mCameraWorkingStatus == CameraWorkingStatus.WORKING))) {
            this.mCameraWorkingStatus = CameraWorkingStatus.STOPPING;

            StopTimelapse stopTimelapse = new StopTimelapse();
            stopTimelapse.mode = 1;
            stopTimelapse.extraData = metaByte;
            mCamera.stopTimeplapse(stopTimelapse);
            mHandler.removeCallbacks(mTimeCounterRunnable);
            mTimeCounterInMillis = 0;
        }
    }

    /**
     * Follows the same rules as handleRecordComplete: a success finishes only from STOPPING, and
     * an error resets and finishes any active timelapse recording.
     */
    private void handleTimelapseRecordComplete(int error_code, String fileUrl) {
        if (error_code == 0) {
            if ((mCameraWorkingType == CameraWorkingType.TIMELAPSE_RECORD)
                    && (mCameraWorkingStatus == CameraWorkingStatus.STOPPING)) {
                finishTimelapseRecord(0, fileUrl);
            }
        } else {
            if ((mCameraWorkingType == CameraWorkingType.TIMELAPSE_RECORD)
                    && (mCameraWorkingStatus != CameraWorkingStatus.IDLE)) {
                mCamera.resetRecord(null);
                finishTimelapseRecord(error_code, fileUrl);
            }
        }
    }

    private void finishTimelapseRecord(int error, String fileUrl) {
        this.mCameraWorkingType = CameraWorkingType.IDLE;
        this.mCameraWorkingStatus = CameraWorkingStatus.IDLE;
        mHandler.removeCallbacks(mTimeCounterRunnable);
    }

    // ========== HDR 录像 ==========

    /**
     * Start HDR record.
     */
    public void startHDRRecord() {
        if (mPreviewStatus != PreviewStatus.OPENED || mCameraWorkingStatus != CameraWorkingStatus.IDLE) {
            return;
        }

        // Moves to WORKING on onRecordVideoStateNotify state 0, which promotes any STARTING job
        // regardless of its type.
        this.mCameraWorkingType = CameraWorkingType.HDR_RECORD;
        this.mCameraWorkingStatus = CameraWorkingStatus.STARTING;

        mCamera.startHdrCapture();
        mTimeCounterInMillis = 0;
    }

    /**
     * Stop HDR record.
     *
     * @param metaByte the meta byte
     */
    public void stopHDRRecord(byte[] metaByte) {
        if ((mCameraWorkingType == CameraWorkingType.HDR_RECORD)
                && ((mCameraWorkingStatus == CameraWorkingStatus.STARTING) || (mCameraWorkingStatus == CameraWorkingStatus.WORKING))) {

            this.mCameraWorkingStatus = CameraWorkingStatus.STOPPING;
            // The counter is stopped before stopHdrCapture is sent, so the reported time freezes
            // at 0 as soon as the stop is asked for.
            mHandler.removeCallbacks(mTimeCounterRunnable);
            mTimeCounterInMillis = 0;
            mCamera.stopHdrCapture(metaByte);
        }
    }

    /**
     * Follows the same rules as handleRecordComplete, but for HDR_RECORD: a success finishes only
     * from STOPPING, and an error resets any active HDR recording.
     */
    private void handleHDRRecordComplete(int error_code, String fileUrl) {
        if (error_code == 0) {
            if ((mCameraWorkingType == CameraWorkingType.HDR_RECORD)
                    && (mCameraWorkingStatus == CameraWorkingStatus.STOPPING)) {
                finishHDRRecord(0, fileUrl);
            }
        } else {
            if ((mCameraWorkingType == CameraWorkingType.HDR_RECORD)
                    && (mCameraWorkingStatus != CameraWorkingStatus.IDLE)) {
                mCamera.resetRecord(null);
                finishHDRRecord(error_code, fileUrl);
            }
        }
    }

    /**
     * Is interval shooting boolean.
     *
     * @return the boolean
     */
    public boolean isIntervalShooting() {
        return isCameraWorking() && (mCameraWorkingType == CameraWorkingType.INTERVAL_SHOOTING);
    }

    /**
     * Is camera working boolean.
     *
     * @return the boolean
     */
    public boolean isCameraWorking() {
        // Counts STARTING and WORKING only. While a stop is pending (STOPPING), this method and
        // the is...Recording checks built on it return false.
        return (mCameraWorkingStatus == CameraWorkingStatus.STARTING || mCameraWorkingStatus == CameraWorkingStatus.WORKING);
    }

    /**
     * Is recording boolean.
     *
     * @return the boolean
     */
    public boolean isNormalRecording() {
        return isCameraWorking() && (mCameraWorkingType == CameraWorkingType.NORMAL_RECORD);
    }

    /**
     * Is recording boolean.
     *
     * @return the boolean
     */
    public boolean isTimelapseRecording() {
        return isCameraWorking() && (mCameraWorkingType == CameraWorkingType.TIMELAPSE_RECORD);
    }

    /**
     * Is recording boolean.
     *
     * @return the boolean
     */
    public boolean isHDRRecording() {
        return isCameraWorking() && (mCameraWorkingType == CameraWorkingType.HDR_RECORD);
    }

    private void finishHDRRecord(int error, String fileUrl) {
        this.mCameraWorkingType = CameraWorkingType.IDLE;
        this.mCameraWorkingStatus = CameraWorkingStatus.IDLE;
        mHandler.removeCallbacks(mTimeCounterRunnable);
    }

    // =========== 存储卡内容获取 ===========

    /**
     * 获取支持的文件~原始的
     *
     * @param listFileCallback the list file callback
     */
    public synchronized void getFileList(ListFileCallback listFileCallback) {
        // Unlike getAllOptions, a call outside READY reports -1 to the callback at once. The
        // callback stays registered after its answer until a later call replaces it.
        if (mCameraStatus != CameraStatus.READY) {
            listFileCallback.onError(-1);
            return;
        }
        this.listFileCallback = listFileCallback;
        mListFileId = mCamera.getFileInfoList();
    }

    /**
     * 获取相机所有选项
     *
     * @param callback the get all option callback
     */
    public synchronized void getAllOptions(GetAllOptionCallback callback) {
        // SYNC is allowed because changeCameraStatus calls this on entering SYNC to reach READY.
        // In other states the call returns silently and the callback is never invoked.
        if (mCameraStatus != CameraStatus.READY && mCameraStatus != CameraStatus.SYNC) {
            return;
        }
        getAllOptionCallback.put(mCamera.getAllOptionsAsync(), callback);
    }

    // =========== sync all ===========

    /**
     * Sync camera.
     *
     * @param syncAllCallback the sync all callback
     */
    public void syncCamera(SyncAllCallback syncAllCallback) {
        this.syncAllCallback = syncAllCallback;
        mUpdatedCache.clear();
        // Stored after the clear, so the tunnel port is the one value each sync leaves in
        // mUpdatedCache.
        mUpdatedCache.put("PORT", mCamera.getTunelPort());
        mPhotoOptionsCacheMap = new HashMap<>();
        mSyncModeCache = -1;
        mTimelapseOptionsInfoPhoto = null;
        mTimelapseOptionsInfoVideo = null;
        // There is no state check here, so mCamera must already exist. A new call replaces
        // syncAllCallback and restarts the chain from the first mode.
        syncFunctionIndex = 0;
        // Starts the sync chain. It fetches photo options for each mode (type 56), then video
        // timelapse options, then photo timelapse options (type 61), then the sync capture mode
        // (type 94), then the capture status (type 72). After that, syncAllCallback.onSuccess
        // fires once and the callback is cleared; a failed step fires onError instead. Every step
        // after the photo options runs only while syncAllCallback is non-null. The caches are emptied here, so getters return their
        // defaults until the matching step answers.
        mCamera.getPhotoOptionsAsync(SUPPORTED_FUNCTION_MODE[syncFunctionIndex]);
    }

    /**
     * The order in which photo options are fetched. A type 56 response carries no id check;
     * syncFunctionIndex into this array alone decides which mode it belongs to, so only one such
     * request may be outstanding.
     */
    private static final int[] SUPPORTED_FUNCTION_MODE = new int[]{1, 6, 8, 3, 7, 2, 4, 9};
    private int syncFunctionIndex = 0;
    /**
     * 0 until the first request. A type 61 response is compared with both ids to tell a video
     * answer from a photo answer.
     */
    private long getTimelapseOptionInfoVideoId = 0L;
    private long getTimelapseOptionInfoPhotoId = 0L;

    /**
     * onError fires at most once per sync, because the callback is cleared and later failures in
     * the same chain find null. Caches keep whatever earlier steps already stored.
     */
    private void syncCameraFailed() {
        if (syncAllCallback != null) {
            syncAllCallback.onError();
        }
        syncAllCallback = null;
    }

    private void requestVideoTimelapseOptions() {
        GetTimelapseOptions parameters = new GetTimelapseOptions();
        parameters.mode = 1;
        getTimelapseOptionInfoVideoId = mCamera.getTimelapseOptionsAsync(parameters);
    }

    private void requestPhotoTimelapseOptions() {
        GetTimelapseOptions parameters = new GetTimelapseOptions();
        parameters.mode = 2;
        getTimelapseOptionInfoPhotoId = mCamera.getTimelapseOptionsAsync(parameters);
    }

    /**
     * Answered by type 94 without id matching. A type 94 caused by a type 15 notification is
     * therefore handled the same way, and it advances the chain if a sync is pending.
     */
    private void requestSyncCaptureMode() {
        mCamera.getSyncCaptureMode();
    }

    /**
     * Answered by type 72, whose status goes to syncCameraCaptureStatus as the last step; no
     * request id is kept.
     */
    private void requestCaptureStatus() {
        mCamera.syncCaptureStatus();
    }

    /**
     * Rebuilds the local job state from the camera's report, so a session joined mid-job resumes
     * its counter. For states 1, 2, 7 and 9, capture_time is multiplied by 1000 into the counter:
     * 42 gives 42,000 ms, which then keeps growing from now. State 3 takes it as the shot count.
     * Any other state leaves the local state unchanged.
     */
    private void syncCameraCaptureStatus(CameraCaptureStatus cameraCaptureStatus) {
        switch (cameraCaptureStatus.state) {
            // The camera reports idle. A local job still marked active is cleared, all counters
            // are zeroed, and its type is kept in mChangedCameraWorkingType so the app can learn
            // which job ended.
            case 0: {
                if (mCameraWorkingStatus != Camera.CameraWorkingStatus.IDLE) {
                    CameraWorkingType workingType = mCameraWorkingType;
                    mCameraWorkingType = CameraWorkingType.IDLE;
                    mCameraWorkingStatus = Camera.CameraWorkingStatus.IDLE;
                    mChangedCameraWorkingType = workingType;
                    mIntervalShootingCount = 0;
                    mTimeCounterInMillis = 0;
                    mLastCountTime = 0;
                    mHandler.removeCallbacks(mTimeCounterRunnable);
                }
                break;
            }
            case 1: {
                mCameraWorkingType = CameraWorkingType.NORMAL_RECORD;
                mCameraWorkingStatus = Camera.CameraWorkingStatus.WORKING;
                mTimeCounterInMillis = 1000 * cameraCaptureStatus.capture_time;
                mLastCountTime = System.currentTimeMillis();
                mHandler.postDelayed(mTimeCounterRunnable, 250);
                mChangedCameraWorkingType = CameraWorkingType.NORMAL_RECORD;
                break;
            }
            case 2: {
                mCameraWorkingType = CameraWorkingType.TIMELAPSE_RECORD;
                mCameraWorkingStatus = Camera.CameraWorkingStatus.WORKING;
                mTimeCounterInMillis = 1000 * cameraCaptureStatus.capture_time;
                mLastCountTime = System.currentTimeMillis();
                mHandler.postDelayed(mTimeCounterRunnable, 250);
                mChangedCameraWorkingType = CameraWorkingType.TIMELAPSE_RECORD;
                break;
            }
            case 3: {
                mCameraWorkingType = CameraWorkingType.INTERVAL_SHOOTING;
                mCameraWorkingStatus = Camera.CameraWorkingStatus.WORKING;
                mIntervalShootingCount = cameraCaptureStatus.capture_time;
                mChangedCameraWorkingType = CameraWorkingType.INTERVAL_SHOOTING;
                break;
            }
            case 4: {
                mCameraWorkingType = CameraWorkingType.CAPTURE;
                mCameraWorkingStatus = Camera.CameraWorkingStatus.WORKING;
                mChangedCameraWorkingType = CameraWorkingType.CAPTURE;
                break;
            }
            case 5: {
                mCameraWorkingType = CameraWorkingType.HDR_CAPTURE;
                mCameraWorkingStatus = Camera.CameraWorkingStatus.WORKING;
                mChangedCameraWorkingType = CameraWorkingType.HDR_CAPTURE;
                break;
            }
            case 7: {// 子弹时间
                mCameraWorkingType = CameraWorkingType.BULLET_TIME;
                mCameraWorkingStatus = Camera.CameraWorkingStatus.WORKING;
                mTimeCounterInMillis = 1000 * cameraCaptureStatus.capture_time;
                mLastCountTime = System.currentTimeMillis();
                mHandler.postDelayed(mTimeCounterRunnable, 250);
                mChangedCameraWorkingType = CameraWorkingType.BULLET_TIME;
                break;
            }
            case 9: {// HDR 录像
                mCameraWorkingType = CameraWorkingType.HDR_RECORD;
                mCameraWorkingStatus = Camera.CameraWorkingStatus.WORKING;
                mTimeCounterInMillis = 1000 * cameraCaptureStatus.capture_time;
                mLastCountTime = System.currentTimeMillis();
                mHandler.postDelayed(mTimeCounterRunnable, 250);
                mChangedCameraWorkingType = CameraWorkingType.HDR_RECORD;
                break;
            }
        }
        // Success is reported even for a state this switch does not list. The callback is then
        // cleared, so a later type 72 answer does not report a second time.
        if (this.syncAllCallback != null) {
            this.syncAllCallback.onSuccess();
        }
        syncAllCallback = null;
    }

    /**
     * 获取视频对象或照片参数
     *
     * @param uri          the uri
     * @param getMetaDataCallback     the get meta data callback
     */
    public synchronized void getFileExtraMetaData(String uri, GetMetaDataCallback getMetaDataCallback) {
        // Reports -1 at once outside READY. Extra type 1 is sent with default range objects rather
        // than null ones.
        if (mCameraStatus != CameraStatus.READY) {
            getMetaDataCallback.onError(-1);
            return;
        }
        GetFileExtra fileExtraParameters = new GetFileExtra();
        fileExtraParameters.uri = uri;
        fileExtraParameters.extra_type = 1;
        fileExtraParameters.mGyroOptionIndexRange = new GyroOptionIndexRange();
        fileExtraParameters.mGyroOptionTimeRange = new GyroOptionTimeRange();
        // The id from getFileExtra keys the callback; the type 57 response returns it.
        long reqId = mCamera.getFileExtra(fileExtraParameters);
        getMetaDataCallbacks.put(reqId, getMetaDataCallback);
    }

    /**
     * 获取视频对象陀螺仪
     *
     * @param start              the start
     * @param duration           the duration
     * @param uri                the uri
     * @param getGyroDataCallback the get gyro data callback
     */
    public synchronized void getFileGyroData(long start, long duration, String uri, GetGyroDataCallback getGyroDataCallback) {
        if (mCameraStatus != CameraStatus.READY) {
            getGyroDataCallback.onError(-1);
            return;
        }
        GetFileExtra fileExtraParameters = new GetFileExtra();
        fileExtraParameters.uri = uri;
        // Extra type 3 with the caller's start and duration, passed on unchanged in whatever units
        // the SDK expects.
        fileExtraParameters.extra_type = 3;
        GyroOptionTimeRange gyroOptionTimeRange = new GyroOptionTimeRange();
        gyroOptionTimeRange.start = start;
        gyroOptionTimeRange.duration = duration;
        fileExtraParameters.mGyroOptionTimeRange = gyroOptionTimeRange;
        long reqId = mCamera.getFileExtra(fileExtraParameters);
        getGyroDataCallbacks.put(reqId, getGyroDataCallback);
    }

    /**
     * 获取视频缩略图和照片缩略图
     *
     * @param uri                 the uri
     * @param isMp4File           the is mp 4 file
     * @param getThumbDataCallback the get thumb data callback
     */
    public void getFileExtraThumb(String uri, boolean isMp4File, GetThumbDataCallback getThumbDataCallback) {
        if (mCameraStatus != CameraStatus.READY) {
            getThumbDataCallback.onError(-1);
            return;
        }
        GetFileExtra parameters = new GetFileExtra();
        parameters.uri = uri;
        // Extra type 5 for MP4 files and 2 for anything else; the answer is routed through the
        // thumbnail array in the type 57 handler.
        parameters.extra_type = isMp4File ? 5 : 2;

        parameters.mGyroOptionIndexRange = new GyroOptionIndexRange();
        parameters.mGyroOptionTimeRange = new GyroOptionTimeRange();

        long reqId = mCamera.getFileExtra(parameters);
        getThumbDataCallbacks.put(reqId, getThumbDataCallback);
    }

    /**
     * Sets shutter click callback.
     *
     * @param shutterClickCallback the shutter click callback
     */
    public void setShutterClickCallback(ShutterClickCallback shutterClickCallback) {
        this.shutterClickCallback = shutterClickCallback;
    }

    /**
     * Gets current gyro matrix.
     *
     * @return the current gyro matrix, or null on failure
     */
    public float[] getCurrentGyroMatrix() {
        // Any exception, including the NullPointerException thrown if mCamera is not created yet,
        // turns into a null return.
        try {
            return mCamera.getCurrentGyroMatrix();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The interface List file callback.
     */
    public interface ListFileCallback {
        /**
         * Gets error.
         *
         * @param error the error
         */
        void onError(int error);

        /**
         * On success.
         *
         * @param fileInfos the file infos
         */
        void onSuccess(List<FileInfo> fileInfos);
    }

    /**
     * The interface Sync callback.
     */
    public interface SyncAllCallback {
        /**
         * On error.
         */
        void onError();

        /**
         * On success.
         */
        void onSuccess();
    }

    /**
     * The interface Get all option callback.
     */
    public interface GetAllOptionCallback {
        /**
         * On error.
         */
        void onError();

        /**
         * On success.
         *
         * @param options the options
         */
        void onSuccess(Options options);
    }

    /**
     * The interface Get meta data callback.
     */
    public interface GetMetaDataCallback {
        /**
         * Gets data.
         *
         * @param metaData the meta data
         */
        void onSuccess(byte[] metaData);

        /**
         * Gets error.
         *
         * @param error the error
         */
        void onError(int error);
    }

    /**
     * The interface Get gyro data callback.
     */
    public interface GetGyroDataCallback {
        /**
         * Gets data.
         *
         * @param gyroData the gyro data
         */
        void onSuccess(byte[] gyroData);

        /**
         * Gets error.
         *
         * @param error the error
         */
        void onError(int error);
    }

    /**
     * The interface Get thumb data callback.
     */
    public interface GetThumbDataCallback {
        /**
         * Gets data.
         *
         * @param thumbData the thumb data
         */
        void onSuccess(byte[] thumbData);

        /**
         * Gets error.
         *
         * @param error the error
         */
        void onError(int error);
    }

    /**
     * The interface Shutter click callback.
     */
    public interface ShutterClickCallback {
        /**
         * On shutter click.
         */
        void onShutterClick();
    }

    /**
     * The interface Preview listener.
     */
    public interface PreviewListener {
        /**
         * On open.
         */
        void onOpened();
    }

    /**
     * The interface Capture mode callback.
     */
    public interface CaptureModeCallback {
        /**
         * On capture mode changed.
         */
        void onCaptureModeChanged();
    }

    // ======= Notification callbacks ============

    class CameraUpdateInfoListener implements InfoUpdateListener {

        /**
         * On camera info notify to app
         *
         * @param type       the type
         * @param error_code the error code
         * @param object     the object
         */
        @Override
        public void onCameraInfoNotify(int type, int error_code, Object object) {
            // Each case is a numeric SDK type. Responses carry a requestID that is matched against
            // stored ids or callbacks, while notifications trigger follow-up requests or state
            // changes.
            Log.i("dev", Thread.currentThread().getName());
            switch (type) {
                case 5://存储卡状态变化
                    Log.d("STORAGE_UPDATE", "type: " + type + ", error: " + error_code);
                    // Re-fetches all options without storing a callback; the type 54 handler then
                    // refreshes mOptionsCache and isSdCardInsert.
                    mCamera.getAllOptionsAsync();
                    break;
                case 6://full card
                    Log.d("STORAGE_FULL", "type: " + type + ", error: " + error_code);
                    break;
                case 8: {// 拍摄被停止
                    NotificationCaptureStopped params = (NotificationCaptureStopped) object;
                    // Acts only on an active recording type. It is reported as record error -200
                    // through onRecordError, which picks the handler by working type; the non-zero
                    // code makes that handler reset and finish the job.
                    if (isCameraWorking() && (mCameraWorkingType == CameraWorkingType.NORMAL_RECORD
                            || mCameraWorkingType == CameraWorkingType.TIMELAPSE_RECORD
                            || mCameraWorkingType == CameraWorkingType.BULLET_TIME
                            || mCameraWorkingType == CameraWorkingType.HDR_RECORD)) {
                        onRecordError(-200, RecordType.Camera, params.mVideo.uri);
                    }
                }
                break;
                case 15://同步拍照方式发生更新
                    // Re-reads the mode; the type 94 answer updates mSyncModeCache and tells
                    // captureModeCallback.
                    mCamera.getSyncCaptureMode();
                    break;
                case 16://点击拍照按钮
                    if (shutterClickCallback != null) {
                        shutterClickCallback.onShutterClick();
                    }
                    // falls through to the timelapse update handling
                case 81://timelapse拍照
                    NotifyTimelapseState notifyTimelapseState = (NotifyTimelapseState) object;
                    // The count is taken only while interval shooting is active and the payload is
                    // present.
                    if (isIntervalShooting() && notifyTimelapseState != null) {
                        mIntervalShootingCount = notifyTimelapseState.getInterval_count();
                    }
                    break;
                case 50://开启预览流响应
                    StartStreamResp startStreamResp = (StartStreamResp) object;
                    // Both conditions must hold: the id of the latest startStreaming, and a
                    // preview still OPENING rather than closed in the meantime.
                    if (mStartStreamingId == startStreamResp.requestID && mPreviewStatus == PreviewStatus.OPENING) {
                        mPreviewStatus = PreviewStatus.OPENED;
                        if (previewListener != null) {
                            previewListener.onOpened();
                        }
                    }
                    break;
                case 54://获取所有选项响应
                    GetOptionsResp optionsResp = (GetOptionsResp) object;
                    // Looked up and removed first. An id with no stored entry, such as one from a
                    // storage change or a type 77 refetch, yields null and calls no one.
                    GetAllOptionCallback allOptionCallback = getAllOptionCallback.get(optionsResp.requestID);
                    getAllOptionCallback.remove(optionsResp.requestID);
                    if (error_code == 0) {
                        mOptionsCache = optionsResp.result;
                        int status = optionsResp.result.getStorageCardState();
                        // Storage card states 1, 3 and 5 count as no usable card. For example,
                        // state 2 gives true and state 3 gives false.
                        isSdCardInsert = status != 1 && status != 3 && status != 5;
                        if (allOptionCallback != null) {
                            allOptionCallback.onSuccess(optionsResp.result);
                        }
                    } else {
                        // On an error, mOptionsCache keeps its previous value; only the card flag
                        // changes.
                        isSdCardInsert = false;
                        if (allOptionCallback != null) {
                            allOptionCallback.onError();
                        }

                    }
                    break;
                case 57://文件附加数据（元数据、陀螺仪、缩略图）
                    GetFileExtraResp getFileExtraResp = (GetFileExtraResp) object;
                    Log.d(TAG, "Response: GET_FILE_EXTRA, type: " + type + ", error: " + error_code);
                    // The id is looked for in each array in turn, and only the first array that
                    // holds it is answered and emptied of it. An id found in none is dropped.
                    if (getMetaDataCallbacks.get(getFileExtraResp.requestID) != null) {
                        GetMetaDataCallback getMetaDataCallback = getMetaDataCallbacks.get(getFileExtraResp.requestID);
                        getMetaDataCallbacks.remove(getFileExtraResp.requestID);
                        if (getMetaDataCallback != null) {
                            if (error_code == 0) {
                                getMetaDataCallback.onSuccess(getFileExtraResp.extraData);
                            } else {
                                getMetaDataCallback.onError(error_code);
                            }
                        }
                    } else if (getGyroDataCallbacks.get(getFileExtraResp.requestID) != null) {
                        GetGyroDataCallback getGyroDataCallback = getGyroDataCallbacks.get(getFileExtraResp.requestID);
                        getGyroDataCallbacks.remove(getFileExtraResp.requestID);
                        if (getGyroDataCallback != null) {
                            if (error_code == 0) {
                                getGyroDataCallback.onSuccess(getFileExtraResp.extraData);
                            } else {
                                getGyroDataCallback.onError(error_code);
                            }
                        }
                    } else if (getThumbDataCallbacks.get(getFileExtraResp.requestID) != null) {
                        GetThumbDataCallback getThumbDataCallback = getThumbDataCallbacks.get(getFileExtraResp.requestID);
                        getThumbDataCallbacks.remove(getFileExtraResp.requestID);
                        if (getThumbDataCallback != null) {
                            if (error_code == 0) {
                                getThumbDataCallback.onSuccess(getFileExtraResp.extraData);
                            } else {
                                getThumbDataCallback.onError(error_code);
                            }
                        }
                    }
                    break;
                case 56://拍摄参数响应
                    // Matched by syncFunctionIndex rather than by request id, so the stored entry
                    // goes to whichever mode the chain is currently on.
                    GetPhotographyOptionsResp getPhotographyOptionsResp = (GetPhotographyOptionsResp) object;
                    if (error_code == 0) {
                        // Each successful response stores the options for the current mode and
                        // then requests the next one, so the eight modes in
                        // SUPPORTED_FUNCTION_MODE are fetched strictly one at a time. A failed
                        // response ends the chain with onError, and syncCamera starts again from
                        // the first mode.
                        mPhotoOptionsCacheMap.put(SUPPORTED_FUNCTION_MODE[syncFunctionIndex], getPhotographyOptionsResp.result);
                        syncFunctionIndex++;
                        if (syncFunctionIndex < SUPPORTED_FUNCTION_MODE.length) {
                            mCamera.getPhotoOptionsAsync(SUPPORTED_FUNCTION_MODE[syncFunctionIndex]);
                        } else {
                            // Reset so the next sync starts at the first mode. The chain continues
                            // to timelapse options only while a sync is pending.
                            syncFunctionIndex = 0;
                            if (syncAllCallback != null) {
                                requestVideoTimelapseOptions();
                            }
                        }
                    } else {
                        syncCameraFailed();
                    }
                    break;
                case 61://timelapse 参数响应
                    GetTimelapseOptionsResp getTimelapseOptionsResp = (GetTimelapseOptionsResp) object;
                    if (error_code == 0) {
                        // The two timelapse responses are told apart by the request ids saved in
                        // requestVideoTimelapseOptions and requestPhotoTimelapseOptions. A type 61
                        // response carrying any other id is dropped, and the chain does not advance.
                        if (getTimelapseOptionsResp.requestID == getTimelapseOptionInfoVideoId) {
                            mTimelapseOptionsInfoVideo = getTimelapseOptionsResp.timelapse_options;
                            if (syncAllCallback != null) {
                                requestPhotoTimelapseOptions();
                            }
                        } else if (getTimelapseOptionsResp.requestID == getTimelapseOptionInfoPhotoId) {
                            mTimelapseOptionsInfoPhoto = getTimelapseOptionsResp.timelapse_options;
                            if (syncAllCallback != null) {
                                requestSyncCaptureMode();
                            }
                        }
                    } else {
                        syncCameraFailed();
                    }
                    break;
                case 72://当前拍摄状态响应
                    GetCurrentCaptureStatusResp getCurrentCaptureStatusResp = (GetCurrentCaptureStatusResp) object;
                    if (error_code == 0) {
                        // The final step of the chain; syncCameraCaptureStatus reports success and
                        // clears syncAllCallback.
                        syncCameraCaptureStatus(getCurrentCaptureStatusResp.status);
                    } else {
                        syncCameraFailed();
                    }
                    break;
                case 76://文件列表响应
                    GetFileInfoListResp getFileInfoListResp = (GetFileInfoListResp) object;
                    Log.d(TAG, "Response: GET_FILEINFO_LIST, type: " + type + ", error: " + error_code + ", file list size: " + getFileInfoListResp.mFileInfoList.size());
                    // Only the latest list request is answered; a response with an older id is
                    // logged and ignored.
                    if (mListFileId == getFileInfoListResp.requestID && listFileCallback != null) {
                        if (error_code == 0) {
                            listFileCallback.onSuccess(getFileInfoListResp.mFileInfoList);
                        } else {
                            listFileCallback.onError(error_code);
                        }
                    }
                    break;
                case 77://拍摄状态通知
                    // Capture state 8 triggers a fresh options fetch with no callback, refreshing
                    // the caches.
                    if (error_code == 0 && ((CameraCaptureStatus) object).state == 8) {
                        mCamera.getAllOptionsAsync();
                    }
                    break;
                case 94://同步拍照方式响应
                    GetSyncCaptureModeResp getSyncCaptureModeResp = (GetSyncCaptureModeResp) object;
                    if (error_code == 0) {
                        // The value goes into the cache and into CaptureSettingUtils before
                        // captureModeCallback runs, so the callback can read the new mode through
                        // getSyncCaptureMode.
                        mSyncModeCache = getSyncCaptureModeResp.getMode();
                        CaptureSettingUtils.updateCaptureMode(mSyncModeCache);
                        if (captureModeCallback != null) {
                            captureModeCallback.onCaptureModeChanged();
                        }
                        if (syncAllCallback != null) {
                            requestCaptureStatus();
                        }
                    } else {
                        syncCameraFailed();
                    }
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onRecordFpsUpdate(int i) {

        }

        @Override
        public void onLivePushStarted(String s) {

        }
    }

    // =============== 拍照录像成功通知 ===============

    @Override
    public void onRecordComplete(RecordType type, String fileUrl) {
        // Dispatches on the local working type, not on the SDK's RecordType, always with success
        // code 0. Other working types are only logged.
        Log.i(TAG, "onRecordComplete" + type.name() + "," + fileUrl);
        switch (mCameraWorkingType) {
            case NORMAL_RECORD:
                handleRecordComplete(0, fileUrl);
                break;
            case TIMELAPSE_RECORD:
                handleTimelapseRecordComplete(0, fileUrl);
                break;
            case HDR_RECORD:
                handleHDRRecordComplete(0, fileUrl);
                break;
        }
    }

    @Override
    public void onRecordError(int error_code, RecordType type, String fileUrl) {
        // Passes the error code to the same handlers as onRecordComplete; any working type other
        // than the three listed is only logged.
        Log.i(TAG, "onRecordError" + type.name() + "," + fileUrl);
        switch (mCameraWorkingType) {
            case NORMAL_RECORD:
                handleRecordComplete(error_code, fileUrl);
                break;
            case TIMELAPSE_RECORD:
                handleTimelapseRecordComplete(error_code, fileUrl);
                break;
            case HDR_RECORD:
                handleHDRRecordComplete(error_code, fileUrl);
                break;
        }
    }

    @Override
    public void onError(int method, int error_code, String error_message) {
        // Only logs; neither the connection state nor the working state changes here.
        Log.i(TAG, "onError" + method + "," + error_code + "," + error_message);

    }

    @Override
    public void onDetached() {
        Log.i(TAG, "onDetached");
        // The heartbeats stop. A live session (SYNC or READY) returns to PLUGIN, so connect can
        // open a new one; a detach of the old session while connect is OPENING is ignored.
        mHeartBeatHandlerThread.stopHeartBeat();
        if (mCameraStatus == CameraStatus.SYNC || mCameraStatus == CameraStatus.READY) {
            changeCameraStatus(CameraStatus.PLUGIN, 0);
        }
    }

    @Override
    public void onPhotoCaptured(int error_code, String fileUrl) {

        Log.i(TAG, "onPhotoCaptured");
    }

    @Override
    public void onStillImageCaptured(int error_code, String fileUrl) {

        // Resets the working type and status to IDLE whatever job is current.
        handleCaptureComplete(error_code, fileUrl);
    }

    @Override
    public void onOpenComplete() {

    }

    @Override
    public void onStillImageWithStorageNotify(TakePictureResponse param) {// 拍照结果和存储完后
        // Finishes by local working type. For HDR, one uri is collected per aeb_images entry, or
        // null is passed when the array is absent.
        switch (mCameraWorkingType) {
            case CAPTURE:
                handleCaptureComplete(param.error_code, param.image.uri);
                break;
            case HDR_CAPTURE: {
                String[] fileUrls = null;

                if (param.aeb_images != null) {
                    fileUrls = new String[param.aeb_images.length];
                    for (int i = 0; i < param.aeb_images.length; i++) {
                        fileUrls[i] = param.aeb_images[i].uri;
                    }
                }
                handleHDRCaptureComplete(param.error_code, fileUrls);
            }
            break;
        }
    }

    @Override
    public void onRecordVideoStateNotify(int state, VideoResult result) {// 相机录像的回调判断录像stop
        // State 0 moves any STARTING job to WORKING and starts the counter from 0. States 1 to 3
        // pass the result's code and uri to the normal or HDR handler, which finishes only after a
        // stop was requested or on an error.
        switch (state) {
            case 0:
                if (this.mCameraWorkingStatus == CameraWorkingStatus.STARTING) {
                    this.mCameraWorkingStatus = CameraWorkingStatus.WORKING;
                    this.mTimeCounterInMillis = 0;
                    mLastCountTime = System.currentTimeMillis();
                    mHandler.postDelayed(mTimeCounterRunnable, 250);
                }
                break;
            case 1:
            case 2:
            case 3: {
                switch (mCameraWorkingType) {
                    case NORMAL_RECORD:
                        handleRecordComplete(result.error_code, result.video.uri);
                        break;
                    case HDR_RECORD:
                        handleHDRRecordComplete(result.error_code, result.video.uri);
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onTimelapseNotify(int state, VideoResult result) {// 记录延时录像的一些状态
        // State 0 moves a STARTING job to WORKING and starts the counter only for timelapse
        // recording. States 1 and 2 finish interval shooting or the timelapse recording, whichever
        // is current.
        switch (state) {
            case 0:
                if (mCameraWorkingStatus == CameraWorkingStatus.STARTING) {
                    switch (mCameraWorkingType) {
                        case TIMELAPSE_RECORD:
                            this.mTimeCounterInMillis = 0;
                            mLastCountTime = System.currentTimeMillis();
                            mHandler.postDelayed(mTimeCounterRunnable, 250);
                            break;
                        default:

                            break;
                    }
                    mCameraWorkingStatus = CameraWorkingStatus.WORKING;
                }
                break;
            case 1:
            case 2:
                if (mCameraWorkingType == CameraWorkingType.INTERVAL_SHOOTING) {
                    handleIntervalShootingComplete(result.error_code);
                } else if (mCameraWorkingType == CameraWorkingType.TIMELAPSE_RECORD) {
                    handleTimelapseRecordComplete(result.error_code, result.video.uri);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onUsbState(int state, int param1) {
        Log.i(TAG, "onUsbState" + state + "," + param1);
        // State 0 promotes only OPENING to SYNC. A link-up that arrives after the timeout has set
        // ERROR is ignored, and connect must be called again.
        switch (state) {
            case 0:// 长连接建立
                if (mCameraStatus == CameraStatus.OPENING) {
                    changeCameraStatus(CameraStatus.SYNC, 0);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onUsbSpeedTest(String data) {
        Log.i(TAG, "onUsbSpeedTest");
    }

    // ========= Modify status ============

    private synchronized void changeCameraStatus(CameraStatus status, int errorCode) {
        // Holds the instance lock. The field is assigned before the switch, so getAllOptions,
        // which accepts SYNC, already sees the new state. Both outcomes of that fetch lead to
        // READY, so a camera that fails to answer options still becomes usable, with mOptionsCache
        // null and getters on their defaults.
        Log.i("OneCamera:", "dev changeCameraStatus:" + status.name());
        mCameraStatus = status;

        switch (status) {
            case SYNC:
                mHeartBeatHandlerThread.startHeartBeat();

                Camera.this.getAllOptions(new GetAllOptionCallback() {
                    @Override
                    public void onSuccess(Options options) {
                        changeCameraStatus(CameraStatus.READY, 0);
                    }

                    @Override
                    public void onError() {
                        // 不成功也做给出配置
                        changeCameraStatus(CameraStatus.READY, 0);
                    }
                });
                break;

            case READY:
                // Cancels the pending open timeout, so a finished connection is not later marked
                // ERROR.
                mHandler.removeCallbacks(mOpenTimeOutRunnable);
                break;
            default:
                break;
        }

    }

    /**
     * 打开相机的状态
     */
    public enum CameraStatus {
        /**
         * Plugin camera status.
         */
        PLUGIN,
        /**
         * Opening camera status.
         */
        OPENING,
        /**
         * Ready camera status.
         */
        READY,
        /**
         * Error camera status.
         */
        ERROR,
        /**
         * Closing camera status.
         */
        CLOSING,
        /**
         * Sync camera status.
         */
        SYNC
        // 相机同步属性（参数）中
    }

    /**
     * The enum Preview status.
     */
    public enum PreviewStatus {
        /**
         * Closed preview status.
         */
        CLOSED,
        /**
         * Opening preview status.
         */
        OPENING,
        /**
         * Opened preview status.
         */
        OPENED
    }

    /**
     * The enum Camera working type.
     */
    public enum CameraWorkingType {
        /**
         * Idle camera working type.
         */
        IDLE,
        /**
         * Capture camera working type.
         */
        CAPTURE,
        /**
         * Hdr capture camera working type.
         */
        HDR_CAPTURE,
        /**
         * Interval shooting camera working type.
         */
        INTERVAL_SHOOTING,

        /**
         * Normal record camera working type.
         */
        NORMAL_RECORD,
        /**
         * Timelapse record camera working type.
         */
        TIMELAPSE_RECORD,
        /**
         * Bullet time camera working type.
         */
        BULLET_TIME,
        /**
         * Hdr record camera working type.
         */
        HDR_RECORD,
        /**
         * Live camera working type.
         */
        LIVE
    }

    /**
     * The enum Camera working status.
     */
    public enum CameraWorkingStatus {
        /**
         * Idle camera working status.
         */
        IDLE,
        /**
         * Starting camera working status.
         */
        STARTING,
        /**
         * Working camera working status.
         */
        WORKING,
        /**
         * Stopping camera working status.
         */
        STOPPING,
    }

    // =========== option getter ============= //

    /**
     * Gets camera status.
     *
     * @return the camera status
     */
    public synchronized int getCameraStatus() {
        // Returns the enum position: PLUGIN 0, OPENING 1, READY 2, ERROR 3, CLOSING 4, SYNC 5.
        // Reordering CameraStatus changes what callers receive.
        return mCameraStatus.ordinal();
    }

    /**
     * Gets 3D media offset.
     *
     * @return the 3D media offset
     */
    public String getMediaOffset3D() {
        // The getters below follow one order: a value in mUpdatedCache wins, then the synced
        // cache, then a fixed default.
        Object cacheValue = mUpdatedCache.get("MEDIA_OFFSET_3D");
        if (cacheValue != null) {
            return (String) cacheValue;
        }
        return mOptionsCache != null ? mOptionsCache.getMediaOffset3D() : null;
    }

    /**
     * Gets media offset.
     *
     * @return the media offset
     */
    public String getMediaOffset() {
        Object cacheValue = mUpdatedCache.get("MEDIA_OFFSET");
        if (cacheValue != null) {
            return (String) cacheValue;
        }
        return mOptionsCache != null ? mOptionsCache.getMediaOffset() : null;
    }

    /**
     * Gets storage card state.
     *
     * @return the storage card state
     */
    public int getStorageCardState() {
        Object cacheValue = mUpdatedCache.get("STORAGE_CARD_STATE");
        if (cacheValue != null) {
            return (int) cacheValue;
        }
        // -1 when neither cache holds a value.
        return mOptionsCache != null ? mOptionsCache.getStorageCardState() : -1;
    }

    /**
     * Gets evo mode.
     *
     * @return the evo mode
     */
    public EvoStatusMode getEVOMode() {
        // Null unless READY with options cached. EVO status mode 1 gives VR180 and any other value
        // gives VR360; for example, 0 gives VR360.
        if (mCameraStatus != CameraStatus.READY) {
            return null;
        }
        if (mOptionsCache != null) {
            if (mOptionsCache.getEVOStatusMode() == 1) {
                return EvoStatusMode.VR180;
            } else {
                return EvoStatusMode.VR360;
            }
        }
        return null;
    }

    /**
     * Gets video resolution.
     *
     * @return the video resolution
     */
    public CameraStreamResolution getVideoResolution() {
        // Returns the first CameraStreamResolution, in declaration order, whose width and fps both
        // match; height is not compared. Returns null if nothing matches.
        if (mOptionsCache != null) {
            int width = mOptionsCache.getVideoWidth();
            int fps = mOptionsCache.getVideoFPS();
            for (CameraStreamResolution resolution : CameraStreamResolution.values()) {
                if (resolution.mWidth == width && resolution.mFps == fps) {
                    return resolution;
                }
            }
        }
        return null;
    }

    /**
     * Gets second stream resolution.
     *
     * @return the second stream resolution
     */
    public CameraStreamResolution getSecondStreamResolution() {
        if (mOptionsCache != null) {
            // Matched on the resolution id alone; null when nothing is cached or no constant
            // carries that id.
            int secondStreamResId = mOptionsCache.getSecodStreamRes();
            for (CameraStreamResolution resolution : CameraStreamResolution.values()) {
                if (resolution.mVideoResolutionId == secondStreamResId) {
                    return resolution;
                }
            }
        }
        return null;
    }

    /**
     * Get iso int.
     *
     * @param exposureProgram the exposure program
     * @param isVideo         the is video
     * @return the int
     */
    public int getISO(int exposureProgram, boolean isVideo) {
        // The argument is used as the function-mode key of mPhotoOptionsCacheMap. With 1 and true
        // the cache key is "1_isVideo-true_ISO". Falls back to 800 when neither cache has a value.
        Integer value = (Integer) mUpdatedCache.get(exposureProgram + "_isVideo-" + isVideo + "_ISO");
        Log.i("getISO", "updateCache:" + value);
        if (value != null) {
            return value;
        }
        PhotoOptions photoOptionsCache = mPhotoOptionsCacheMap.get(exposureProgram);
        if (photoOptionsCache != null) {
            if (isVideo) {
                Log.i("getISO", "isVideo:" + photoOptionsCache.getVideoExposureOptionISO());
                return photoOptionsCache.getVideoExposureOptionISO();
            } else {
                Log.i("getISO", "isPhoto:" + photoOptionsCache.getStillExposureOptionISO());
                return photoOptionsCache.getStillExposureOptionISO();
            }
        }
        Log.i("getISO", "photoOptionsCache:" + 800);
        return 800;//default
    }

    /**
     * Gets video iso top limit.
     *
     * @param exposureProgram the exposure program
     * @return the video iso top limit
     */
    public int getVideoISOTopLimit(int exposureProgram) {
        // Returns 0 when nothing is cached for that mode.
        Integer value = (Integer) mUpdatedCache.get(exposureProgram + "_VIDEO_ISO_TOP_LIMIT");
        if (value != null) {
            return value;
        }
        PhotoOptions photoOptionsCache = mPhotoOptionsCacheMap.get(exposureProgram);
        if (photoOptionsCache != null) {
            return photoOptionsCache.getVideoISOTopLimit();
        }
        return 0;
    }

    /**
     * Is support capture preview boolean.
     *
     * @return the boolean
     */
    public boolean isSupportCapturePreview() {
        // Support begins at 10300. For example "v1.3.0" gives 10300 and returns true, while
        // "1.2.99" gives 10299 and returns false. A missing or unparsable version returns false.
        String fwVersion = getFWVersion();
        if (fwVersion == null) {
            return false;
        }
        int fwVersionInt = getVersionFromStr(fwVersion);
        if (fwVersionInt == 0) {
            return false;
        }
        return fwVersionInt >= 10300;
    }

    /**
     * Every lowercase v is removed before the split. Two fields give major*10000 + minor*100, so
     * "v1.3" gives 10300; three fields add the patch. Any other field count, or a non-numeric
     * field, returns 0.
     */
    private int getVersionFromStr(String verionStr) {
        String noV = verionStr.replace("v", "");
        try {
            String[] arr = noV.split("\\.");
            if (arr.length == 2) {
                return Integer.parseInt(arr[0]) * 10000 + Integer.parseInt(arr[1]) * 100;
            } else if (arr.length == 3) {
                return Integer.parseInt(arr[0]) * 10000 + Integer.parseInt(arr[1]) * 100 + Integer.parseInt(arr[2]);
            } else {
                return 0;
            }

        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Gets fw version.
     *
     * @return the fw version
     */
    public String getFWVersion() {
        Object cacheValue = mUpdatedCache.get("FW_VERSION");
        if (cacheValue != null) {
            return (String) cacheValue;
        }
        return mOptionsCache != null ? mOptionsCache.getFWVersion() : null;
    }

    /**
     * Gets shutter.
     *
     * @param exposureProgram the shutter program
     * @param isVideo         the is video
     * @return the shutter
     */
    public double getShutter(int exposureProgram, boolean isVideo) {
        Double value = (Double) mUpdatedCache.get(exposureProgram + "_isVideo-" + isVideo + "_SHUTTER");
        if (value != null) {
            return value;
        }
        PhotoOptions photoOptionsCache = mPhotoOptionsCacheMap.get(exposureProgram);
        if (photoOptionsCache != null) {
            if (isVideo) {
                return photoOptionsCache.getVideoExposureOptionShutter();
            } else {
                return photoOptionsCache.getStillExposureOptionShutter();
            }
        }
        // Defaults to 1/60 when nothing is cached for that mode.
        return 1.0 / 60;
    }

    /**
     * Gets exposure ev.
     *
     * @param exposureProgram the exposure program
     * @return the exposure ev
     */
    public int getExposureEV(int exposureProgram) {
        Integer value = (Integer) mUpdatedCache.get(exposureProgram + "_EXPOSURE_EV");
        if (value != null) {
            return value;
        }
        PhotoOptions photoOptionsCache = mPhotoOptionsCacheMap.get(exposureProgram);
        if (photoOptionsCache != null) {
            return photoOptionsCache.getExposureBias();
        }
        return 0;
    }

    /**
     * Gets white balance.
     *
     * @param exposureProgram the exposure program
     * @return the white balance
     */
    public int getWhiteBalance(int exposureProgram) {
        Integer value = (Integer) mUpdatedCache.get(exposureProgram + "_WHITE_BALANCE");
        if (value != null) {
            return value;
        }
        PhotoOptions photoOptionsCache = mPhotoOptionsCacheMap.get(exposureProgram);
        if (photoOptionsCache != null) {
            return photoOptionsCache.getWhiteBalance();
        }
        return 0;
    }

    /**
     * Is plugin record log boolean.
     *
     * @param exposureProgram the exposure program
     * @return the boolean
     */
    public boolean isPluginRecordLog(int exposureProgram) {
        Object value = mUpdatedCache.get(exposureProgram + "_PLUGIN_RECORD_LOG");
        if (value != null) {
            return (boolean) value;
        }
        PhotoOptions photoOptionsCache = mPhotoOptionsCacheMap.get(exposureProgram);
        if (photoOptionsCache != null) {
            return photoOptionsCache.getLogModeEnable();
        }
        return false;
    }

    /**
     * Is plugin camera capture raw boolean.
     *
     * @param exposureProgram the exposure program
     * @return the boolean
     */
    public boolean isPluginCaptureRaw(int exposureProgram) {
        Object value = mUpdatedCache.get(exposureProgram + "_PLUGIN_CAPTURE_RAW");
        if (value != null) {
            return (boolean) value;
        }
        PhotoOptions photoOptionsCache = mPhotoOptionsCacheMap.get(exposureProgram);
        if (photoOptionsCache != null) {
            // Any raw capture type other than 0 counts as enabled.
            return photoOptionsCache.getRawCaptureType() != 0;
        }
        return false;
    }

    /**
     * Gets timelapse params.
     *
     * @param isCurrentTimelapseVideo the is current timelapse video
     * @return the timelapse params
     */
    public TimeLapseParams getTimelapseParams(boolean isCurrentTimelapseVideo) {
        // Each call builds a new TimeLapseParams from the synced info. Null means neither an
        // mUpdatedCache entry nor a sync answer exists for that kind.
        if (isCurrentTimelapseVideo) {
            Object value = mUpdatedCache.get("TIMELAPSE_PARAMS_VIDEO");
            if (value != null) {
                return (TimeLapseParams) value;
            }
            if (mTimelapseOptionsInfoVideo != null) {
                return new TimeLapseParams(mTimelapseOptionsInfoVideo.durationS, mTimelapseOptionsInfoVideo.lapseTimeMs);
            }
        } else {
            Object value = mUpdatedCache.get("TIMELAPSE_PARAMS_PHOTO");
            if (value != null) {
                return (TimeLapseParams) value;
            }
            if (mTimelapseOptionsInfoPhoto != null) {
                return new TimeLapseParams(mTimelapseOptionsInfoPhoto.durationS, mTimelapseOptionsInfoPhoto.lapseTimeMs);
            }
        }
        return null;
    }

    /**
     * Gets exposure mode.
     *
     * @param function  the function
     * @param isVideo   the is video
     * @return the exposure mode
     */
    public int getExposureMode(int function, boolean isVideo) {
        // Reads the video or still exposure program for the function, falling back to 0.
        Integer value = (Integer) mUpdatedCache.get(function + "_isVideo-" + isVideo + "_EXPOSURE_MODE");
        if (value != null) {
            return value;
        }
        PhotoOptions photoOptionsCache = mPhotoOptionsCacheMap.get(function);
        if (photoOptionsCache != null) {
            if (isVideo) {
                return photoOptionsCache.getVideoExposureOptionProgram();
            } else {
                return photoOptionsCache.getStillExposureOptionProgram();
            }
        }
        return 0;
    }

    /**
     * Gets preview status.
     *
     * @return the preview status
     */
    public PreviewStatus getPreviewStatus() {
        return mPreviewStatus;
    }

    /**
     * Gets changed camera working type.
     *
     * @return the changed camera working type
     */
    public CameraWorkingType getChangedCameraWorkingType() {
        // Read-and-reset: a second call returns IDLE until another sync records a change.
        CameraWorkingType result = mChangedCameraWorkingType;
        mChangedCameraWorkingType = CameraWorkingType.IDLE;
        return result;
    }

    /**
     * Gets camera working type.
     *
     * @return the camera working type
     */
    public CameraWorkingType getCameraWorkingType() {
        return mCameraWorkingType;
    }

    /**
     * Gets camera working status.
     *
     * @return the camera working status
     */
    public CameraWorkingStatus getCameraWorkingStatus() {
        return mCameraWorkingStatus;
    }

    /**
     * Gets sync capture mode.
     *
     * @return the sync capture mode
     */
    public int getSyncCaptureMode() {
        // -1 outside READY, and also after syncCamera until the type 94 answer.
        if (mCameraStatus != CameraStatus.READY) {
            return -1;
        }
        return mSyncModeCache;
    }

    /**
     * Sets sync capture mode.
     *
     * @param syncCaptureMode the sync capture mode
     */
    public void setSyncCaptureMode(int syncCaptureMode) {
        if (mCameraStatus != CameraStatus.READY) {
            return;
        }
        // The cache is updated without waiting for the camera to confirm.
        mCamera.setSyncCaptureMode(syncCaptureMode);
        mSyncModeCache = syncCaptureMode;
    }

    /**
     * Gets time counter in millis.
     *
     * @return the time counter in millis
     */
    public long getTimeCounterInMillis() {
        return mTimeCounterInMillis;
    }

    /**
     * Gets interval shooting count.
     *
     * @return the interval shooting count
     */
    public int getIntervalShootingCount() {
        return mIntervalShootingCount;
    }

    /**
     * The enum Evo status mode.
     */
    public enum EvoStatusMode {
        /**
         * Vr 360 evo status mode.
         */
        VR360,
        /**
         * Vr 180 evo status mode.
         */
        VR180
    }

    /**
     * Bitrate 0 is sent as given and gyro is enabled. The resolution must be non-null.
     */
    private VideoParam getVideoParam(CameraStreamResolution resolution) {
        VideoParam videoParam = new VideoParam();
        videoParam.bitrate = 0;
        videoParam.fps = resolution.mFps;
        videoParam.enableGyro = true;
        videoParam.width = resolution.mWidth;
        videoParam.height = resolution.mHeight;
        return videoParam;
    }

    /**
     * Sets surface.
     *
     * @param surface1 the leftSurface
     * @param surface2 the rightSurface
     */
    public void setCameraSurface(Object surface1, Object surface2) {
        // Two-surface form; both surfaces are passed to the SDK together. Ignored outside READY.
        if (mCameraStatus != CameraStatus.READY) {
            return;
        }
        mCamera.setSurface(surface1, surface2);
    }

    /**
     * Sets surface.
     *
     * @param surface1 the leftSurface
     */
    public void setCameraSurface(Object surface1) {
        if (mCameraStatus != CameraStatus.READY) {
            return;
        }
        mCamera.setSurface(surface1);
    }

    public boolean isWorking(){
        return false;
    }

    /**
     * Is sd card insert boolean.
     *
     * @return the boolean
     */
    public boolean isSdCardInsert() {
        return isSdCardInsert;
    }

    /**
     * Is evo camera boolean.
     *
     * @return the boolean
     */
    public boolean isEvo() {
        // getCameraType returns "unknown" when nothing is cached, which contains no "evo", so the
        // result is false. The comparison ignores case.
        return getCameraType().toLowerCase().contains("evo");
    }

    /**
     * Gets camera type.
     *
     * @return the camera type
     */
    public String getCameraType() {
        // "unknown" when no options are cached or the camera type is null.
        return mOptionsCache != null ? mOptionsCache.getCameraType() == null ? "unknown" : mOptionsCache.getCameraType() : "unknown";
    }

    public boolean isConnectCameraWithWifiAP() {
        // True only when the phone has a non-zero address and the DHCP server, converted to dotted
        // form, equals the camera host string exactly.
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        if (dhcpInfo == null) {
            return false;
        }
        int address = dhcpInfo.ipAddress;
        return address != 0 && intToIp(dhcpInfo.serverAddress).equals(CAMERA_SERVICE_WIFI_AP_IP);
    }

    private String wifiName;

    public String getWifiName() {
        // The name is read once and cached. Before API level 27 it comes from the SSID, otherwise
        // from the active network's extra info, with quotes stripped in both cases. A null name
        // becomes "evo". An empty name is stored but still counts as unset, so the next call reads
        // again.
        if (TextUtils.isEmpty(wifiName)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
                WifiInfo connectionInfo = wifiManager.getConnectionInfo();
                if (connectionInfo == null) {
                    wifiName = "";
                } else {
                    wifiName = connectionInfo.getSSID();
                }
            } else {
                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                wifiName = netInfo != null ? netInfo.getExtraInfo() : null;
            }

            if (wifiName != null) {
                wifiName = wifiName.replace("\"", "");
            } else {
                wifiName = "evo";
            }
        }
        return wifiName;
    }

    private String intToIp(int i) {

        return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF) + "." + (i >> 24 & 0xFF);
    }

    /**
     * Called from the heartbeat thread every 500 ms. It sends only in SYNC or READY, so the loop
     * keeps ticking but sends nothing in other states until onDetached stops it.
     */
    synchronized void sendHeartBeatIfNeed() {
        if (mCameraStatus == CameraStatus.SYNC || mCameraStatus == CameraStatus.READY) {
            mCamera.sendHeartBeat();
        }
    }

    /**
     * Static, so it reaches the camera through getInstance. Its own monitor guards
     * mIsStartHeartBeat and the handler.
     */
    private static class HeartBeatHandlerThread extends HandlerThread {
        private static final int MSG_SEND_HEART_BEAT = 111;
        private static final long HEART_BEAT_INTERVAL = 500;

        private HeartBeatHandler mHeartBeatHandler;
        /**
         * May be set before the looper exists; onLooperPrepared then starts the loop that
         * startHeartBeat could not.
         */
        private boolean mIsStartHeartBeat = false;

        private HeartBeatHandlerThread(String name) {
            super(name);
        }

        @Override
        protected synchronized void onLooperPrepared() {
            // Picks up a start request that arrived before the handler existed: it sends one
            // heartbeat at once and schedules the next.
            mHeartBeatHandler = new HeartBeatHandler(getLooper());
            if (mIsStartHeartBeat) {
                Camera.getInstance().sendHeartBeatIfNeed();
                postNextHeartBeat();
            }
            super.onLooperPrepared();
        }

        /**
         * Sends a heartbeat at once and schedules the next. Without a handler it only sets the
         * flag and leaves the start to onLooperPrepared.
         */
        private synchronized void startHeartBeat() {
            mIsStartHeartBeat = true;

            if (mHeartBeatHandler == null) {
                return;
            }

            Camera.getInstance().sendHeartBeatIfNeed();
            postNextHeartBeat();
        }

        private synchronized void stopHeartBeat() {
            mIsStartHeartBeat = false;

            if (mHeartBeatHandler == null) {
                return;
            }

            // Removes the pending message. A message already being handled cannot repost, because
            // postNextHeartBeat checks the cleared flag.
            mHeartBeatHandler.removeMessages(MSG_SEND_HEART_BEAT);
        }

        private synchronized void postNextHeartBeat() {
            // Posts only while started, which ends the chain once stopHeartBeat has cleared the
            // flag.
            if (mIsStartHeartBeat) {
                mHeartBeatHandler.sendEmptyMessageDelayed(MSG_SEND_HEART_BEAT, HEART_BEAT_INTERVAL);
            }
        }

        private class HeartBeatHandler extends Handler {
            private HeartBeatHandler(Looper looper) {
                super(looper);
            }

            @Override
            public void handleMessage(Message msg) {
                // Each message sends one heartbeat, if the state allows it, and schedules the next
                // 500 ms later.
                if (msg.what == MSG_SEND_HEART_BEAT) {
                    Camera.getInstance().sendHeartBeatIfNeed();
                    postNextHeartBeat();
                }
            }
        }
    }
}
