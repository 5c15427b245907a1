/*
 * Runs one WebRTC call. connect builds a peer connection with local camera capture and two surface
 * renderers, then opens a signalling client and an audio manager. Signalling events (remote
 * online, SDP, ICE) are fed into the peer connection, and peer-connection events send local SDP
 * and candidates back out. Work on shared state is moved onto the handler built from the
 * constructor's looper. App callbacks go out on a callback handler, which falls back to that same
 * handler, while FPS, resolution and stats updates go through an optional info handler. A state
 * field guards call order: connect only from IDLE, stop, resume and disconnect only when not IDLE,
 * and disconnect tears down and returns to IDLE.
 */
package com.melsatra.webrtc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.webrtc.Camera1Enumerator;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.GlRectDrawer;
import org.webrtc.IceCandidate;
import org.webrtc.Logging;
import org.webrtc.RenderInfoUpdate;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.StatsReport;
import org.webrtc.SurfaceEglRendererNew;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoFrame;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSink;

/**
 * Implements both the signalling and the peer-connection event interfaces, so one object sits
 * between the two sides and forwards what each produces to the other.
 */
public class OneRTCImplement implements OneSignalingEvents, PeerConnectionClient.PeerConnectionEvents {
    private static final String TAG = "OneRTCImplement";
    /**
     * Period handed to enableStatsEvents once ICE connects; the bitrate and frame figures in
     * getVideoUpdateInfo are changes between consecutive stats callbacks, so they scale with this
     * value.
     */
    private static final int STAT_CALLBACK_PERIOD = 1000;
    private boolean bRTCStablished;
    /**
     * Set by connect and read later for the TURN servers whenever the peer connection is built or
     * reset, and for bOpenCamera while parsing stats, so it must be set before either runs.
     */
    private RTCConnectInfo mRTCConnectInfo;
    /**
     * Starts IDLE and changes only through setState: CONNECTTING at the end of connect, CONNECTED
     * from onConnectedSignalServer, IDLE again in disconnect.
     */
    private RTCState mRTCState = RTCState.IDLE;
    private PeerConnectionClient peerConnectionClient;
    private PeerConnectionClient.PeerConnectionParameters peerConnectionParameters;

    /**
     * Both proxies live as long as this object; setSwappedFeeds points them at a renderer, and
     * disconnect sets their targets to null so frames are dropped while no call is set up.
     */
    private final ProxyRenderer remoteProxyRenderer = new ProxyRenderer();
    private final ProxyVideoSink localProxyVideoSink = new ProxyVideoSink();
    /**
     * Previous cumulative send and receive counters; a fresh instance per connect makes the first
     * deltas of a call count from zero.
     */
    private LastStreamInfo mLastStreamInfo;
    /**
     * Created per connect and set to null on disconnect; every send path checks it for null, so
     * late peer events after a disconnect send nothing.
     */
    private AppRTCClient appRtcClient;
    /**
     * Both renderers are created once in the constructor, initialised per call by initRenderCtx,
     * and released in disconnect.
     */
    private final SurfaceEglRendererNew pipRenderer;
    private final SurfaceEglRendererNew fullscreenRenderer;

    /**
     * Stored by onRemoteOnline; its bLocalCaller flag decides whether this side creates the offer.
     */
    private ConnectSignalServerInfo mConnectSignalServerInfo;
    // everything run on this handler thread
    private Handler mHandler;
    /**
     * Stays null when CpuMonitor reports no support; every use checks it first.
     */
    private CpuMonitor cpuMonitor;
    /**
     * Remembered so that setting the same surface again is skipped instead of being handed to the
     * renderer twice.
     */
    private Surface mPipSurface;
    private Surface mFullSurface;
    /**
     * True when local video goes to the full-screen renderer; kept across calls so connect can
     * restore the layout after disconnect cleared the proxy targets.
     */
    private boolean bLocalFull;
    private Context mContext;
    private OneRTCCallbacks mOneCallbacks;
    /**
     * Handler on which OneRTCCallbacks run; the constructor uses mHandler when none is given.
     */
    private Handler mCBHandler;
    /**
     * Optional; when null, runOnInfoHandler runs listener work on whatever thread raised it.
     */
    private Handler mInfoHandler;
    private RTCInfoListener mInfoListener;
    /**
     * Set in connect; the delay values in the logs are measured from this time.
     */
    private long callStartedTimeMs;
    private AppRTCAudioManager audioManager = null;
    /**
     * The list handed to createPeerConnection holds only the remote proxy, so retargeting that
     * proxy moves remote video without touching the peer connection.
     */
    private final List<VideoRenderer.Callbacks> remoteRenderers = new ArrayList<>();


    //need add setter
    private boolean bCaptureTexture = true;
    /**
     * Collects capture format, bitrate and video on/off; createPeerConnect copies it into new
     * parameters, so changes apply on the next connect or reset unless pushed live, as the bitrate
     * setter does.
     */
    private RTCInitParam mRtcInitParam = new RTCInitParam();
    private Handler mUIHandler = new Handler(Looper.getMainLooper());
    /**
     * Cleared by ICE disconnect and failure; stats reports are ignored while it is false.
     */
    private boolean iceConnected = false;
    /**
     * Error latch: only the first reportError of a call produces onDisconnect; connect clears it.
     */
    private boolean isError;
    /**
     * Last remote socket id seen; a different id arriving later triggers resetPeerConnection.
     */
    private String mLastSockId;

    /**
     * Builds the renderers and sets the proxy targets but creates no peer connection; that happens
     * in connect. Keeps only the application context of the one passed in.
     */
    public OneRTCImplement(Looper looper, Context ctx, OneRTCCallbacks callbacks, Handler cbHandler) {
        mContext = ctx.getApplicationContext();
        mOneCallbacks = callbacks;
        String pip = "pip";
        // FPS reports from the pip renderer are forwarded to the info listener, moved to the info
        // handler when one is set.
        pipRenderer = new SurfaceEglRendererNew(pip, new RenderInfoUpdate() {
            @Override
            public void onInfoFps(final float posFPS) {
                runOnInfoHandler(new Runnable() {
                    @Override
                    public void run() {
                        mInfoListener.onPipFPS(posFPS);
                    }
                });
            }
        });
        String full = "full";
        fullscreenRenderer = new SurfaceEglRendererNew(full, new RenderInfoUpdate() {
            @Override
            public void onInfoFps(final float posFPS) {
                runOnInfoHandler(new Runnable() {
                    @Override
                    public void run() {
                        mInfoListener.onFullFPS(posFPS);
                    }
                });
            }
        });

        // Create video renderers.
        remoteRenderers.add(remoteProxyRenderer);

        // Initial layout: local camera on the full-screen renderer, remote video in
        // picture-in-picture.
        setSwappedFeeds(true /* isSwappedFeeds */);
        if (CpuMonitor.isSupported()){
            cpuMonitor = new CpuMonitor(ctx);
        }
        mHandler = new Handler(looper);
        // With no callback handler, callbacks run on the same handler as the internal work, and
        // runOnCBHandlerThread then often runs them inline.
        if (cbHandler != null){
            mCBHandler = cbHandler;
        }else {
            mCBHandler = mHandler;
        }
    }

    /**
     * Logs the first of the three permissions that is not granted and stops checking; nothing is
     * returned or thrown.
     */
    private void checkPermission() {
        String[] permissions = new String[]{
                android.Manifest.permission.MODIFY_AUDIO_SETTINGS,
                android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.INTERNET,
        };
        for (String per : permissions) {
            final int result = mContext.checkCallingOrSelfPermission(per);
            if (result !=     PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Permission " + per + " mRtcInitParamis not granted");
                return;
            }
        }
    }


    /**
     * Set the listener before connecting: the FPS, resolution and stats callbacks call it without
     * a null check.
     */
    public void setInfoUpdateListener(Handler infoHandler, RTCInfoListener listener){
        mInfoHandler = infoHandler;
        mInfoListener = listener;
    }

    /**
     * Compares by identity, so passing the current surface does nothing; null detaches the
     * renderer, and swapping one non-null surface for another only adds a warning log.
     */
    public void setFullSurface(Surface surface) {
        if (mFullSurface != surface) {
            if (mFullSurface != null && surface != null) {
                Log.w(TAG, "full new surface");
            }
            mFullSurface = surface;
            fullscreenRenderer.setSurface(mFullSurface);
        }
    }

    public void setFullRatio(float r) {
        fullscreenRenderer.setLayoutAspectRatio(r);
    }

    public void setFullMirror(boolean mirror) {
        fullscreenRenderer.setMirror(mirror);
    }

    /**
     * Same rules as setFullSurface, applied to the pip renderer.
     */
    public void setPipSurface(Surface surface) {
        if (mPipSurface != surface) {
            if (mPipSurface != null && surface != null) {
                Log.w(TAG, "pip new surface");
            }
            mPipSurface = surface;
            pipRenderer.setSurface(mPipSurface);
        }
    }

    public void setPipRatio(float r) {
        pipRenderer.setLayoutAspectRatio(r);
    }

    public void setPipMirror(boolean mirror) {
        pipRenderer.setMirror(mirror);
    }


    /**
     * Camera2 is used where the device supports it; otherwise Camera1 is used, honouring the
     * texture-capture flag.
     */
    private boolean useCamera2() {
        return Camera2Enumerator.isSupported(mContext);
    }

    private boolean captureToTexture() {
        return bCaptureTexture;
    }

    /**
     * Makes two passes over the device names, front-facing first and then the rest, and returns
     * the first capturer that is created. With devices [back, front] the front one is tried first.
     * It returns null when there are no devices or every creation fails.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        Logging.d(TAG, "Looking for front facing cameras.");
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating front facing camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        // Front facing camera not found, try something else
        Logging.d(TAG, "Looking for other cameras.");
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                Logging.d(TAG, "Creating other camera capturer.");
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }

        return null;
    }

    // Activity interfaces
    public void stop() {
        checkStateNotIdle();
        Log.d(TAG, "stop");
        if (peerConnectionClient != null) {
            peerConnectionClient.stopVideoSource();
        }
        if (cpuMonitor != null) {
            cpuMonitor.pause();
        }
    }

    public void resume() {
        Log.d(TAG, "resume");
        checkStateNotIdle();
        if (peerConnectionClient != null) {
            peerConnectionClient.startVideoSource();
        }
        if (cpuMonitor != null) {
            cpuMonitor.resume();
        }
    }

    /**
     * Does nothing while no peer connection exists.
     */
    public void switchCamera() {
        if (peerConnectionClient != null) {
            peerConnectionClient.switchCamera();
        }
    }

    /**
     * Applies to the running capturer only; to set the format used when the connection is built,
     * use setCaptureFormat.
     */
    public void changeCaptureFormat(int width, int height, int framerate) {
        if (peerConnectionClient != null) {
            peerConnectionClient.changeCaptureFormat(width, height, framerate);
        }
    }

    /**
     * Only stored; createPeerConnect reads it, so it takes effect on the next connect or
     * resetPeerConnection.
     */
    public void setCaptureFormat(int width, int height, int framerate) {
        mRtcInitParam.videoWidth = width;
        mRtcInitParam.videoHeight = height;
        mRtcInitParam.videoFps = framerate;
    }

    public void setMicEnabled(boolean enable) {
        if (peerConnectionClient != null) {
            peerConnectionClient.setAudioEnabled(enable);
        }
    }

    private void checkStateIdle() {
        if (mRTCState != RTCState.IDLE) {
            throw new IllegalStateException("rtc not idle mRTCState " + mRTCState);
        }
    }

    private void checkStateNotIdle() {
        if (mRTCState == RTCState.IDLE) {
            throw new IllegalStateException("rtc not connect mRTCState " + mRTCState);
        }
    }

    private void setState(RTCState sta) {
        mRTCState = sta;
    }

    /**
     * Order matters: the client must exist before the factory and connection are created on it,
     * and initRenderCtx reads the render context from that client.
     */
    private void initPeerConnection() {
        createPeerClient();
        PeerConnectionInfo peerConnectionInfo = new PeerConnectionInfo(mRTCConnectInfo.turnServers);
        createPeerConnect(peerConnectionInfo);
        initRenderCtx();
    }

    // Connect to the AppRTC server.
    //should be run on handle
    public void connect(final RTCConnectInfo connectInfo) {
        Log.i(TAG, "connect " + connectInfo.bOpenCamera);
        checkStateIdle();
        mRTCConnectInfo = connectInfo;
        // Must come before initPeerConnection, which reads videoCallEnabled to decide whether to
        // open a camera.
        mRtcInitParam.videoCallEnabled = connectInfo.bOpenCamera;
        mLastStreamInfo = new LastStreamInfo();
        // Reopens the error latch so this call can report its own first error.
        isError = false;
        if (cpuMonitor != null) {
            cpuMonitor.resume();
        }
        initPeerConnection();
        // disconnect cleared the proxy targets
        setSwappedFeeds(bLocalFull);

        // Create connection client and connection parameters.
        appRtcClient = new WebSocketRTCClientNew(this);
        // Taken before connecting to the signal server, so the logged delays include server
        // connection time.
        callStartedTimeMs = System.currentTimeMillis();
        Log.d(TAG, "mConnectInfo.roomId " + connectInfo.roomId);
        appRtcClient.connectToSignalServer(connectInfo);
        audioManager = AppRTCAudioManager.create(mContext);
        Log.d(TAG, "Starting the audio manager...");
        // Device changes are only logged by onAudioManagerDevicesChanged.
        audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
            @Override
            public void onAudioDeviceChanged(
                    AppRTCAudioManager.AudioDevice audioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                onAudioManagerDevicesChanged(audioDevice, availableAudioDevices);
            }
        });
        // Set last; the move to CONNECTED comes later from onConnectedSignalServer.
        setState(RTCState.CONNECTTING);
    }

    /**
     * Can be called in any state: in IDLE it does nothing, otherwise it runs disconnect.
     */
    public void release() {
        if (mRTCState != RTCState.IDLE) {
            Log.i(TAG, "release when not idle");
            disconnect();
        }
    }

    /**
     * true sends local video to full-screen and remote to pip, false the reverse; the flag is
     * stored so the next connect reapplies it.
     */
    private void setSwappedFeeds(boolean swapped) {
        Log.d(TAG, "setSwappedFeeds " + swapped);
        bLocalFull = swapped;
        localProxyVideoSink.setTarget(swapped ? fullscreenRenderer : pipRenderer);
        remoteProxyRenderer.setTarget(swapped ? pipRenderer : fullscreenRenderer);
    }

    /**
     * After an error, stats stay off. Otherwise periodic stats start, and their reports are
     * handled in onPeerConnectionStatsReady.
     */
    private void callICEConnected() {
        Log.i(TAG, "Call connected: delay=" + (System.currentTimeMillis() - callStartedTimeMs) + "ms "
                + " isError " + isError);
        if (isError) {
            Log.w(TAG, "Call is connected  error state");
            return;
        }

        // Enable statistics callback.
        if (peerConnectionClient != null) {
            peerConnectionClient.enableStatsEvents(true, STAT_CALLBACK_PERIOD);
        }
    }

    // This method is called when the audio manager reports audio device change,
    // e.g. from wired headset to speakerphone.
    private void onAudioManagerDevicesChanged(
            final AppRTCAudioManager.AudioDevice device, final Set<AppRTCAudioManager.AudioDevice> availableDevices) {
        Log.d(TAG, "onAudioManagerDevicesChanged: " + availableDevices + ", "
                + "selected: " + device);
    }

    /**
     * Setting the field to null makes a second call do nothing.
     */
    public void closeAudio() {
        if (audioManager != null) {
            audioManager.stop();
            audioManager = null;
        }
    }

    public void closePeerConnection() {
        if (peerConnectionClient != null) {
            peerConnectionClient.close();
            peerConnectionClient = null;
        }
    }

    /**
     * Keeps the same client, resets it, and rebuilds the connection from the current mRtcInitParam
     * and the same TURN servers. The renderers are not reinitialised.
     */
    public void resetPeerConnection(){
        if (peerConnectionClient != null){
            Log.i(TAG, "resetPeerConnection");
            peerConnectionClient.reset();
            createPeerConnect(new PeerConnectionInfo(mRTCConnectInfo.turnServers));
        }else {
            Log.e(TAG, "resetPeerConnection peerConnection null?");
        }
    }

    /**
     * Throws in IDLE. Proxy targets are cleared first, so frames still arriving are dropped rather
     * than drawn into renderers that are about to be released.
     */
    public void disconnect() {
        Log.i(TAG, "disconnect");
        checkStateNotIdle();
        remoteProxyRenderer.setTarget(null);
        localProxyVideoSink.setTarget(null);
        if (appRtcClient != null) {
            appRtcClient.disconnectFromRoom();
            appRtcClient = null;
        }
        if (pipRenderer != null) {
            pipRenderer.release();
        }
        if (fullscreenRenderer != null) {
            fullscreenRenderer.release();
        }
        // The peer connection closes after the renderers are released; connect rebuilds both
        // before they are used again.
        closePeerConnection();
        closeAudio();
        if (cpuMonitor != null) {
            cpuMonitor.pause();
        }
        setState(RTCState.IDLE);
    }


    /**
     * The latch is checked and set on mHandler, so errors raised on several threads are handled in
     * order, and only the first one reaches onDisconnect on the callback handler.
     */
    private void reportError(final String errorMessage) {
        runOnMyHandlerThread(new Runnable() {
            @Override
            public void run() {
                if (!isError) {
                    isError = true;
                    runOnCBHandlerThread(new Runnable() {
                        @Override
                        public void run() {
                            onDisconnect(errorMessage);
                        }
                    });
                }
            }
        });
    }


    /**
     * When no camera can be opened, an error is reported and null is returned; createPeerConnect
     * still builds the connection without a capturer.
     */
    private VideoCapturer createVideoCapturer() {
        final VideoCapturer videoCapturer;
        if (useCamera2()) {
            Logging.d(TAG, "Creating capturer using camera2 API.");
            videoCapturer = createCameraCapturer(new Camera2Enumerator(mContext));
        } else {
            Logging.d(TAG, "Creating capturer using camera1 API.");
            videoCapturer = createCameraCapturer(new Camera1Enumerator(captureToTexture()));
        }
        if (videoCapturer == null) {
            reportError("Failed to open camera");
            return null;
        }
        return videoCapturer;
    }


    /**
     * Cumulative counters from the previous stats callback, updated as each delta is computed.
     */
    private class LastStreamInfo{
        int sendBytes;
        int sendFps;
        int recBytes;
        int recFps;
    }

    public void setSwappFeed(boolean sw) {
        Logging.d(TAG, "switchFeeds: " + sw);
        setSwappedFeeds(sw);
    }

    /**
     * Should change only bitrate of camera stream
     */
    public void setLocalCameraBitrate(int bitrate) {
        // With a live client, both the stored init value and the current parameters change and the
        // new cap is applied at once; otherwise only the stored value changes, to be used at the
        // next build.
        if (peerConnectionClient != null) {
            mRtcInitParam.videoMaxBitrate = bitrate;
            peerConnectionParameters.videoMaxBitrate = bitrate;
            Log.i(TAG, "Set video maximum bitrate: " + peerConnectionParameters.videoMaxBitrate);
            peerConnectionClient.setVideoMaxBitrate(peerConnectionParameters.videoMaxBitrate);
        } else {
            mRtcInitParam.videoMaxBitrate = bitrate;
        }
    }

    private void createPeerClient() {
        peerConnectionClient = new PeerConnectionClient();
    }

    /**
     * Copies mRtcInitParam into new parameters, creates the factory and then the connection,
     * passing the local proxy as the local sink and the remote proxy list. A capturer is made only
     * when video is enabled.
     */
    private void createPeerConnect(PeerConnectionInfo info) {
        peerConnectionParameters = new PeerConnectionClient.PeerConnectionParameters(                mRtcInitParam.videoCallEnabled,
                mRtcInitParam.loopback, mRtcInitParam.tracing, mRtcInitParam.videoWidth, mRtcInitParam.videoHeight,
                mRtcInitParam.videoFps, mRtcInitParam.videoMaxBitrate, mRtcInitParam.videoCodec,
                mRtcInitParam.videoCodecHwAcceleration,
                mRtcInitParam.videoFlexfecEnabled, mRtcInitParam.audioStartBitrate, mRtcInitParam.audioCodec,
                mRtcInitParam.noAudioProcessing,
                mRtcInitParam.aecDump, mRtcInitParam.useOpenSLES, mRtcInitParam.disableBuiltInAEC,
                mRtcInitParam.disableBuiltInAGC,
                mRtcInitParam.disableBuiltInNS, mRtcInitParam.enableLevelControl, mRtcInitParam.disableWebRtcAGCAndHPF, mRtcInitParam.dataChannelParameters);

        peerConnectionClient.createPeerConnectionFactory(mContext, peerConnectionParameters, this);
        VideoCapturer videoCapture = null;
        Log.d(TAG, " peerConnectionParameters.videoCallEnabled " + peerConnectionParameters.videoCallEnabled);
        if (peerConnectionParameters.videoCallEnabled ) {
            videoCapture = createVideoCapturer();
        }else {
            Log.i(TAG, "video capture disable");
        }
        peerConnectionClient.createPeerConnection(localProxyVideoSink, remoteRenderers, videoCapture, info);
    }

    /**
     * Both renderers share the client's render context; resolution changes go to the info
     * listener.
     */
    private void initRenderCtx() {
        pipRenderer.init(peerConnectionClient.getRenderContext(),new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
                Log.i(TAG, "pip first frame");
            }

            @Override
            public void onFrameResolutionChanged(final int videoWidth, final int videoHeight, final int rotation) {
                runOnInfoHandler(new Runnable() {
                    @Override
                    public void run() {
                        mInfoListener.onPipFrameResolutionChanged(videoWidth, videoHeight, rotation);
                    }
                });
            }
        }, EglBase.CONFIG_PLAIN,new GlRectDrawer() );
        fullscreenRenderer.init(peerConnectionClient.getRenderContext(),new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
                Log.i(TAG, "full first frame");
            }

            @Override
            public void onFrameResolutionChanged(final int videoWidth, final int videoHeight, final int rotation) {
                runOnInfoHandler(new Runnable() {
                    @Override
                    public void run() {
                        mInfoListener.onFullFrameResolutionChanged(videoWidth, videoHeight, rotation);
                    }
                });
            }
        },EglBase.CONFIG_PLAIN,new GlRectDrawer() );
    }

    /**
     * Only the caller side creates an offer; the other side waits for the remote OFFER in
     * onRemoteDescription and answers there.
     */
    private void onRemoteOnlineInternal(ConnectSignalServerInfo params) {
        Log.i(TAG, "onRemoteOnlineInternal delay="
                + (System.currentTimeMillis() - callStartedTimeMs) + "ms" + " local caller " + params.bLocalCaller);
        mConnectSignalServerInfo = params;
        if (mConnectSignalServerInfo.bLocalCaller) {
            Log.d(TAG, "Creating OFFER...");
            peerConnectionClient.createOffer();
        }
    }


    /**
     * Runs inline when already on the main looper, otherwise posts to it.
     */
    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mUIHandler.post(runnable);
        }
    }

    /**
     * Runs inline when the current looper is the callback looper, so a callback can complete
     * before this method returns; otherwise it posts.
     */
    private void runOnCBHandlerThread(Runnable runnable) {
        if (Looper.myLooper() == mCBHandler.getLooper()) {
            runnable.run();
        } else {
            mCBHandler.post(runnable);
        }
    }

    /**
     * With no info handler, the runnable runs on the calling thread, for example a renderer's FPS
     * thread.
     */
    private void runOnInfoHandler(Runnable runnable){
        if (mInfoHandler != null){
            if (Looper.myLooper() == mInfoHandler.getLooper()) {
                runnable.run();
            }else {
                mInfoHandler.post(runnable);
            }
        }else {
            runnable.run();
        }

    }

    /**
     * Shared state such as peerConnectionClient and the latches is touched through this, so work
     * raised on other threads runs on mHandler in posting order.
     */
    private void runOnMyHandlerThread(Runnable runnable) {
        if (Looper.myLooper() == mHandler.getLooper()) {
            runnable.run();
        } else{
            mHandler.post(runnable);
        }
    }
    // -----Implementation of OneSignalingEvents ---------------
    @Override
    public void onRoomDeny(final String errorId) {
        // Signalling notifications like this one are only forwarded to the app on the callback
        // handler; no internal state changes.
        runOnCBHandlerThread(new Runnable() {
            @Override
            public void run() {
                mOneCallbacks.onRoomDeny(errorId);
            }
        });
    }

    @Override
    public void onHangup(final String peerId) {
        runOnCBHandlerThread(new Runnable() {
            @Override
            public void run() {
                mOneCallbacks.onHangup(peerId);
            }
        });
    }


    // Callback fired once remote is online
    @Override
    public void onRemoteOnline(final ConnectSignalServerInfo params) {
        Log.d(TAG, "onRemoteOnline");
        // checkSockId runs before the offer, so a connection reset for a new remote socket comes
        // before the offer is created.
        runOnMyHandlerThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Log.e(TAG, "Received onRemoteOnline for non-initilized peer connection.");
                    return;
                }
                checkSockId(params.sockId);
                onRemoteOnlineInternal(params);
            }
        });
    }

    @Override
    public void onRemoteNull() {
        runOnCBHandlerThread(new Runnable() {
            @Override
            public void run() {
                mOneCallbacks.onRemoteNull();
            }
        });
    }

    @Override
    public void onLocalNull() {
        runOnCBHandlerThread(new Runnable() {
            @Override
            public void run() {
                mOneCallbacks.onLocalNull();
            }
        });
    }

    @Override
    public void onReconnect(final int delaySec) {
        runOnCBHandlerThread(new Runnable() {
            @Override
            public void run() {
                mOneCallbacks.onReconnect(delaySec);
            }
        });
    }

    @Override
    public void onSocketError() {
        runOnCBHandlerThread(new Runnable() {
            @Override
            public void run() {
                mOneCallbacks.onSocketError();
            }
        });
    }

    /**
     * The first id is stored. The same id again does nothing, and a new one resets the peer
     * connection and is then stored: "a", "a", "b" gives one reset and stores "b". A null id is
     * only logged and the stored id stays.
     */
    private void checkSockId(String sockId){
        if (sockId == null){
            Log.e(TAG, "checkSockId null");
        }else {
            if (mLastSockId != null){
                if (!mLastSockId.equals(sockId)) {
                    Log.i(TAG, "sock id update new " + sockId + " old " + mLastSockId);
                    // The reset happens before the caller applies the incoming SDP or candidate,
                    // so that data reaches the rebuilt connection.
                    resetPeerConnection();
                    mLastSockId = sockId;
                }
            }else {
                mLastSockId = sockId;
            }
        }
    }
    @Override
    public void onConnectedSignalServer() {
        // State is set on mHandler before the app callback is queued, so the app sees CONNECTED
        // when it is notified.
        runOnMyHandlerThread(new Runnable() {
            @Override
            public void run() {
                setState(RTCState.CONNECTED);
                runOnCBHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        mOneCallbacks.onServerConnect();
                    }
                });
            }
        });
    }

    @Override
    public void onRemoteDescription(final SessionDescription sdp, final String sockId) {
        runOnMyHandlerThread(new Runnable() {
            @Override
            public void run() {
                final long delta = System.currentTimeMillis() - callStartedTimeMs;
                if (peerConnectionClient == null) {
                    Log.e(TAG, "Received remote SDP for non-initilized peer connection.");
                    return;
                }
                // Set remote description.
                checkSockId(sockId);
                Log.d(TAG, "Received remote " + sdp.type + ", delay=" + delta + "ms");
                peerConnectionClient.setRemoteDescription(sdp);
                if (sdp.type.equals(SessionDescription.Type.OFFER)) {
                    if (mConnectSignalServerInfo != null) {
                        if (mConnectSignalServerInfo.bLocalCaller) {
                            Log.e(TAG, "create answer but local is calller");
                        }
                    } else {
                        Log.e(TAG, "onRemoteDescription mConnectSignalServerInfo null");
                    }
                    Log.d(TAG, "new Creating ANSWER...");
                    // Create answer. Answer SDP will be sent to offering client in
                    // PeerConnectionEvents.onLocalDescription event.
                    peerConnectionClient.createAnswer();
                }
            }
        });
    }

    @Override
    public void onRemoteIceCandidate(final IceCandidate candidate, final String sockId) {
        // Candidates from a new socket id also reset the connection before being added.
        runOnMyHandlerThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Log.e(TAG, "Received ICE candidate for a non-initialized peer connection.");
                    return;
                }
                checkSockId(sockId);
                Log.d(TAG, "onRemoteIceCandidate");
                peerConnectionClient.addRemoteIceCandidate(candidate);
            }
        });
    }

    @Override
    public void onRemoteIceCandidatesRemoved(final IceCandidate[] candidates) {
        runOnMyHandlerThread(new Runnable() {
            @Override
            public void run() {
                if (peerConnectionClient == null) {
                    Log.e(TAG, "Received ICE candidate removals for a non-initialized peer connection.");
                    return;
                }
                peerConnectionClient.removeRemoteIceCandidates(candidates);
            }
        });
    }

    private void onDisconnect(final String disReason) {
        runOnCBHandlerThread(new Runnable() {
            @Override
            public void run() {
                mOneCallbacks.onDisconnect(disReason);
            }
        });
    }

    @Override
    public void onChannelError(final String description) {
        reportError(description);
    }



    // -----Implementation of PeerConnectionClient.PeerConnectionEvents.---------
    // Send local peer connection SDP and ICE candidates to remote party.
    // Callbacks are routed to the handler thread.
    @Override
    public void onLocalDescription(final SessionDescription sdp) {
        runOnMyHandlerThread(new Runnable() {
            @Override
            public void run() {
                final long delta = System.currentTimeMillis() - callStartedTimeMs;
                if (appRtcClient != null) {
                    Log.d(TAG, "Sending " + sdp.type + ", delay=" + delta + "ms");
                    if (sdp.type.equals(SessionDescription.Type.OFFER)) {
                        appRtcClient.sendOfferSdp(sdp);
                    } else {
                        if (mConnectSignalServerInfo != null) {
                            if (mConnectSignalServerInfo.bLocalCaller) {
                                Log.e(TAG, "local caller but send answer sdp");
                            }
                        }
                        appRtcClient.sendAnswerSdp(sdp);
                    }
                }
                if (peerConnectionClient != null && peerConnectionParameters.videoMaxBitrate > 0) {
                    Log.d(TAG, "Set video maximum bitrate: " + peerConnectionParameters.videoMaxBitrate);
                    peerConnectionClient.setVideoMaxBitrate(peerConnectionParameters.videoMaxBitrate);
                }
            }
        });
    }

    @Override
    public void onIceCandidate(final IceCandidate candidate) {
        Log.d(TAG, "onIceCandidate add");
        runOnMyHandlerThread(new Runnable() {
            @Override
            public void run() {
                if (appRtcClient != null) {
                    appRtcClient.sendLocalIceCandidate(candidate);
                }
            }
        });
    }

    @Override
    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
        runOnMyHandlerThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onIceCandidatesRemoved candidates len " + candidates.length);
                if (appRtcClient != null) {
                    appRtcClient.sendLocalIceCandidateRemovals(candidates);
                }
            }
        });
    }

    @Override
    public void onIceConnected() {
        Log.d(TAG, "onIceConnected");
        runOnMyHandlerThread(new Runnable() {
            @Override
            public void run() {
                runOnCBHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        mOneCallbacks.onICEConnect();
                    }
                });
                final long delta = System.currentTimeMillis() - callStartedTimeMs;
                Log.d(TAG, "ICE connected, delay=" + delta + "ms");
                iceConnected = true;
                callICEConnected();
            }
        });
    }

    @Override
    public void onIceDisconnected() {
        runOnMyHandlerThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "ICE disconnected");
                iceConnected = false;
                runOnCBHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        mOneCallbacks.onICEDisConnect();
                    }
                });
            }
        });
    }

    @Override
    public void onIceFail() {
        runOnMyHandlerThread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "onIceFail");
                iceConnected = false;
                runOnCBHandlerThread(new Runnable() {
                    @Override
                    public void run() {
                        mOneCallbacks.onICEFail();
                    }
                });
            }
        });
    }

    @Override
    public void onPeerConnectionClosed() {
        Log.d(TAG, "onPeerConnectionClosed");
        //TODO report to UI and free resource ?
    }

    /**
     * If a report holds the same name twice, the later value wins.
     */
    private Map<String, String> getReportMap(StatsReport report) {
        Map<String, String> reportMap = new HashMap<String, String>();
        for (StatsReport.Value value : report.values) {
            reportMap.put(value.name, value.value);
        }
        return reportMap;
    }

    /**
     * Reads name=value lines built by onPeerConnectionStatsReady. Send figures are computed only
     * when the camera was opened; receive figures always. A missing key, or a value with no line
     * end after it, is logged and skipped, and that field keeps its default.
     */
    private VideoInfoUpdate getVideoUpdateInfo(StringBuilder videoSendStat, StringBuilder videoRecvStat){
        VideoInfoUpdate update = new VideoInfoUpdate();
        String bytesSendKey = "bytesSent=";
        String fpsSendKey = "framesEncoded=";
        String keys[] = {bytesSendKey, fpsSendKey};
        String bytesRecKey = "bytesReceived=";
        String fpsRecKey = "framesDecoded=";
        String keysrec[] = {bytesRecKey, fpsRecKey};
        if (mRTCConnectInfo.bOpenCamera) {
            for (int i = 0; i < keys.length; i++) {
                String key = keys[i];
                int keyStart = videoSendStat.indexOf(key);
                // The search for the line end starts after the key, so the value is the text
                // between the equals sign and that newline.
                int keyEnd = videoSendStat.indexOf("\n", keyStart + key.length());
                if (keyStart == -1 || keyEnd == -1) {
                    Log.e(TAG, "get " + key + " start " + keyStart + " end " + keyEnd);
                    continue;
                }
                switch (i) {
                    case 0: {
                        // The byte counter is cumulative, so 8 times the change since the previous
                        // stats callback gives bits per interval, e.g. 250000 then 375000 bytes
                        // gives 8 * 125000 = 1000000. Counters are int; the value is parsed as a
                        // long and truncated, and the int subtraction still gives the change.
                        int curBytes = (int) Long.parseLong(videoSendStat.substring(keyStart + key.length(), keyEnd));
                        int lastBytes = mLastStreamInfo.sendBytes;
                        update.localBitrate = 8 * (curBytes - lastBytes);
                        mLastStreamInfo.sendBytes = curBytes;
                    }
                    break;
                    case 1: {
                        // Frames encoded are cumulative, so the change is frames per stats period:
                        // 300 then 330 gives 30.
                        int curFps = Integer.parseInt(videoSendStat.substring(keyStart + key.length(), keyEnd));
                        int lastFps = mLastStreamInfo.sendFps;
                        mLastStreamInfo.sendFps = curFps;
                        int fpsDelta = curFps - lastFps;
                        update.localFps = fpsDelta;
                    }
                    break;
                }
            }
        }
        // indexOf finds the first occurrence, so with several matching receive reports the first
        // one appended supplies the value.
        for (int i = 0; i < keysrec.length; i++) {
            String key = keysrec[i];
            int keyStart = videoRecvStat.indexOf(key);
            int keyEnd = videoRecvStat.indexOf("\n", keyStart + key.length());
            if (keyStart == -1 || keyEnd == -1) {
                Log.e(TAG, "get " + key + " start " + keyStart + " end " + keyEnd);
                continue;
            }
            switch (i) {
                case 0: {
                    int curBytes = (int) Long.parseLong(videoRecvStat.substring(keyStart + key.length(), keyEnd));
                    int lastBytes = mLastStreamInfo.recBytes;
                    update.remoteBitrate = 8 * (curBytes - lastBytes);
                    mLastStreamInfo.recBytes = curBytes;
                }
                break;
                case 1: {
                    int curFps = Integer.parseInt(videoRecvStat.substring(keyStart + key.length(), keyEnd));
                    int lastFps = mLastStreamInfo.recFps;
                    mLastStreamInfo.recFps = curFps;
                    int fpsDelta = curFps - lastFps;
                    update.remoteFps = fpsDelta;
                }
                break;
            }
        }
        return update;
    }

    @Override
    public void onPeerConnectionStatsReady(final StatsReport[] reports) {
        runOnMyHandlerThread(new Runnable() {
            @Override
            public void run() {
                if (!isError && iceConnected) {
                    StringBuilder stat = new StringBuilder(128);
                    final StringBuilder videoSendStat = new StringBuilder();
                    final StringBuilder videoRecvStat = new StringBuilder();
                    for (StatsReport report : reports) {
                        if (report.type.equals("ssrc") && report.id.contains("ssrc")
                                && report.id.contains("send")) {
                            Map<String, String> reportMap = getReportMap(report);
                            String trackId = reportMap.get("googTrackId");
                            if (trackId != null && trackId.contains("ARDAMSv0")) {
                                videoSendStat.append(report.id).append("\n");
                                for (StatsReport.Value value : report.values) {
                                    String newName = value.name.replace("goog", "");
                                    videoSendStat.append(newName).append("=").append(value.value).append("\n");
                                }
                            }
                        } else if (report.type.equals("ssrc") && report.id.contains("ssrc")
                                && report.id.contains("recv")) {
                            Map<String, String> reportMap = getReportMap(report);
                            String frameWidth = reportMap.get("googFrameWidthReceived");
                            if (frameWidth != null) {
                                videoRecvStat.append(report.id).append("\n");
                                for (StatsReport.Value value : report.values) {
                                    String newName = value.name.replace("goog", "");
                                    videoRecvStat.append(newName).append("=").append(value.value).append("\n");
                                }
                            }
                        }
                    }
                    // Parsing, and the counter updates it makes, run on the info handler, and the
                    // result goes to the listener.
                    runOnInfoHandler(new Runnable() {
                        @Override
                        public void run() {
                            mInfoListener.onRTCVideoInfoUpdate(getVideoUpdateInfo(videoSendStat, videoRecvStat));
                        }
                    });
                    if (cpuMonitor != null) {
                        stat.append("CPU%: ")
                                .append(cpuMonitor.getCpuUsageCurrent())
                                .append("/")
                                .append(cpuMonitor.getCpuUsageAverage())
                                .append(". Freq: ")
                                .append(cpuMonitor.getFrequencyScaleAverage());
                    }
                }
            }
        });
    }

    @Override
    public void onPeerConnectionError(final String description) {
        reportError(description);
    }

    /**
     * Synchronized so retargeting and rendering cannot interleave; with no target the frame is
     * handed back through renderFrameDone and dropped.
     */
    private static class ProxyRenderer implements VideoRenderer.Callbacks {
        private VideoRenderer.Callbacks target;

        @Override
        synchronized public void renderFrame(VideoRenderer.I420Frame frame) {
            if (target == null) {
                Logging.d(TAG, "Dropping frame in proxy because target is null.");
                VideoRenderer.renderFrameDone(frame);
                return;
            }

            target.renderFrame(frame);
        }

        synchronized public void setTarget(VideoRenderer.Callbacks target) {
            this.target = target;
        }
    }

    /**
     * Same idea for the local VideoFrame path; with no target the frame is simply not forwarded.
     */
    private static class ProxyVideoSink implements VideoSink {
        private VideoSink target;

        @Override
        synchronized public void onFrame(VideoFrame frame) {
            if (target == null) {
                Logging.d(TAG, "Dropping frame in proxy because target is null.");
                return;
            }

            target.onFrame(frame);
        }

        synchronized public void setTarget(VideoSink target) {
            this.target = target;
        }
    }

    static {
        try {
            System.loadLibrary("c++_shared");
            System.loadLibrary("boringssl.cr");
            System.loadLibrary("protobuf_lite.cr");
        } catch (UnsatisfiedLinkError e) {
            Logging.w(TAG,"Failed to load native dependencies: ", e);
        }
    }

    /**
     * IDLE means no call resources exist. CONNECTTING is set once connect has built them, and
     * CONNECTED once the signal server reports the connection.
     */
    public static enum RTCState{
        IDLE,
        CONNECTTING,
        CONNECTED,
    }
}
