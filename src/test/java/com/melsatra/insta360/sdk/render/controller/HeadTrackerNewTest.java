package com.melsatra.insta360.sdk.render.controller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HeadTrackerNewTest {

    private final List<String> reports = new ArrayList<>();
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private Sensor gyroscope;
    private HeadTrackerNew tracker;

    @Before
    public void setUp() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(accelerometer);
        sensors.addSensor(gyroscope);
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));

        tracker = new HeadTrackerNew(context);
        tracker.setOrientationListener(new HeadTrackerNew.OrientationListener() {
            @Override
            public void onScreenOrientationChanged(int orientation) {
                reports.add("screen " + orientation);
            }

            @Override
            public void onDeviceAngleChanged(int angle) {
                reports.add("device " + angle);
            }
        });
        tracker.startTracking(true);
        // The tracker registers its listeners on a looper thread of its own.
        long deadline = System.currentTimeMillis() + 5000;
        while (!registered() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        assertTrue(registered());
    }

    // The gyroscope is registered last.
    private boolean registered() {
        List<SensorEventListener> listeners = sensors.getListeners();
        return !listeners.isEmpty() && sensors.hasListener(listeners.get(0), gyroscope);
    }

    @After
    public void tearDown() {
        tracker.stopTracking();
    }

    private void send(Sensor sensor, long timestampNs, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setTimestamp(timestampNs).setValues(values).build());
    }

    @Test
    public void headViewFollowsTheGyroRotation() {
        // Lying flat: the screen orientation comes from the display (rotation 0 gives 180).
        send(accelerometer, 1_000_000_000L, 0f, 0f, 9.81f);
        assertEquals("screen 180", reports.get(0));

        // Half a second turning at 1 rad/s about the device's x axis, in 10 ms steps, then at rest
        // so that the prediction adds nothing.
        long t = 1_000_000_000L;
        send(gyroscope, t, 0f, 0f, 0f);
        for (int i = 0; i < 50; i++) {
            t += 10_000_000L;
            send(gyroscope, t, 1f, 0f, 0f);
        }
        send(gyroscope, t + 10_000_000L, 0f, 0f, 0f);

        float[] headView = new float[20];
        tracker.getLastHeadView(headView, 4);

        // The device x axis is the tracker's y axis, and the tracker turns the other way.
        float[] rotation = new float[16];
        Matrix.setRotateM(rotation, 0, (float) Math.toDegrees(-0.5), 0, 1, 0);
        float[] base = new float[16];
        Matrix.setRotateEulerM(base, 0, -90, -180, 90);
        float[] expected = new float[20];
        Matrix.multiplyMM(expected, 4, rotation, 0, base, 0);
        assertArrayEquals(expected, headView, 1e-4f);
    }

    @Test
    public void firstUprightReadingPicksTheScreenOrientationAndLaterOnesReportTheDeviceAngle() {
        // Gravity along -y: upright in portrait, 0 degrees.
        send(accelerometer, 1_000_000_000L, 0f, 9.81f, 0f);
        // Gravity along -x: turned 90 degrees; then a reading too flat to tell is not reported.
        send(accelerometer, 1_010_000_000L, -9.81f, 0f, 0f);
        send(accelerometer, 1_020_000_000L, 0f, 0f, 9.81f);
        // Gravity along +y: 180 degrees.
        send(accelerometer, 1_030_000_000L, 0f, -9.81f, 0f);
        assertEquals("[screen 0, device 90, device 180]", reports.toString());
    }

    @Test
    public void stoppingRightAfterStartingLeavesNothingRegistered() throws InterruptedException {
        HeadTrackerNew quick = new HeadTrackerNew(RuntimeEnvironment.getApplication());
        quick.startTracking(true);
        quick.stopTracking();
        // Only setUp's tracker keeps its listener.
        Thread.sleep(100);
        assertEquals(1, sensors.getListeners().size());
    }

    @Test(expected = IllegalArgumentException.class)
    public void headViewNeedsSixteenFloatsFromTheOffset() {
        tracker.getLastHeadView(new float[16], 1);
    }
}
