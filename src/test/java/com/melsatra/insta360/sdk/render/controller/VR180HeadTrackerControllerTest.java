package com.melsatra.insta360.sdk.render.controller;

import static com.melsatra.insta360.sdk.render.renderer.PanoRendererTest.offset;
import static com.melsatra.insta360.sdk.render.renderer.PanoRendererTest.render;
import static com.melsatra.insta360.sdk.render.renderer.PanoRendererTest.work;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.melsatra.insta360.arutils.source.SOURCE_TYPE;
import com.melsatra.insta360.sdk.render.renderer.Insta360PanoRenderer;
import com.melsatra.insta360.sdk.render.renderer.PanoRendererTest.RecordingGLES20;
import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalStitchModel;
import com.melsatra.insta360.sdk.render.renderer.screen.SingleScreen;
import com.melsatra.insta360.sdk.render.renderer.strategy.FishEyeStrategy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.rajawali3d.ATransformable3D;
import org.rajawali3d.cameras.Camera;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.math.Quaternion;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingGLES20.class)
public class VR180HeadTrackerControllerTest {

    private final List<Integer> orientations = new ArrayList<>();
    private ShadowSensorManager sensors;
    private Sensor accelerometer;
    private Sensor gyroscope;
    private VR180HeadTrackerController controller;
    private ATransformable3D view;
    private Quaternion start;
    private long time = 1_000_000_000L;

    @Before
    public void setUp() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(accelerometer);
        sensors.addSensor(gyroscope);

        Insta360PanoRenderer renderer = render(SphericalStitchModel::new, new FishEyeStrategy(),
                work(SOURCE_TYPE.IMAGE, offset(1)), false);
        controller = new VR180HeadTrackerController(context, orientations::add);
        controller.setRenderer(renderer);
        // the renderer hands the controller its model, which the head turns
        view = renderer.getRenderModel();
        renderer.init(new FishEyeStrategy(), controller, renderer.getRenderModel(), new SingleScreen());
        start = view.getOrientation().clone();
        controller.setEnabled(true);
        // The head tracker registers its listeners on a looper thread of its own.
        long deadline = System.currentTimeMillis() + 5000;
        while (!registered() && System.currentTimeMillis() < deadline) {
            Thread.sleep(5);
        }
        assertTrue(registered());
    }

    private boolean registered() {
        List<SensorEventListener> listeners = sensors.getListeners();
        return !listeners.isEmpty() && sensors.hasListener(listeners.get(0), gyroscope);
    }

    @After
    public void tearDown() {
        controller.setEnabled(false);
    }

    private void send(Sensor sensor, float... values) {
        time += 10_000_000L;
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setTimestamp(time).setValues(values).build());
    }

    private Quaternion update(int frames) {
        for (int i = 0; i < frames; i++) {
            controller.onUpdate(2);
        }
        return view.getOrientation().clone();
    }

    private static double angle(Quaternion a, Quaternion b) {
        return 2 * Math.acos(Math.min(1, Math.abs(a.dot(b))));
    }

    @Test
    public void theViewTurnsWithThePhoneAfterEasingIn() {
        // Held in landscape, the phone turns to the left about the up axis (its x).
        send(accelerometer, 9.81f, 0f, 0f);
        turnLeft();
        // The first frame moves a tenth of the way to the head; a second's frames (60) ease it in.
        Quaternion first = update(1);
        Quaternion head = update(80);
        assertTrue(angle(start, head) > 0.4);
        assertEquals(0.1 * angle(start, head), angle(start, first), 1e-6);

        turnLeft();
        assertEquals(0.5, angle(head, update(1)), 1e-4);
        // The screen centre shows what lies 1 rad to the left on the model.
        Vector3 centre = forward();
        assertEquals(-Math.sin(1), centre.x, 1e-2);
        assertEquals(0, centre.y, 1e-2);
        assertEquals(-Math.cos(1), centre.z, 1e-2);
    }

    /** Half a second turning at 1 rad/s, then at rest so that the prediction adds nothing. */
    private void turnLeft() {
        for (int i = 0; i < 50; i++) {
            send(gyroscope, 1f, 0f, 0f);
        }
        send(gyroscope, 0f, 0f, 0f);
    }

    /** What the screen centre shows: the camera's forward direction, in the model's own frame. */
    private Vector3 forward() {
        Camera camera = ((RenderModel) view).getCamera();
        Vector3 ahead = new Vector3(0, 0, -1).multiply(camera.getViewMatrix().clone().inverse()).subtract(camera.getPosition());
        new Matrix4(view.getOrientation()).inverse().rotateVector(ahead);
        return ahead;
    }

    @Test
    public void turningThePhoneSwitchesTheScreenWhereAllowed() {
        // Upright at the start: shown in landscape.
        send(accelerometer, 0f, 9.81f, 0f);
        // Turned a quarter: the other landscape side.
        send(accelerometer, -9.81f, 0f, 0f);
        // Upside down: portrait, which landscape-only playback ignores...
        send(accelerometer, 0f, -9.81f, 0f);
        // ...unless the sensor may pick any side.
        controller.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        send(accelerometer, 0f, 9.81f, 0f);
        assertEquals(List.of(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT), orientations);
    }
}
