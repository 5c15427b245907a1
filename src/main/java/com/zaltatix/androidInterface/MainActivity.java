/*
 * Test host activity. onCreate stores itself in a static field, logs a string resource looked up
 * by name, starts the camera, creates a DataCenter and shows a GLSurfaceView. The renderer's
 * per-frame callback drives the camera flow: it connects while the camera is prepared and in
 * PLUGIN, creates and starts a CapturePlayerView once the camera is READY, and afterwards logs
 * that view's texture ids and gyro quaternion every frame.
 */
package com.zaltatix.androidInterface;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;

import com.zaltatix.androidInterface.camera.Camera;
import com.zaltatix.androidInterface.capture.CapturePlayerView;
import com.zaltatix.androidInterface.data.DataCenter;
import com.zaltatix.androidInterface.data.Work;

import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class MainActivity extends Activity {
    public static  MainActivity mainActivity;
    Work work;
    boolean isLoadFinish = false;
    boolean isLoadedFile = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so the static reference exists before anything else in
        // onCreate runs.
        mainActivity = this;
        super.onCreate(savedInstanceState);

        String s = StringUtils.getInstance().getString("time_sort");
        Log.i("string",s);

        Camera.getInstance().start();

        // Only constructed and never stored, so any effect comes from the constructor itself.
        new DataCenter();

        GLSurfaceView surfaceView = new GLSurfaceView(this);
        surfaceView.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {

            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {

            }

            @Override
            public void onDrawFrame(GL10 gl) {
                if(capturePlayerView!=null){
                    Log.i("ldh2",""+capturePlayerView.getTextureId1());
                    Log.i("ldh2",""+capturePlayerView.getTextureId2());
                    Log.i("ldh2",""+Arrays.toString(capturePlayerView.getGyroQuaternion()));
                }
                // connect() is called on every frame in which the camera stays prepared and in
                // PLUGIN.
                if(Camera.getInstance().isPrepared()&&Camera.getInstance().getCameraStatus()==Camera.CameraStatus.PLUGIN.ordinal()){
                    Camera.getInstance().connect();
                }
                // The null check means the capture view is created and started only once.
                if(Camera.getInstance().getCameraStatus()==Camera.CameraStatus.READY.ordinal()&&capturePlayerView==null){
                    capturePlayerView = new CapturePlayerView();
                    capturePlayerView.startPlay(false);
                }
            }
        });
        setContentView(surfaceView);
    }


    CapturePlayerView capturePlayerView ;
    private int count = 0 ;
}
