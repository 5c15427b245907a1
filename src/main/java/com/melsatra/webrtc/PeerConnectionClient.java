/*
 * Builds and drives one WebRTC peer connection for a call in this order:
 * createPeerConnectionFactory, then createPeerConnection, then createOffer or createAnswer, with
 * remote descriptions and candidates fed in as they arrive. Most of the work runs in tasks posted
 * to one daemon thread, so peer-connection state is read and written there in the order the calls
 * were made. Remote candidates are held in a queue until the description exchange completes, then
 * drained into the connection. One SDP observer serves both creating and setting descriptions, and
 * isInitiator tells it which step it has just finished. The first error sets isError, after which
 * most tasks do nothing, and close shuts the thread down so later calls are dropped.
 */
package com.melsatra.webrtc;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoRenderer;
import org.webrtc.VideoSink;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * One peer connection of a call: the local camera and microphone tracks, the offer or answer,
 * the remote candidates (queued until the remote description is set), the remote video to the
 * remote renderers, and periodic stats. All work runs on one thread of its own; the events come
 * from that thread.
 */
public class PeerConnectionClient {
    private static final String TAG = "PCRTCClient";
    public static final String VIDEO_TRACK_ID = "ARDAMSv0";
    public static final String AUDIO_TRACK_ID = "ARDAMSa0";
    private static final String STREAM_ID = "ARDAMS";
    /**
     * Used when the parameters give a size or frame rate of 0 or less.
     */
    private static final int HD_VIDEO_WIDTH = 1280;
    private static final int HD_VIDEO_HEIGHT = 720;
    private static final int DEFAULT_FPS = 30;

    /** Data channel settings. No data channel is opened. */
    public static class DataChannelParameters {
    }

    public static class PeerConnectionParameters {
        public final boolean videoCallEnabled;
        public final boolean loopback;
        public final boolean tracing;
        public final int videoWidth;
        public final int videoHeight;
        public final int videoFps;
        /** kbps; 0 leaves the default. */
        public int videoMaxBitrate;
        public final String videoCodec;
        public final boolean videoCodecHwAcceleration;
        public final boolean videoFlexfecEnabled;
        public final int audioStartBitrate;
        public final String audioCodec;
        public final boolean noAudioProcessing;
        public final boolean aecDump;
        public final boolean useOpenSLES;
        public final boolean disableBuiltInAEC;
        public final boolean disableBuiltInAGC;
        public final boolean disableBuiltInNS;
        public final boolean enableLevelControl;
        public final boolean disableWebRtcAGCAndHPF;
        public final DataChannelParameters dataChannelParameters;

        public PeerConnectionParameters(boolean videoCallEnabled, boolean loopback, boolean tracing,
                int videoWidth, int videoHeight, int videoFps, int videoMaxBitrate, String videoCodec,
                boolean videoCodecHwAcceleration, boolean videoFlexfecEnabled, int audioStartBitrate,
                String audioCodec, boolean noAudioProcessing, boolean aecDump, boolean useOpenSLES,
                boolean disableBuiltInAEC, boolean disableBuiltInAGC, boolean disableBuiltInNS,
                boolean enableLevelControl, boolean disableWebRtcAGCAndHPF,
                DataChannelParameters dataChannelParameters) {
            this.videoCallEnabled = videoCallEnabled;
            this.loopback = loopback;
            this.tracing = tracing;
            this.videoWidth = videoWidth;
            this.videoHeight = videoHeight;
            this.videoFps = videoFps;
            this.videoMaxBitrate = videoMaxBitrate;
            this.videoCodec = videoCodec;
            this.videoCodecHwAcceleration = videoCodecHwAcceleration;
            this.videoFlexfecEnabled = videoFlexfecEnabled;
            this.audioStartBitrate = audioStartBitrate;
            this.audioCodec = audioCodec;
            this.noAudioProcessing = noAudioProcessing;
            this.aecDump = aecDump;
            this.useOpenSLES = useOpenSLES;
            this.disableBuiltInAEC = disableBuiltInAEC;
            this.disableBuiltInAGC = disableBuiltInAGC;
            this.disableBuiltInNS = disableBuiltInNS;
            this.enableLevelControl = enableLevelControl;
            this.disableWebRtcAGCAndHPF = disableWebRtcAGCAndHPF;
            this.dataChannelParameters = dataChannelParameters;
        }
    }

    /**
     * Most of these are raised from tasks posted to the client's thread; the stats report is
     * handed on straight from the stats callback.
     */
    public interface PeerConnectionEvents {
        void onLocalDescription(SessionDescription sdp);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onIceConnected();

        void onIceDisconnected();

        void onIceFail();

        void onPeerConnectionClosed();

        void onPeerConnectionStatsReady(StatsReport[] reports);

        void onPeerConnectionError(String description);
    }

    /**
     * One thread runs the posted tasks one at a time in order, and as a daemon it never keeps the
     * process alive; after shutdown, execute throws and post drops the task.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, TAG);
        t.setDaemon(true);
        return t;
    });
    private final SDPObserver sdpObserver = new SDPObserver();
    private final PCObserver pcObserver = new PCObserver();
    /**
     * Made on the caller's thread by the first createPeerConnection and handed out by
     * getRenderContext.
     */
    private EglBase rootEglBase;
    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private PeerConnectionParameters params;
    private PeerConnectionEvents events;
    private VideoCapturer videoCapturer;
    /**
     * True after stopVideoSource; it keeps the capturer from being started or stopped twice.
     */
    private boolean videoCapturerStopped;
    private VideoSource videoSource;
    private VideoTrack localVideoTrack;
    private AudioTrack localAudioTrack;
    /**
     * Set by createPeerConnection and read by onAddStream, so it must be non-null by the time a
     * remote stream arrives.
     */
    private List<VideoRenderer.Callbacks> remoteRenders;
    /**
     * Non-null while remote candidates must wait; null once drained, after which candidates go
     * straight to the connection.
     */
    private List<IceCandidate> queuedRemoteCandidates;
    /**
     * The description this side created; a second onCreateSuccess while it is set is reported as
     * an error.
     */
    private SessionDescription localSdp;
    /**
     * True after createOffer and false after createAnswer; onSetSuccess reads it to know which
     * step of the exchange it is in.
     */
    private boolean isInitiator;
    /**
     * Set by the first reported error; from then on most tasks return without doing anything.
     */
    private boolean isError;
    /**
     * Kept apart from the track so a mute chosen before the audio track exists is applied when the
     * track is made.
     */
    private boolean enableAudio = true;
    /**
     * The current capture format, reused when startVideoSource restarts the capturer.
     */
    private int videoWidth;
    private int videoHeight;
    private int videoFps;
    private Timer statsTimer;

    /**
     * Parameters and events are stored at once on the caller's thread; only the factory is built
     * on the client's thread, where isError is also cleared so a new start is possible after an
     * error.
     */
    public void createPeerConnectionFactory(Context context, PeerConnectionParameters parameters,
                                            PeerConnectionEvents events) {
        this.params = parameters;
        this.events = events;
        post(() -> {
            isError = false;
            factory = new PeerConnectionFactory();
        });
    }

    public void createPeerConnection(VideoSink localRender, List<VideoRenderer.Callbacks> remoteRenders,
                                     VideoCapturer videoCapturer, PeerConnectionInfo info) {
        // rootEglBase is made on the caller's thread, so getRenderContext can hand out its context
        // as soon as this returns.
        if (rootEglBase == null) {
            rootEglBase = EglBase.create();
        }
        // Set on the client's thread, after a reset has closed the previous capturer.
        post(() -> {
            this.remoteRenders = remoteRenders;
            this.videoCapturer = videoCapturer;
            createPeerConnectionInternal(localRender, info);
        });
    }

    /**
     * Valid only after createPeerConnection, since rootEglBase is null before it.
     */
    public EglBase.Context getRenderContext() {
        return rootEglBase.getEglBaseContext();
    }

    private void createPeerConnectionInternal(VideoSink localRender, PeerConnectionInfo info) {
        // Runs on the client's thread. It gives up if createPeerConnectionFactory has not run, if
        // an earlier error stands, or after reset, which leaves factory null.
        if (factory == null || isError) {
            Log.e(TAG, "Peerconnection factory is not created");
            return;
        }
        // A fresh queue holds candidates that arrive before the description exchange finishes, and
        // clearing localSdp lets this connection create its own description.
        queuedRemoteCandidates = new ArrayList<>();
        localSdp = null;
        peerConnection = factory.createPeerConnection(info.iceServers, pcObserver);
        if (peerConnection == null) {
            reportError("Failed to create the peer connection");
            return;
        }
        MediaStream stream = factory.createLocalMediaStream(STREAM_ID);
        // Video is added only when enabled and a capturer was given; otherwise the stream carries
        // audio alone.
        if (params.videoCallEnabled && videoCapturer != null) {
            // Sizes and rates of 0 or less take the HD defaults: with 0, 0 and 15 the capturer
            // starts at 1280×720 and 15 fps.
            videoWidth = params.videoWidth > 0 ? params.videoWidth : HD_VIDEO_WIDTH;
            videoHeight = params.videoHeight > 0 ? params.videoHeight : HD_VIDEO_HEIGHT;
            videoFps = params.videoFps > 0 ? params.videoFps : DEFAULT_FPS;
            VideoSource source = factory.createVideoSource(videoCapturer);
            videoSource = source;
            localVideoTrack = factory.createVideoTrack(VIDEO_TRACK_ID, source);
            localVideoTrack.setEnabled(true);
            localVideoTrack.addSink(localRender);
            stream.addTrack(localVideoTrack);
            videoCapturer.startCapture(videoWidth, videoHeight, videoFps);
            videoCapturerStopped = false;
        }
        localAudioTrack = factory.createAudioTrack(AUDIO_TRACK_ID);
        // Uses enableAudio so a setAudioEnabled(false) made earlier keeps the new track muted.
        localAudioTrack.setEnabled(enableAudio);
        stream.addTrack(localAudioTrack);
        peerConnection.addStream(stream);
        // videoMaxBitrate is in kbps and is multiplied by 1000 for setBitrate, so 1500 becomes
        // 1,500,000.
        if (params.videoMaxBitrate > 0) {
            peerConnection.setBitrate(1000 * params.videoMaxBitrate);
        }
        Log.d(TAG, "Peer connection created.");
    }

    public void createOffer() {
        post(() -> {
            if (peerConnection != null && !isError) {
                // isInitiator is set before the offer, so the SDP observer treats the following
                // set steps as the caller's.
                isInitiator = true;
                peerConnection.createOffer(sdpObserver);
            }
        });
    }

    public void createAnswer() {
        post(() -> {
            if (peerConnection != null && !isError) {
                // False marks the callee path, in which the remote offer has already been set
                // before this answer.
                isInitiator = false;
                peerConnection.createAnswer(sdpObserver);
            }
        });
    }

    public void setRemoteDescription(final SessionDescription sdp) {
        post(() -> {
            if (peerConnection != null && !isError) {
                peerConnection.setRemoteDescription(sdpObserver, sdp);
            }
        });
    }

    public void addRemoteIceCandidate(final IceCandidate candidate) {
        post(() -> {
            if (peerConnection != null && !isError) {
                // While the queue exists the candidate waits for drainCandidates at the end of the
                // description exchange.
                if (queuedRemoteCandidates != null) {
                    queuedRemoteCandidates.add(candidate);
                } else {
                    peerConnection.addIceCandidate(candidate);
                }
            }
        });
    }

    public void removeRemoteIceCandidates(final IceCandidate[] candidates) {
        post(() -> {
            if (peerConnection != null && !isError) {
                // Draining first puts the queued candidates in place so the removal applies to
                // them too, and any later candidate is added directly.
                drainCandidates();
                peerConnection.removeIceCandidates(candidates);
            }
        });
    }

    public void enableStatsEvents(boolean enable, int periodMs) {
        // Runs on the caller's thread. An earlier timer is cancelled so timers don't stack; when
        // enabled, the first report is asked for at once and then every periodMs, which must be
        // above 0 or Timer.schedule throws.
        if (statsTimer != null) {
            statsTimer.cancel();
            statsTimer = null;
        }
        if (enable) {
            statsTimer = new Timer(TAG + "-stats", true);
            statsTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // The timer thread only posts, so getStats reads the connection on the
                    // client's thread.
                    post(() -> getStats());
                }
            }, 0, periodMs);
        }
    }

    private void getStats() {
        if (peerConnection == null || isError) {
            return;
        }
        // A null track asks for the stats of the whole connection; the reports go to events
        // straight from this callback, not through post.
        peerConnection.getStats(new StatsObserver() {
            @Override
            public void onComplete(StatsReport[] reports) {
                events.onPeerConnectionStatsReady(reports);
            }
        }, null);
    }

    /** kbps. */
    public void setVideoMaxBitrate(final Integer maxBitrateKbps) {
        // null is ignored, and like the initial value the kbps figure is multiplied by 1000.
        post(() -> {
            if (peerConnection != null && maxBitrateKbps != null && !isError) {
                peerConnection.setBitrate(1000 * maxBitrateKbps);
            }
        });
    }

    public void setAudioEnabled(final boolean enable) {
        post(() -> {
            // enableAudio is set even when there is no track yet, so the choice carries over to
            // the next createPeerConnection.
            enableAudio = enable;
            if (localAudioTrack != null) {
                localAudioTrack.setEnabled(enable);
            }
        });
    }

    public void startVideoSource() {
        post(() -> {
            // Restarts at the last format set by createPeerConnection or changeCaptureFormat, and
            // only if stopVideoSource stopped the capturer.
            if (videoCapturer != null && videoCapturerStopped) {
                videoCapturer.startCapture(videoWidth, videoHeight, videoFps);
                videoCapturerStopped = false;
            }
        });
    }

    public void stopVideoSource() {
        post(() -> {
            if (videoCapturer != null && !videoCapturerStopped) {
                videoCapturer.stopCapture();
                videoCapturerStopped = true;
            }
        });
    }

    public void switchCamera() {
        post(() -> {
            // Only a camera capturer can switch cameras; null means no completion handler.
            if (videoCapturer instanceof CameraVideoCapturer && params.videoCallEnabled && !isError) {
                ((CameraVideoCapturer) videoCapturer).switchCamera(null);
            }
        });
    }

    public void changeCaptureFormat(final int width, final int height, final int framerate) {
        post(() -> {
            if (videoCapturer != null && params.videoCallEnabled && !isError) {
                // The format is saved so a later stop and start keeps it.
                videoWidth = width;
                videoHeight = height;
                videoFps = framerate;
                videoCapturer.changeCaptureFormat(width, height, framerate);
            }
        });
    }

    /** Closes the peer connection and its capturer; a new one can then be created on this client. */
    public void reset() {
        // Stops the stats timer at once, then queues the close behind any tasks already posted.
        // closeInternal also disposes the factory, so createPeerConnectionFactory has to run again
        // before createPeerConnection can build a connection.
        enableStatsEvents(false, 0);
        post(this::closeInternal);
    }

    public void close() {
        enableStatsEvents(false, 0);
        post(() -> {
            closeInternal();
            if (rootEglBase != null) {
                rootEglBase.release();
            }
            // events is set only by createPeerConnectionFactory, which must have been called
            // before close.
            events.onPeerConnectionClosed();
        });
        // shutdown lets the close task and any earlier ones finish but rejects later posts, so
        // this client cannot be used again.
        executor.shutdown();
    }

    /**
     * Runs on the client's thread. The connection goes first, then the capturer and its source,
     * and the factory that made them last; each reference is cleared, so a repeated call does
     * nothing.
     */
    private void closeInternal() {
        if (peerConnection != null) {
            peerConnection.close();
            peerConnection.dispose();
            peerConnection = null;
        }
        if (videoCapturer != null) {
            videoCapturer.dispose();
            videoCapturer = null;
        }
        if (videoSource != null) {
            videoSource.dispose();
            videoSource = null;
        }
        localVideoTrack = null;
        localAudioTrack = null;
        if (factory != null) {
            factory.dispose();
            factory = null;
        }
    }

    private void reportError(final String errorMessage) {
        // Logs at once but raises the event on the client's thread, where isError is set, so only
        // the first error reaches events; when it is called from a task, the report runs after
        // that task ends.
        Log.e(TAG, "Peerconnection error: " + errorMessage);
        post(() -> {
            if (!isError) {
                events.onPeerConnectionError(errorMessage);
                isError = true;
            }
        });
    }

    /**
     * Once close has shut the executor down, tasks are dropped with a log instead of throwing at
     * the caller.
     */
    private void post(Runnable r) {
        try {
            executor.execute(r);
        } catch (RejectedExecutionException e) {
            Log.d(TAG, "closed");
        }
    }

    /**
     * Must run on the client's thread with peerConnection non-null. Nulling the queue switches
     * addRemoteIceCandidate to direct adds, and a second call does nothing.
     */
    private void drainCandidates() {
        if (queuedRemoteCandidates != null) {
            for (IceCandidate candidate : queuedRemoteCandidates) {
                peerConnection.addIceCandidate(candidate);
            }
            queuedRemoteCandidates = null;
        }
    }

    /**
     * The peer connection calls these, and each re-posts its work so events reach the user from
     * the client's thread.
     */
    private class PCObserver implements PeerConnection.Observer {
        @Override
        public void onIceCandidate(final IceCandidate candidate) {
            post(() -> events.onIceCandidate(candidate));
        }

        @Override
        public void onIceConnectionChange(final PeerConnection.IceConnectionState state) {
            post(() -> {
                Log.d(TAG, "IceConnectionState: " + state);
                // Only CONNECTED, DISCONNECTED and FAILED are passed on; every other state is just
                // logged.
                if (state == PeerConnection.IceConnectionState.CONNECTED) {
                    events.onIceConnected();
                } else if (state == PeerConnection.IceConnectionState.DISCONNECTED) {
                    events.onIceDisconnected();
                } else if (state == PeerConnection.IceConnectionState.FAILED) {
                    events.onIceFail();
                }
            });
        }

        @Override
        public void onAddStream(final MediaStream stream) {
            post(() -> {
                // Only a stream with exactly one video track is shown, so an audio-only stream is
                // ignored; each remote renderer gets its own VideoRenderer on that track.
                if (peerConnection == null || isError || stream.videoTracks.size() != 1) {
                    return;
                }
                VideoTrack remoteVideoTrack = stream.videoTracks.get(0);
                remoteVideoTrack.setEnabled(true);
                for (VideoRenderer.Callbacks remoteRender : remoteRenders) {
                    remoteVideoTrack.addRenderer(new VideoRenderer(remoteRender));
                }
            });
        }
    }

    /**
     * Serves both create calls and both set calls, so onSetSuccess tells the steps apart by which
     * descriptions the connection already holds.
     */
    private class SDPObserver implements SdpObserver {
        @Override
        public void onCreateSuccess(final SessionDescription sdp) {
            // Checked on the callback's thread before any post, so a second description created on
            // the same connection is reported as an error instead of replacing the first.
            if (localSdp != null) {
                reportError("Multiple SDP create.");
                return;
            }
            localSdp = sdp;
            post(() -> {
                if (peerConnection != null && !isError) {
                    // Setting the local description reports back through onSetSuccess.
                    peerConnection.setLocalDescription(sdpObserver, sdp);
                }
            });
        }

        @Override
        public void onSetSuccess() {
            post(() -> {
                if (peerConnection == null || isError) {
                    return;
                }
                // Caller: setting the local offer leaves the remote description null, so the offer
                // goes to events; setting the remote answer later drains the queue. Callee:
                // setting the remote offer leaves the local description null, so nothing happens
                // until createAnswer; setting the local answer sends it and drains the queue.
                if (isInitiator) {
                    // The offer is set first, then the remote answer.
                    if (peerConnection.getRemoteDescription() == null) {
                        events.onLocalDescription(localSdp);
                    } else {
                        drainCandidates();
                    }
                } else {
                    // The remote offer is set first, then the local answer.
                    if (peerConnection.getLocalDescription() != null) {
                        events.onLocalDescription(localSdp);
                        drainCandidates();
                    }
                }
            });
        }

        @Override
        public void onCreateFailure(final String error) {
            // Either failure sets isError, so later offer, answer, description and candidate tasks
            // are skipped.
            reportError("createSDP error: " + error);
        }

        @Override
        public void onSetFailure(final String error) {
            reportError("setSDP error: " + error);
        }
    }
}
