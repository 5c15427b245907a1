/*
 * Wraps the camera singleton to run a live preview and shoot from it. startPlay tears down any
 * earlier session, waits for the camera settings to sync and opens the preview stream. It then
 * attaches either a dual-stream target (preview) or a GL target, whose per-frame callbacks keep
 * the latest texture ids, frame size and gyro matrix in fields. Callers poll those fields through
 * the getters and turn mMatrix into a quaternion with getGyroQuaternion. updateSetting pushes the
 * stored capture settings to the camera whenever the stream opens, the camera reports a mode
 * change or updateMode is called. destroy undoes everything and closes the stream.
 */
package com.zaltatix.androidInterface.capture;

import android.util.Log;

import com.melsatra.algorithm.Offset;
import com.melsatra.arplayer.DualStreamShadowTexture;
import com.melsatra.arplayer.DualStreamTarget;
import com.melsatra.arplayer.GlTarget;
import com.melsatra.arplayer.ShadowTexture;
import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.insta360.sdk.render.controller.gyro.GyroMatrixType;
import com.melsatra.insta360.sdk.render.util.QuaternionUtils;
import com.melsatra.onecamera.render.RenderMethod;
import com.melsatra.onecamera.render.RenderMode;
import com.zaltatix.androidInterface.camera.Camera;
import com.zaltatix.androidInterface.capture.data.CameraStreamResolution;
import com.zaltatix.androidInterface.capture.data.EVInterval;
import com.zaltatix.androidInterface.capture.data.Exposure;
import com.zaltatix.androidInterface.capture.data.Interval;
import com.zaltatix.androidInterface.capture.data.Shutter;
import com.zaltatix.androidInterface.capture.data.TimeLapseParams;
import com.zaltatix.androidInterface.capture.data.WB;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;

/**
 * Opens the camera preview stream and exposes the current preview textures,
 * gyro orientation and capture controls.
 */
@SuppressWarnings("unused")
public class CapturePlayerView {

    /**
     * Written on the preview listener's onOpened and cleared by release; volatile so a polling
     * thread sees the change without locking.
     */
    private volatile boolean mLoadComplete;

    enum Device {
        ONEX,
        EVO
    }

    /**
     * Only an EVO device in VR180 mode counts as 3D; any other device or EVO mode gives false.
     */
    public boolean is3d() {
        boolean result = false;
        if (device == Device.EVO) {
            result = Camera.getInstance().getEVOMode() == Camera.EvoStatusMode.VR180;
        }

        return result;
    }

    private Device device = Device.EVO;
    private boolean isClickByCustom;

    private GlTarget glTarget;
    private DualStreamTarget dualStreamTarget;
    private ShadowTexture mShadowTexture;
    public int getTextureId1() {
            return mTextureId1;
    }
    public int getTextureId2() {
            return mTextureId2;
    }
    /**
     * Hold -1 after release until the first frame arrives; only mTextureId1 is filled in the GL
     * (non-preview) path.
     */
    private int mTextureId1, mTextureId2;
    private DualStreamShadowTexture mDualShadowTexture1, mDualShadowTexture2;
    private int mWidth, mHeight;
    /**
     * Gyro matrix of the latest frame, read as 16 floats; null until a frame arrives and after
     * release.
     */
    private float[] mMatrix;

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public boolean loadComplete() {
        return mLoadComplete;
    }

    public boolean isCapturing() {
        // Plain and HDR photo capture both count; recording states are checked separately by
        // isRecroding.
        return Camera.getInstance().getCameraWorkingType() == Camera.CameraWorkingType.CAPTURE || Camera.getInstance().getCameraWorkingType() == Camera.CameraWorkingType.HDR_CAPTURE;
    }

    public boolean isInternalShutting() {
        return Camera.getInstance().isIntervalShooting();
    }

    public int getCameraMode() {
        return Camera.getInstance().getSyncCaptureMode();
    }

    public boolean isRecroding() {
        return isNormalRecording() || isHdrRecording() || isTimeLapseRecording();
    }

    public boolean isSdCardFull() {
        return Camera.getInstance().getStorageCardState() == 2;
    }

    public boolean isNormalRecording(){
        return Camera.getInstance().isNormalRecording();
    }

    public boolean isHdrRecording(){
        return Camera.getInstance().isHDRRecording();
    }

    public boolean isTimeLapseRecording(){
        return Camera.getInstance().isTimelapseRecording();
    }

    private void setClickByCustom() {
        this.isClickByCustom = true;
    }

    /**
     * Read-and-clear flag: the camera's shutter-click callback sets it, and the first call after
     * that returns true and resets it, so each hardware click is reported once.
     */
    public boolean isClickByCustom() {
        if (this.isClickByCustom) {
            this.isClickByCustom = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Toggles or fires according to the stored capture mode; does nothing at all when no SD card
     * is inserted.
     */
    public void clickShutter() {
        if (!Camera.getInstance().isSdCardInsert()) return;
        switch (CaptureSettingUtils.getMode(CaptureSettingUtils.getCaptureMode())) {
            case RECORD_NORMAL: {
                // Recording modes toggle, stopping when already running and starting otherwise;
                // only the stop call carries the extra metadata.
                if (Camera.getInstance().isNormalRecording()) {
                    Camera.getInstance().stopRecord(getExtraMetaData());
                } else {
                    Camera.getInstance().startRecord(null);
                }
                break;
            }
            case TIMELAPSE: {
                if (Camera.getInstance().isTimelapseRecording()) {
                    Camera.getInstance().stopTimelapseRecord(getExtraMetaData());
                } else {
                    Camera.getInstance().startTimelapseRecord();
                }
                break;
            }
            // Single-shot modes start a capture on every click and have no stop step.
            case CAPTURE_NORMAL: {
                Camera.getInstance().startCapture(CaptureSettingUtils.getImageMode(CaptureSettingUtils.getMode(CaptureSettingUtils.getCaptureMode())),getExtraMetaData());
                break;
            }
            case HDR_CAPTURE: {
                EVInterval evInterval = CaptureSettingUtils.getEVInterval(CaptureSettingUtils.getMode(CaptureSettingUtils.getCaptureMode()));
                // The whole EV bracket array from the stored settings goes to the camera, together
                // with fresh creation-time metadata.
                Camera.getInstance().startHDRCapture(evInterval.mValues, getExtraMetaData());
                break;
            }
            case HDR_RECORD: {
                if (Camera.getInstance().isHDRRecording()) {
                    Camera.getInstance().stopHDRRecord(getExtraMetaData());
                } else {
                    Camera.getInstance().startHDRRecord();
                }
                break;
            }
            case INTERVAL: {
                if (Camera.getInstance().isIntervalShooting()) {
                    Camera.getInstance().stopIntervalShooting();
                } else {
                    Camera.getInstance().startIntervalShooting(getExtraMetaData());
                }
                break;
            }
            default:
                break;
        }
    }

    public float[] getGyroQuaternion() {
        // The 16-element copy keeps the conversion off the array the frame callback may replace
        // meanwhile; returns null before the first frame or after release.
        return mMatrix != null ? transformGyroToVertexQuaternion(Arrays.copyOf(mMatrix, 16), GyroMatrixType.ONE) : null;
    }

    public int getCaptureMode() {
        // Returns the enum ordinal, so it matches the index that updateMode takes only while
        // CAPTURE and RECORD are the first two constants.
        return CaptureSettingUtils.getCaptureMode().ordinal();
    }

    public boolean isCaptureEnable() {
        return Camera.getInstance().isSdCardInsert();
    }

    public String getOffset() {
        return getOffsetForPlay();
    }

    private String getOffsetForPlay() {
        // Stays empty for a device value that matches no case.
        String offset = "";
        switch (device) {
            case EVO:
                // getEVOMode returns null when no options are cached; that reads the ordinary
                // media offset, as the default branch does.
                Camera.EvoStatusMode evoMode = Camera.getInstance().getEVOMode();
                switch (evoMode != null ? evoMode : Camera.EvoStatusMode.VR360) {
                    case VR180:
                        // VR180 reads the 3D media offset; every other EVO mode reads the ordinary
                        // one.
                        String path180 = Camera.getInstance().getMediaOffset3D();
                        offset = Offset.convertOffset(10, path180);
                        break;
                    case VR360:
                        String path360 = Camera.getInstance().getMediaOffset();
                        offset = Offset.convertOffset(10, path360);
                        break;
                    default:
                        String pathDefault = Camera.getInstance().getMediaOffset();
                        offset = Offset.convertOffset(10, pathDefault);
                }
                break;
            case ONEX:
                String path = Camera.getInstance().getMediaOffset();
                offset = Offset.convertOffset(10, path);
            default:
                break;
        }
        return offset;
    }

    public void onRender() {
    }

    /**
     * 0 selects CAPTURE and any other index selects RECORD; the new settings are sent to the
     * camera at once.
     */
    public void updateMode(int modeIndex) {
        CaptureSettingUtils.setCaptureMode(modeIndex == 0 ? CaptureSettingUtils.CaptureMode.CAPTURE : CaptureSettingUtils.CaptureMode.RECORD);
        updateSetting();
    }

    /**
     * release leaves the preview stream open, so destroy closes it afterwards.
     */
    public void destroy() {
        release();
        Camera.getInstance().closePreviewStream();
    }

    private void release() {
        // Detaches the surface and mode callback from the camera before the textures they would
        // feed are released.
        Camera.getInstance().setCameraSurface(null);
        Camera.getInstance().setCaptureModeCallback(null);
        if (glTarget != null) {
            glTarget.setOnFrameRenderCallback(null);
            glTarget.release();
            glTarget = null;
        }

        if (dualStreamTarget != null) {
            // The dual-stream target is only dropped here; its textures are released one by one
            // below.
            dualStreamTarget = null;
        }
        if (mShadowTexture != null) {
            mShadowTexture.directRelease();
            mShadowTexture = null;
        }
        if (mDualShadowTexture1 != null) {
            mDualShadowTexture1.directRelease();
            mDualShadowTexture1 = null;
        }
        if (mDualShadowTexture2 != null) {
            mDualShadowTexture2.directRelease();
            mDualShadowTexture2 = null;
        }
        mTextureId1 = -1;
        mTextureId2 = -1;

        mMatrix = null;
        Camera.getInstance().setShutterClickCallback(null);
        // Also reset by startPlay, so loadComplete stays false until the reopened stream reports
        // onOpened.
        mLoadComplete = false;
    }

    public String getShuttingTime() {
        // Zero means no running counter and yields an empty string. Otherwise milliseconds are
        // truncated to whole seconds, e.g. 61999 becomes 61 and formats as "01:01".
        long timeCounter = Camera.getInstance().getTimeCounterInMillis();
        if (timeCounter == 0){
            return "";
        }
        timeCounter = timeCounter/1000;
        return getFormattedTime(timeCounter);
    }

    public int getIntervalShootingCount(){
        return Camera.getInstance().getIntervalShootingCount();
    }

    /**
     * preview selects a 2880P stream decoded straight into a dual-stream target. Otherwise a 1088P
     * stream goes through the GL renderer in PlanarKeep mode into a GlTarget.
     */
    public void startPlay(final boolean preview) {
        // Clears the previous session's callbacks, textures and flags so a repeated start does not
        // keep old frames.
        release();
        mLoadComplete = false;

        // Block until the camera settings have been synced (or the sync failed)
        CountDownLatch latch = new CountDownLatch(1);
        Camera.getInstance().syncCamera(new Camera.SyncAllCallback() {
            @Override
            public void onSuccess() {
                CaptureSettingUtils.syncCameraSettings();
                latch.countDown();
            }

            @Override
            public void onError() {
                latch.countDown();
            }
        });
        try {
            // Blocks the calling thread until either sync callback runs. On interruption the trace
            // is printed and the stream opens anyway, possibly with settings that were never
            // synced.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        CameraStreamResolution resolution = preview ? CameraStreamResolution.CAMERA_STREAM_2880P : CameraStreamResolution.CAMERA_STREAM_1088P;

        // Kept so the anonymous listener can call updateSetting on this instance.
        CapturePlayerView view = this;

        Camera.getInstance().setShutterClickCallback(this::setClickByCustom);

        // Closing first makes the open call start a fresh stream with the new resolution and
        // render mode.
        Camera.getInstance().closePreviewStream();

        // The second stream falls back to 240P when the camera has no second-stream resolution
        // stored.
        Camera.getInstance().openPreviewStream(
                resolution,
                Camera.getInstance().getSecondStreamResolution() == null ? CameraStreamResolution.CAMERA_STREAM_240P : Camera.getInstance().getSecondStreamResolution(),
                0,
                preview ? RenderMode.directDecoding() : RenderMode.withGlRenderer(RenderMethod.PlanarKeep),
                0,
                preview,
                getOffsetForPlay(),
                new Camera.PreviewListener() {
                    @Override
                    public void onOpened() {
                        view.updateSetting();
                        // Set only after the settings have been sent, so loadComplete implies the
                        // camera has the current options.
                        mLoadComplete = true;
                    }
                });

        // Each capture-mode change reported by the camera resends the full option set.
        Camera.getInstance().setCaptureModeCallback(() -> view.updateSetting());

        if (!preview) {
            glTarget = new GlTarget();
            glTarget.setOnFrameRenderCallback((glTarget1, shadowTexture) -> {
                // The previous frame's texture is released before the new one is taken, so at most
                // one shadow texture is held at a time.
                if (mShadowTexture != null) {
                    mShadowTexture.directRelease();
                    mShadowTexture = null;
                    mTextureId1 = -1;
                }

                mShadowTexture = shadowTexture;
                // acquire() supplies the texture id that getTextureId1 returns.
                mTextureId1 = mShadowTexture.acquire();
                mWidth = mShadowTexture.getWidth();
                mHeight = mShadowTexture.getHeight();

                // The gyro matrix arrives as a float array named "gyroMatrix" in the frame's
                // opaque object.
                mMatrix = shadowTexture.getOpaqueObject().getFloatArray("gyroMatrix");
            });
            Camera.getInstance().setCameraSurface(glTarget);
        } else {
            dualStreamTarget = new DualStreamTarget(new DualStreamTarget.OnDualStreamFrameRenderCallback() {
                @Override
                public void onDualStreamFrameRender(DualStreamTarget dualStreamTarget, DualStreamTarget.DualShadowObj dualShadowObj) {

                    // Both halves of the previous pair are released before the new pair replaces
                    // them, so the fields never hold two frames.
                    if (mDualShadowTexture1 != null) {
                        mDualShadowTexture1.directRelease();
                        mDualShadowTexture1 = null;
                        mTextureId1 = -1;
                    }
                    if (mDualShadowTexture2 != null) {
                        mDualShadowTexture2.directRelease();
                        mDualShadowTexture2 = null;
                        mTextureId2 = -1;
                    }

                    mDualShadowTexture1 = dualShadowObj.mLeft;
                    mDualShadowTexture2 = dualShadowObj.mRight;
                    // Width and height come from the left texture only.
                    mWidth = mDualShadowTexture1.getWidth();
                    mHeight = mDualShadowTexture1.getHeight();
                    mTextureId1 = mDualShadowTexture1.getTextureId();
                    mTextureId2 = mDualShadowTexture2.getTextureId();
                    mMatrix = dualShadowObj.mDualExtra.getGyroMatrix();
                }

                @Override
                public void onDualStreamSurfaceRender(DualStreamTarget dualStreamTarget, DualStreamTarget.DualExtra dualExtra) {

                }
            });
            Camera.getInstance().setCameraSurface(dualStreamTarget);
        }
    }

    /**
     * Derives every option from the stored capture mode and its parameter mode and sends them in
     * one updateAllOptions call.
     */
    private void updateSetting() {
        CaptureSettingUtils.CaptureMode mode = CaptureSettingUtils.getCaptureMode();
        CaptureSettingUtils.Mode parameterMode = CaptureSettingUtils.getMode(mode);
        int functionMode = CaptureSettingUtils.getFuncMode(parameterMode);
        Exposure exposure = CaptureSettingUtils.getExposure(parameterMode);
        int iso = CaptureSettingUtils.getISO(parameterMode, exposure);
        Shutter shutter = CaptureSettingUtils.getShutter(parameterMode, exposure);
        Integer isoTopLimit = CaptureSettingUtils.getISOTopLimit(parameterMode);
        // HDR capture sends the third entry of its EV bracket array as the EV value; other modes
        // send their single EV setting.
        int ev = parameterMode == CaptureSettingUtils.Mode.HDR_CAPTURE ? CaptureSettingUtils.getEVInterval(parameterMode).mValues[2] : CaptureSettingUtils.getEVSetting(parameterMode);
        WB wb = CaptureSettingUtils.getWB(parameterMode);
        Interval interval = CaptureSettingUtils.getInterval(parameterMode);
        TimeLapseParams timelapse = null;
        // Timelapse parameters are built only for interval and timelapse modes with a stored
        // interval; otherwise null is sent.
        if (parameterMode == CaptureSettingUtils.Mode.INTERVAL || parameterMode == CaptureSettingUtils.Mode.TIMELAPSE) {
            if (interval != null) {
                timelapse = new TimeLapseParams(60, interval.mValue);
            }
        }
        boolean logMode = CaptureSettingUtils.getIsLogMode(parameterMode);
        // Log mode only applies to video modes
        logMode = (parameterMode == CaptureSettingUtils.Mode.TIMELAPSE || parameterMode == CaptureSettingUtils.Mode.RECORD_NORMAL || parameterMode == CaptureSettingUtils.Mode.HDR_RECORD) && logMode;
        boolean rawMode = CaptureSettingUtils.getIsRawMode(parameterMode);
        // Assumes exposure, shutter and wb are non-null; a null one throws here before anything
        // reaches the camera.
        Log.i("updateAllOption:", mode.name() + "," + functionMode + "," + exposure.mValue + "," + iso + "," + shutter.mValue + "," + isoTopLimit + "," + ev + "," + wb.mValue + "," + logMode + "," + rawMode + "," + timelapse);
        Camera.getInstance().updateAllOptions(
                functionMode,
                exposure.mValue,
                iso,
                shutter.mValue,
                isoTopLimit,
                ev,
                wb.mValue,
                logMode, rawMode,
                timelapse,
                mode == CaptureSettingUtils.CaptureMode.RECORD
        );
    }

    /**
     * Formats as minutes:seconds, zero-padding each part to two digits. Minutes are not wrapped
     * into hours, e.g. 75 gives "01:15" and 3725 gives "62:05".
     */
    public static String getFormattedTime(long seconds) {
        String timeString;
        StringBuilder sb = new StringBuilder();
        String step = "" + seconds / 60;
        String minString = step.length() == 1 ? ("0" + step) : step;
        sb.append(minString).append(":");
        step = "" + seconds % 60;
        String formatSeconds = step.length() == 1 ? ("0" + step) : step;
        sb.append(formatSeconds);
        timeString = sb.toString();
        return timeString;
    }

    /**
     * For type ONE the gyro matrix is dot-multiplied with a fixed ±1 matrix; other types skip that
     * step. The result is turned into a quaternion and then into Euler angles. The second angle is
     * negated before a quaternion is rebuilt and returned as {x, y, z, w}.
     */
    public float[] transformGyroToVertexQuaternion(float[] value, GyroMatrixType type) {
        Quaternion qua = new Quaternion();
        Matrix4 matrix = new Matrix4(value);
        switch (type) {
            case ONE: {
                Matrix4 fixedMatrix = new Matrix4(new float[]{ // gyro -> vertex matrix
                        1, 1, -1, 1,
                        1, 1, -1, 1,
                        -1, -1, 1, 1,
                        1, 1, 1, 1});
                matrix.dotMultiply(fixedMatrix);
            }
            break;
        }

        qua.fromMatrix(matrix);
        double[] eulerAngles = QuaternionUtils.quaternion2euler(qua);
        qua = QuaternionUtils.angleQuaternion(eulerAngles[0], -eulerAngles[1], eulerAngles[2]);

        return new float[]{(float) qua.x, (float) qua.y, (float) qua.z, (float) qua.w};
    }

    /**
     * Builds an AR object stamped with the current time, converts it to the ExtraMetadata protobuf
     * message and encodes that to bytes for the stop and capture calls.
     */
    private byte[] getExtraMetaData() {
        ARObject arObject = ARObject.create(null);
        arObject.setCreationTime(System.currentTimeMillis());
        ExtraMetadata metadata = ARObject.bundleToExtraMetadata(arObject);
        byte[] extraMetadataBytes = ExtraMetadata.ADAPTER.encode(metadata);
        return extraMetadataBytes;
    }

}
