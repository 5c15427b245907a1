/*
 * Turns accelerometer and gyroscope readings into a predicted head-rotation matrix for rendering.
 * startTracking starts a thread with its own Looper that receives sensor events and passes them,
 * with remapped axes, to a SensorFusion instance. getLastHeadView asks that fusion object for the
 * rotation slightly ahead of the last gyroscope event and multiplies it by a base rotation. The
 * base rotation is chosen from the screen or device angle that SensorFusion reports through its
 * callback, and those angles are passed on to an OrientationListener. The sensorFusion object is
 * the lock for fusion state, and the tracker itself guards the listener and looper handoff between
 * startTracking and stopTracking.
 */
package com.melsatra.insta360.sdk.render.controller;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

public class HeadTrackerNew {

    private OrientationListener orientationListener;
    private final Context context;
    private SensorEventListener sensorListener;
    /**
     * Looper of the sensor thread, set when that thread registers its listeners and quit by
     * stopTracking; guarded by this.
     */
    private Looper looper;

    /**
     * System.nanoTime of the latest gyroscope event, written and read under the sensorFusion lock;
     * it stays 0 until the first gyroscope event arrives.
     */
    private long lastGyroTime;

    /**
     * Rotation multiplied after the predicted rotation in getLastHeadView; it starts as -90
     * degrees about x and is replaced by updateOrientation.
     */
    private final float[] baseRotation = new float[16];

    public HeadTrackerNew(Context context) {
        this.context = context;
        // sensorFusion is already constructed here even though it is declared further down,
        // because field initializers run before the constructor body.
        sensorFusion.setCallback(new SensorFusion.OrientationCallback() {
            @Override
            public void onInitialOrientation(int angle) {
                updateOrientation(angle);
            }

            @Override
            public void onOrientationUpdate(int angle) {
                notifyDeviceAngle(angle);
            }
        });

        Matrix.setRotateEulerM(baseRotation, 0, -90, 0, 0);
    }

    public void setOrientationListener(OrientationListener listener) {
        orientationListener = listener;
    }

    private void notifyDeviceAngle(int deviceAngle) {
        if (orientationListener != null) {
            orientationListener.onDeviceAngleChanged(deviceAngle);
        }
    }

    private void updateOrientation(int deviceAngle) {
        // 270 is the fallback for any display rotation or device angle not matched below.
        int angle = 270;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();

        int firstOrientation;
        // -1 means no device angle is known, so the current display rotation picks a fixed angle
        // instead, e.g. ROTATION_0 gives 180 and ROTATION_180 gives 0.
        if (deviceAngle == -1) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    angle = 180;
                    firstOrientation = angle;
                    Log.d(TAG, "Rotation_0");
                    break;
                case Surface.ROTATION_90:
                    angle = 270;
                    firstOrientation = angle;
                    Log.d(TAG, "ROTATION_90");
                    break;
                case Surface.ROTATION_180:
                    angle = 0;
                    firstOrientation = angle;
                    Log.d(TAG, "ROTATION_180");
                    break;
                case Surface.ROTATION_270:
                    angle = 90;
                    firstOrientation = angle;
                    Log.d(TAG, "ROTATION_270");
                    break;
                default:
                    Log.d(TAG, "Default Rotation!");
                    firstOrientation = angle;
            }
        } else {
            // Angles fall into 90-degree sectors around 0, 90 and 180; everything else, including
            // 225 to 315 and values outside 0..360, keeps 270. Example: 200 lies in [135, 225) and
            // gives 180, while 315 itself gives 270.
            if ((deviceAngle >= 0 && deviceAngle < 45) || (deviceAngle > 315 && deviceAngle <= 360)) {
                angle = 0;
                firstOrientation = angle;
            } else if (deviceAngle >= 45 && deviceAngle < 135) {
                angle = 90;
                firstOrientation = angle;
            } else if (deviceAngle >= 135 && deviceAngle < 225) {
                angle = 180;
                firstOrientation = angle;
            } else {
                firstOrientation = angle;
            }
        }

        Log.i(TAG, "angle " + rotation + " orientationAngle " + deviceAngle + " firstOrientation " + firstOrientation);

        // Only 0, 90, 180 and 270 can reach this switch, so one case always matches; 90 and 270
        // select the same base rotation.
        switch (firstOrientation) {
            case 0:
                Matrix.setRotateEulerM(baseRotation, 0, 90, 0, 90);
                break;
            case 90:
                Matrix.setRotateEulerM(baseRotation, 0, -90, 0, 0);
                break;
            case 180:
                Matrix.setRotateEulerM(baseRotation, 0, -90, -180, 90);
                break;
            case 270:
                Matrix.setRotateEulerM(baseRotation, 0, -90, 0, 0);
                break;
        }

        if (orientationListener != null) {
            // The listener receives the chosen sector angle, not the raw device angle.
            orientationListener.onScreenOrientationChanged(firstOrientation);
        }
    }

    /**
     * Starts tracking sensor events. Remember to call {@link #stopTracking} later.
     */
    public void startTracking(final boolean mIsHasGyroscope) {
        // A second start while tracking only logs, so the existing thread and listener stay in
        // place.
        if (tracking) {
            Log.e(TAG, "startTrakc already?");
        } else {
            synchronized (sensorFusion) {
                // Clears fusion state from any earlier session under the same lock the sensor
                // thread uses.
                sensorFusion.reset();
            }

            sensorListener = new SensorEventListener() {
                @Override
                public void onSensorChanged(SensorEvent event) {
                    HeadTrackerNew.this.onSensorEvent(event);
                }

                @Override
                public void onAccuracyChanged(Sensor sensor, int i) {
                }
            };
            final SensorEventListener listener = sensorListener;
            // Sensors are registered from a dedicated thread with its own Looper, so callbacks and
            // thus every SensorFusion update run off the caller's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();
                    // Created after Looper.prepare, so sensor events are delivered on this
                    // thread's looper.
                    Handler handler = new Handler();
                    SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
                    // Locking on the tracker orders this block against stopTracking: either stop
                    // runs first and the check below returns, or registration finishes first and
                    // stop then unregisters and quits this looper.
                    synchronized (HeadTrackerNew.this) {
                        // stopTracking already ran for this start, so there is nothing to register.
                        if (sensorListener != listener) {
                            return;
                        }
                        looper = Looper.myLooper();

                        // onSensorEvent consumes only accelerometer and gyroscope events,
                        // so any other registered type is dropped there.
                        if (mIsHasGyroscope) {
                            int[] sensorTypes = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD,
                                    Sensor.TYPE_GYROSCOPE};
                            for (int sensorType : sensorTypes) {
                                manager.registerListener(sensorListener, manager.getDefaultSensor(sensorType),
                                        SensorManager.SENSOR_DELAY_FASTEST, handler);
                            }

                        } else {
                            int[] sensorTypes = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE};
                            for (int sensorType : sensorTypes) {
                                manager.registerListener(sensorListener, manager.getDefaultSensor(sensorType),
                                        SensorManager.SENSOR_DELAY_FASTEST, handler);
                            }

                        }
                        if (sensorListener == null) {
                            Log.e(TAG, " HeadTrackerNew.this.mSensorEventListener null");
                        }
                    }
                    // Blocks here delivering sensor events until stopTracking quits the looper.
                    Looper.loop();
                }
            }).start();
            // Set right after the thread starts and before it registers, so stopTracking may run
            // while the thread is still starting; the listener check in the thread covers that
            // case.
            tracking = true;
        }
    }

    /**
     * Stops tracking sensor events.
     */
    public void stopTracking() {
        if (!tracking) {
            return;
        }

        SensorManager manager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        synchronized (this) {
            // Runs under the same lock as registration; nulling sensorListener is what tells a
            // still-starting sensor thread to skip registering.
            manager.unregisterListener(sensorListener);
            sensorListener = null;
            if (looper != null) {
                looper.quit();
                looper = null;
            }
        }
        tracking = false;
    }

    private final SensorFusion sensorFusion = new SensorFusion();
    private final float[] predictedRotation = new float[16];
    private final float[] sensorValues = new float[3];

    private volatile boolean tracking;

    /**
     * Gets the current head rotation in the form of a matrix. You can pass the
     * matrix directly to OpenGL ES.
     *
     * @param headView an array of floats, where the result should be written
     * @param offset   offset into array where result should be written, should be
     *                 0 <= offset <= headView.length - 16.
     */
    public void getLastHeadView(float[] headView, int offset) {

        // The result is a 4x4 matrix, so 16 floats must fit from offset on.
        if (offset + 16 > headView.length) {
            throw new IllegalArgumentException("Not enough space to write the result");
        }

        synchronized (sensorFusion) {
            // seconds since the last gyroscope event, plus the prediction interval
            double curTimeSec = (System.nanoTime() - lastGyroTime)
                    * 0.000000001d;
            // Example: 10 ms after the last gyroscope event the fusion is asked to predict 0.010 +
            // 0.0333, about 0.043 s ahead.
            curTimeSec += PREDICTION_INTERVAL_SEC;
            double rotationMatrixD[] = this.sensorFusion.predictRotation(curTimeSec);
            // Copies the 16 doubles into the reusable float buffer while still holding the lock,
            // so prediction and copy see one fusion state.
            for (int i = 0; i < predictedRotation.length; i++) {
                this.predictedRotation[i] = (float) rotationMatrixD[i];
            }
        }

        // Combine the predicted rotation with the base rotation into the output
        Matrix.multiplyMM(headView, offset, predictedRotation, 0, baseRotation, 0);
    }

    /**
     * Called on the sensor thread for every registered sensor type.
     */
    private void onSensorEvent(SensorEvent event) {
        float[] values = event.values;
        long sensorTimeStamp = event.timestamp;
        long curTime = System.nanoTime();

        // Remaps axes as x' = -y, y' = x, z' = z; e.g. raw (1, 2, 3) becomes (-2, 1, 3). The
        // accelerometer path also receives the raw values.
        sensorValues[0] = -values[1];
        sensorValues[1] = values[0];
        sensorValues[2] = values[2];
        synchronized (sensorFusion) {
            switch (event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER:
                    sensorFusion.onAccelerometer(sensorValues, sensorTimeStamp, values);
                    break;

                case Sensor.TYPE_GYROSCOPE:
                    // Uses System.nanoTime rather than the event timestamp because getLastHeadView
                    // measures elapsed time against System.nanoTime.
                    lastGyroTime = curTime;
                    sensorFusion.onGyroscope(sensorValues, sensorTimeStamp);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * onScreenOrientationChanged receives 0, 90, 180 or 270 from updateOrientation;
     * onDeviceAngleChanged receives the angle from SensorFusion unchanged.
     */
    public interface OrientationListener {
        void onScreenOrientationChanged(int orientation);
        void onDeviceAngleChanged(int angle);
    }

    private static final String TAG = "HeadTrackerNew";
    /**
     * About 33.3 ms, added to the time since the last gyroscope event.
     */
    private static final double PREDICTION_INTERVAL_SEC = 1.0 / 30;
}
