/*
 * changeCaptureFormat only stores the values, which the running thread reads at its next frame,
 * where the library's capturer restarts capture; initialize takes only the observer, not the
 * library's surface texture helper and context.
 */
package org.webrtc;

import java.util.Arrays;

/**
 * Stand-in for the WebRTC library's camera capturers. No camera is opened: a thread gives frames
 * of the asked size at the asked rate while capturing.
 */
class CameraCapturer implements CameraVideoCapturer {
    private final CameraEnumerator enumerator;
    private String deviceName;
    private CapturerObserver observer;
    private volatile int width;
    private volatile int height;
    private volatile int framerate;
    private Thread thread;

    CameraCapturer(CameraEnumerator enumerator, String deviceName) {
        this.enumerator = enumerator;
        this.deviceName = deviceName;
    }

    @Override
    public void initialize(CapturerObserver observer) {
        this.observer = observer;
    }

    @Override
    public synchronized void startCapture(int width, int height, int framerate) {
        changeCaptureFormat(width, height, framerate);
        if (thread != null) {
            return;
        }
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        Thread.sleep(1000L / Math.max(1, CameraCapturer.this.framerate));
                        observer.onFrameCaptured(new VideoFrame(CameraCapturer.this.width,
                                CameraCapturer.this.height, 0, System.nanoTime()));
                    }
                } catch (InterruptedException e) {
                    // stopped
                }
            }
        }, "capturer-" + deviceName);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public synchronized void stopCapture() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    @Override
    public void changeCaptureFormat(int width, int height, int framerate) {
        this.width = width;
        this.height = height;
        this.framerate = framerate;
    }

    @Override
    public void dispose() {
        stopCapture();
    }

    @Override
    public synchronized void switchCamera(CameraSwitchHandler handler) {
        String[] names = enumerator.getDeviceNames();
        if (names.length < 2) {
            if (handler != null) {
                handler.onCameraSwitchError("No camera to switch to");
            }
            return;
        }
        deviceName = names[(Arrays.asList(names).indexOf(deviceName) + 1) % names.length];
        if (handler != null) {
            handler.onCameraSwitchDone(enumerator.isFrontFacing(deviceName));
        }
    }
}
