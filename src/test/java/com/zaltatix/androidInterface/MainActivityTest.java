/*
 * Starts MainActivity the way the Unity host would and checks that the live camera preview comes
 * up. The test points the camera at the loopback address with two free ports, unless
 * camera.address is already set. It gives the camera a temporary card folder and clears the Camera
 * singleton. It sets UnityPlayer.currentActivity before setup so onCreate already sees it.
 * Robolectric has no GL thread, so the view's renderer is driven by hand: surface created, a
 * 1920x1080 surface change, then one frame plus 16 ms of main-looper time per loop. The loop runs
 * until capturePlayerView exists and reports loadComplete; tearDown then resets the singleton's
 * state.
 */
package com.zaltatix.androidInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;
import com.zaltatix.androidInterface.camera.Camera;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Duration;

/** The start as Unity makes it: the harness's GL frames bring the camera stand-in to READY and open its preview. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Binding port 0 lets the system pick an unused port; the socket is closed on return, so only
     * the number is kept.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @After
    public void tearDown() {
        Camera camera = Camera.getInstance();
        // The private SDK field is read reflectively; close is called only when the camera created
        // one.
        Object sdk = ReflectionHelpers.getField(camera, "mCamera");
        if (sdk != null) {
            // close takes one Object parameter, passed here as null.
            ReflectionHelpers.callInstanceMethod(sdk, "close", ReflectionHelpers.ClassParameter.from(Object.class, null));
        }
        camera.quit();
        ((Thread) ReflectionHelpers.getField(camera, "mHeartBeatHandlerThread")).interrupt();
        // With the static instance cleared, the next Camera.getInstance() builds a new camera
        // instead of returning this stopped one.
        ReflectionHelpers.setStaticField(Camera.class, "mInstance", null);
    }

    @Test
    public void framesBringTheCameraToReadyAndOpenThePreview() throws Exception {
        if (System.getProperty("camera.address") == null) {
            System.setProperty("camera.address", "127.0.0.1:" + freePort() + ":" + freePort());
        }
        System.setProperty("camera.card", tmp.newFolder("card").getPath());
        ReflectionHelpers.setStaticField(Camera.class, "mInstance", null);

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        // Set before setup(), which runs onCreate, so the activity is already current during
        // creation.
        UnityPlayer.currentActivity = controller.get();
        MainActivity activity = controller.setup().get();
        GLSurfaceView view = (GLSurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // mRenderer is GLSurfaceView's private field holding the renderer MainActivity installed.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "mRenderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 1920, 1080);
        long end = System.currentTimeMillis() + 30000;
        // capturePlayerView is null until the frames have created it, so it is checked before
        // loadComplete.
        while (activity.capturePlayerView == null || !activity.capturePlayerView.loadComplete()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            renderer.onDrawFrame(null);
            // Advancing 16 ms of looper time per frame runs whatever main-thread work the frame
            // posted.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            Thread.sleep(16);
        }
        // getCameraStatus returns an int, so the enum is compared by its ordinal.
        assertEquals(Camera.CameraStatus.READY.ordinal(), Camera.getInstance().getCameraStatus());
        assertEquals(Camera.PreviewStatus.OPENED, Camera.getInstance().getPreviewStatus());
        activity.capturePlayerView.destroy();
    }
}
