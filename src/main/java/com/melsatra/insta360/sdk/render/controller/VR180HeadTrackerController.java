/*
 * Drives the renderer's transformable holders from head-tracker poses, adapts the pose to the
 * landscape screen rotation, and can lock pitch and roll. Enabling starts a HeadTrackerNew, whose
 * callbacks report the initial screen orientation and ongoing device angles. Large angle changes
 * snap to a multiple of 90 degrees, pass a filter of allowed orientations, and go to an
 * ActivityOrientationChange listener. On each matching update, the latest head view matrix becomes
 * a quaternion, is corrected for the current versus initial orientation, and is written to every
 * holder, with slerping toward it for a set number of frames after a reset. Creating, stopping and
 * reading the tracker all share one lock.
 */
package com.melsatra.insta360.sdk.render.controller;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.support.annotation.NonNull;
import android.util.Log;

import com.melsatra.insta360.arutils.utils.Insta360Log;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.util.QuaternionUtils;

import org.rajawali3d.ATransformable3D;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

public class VR180HeadTrackerController extends PanoramaController {

    private Context context;
    private ActivityOrientationChange orientationListener;

    public VR180HeadTrackerController(@NonNull Context context,
                                      @NonNull ActivityOrientationChange listener) {
        super();
        this.context = context;
        flags = 2;
        orientationListener = listener;
    }

    @Override
    public void destroy() {
        super.destroy();
        // After destroy, the head matrix and quaternion are null, so this controller must not
        // receive further updates.
        stopHeadTracker();

        headQuaternion = null;
        headMatrix = null;
        headViewMatrix = null;
        renderer = null;
    }

    // Head Tracker
    private boolean headTrackingEnabled = false;
    private HeadTrackerNew headTracker;
    /**
     * The fraction of the remaining angle that each smoothing frame closes; 0.1 moves a holder 10%
     * of the way toward the head pose per frame.
     */
    private float slerpFactor = 0.1f;
    private boolean magEnabled;
    /**
     * The number of frames still to smooth. -1 means the frame rate is unknown until a renderer is
     * set, and 0 means the pose is applied directly.
     */
    private int smoothFrames = 0;


    public void setRenderer(Insta360PanoRenderer renderer) {
        this.renderer = renderer;
        // Resolves a -1 left by reset once a renderer becomes available.
        if (smoothFrames == -1) {
            smoothFrames = (int) this.renderer.getFrameRate();
        }
    }

    private int currentOrientation = -1;
    private int initOrientation;
    // bit n allows the device rotation n * 90 degrees
    private int allowedOrientations = 10; // defaults to 10 = 2 + 8 = only landscape

    /**
     * Maps an ActivityInfo screen-orientation constant to the bitmask of allowed device rotations.
     * Only updateOrientation consults the mask; the tracker's initial orientation callback
     * bypasses it.
     */
    public void setScreenOrientation(int orientation) {
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
                allowedOrientations = 15; // 1 + 2 + 4 + 8 = any
                break;
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                allowedOrientations = 8; // 270 degrees
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                allowedOrientations = 1; // 0 degrees
                break;
            case ActivityInfo.SCREEN_ORIENTATION_USER:
                allowedOrientations = 15; // 1 + 2 + 4 + 8 = any
                break;
            case ActivityInfo.SCREEN_ORIENTATION_BEHIND:
                allowedOrientations = 15; // 1 + 2 + 4 + 8 = any
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
                allowedOrientations = 15; // 1 + 2 + 4 + 8 = any
                break;
            case ActivityInfo.SCREEN_ORIENTATION_NOSENSOR:
                allowedOrientations = 1; // 0 degrees
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case 11:
                allowedOrientations = 2 + 8; // 90 and 270 degrees
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case 12:
                allowedOrientations = 1 + 4; // 0 and 180 degrees
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                allowedOrientations = 2; // 90 degrees
                break;
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                allowedOrientations = 4; // 180 degrees
                break;
            case ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR:
                allowedOrientations = 15; // 1 + 2 + 4 + 8 = any
                break;
            case ActivityInfo.SCREEN_ORIENTATION_FULL_USER:
                allowedOrientations = 15; // 1 + 2 + 4 + 8 = any
                break;
            case ActivityInfo.SCREEN_ORIENTATION_LOCKED:
                allowedOrientations = 1; // 0 degrees
                break;
            default:
                allowedOrientations = 15; // 1 + 2 + 4 + 8 = any
                break;
        }
    }

    private boolean isOrientationAllowed(int orientation) {
        // Integer division means 90 gives index 1 and flag 2, and 270 gives index 3 and flag 8.
        // With the default mask of 10, 0 and 180 are rejected.
        int orientationIdx = orientation / 90; // converts degrees to index for flag calculation
        int flag = (int) Math.pow(2, orientationIdx); // calculates flag to compare with allowed orientations
        return (allowedOrientations & flag) != 0; // using bitwise and to compare orientation to flags
    }

    /**
     * Acts only on a change that passes the mask. The new value is stored even when no listener is
     * set, so later comparisons use it. 90 maps to reverse landscape and 270 to landscape.
     */
    public void updateOrientation(int orientation) {
        if (orientation != currentOrientation) {
            //filter not allowed value
            if (!isOrientationAllowed(orientation)) {
                return;
            }
            currentOrientation = orientation;

            if (orientationListener != null) {
                Log.i("VR180HeadTrackerC", "updateOrientation:" + currentOrientation);
                switch (currentOrientation) {
                    case 0:
                        Log.e("VR180HeadTrackerC", " update orientation 0 ???");
                        orientationListener.onOrientationChange(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                    case 90:
                        orientationListener.onOrientationChange(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        break;
                    case 180:
                        Log.e("VR180HeadTrackerC", " update orientation 180 ???");
                        orientationListener.onOrientationChange(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                        break;
                    case 270:
                        orientationListener.onOrientationChange(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        break;
                }
            } else {
                Log.e("VR180HeadTrackerC", "updateOrientation: mActivityOrientationListener null");
            }
        }
    }

    /**
     * -1 means the angle is undetermined. A change must exceed 60 degrees, measured around the
     * circle, before it is snapped. For example, going from 270 to 100 gives a diff of 170 and
     * snaps to 90, while going from 270 to 10 gives a wrapped diff of 100 and snaps to 0, which
     * the default mask then rejects.
     */
    private void checkOrientationChange(int curDegrees) {
        if (curDegrees == -1) {
            return;
        }

        int diff = Math.abs(curDegrees - currentOrientation);
        diff = diff > 180 ? 360 - diff : diff;

        if (diff > 60) {
            int snapped = (curDegrees + 45) / 90 * 90; // 角度取整90度，变成0，90，180或者270
            // A reading such as 330 rounds to 360, and this folds it back to 0.
            snapped = snapped % 360;
            updateOrientation(snapped);
        }
    }

    private void updateHeadOrientation() {
        synchronized (lock) {
            if (headTracker != null) {
                // If the tracker is null, the previous contents of headViewMatrix are reused.
                headTracker.getLastHeadView(headViewMatrix, 0);
            } else {
                Log.e("VR180HeadTrackerC", "unexpected null");
            }
        }
        headMatrix.setAll(headViewMatrix);
        headQuaternion.fromMatrix(headMatrix);

        // adjust head orientation to the current screen rotation relative to the initial one
        switch (currentOrientation) {
            // Each pair of current and initial orientation gets its own fixed correction. Unlisted
            // pairs, and current orientations of 0 and 180, leave the tracker quaternion
            // unchanged.
            case 90:
                switch (initOrientation) {
                    case 0:
                        headQuaternion.z *= -1;
                        break;
                    case 90:
                        Matrix4 phoneToWorldMatrix = headQuaternion.toRotationMatrix();
                        phoneToWorldMatrix.rotate(Vector3.Axis.Z, 180); // Rotate 180deg around Z axis
                        phoneToWorldMatrix.rotate(Vector3.Axis.Y, 180); // Rotate 180deg around Y axis
                        headQuaternion.fromMatrix(phoneToWorldMatrix);
                        headQuaternion.x *= -1;
                        headQuaternion.z *= -1;
                        break;
                    case 180:
                        headQuaternion.z *= -1;
                        break;
                    case 270:
                        Matrix4 headRotated = headQuaternion.toRotationMatrix();
                        headRotated.rotate(Vector3.Axis.Z, -180); // Rotate -180deg around Z axis
                        headQuaternion.fromMatrix(headRotated);
                        break;
                }
                break;
            case 180:
                break;
            case 270:
                switch (initOrientation) {
                    case 0:
                        Matrix4 headToWorld = headQuaternion.toRotationMatrix();
                        headToWorld.rotate(Vector3.Axis.Z, 180); // Rotate 180deg around Z axis
                        headQuaternion.fromMatrix(headToWorld);
                        headQuaternion.x *= -1;
                        headQuaternion.y *= -1;
                        break;
                    case 90:
                        Matrix4 phoneToWorldMatrix = headQuaternion.toRotationMatrix();
                        phoneToWorldMatrix.rotate(Vector3.Axis.Y, 180); // Rotate 180deg around Y axis
                        headQuaternion.fromMatrix(phoneToWorldMatrix);
                        headQuaternion.x *= -1;
                        headQuaternion.z *= -1;
                        break;
                    case 180:
                        Matrix4 headRotated = headQuaternion.toRotationMatrix();
                        headRotated.rotate(Vector3.Axis.Z, 180); // Rotate 180deg around Z axis
                        headQuaternion.fromMatrix(headRotated);
                        headQuaternion.x *= -1;
                        headQuaternion.y *= -1;
                        break;
                    case 270:
                        headQuaternion.x *= -1;
                        headQuaternion.y *= -1;
                        headQuaternion.z *= -1;
                        break;
                }
                break;
            default:
                Log.i("VR180HeadTrackerC", "mCurrentOrientation " + currentOrientation);
        }

        // 锁定pitch，roll欧拉角
        applyRollPitchLock();
    }

    @Override
    public void onUpdate(int i, Object... objects) {
        // Does nothing while disabled or when no holders are attached.
        if (!enabled || getHolders() == null) {
            return;
        }
        //更新坐标参数，完成传感器数据刷新
        if (hasFlag(i)) {
            updateHolderOrientations();
        }
    }

    /**
     * The smoothing counter drops once per holder rather than once per frame, so several holders
     * use up the smoothing window faster. During smoothing, the locks are reapplied to the slerped
     * result, because slerping from the holder's own orientation can reintroduce pitch and roll.
     */
    private void updateHolderOrientations() {
        updateHeadOrientation();
        ATransformable3D[] holders = getHolders();
        if (holders != null) {
            for (ATransformable3D holder : holders) {
                if (holder == null)
                    continue;

                if (smoothFrames > 0) {
                    smoothFrames--;
                    //实现四元数的球面插值运算，在holder.getOrientation() 与headQuaternion 之间取值
                    Quaternion newOrientation = Quaternion.slerpAndCreate(holder.getOrientation(), headQuaternion, slerpFactor);
                    // Euler index 2 is read as pitch, 1 as roll, and 0 as the remaining angle,
                    // which is kept when rebuilding a locked quaternion.
                    double[] eulerAngles = QuaternionUtils.quaternion2euler(newOrientation);
                    currentPitch = Math.toDegrees(eulerAngles[2]);
                    currentRoll = Math.toDegrees(eulerAngles[1]);
                    if (pitchRollLocked) {
                        newOrientation = QuaternionUtils.angleQuaternion(Math.toRadians(lockedPitch),
                                eulerAngles[0], Math.toRadians(lockedRoll));
                    } else if (rollLocked) {
                        newOrientation = QuaternionUtils.angleQuaternion(eulerAngles[2],
                                eulerAngles[0], Math.toRadians(lockedRoll));
                    }
                    applyOrientation(holder, newOrientation);
                } else {
                    applyOrientation(holder, headQuaternion);
                }
            }
        }
    }

    // pitch 俯仰
    private double currentPitch;

    /**
     * Returns degrees. The value refreshes only during smoothing frames or while a lock is active,
     * so otherwise it can be stale.
     */
    public double getCurrentPitchOfHeadTrackerOrientation() {
        return currentPitch;
    }

    // roll 横滚
    private double currentRoll;

    public double getCurrentRollOfHeadTrackerOrientation() {
        return currentRoll;
    }

    private boolean pitchRollLocked = false; // 俯仰和横倾角度是否锁定
    private boolean rollLocked = false; // 横倾角度是否锁定
    /**
     * Both values are in degrees, converted to radians when applied. -1 is only a placeholder
     * until a lock method is called.
     */
    private double lockedPitch = -1; // 锁定的俯仰角度
    private double lockedRoll = -1; // 锁定的横滚角度

    /**
     * While pitch and roll are locked, this lock takes precedence over lockRoll, because it is
     * checked first. Unlocking it leaves any roll lock in place.
     */
    public void lockPitchRoll(double pitch, double roll) {
        pitchRollLocked = true;
        lockedRoll = roll;
        lockedPitch = pitch;
    }

    public void lockRoll(double roll) {
        rollLocked = true;
        lockedRoll = roll;
    }

    public void unlockRoll() {
        rollLocked = false;
    }

    /**
     * Works on a copy of the head quaternion, rebuilds it from Euler angles with the locked values
     * substituted, and then copies the result back.
     */
    private void applyRollPitchLock() {
        if (headQuaternion == null) {
            return;
        }
        if (!pitchRollLocked && !rollLocked) {
            return;
        }
        Quaternion adjustedQuaternion = new Quaternion();
        adjustedQuaternion.setAll(headQuaternion);
        double[] eulerAngles = QuaternionUtils.quaternion2euler(adjustedQuaternion);
        currentPitch = Math.toDegrees(eulerAngles[2]);
        currentRoll = Math.toDegrees(eulerAngles[1]);
        if (pitchRollLocked) {
            adjustedQuaternion = QuaternionUtils.angleQuaternion(Math.toRadians(lockedPitch), eulerAngles[0], Math.toRadians(lockedRoll));
        } else if (rollLocked) {
            adjustedQuaternion = QuaternionUtils.angleQuaternion(eulerAngles[2], eulerAngles[0], Math.toRadians(lockedRoll));
        }
        headQuaternion.setAll(adjustedQuaternion);
    }

    public void unlockPitchRoll() {
        pitchRollLocked = false;
    }

    private void applyOrientation(ATransformable3D holder, Quaternion orientation) {
        holder.setOrientation(orientation);
    }

    @Override
    public void reset() {
        if (renderer == null) {
            smoothFrames = -1; // Magic number means we don't know the actual frame rate
        } else {
            smoothFrames = (int) renderer.getFrameRate();
        }
    }

    public void setMagEnable(boolean isEnable) {
        Log.i("VR180HeadTrackerC", " setMagEnable " + isEnable);
        // Read only in startHeadTracker, so a change takes effect the next time tracking is
        // enabled.
        magEnabled = isEnable;
    }

    @Override
    public void setEnabled(boolean value) {
        // The transitions are checked against the old enabled value, which is why super.setEnabled
        // runs last. reset runs before start so that each enable restarts smoothing.
        if (value && !enabled) {
            reset();
            startHeadTracker();
        } else if (enabled && !value) {
            stopHeadTracker();
        }
        super.setEnabled(value);
    }

    private void startHeadTracker() {
        // Stopping first ensures at most one tracker runs at a time.
        stopHeadTracker();
        synchronized (lock) {
            headTracker = new HeadTrackerNew(context);
            headTracker.setOrientationListener(new HeadTrackerNew.OrientationListener() {

                @Override
                public void onScreenOrientationChanged(int screenOrientation) {
                    // init value !!!! (may be change during moving)
                    currentOrientation = screenOrientation;
                    initOrientation = screenOrientation;

                    if (orientationListener != null) {
                        Log.i("VR180HeadTrackerC", "onInitOrietation:" + currentOrientation);
                        // initOrientation keeps the raw starting value for updateHeadOrientation's
                        // correction table, while portrait starts (0 and 180) immediately switch
                        // currentOrientation to a landscape value.
                        switch (initOrientation) {
                            case 0:
                                currentOrientation = 270; // switch to 270 for next state processing
                                orientationListener.onOrientationChange(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                break;
                            case 90:
                                orientationListener.onOrientationChange(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                                break;
                            case 180:
                                currentOrientation = 90; // switch to 90 for next state processing
                                orientationListener.onOrientationChange(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                                break;
                            case 270:
                                orientationListener.onOrientationChange(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                                break;
                        }
                    } else {
                        Log.e("VR180HeadTrackerC", " mActivityOrientationListener null");
                    }
                }

                @Override
                public void onDeviceAngleChanged(int curAngle) {
                    // Each reported device angle goes through the hysteresis and snapping in
                    // checkOrientationChange.
                    checkOrientationChange(curAngle);
                }
            });
            Insta360Log.i("VR180HeadTrackerC", "start");
            headTracker.startTracking(magEnabled);
        }
    }

    /**
     * Safe to call repeatedly; it does nothing when no tracker is running.
     */
    private void stopHeadTracker() {
        synchronized (lock) {
            if (headTracker != null) {
                Insta360Log.i("VR180HeadTrackerC", "stop");
                headTracker.stopTracking();
                headTracker = null;
            }
        }
    }

    /**
     * Receives ActivityInfo SCREEN_ORIENTATION constants, either LANDSCAPE and REVERSE_LANDSCAPE
     * or, via updateOrientation, PORTRAIT and REVERSE_PORTRAIT.
     */
    public interface ActivityOrientationChange {
        void onOrientationChange(int orientation);
    }

    private Insta360PanoRenderer renderer;
    /**
     * Guards headTracker across start, stop and the per-frame read of the head view.
     */
    private Object lock = new Object();

    // Head Tracker
    private float[] headViewMatrix = new float[16];
    /**
     * headViewMatrix is filled at offset 0 by getLastHeadView, and headMatrix and headQuaternion
     * are reused every frame to avoid allocation.
     */
    private Matrix4 headMatrix = new Matrix4();
    private Quaternion headQuaternion = new Quaternion();
}
