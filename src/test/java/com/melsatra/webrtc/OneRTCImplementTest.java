/*
 * Drives OneRTCImplement end to end under Robolectric and checks the callbacks it raises. Each
 * Side runs one instance on its own HandlerThread and posts calls to it through run. It turns
 * every callback into a string or a VideoInfoUpdate, which test threads poll for under the Side's
 * lock. Call tests go through the loopback SignalServer, which is created lazily; error and stats
 * tests point at a closed port and feed stats or errors in directly. SocketActionInfo.fromJson is
 * also checked on accepted and refused server messages.
 */
package com.melsatra.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Handler;
import android.os.HandlerThread;

import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.webrtc.StatsReport;

@RunWith(RobolectricTestRunner.class)
public class OneRTCImplementTest {
    /**
     * Bounds both the latch in run and the polling loops in event and update.
     */
    private static final long WAIT_MS = 20_000;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by the Side constructor, so every Side made in a test is released in tearDown.
     */
    private final List<Side> sides = new ArrayList<>();
    /**
     * Null until serverUrl is first called, so tests that don't call it never start a server.
     */
    private SignalServer server;

    /** One OneRTCImplement on a looper of its own, and what it reports. */
    private class Side implements OneRTCCallbacks, RTCInfoListener {
        final HandlerThread thread = new HandlerThread("rtc");
        final Handler handler;
        final OneRTCImplement rtc;
        /**
         * events and updates are guarded by the Side's own monitor, which add, event, update and
         * onRTCVideoInfoUpdate all take.
         */
        final List<String> events = new ArrayList<>();
        final List<VideoInfoUpdate> updates = new ArrayList<>();

        Side() {
            // The thread must be started before getLooper; the handler and the OneRTCImplement
            // share that looper.
            thread.start();
            handler = new Handler(thread.getLooper());
            rtc = new OneRTCImplement(thread.getLooper(), context, this, null);
            // The Side itself receives the info updates, which are collected in updates.
            rtc.setInfoUpdateListener(null, this);
            sides.add(this);
        }

        /**
         * Runs r on the instance's looper and blocks until it has finished, failing if that takes
         * longer than WAIT_MS, so calls into OneRTCImplement happen on its own thread.
         */
        void run(Runnable r) throws InterruptedException {
            CountDownLatch done = new CountDownLatch(1);
            handler.post(() -> {
                r.run();
                done.countDown();
            });
            assertTrue(done.await(WAIT_MS, TimeUnit.MILLISECONDS));
        }

        synchronized void add(String event) {
            events.add(event);
            // Wakes a test thread that is waiting in event or update.
            notifyAll();
        }

        /** The first event that starts with prefix, waiting for it. */
        synchronized String event(String prefix) throws InterruptedException {
            // Robolectric's clock stands still here, so the waits themselves are counted.
            for (long waited = 0; waited < WAIT_MS; waited += 100) {
                // The scan starts from the oldest event, so a prefix seen earlier matches again;
                // for that reason the second call clears events first.
                for (String e : events) {
                    if (e.startsWith(prefix)) {
                        return e;
                    }
                }
                // wait releases the monitor, so callbacks on other threads can add events in the
                // meantime.
                wait(100);
            }
            throw new AssertionError("no " + prefix + " in " + events);
        }

        /**
         * Polls like event, but over the video info updates, returning the first one that
         * satisfies p.
         */
        synchronized VideoInfoUpdate update(Predicate<VideoInfoUpdate> p) throws InterruptedException {
            for (long waited = 0; waited < WAIT_MS; waited += 100) {
                for (VideoInfoUpdate u : updates) {
                    if (p.test(u)) {
                        return u;
                    }
                }
                wait(100);
            }
            throw new AssertionError("no such update among " + updates.size());
        }

        /**
         * Each callback is recorded as a name or as name:argument, so tests can match it by
         * prefix.
         */
        @Override public void onRoomDeny(String m) { add("deny:" + m); }
        @Override public void onHangup(String m) { add("hangup:" + m); }
        @Override public void onRemoteNull() { add("remoteNull"); }
        @Override public void onLocalNull() { add("localNull"); }
        @Override public void onReconnect(int attempt) { add("reconnect:" + attempt); }
        @Override public void onSocketError() { add("socketError"); }
        @Override public void onServerConnect() { add("serverConnect"); }
        @Override public void onDisconnect(String reason) { add("disconnect:" + reason); }
        @Override public void onICEConnect() { add("iceConnect"); }
        @Override public void onICEDisConnect() { add("iceDisconnect"); }
        @Override public void onICEFail() { add("iceFail"); }
        /**
         * Frame rates are not recorded; the rate checks go through VideoInfoUpdate instead.
         */
        @Override public void onPipFPS(float fps) { }
        @Override public void onFullFPS(float fps) { }
        /**
         * The third argument is dropped; only width by height is checked.
         */
        @Override public void onPipFrameResolutionChanged(int w, int h, int r) { add("pip:" + w + "x" + h); }
        @Override public void onFullFrameResolutionChanged(int w, int h, int r) { add("full:" + w + "x" + h); }

        @Override
        public synchronized void onRTCVideoInfoUpdate(VideoInfoUpdate update) {
            updates.add(update);
            notifyAll();
        }
    }

    /**
     * Every side uses room1, so a caller and a callee meet there, and a second caller collides
     * with the first.
     */
    private static RTCConnectInfo info(String url, String role, boolean camera) {
        RTCConnectInfo info = new RTCConnectInfo();
        info.url = url;
        info.roomId = "room1";
        info.userId = role + "-user";
        info.role = role;
        info.bOpenCamera = camera;
        return info;
    }

    /** The signal server, started by the tests that use it. */
    private String serverUrl() throws Exception {
        // At most one server per test, closed in tearDown.
        if (server == null) {
            server = new SignalServer();
        }
        return server.url;
    }

    private static String unreachableUrl() throws Exception {
        // Port 0 asks for a free loopback port; the socket is closed on return, so nothing in the
        // test listens at the URL.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + s.getLocalPort();
        }
    }

    @After
    public void tearDown() throws Exception {
        for (Side side : sides) {
            // Released on its own looper; quitSafely then lets the thread finish its queued
            // messages.
            side.run(side.rtc::release);
            side.thread.quitSafely();
        }
        if (server != null) {
            server.close();
        }
    }

    @Test
    public void callerAndCalleeConnectThroughTheSignalServerAndHangUp() throws Exception {
        // Gives Robolectric's CameraManager one front-facing camera, so the caller, which opens
        // its camera, has one to open.
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(context.getSystemService(CameraManager.class)).addCamera("0", front);
        String url = serverUrl();
        Side caller = new Side();
        Side callee = new Side();
        // 320 by 240 is the size the pip and full resolution events are checked against below.
        caller.rtc.setCaptureFormat(320, 240, 15);
        caller.run(() -> caller.rtc.connect(info(url, OneRTCConstants.ROLE.CALLER, true)));
        // Waiting for the caller's server connection puts it in the room before the callee joins.
        caller.event("serverConnect");
        callee.run(() -> callee.rtc.connect(info(url, OneRTCConstants.ROLE.CALLEE, false)));

        // The offer, the answer and the candidates cross; then video flows from caller to callee.
        caller.event("iceConnect");
        callee.event("iceConnect");
        callee.event("pip:320x240");
        caller.event("full:320x240");
        // The caller sends and the callee receives, so the caller's local counters and the
        // callee's remote ones must both show traffic.
        assertTrue(caller.update(u -> u.localBitrate > 0).localFps > 0);
        assertTrue(callee.update(u -> u.remoteBitrate > 0).remoteFps > 0);

        caller.run(caller.rtc::disconnect);
        // The caller's disconnect reaches the callee as a hangup carrying this message.
        assertEquals("hangup:Bye Bye", callee.event("hangup"));
        callee.event("iceDisconnect");
        callee.event("remoteNull");

        // The same two call again, and video flows again.
        callee.run(callee.rtc::release);
        for (Side side : sides) {
            // Cleared under each Side's lock because callbacks may still be adding; without the
            // clear, event would match the first call's events.
            synchronized (side) {
                side.events.clear();
            }
        }
        caller.run(() -> caller.rtc.connect(info(url, OneRTCConstants.ROLE.CALLER, true)));
        caller.event("serverConnect");
        callee.run(() -> callee.rtc.connect(info(url, OneRTCConstants.ROLE.CALLEE, false)));
        callee.event("pip:320x240");
        caller.event("full:320x240");
    }

    @Test
    public void aSecondCallerIsDeniedTheRoom() throws Exception {
        String url = serverUrl();
        Side first = new Side();
        first.run(() -> first.rtc.connect(info(url, OneRTCConstants.ROLE.CALLER, false)));
        first.event("serverConnect");
        Side second = new Side();
        // Same role in the same room, so the server sends a deny, whose message the callback
        // passes on.
        second.run(() -> second.rtc.connect(info(url, OneRTCConstants.ROLE.CALLER, false)));
        assertEquals("deny:role caller is not free in room room1", second.event("deny"));
    }

    @Test
    public void anUnreachableSignalServerIsASocketError() throws Exception {
        String url = unreachableUrl();
        Side side = new Side();
        // No server listens at this URL, so connecting is expected to end in socketError.
        side.run(() -> side.rtc.connect(info(url, OneRTCConstants.ROLE.CALLER, false)));
        side.event("socketError");
    }

    @Test
    public void aMalformedSignalServerUrlIsADisconnect() throws Exception {
        Side side = new Side();
        // The space in the host makes the URL malformed, which is reported through onDisconnect
        // rather than onSocketError.
        side.run(() -> side.rtc.connect(info("http://bad host", OneRTCConstants.ROLE.CALLER, false)));
        assertEquals("disconnect:bad signal server url http://bad host", side.event("disconnect"));
    }

    /**
     * A receive-side ssrc report whose byte and frame counts are running totals.
     */
    private static StatsReport received(int bytes, int frames) {
        return new StatsReport("ssrc_1_recv", "ssrc", new StatsReport.Value[] {
                new StatsReport.Value("googFrameWidthReceived", "320"),
                new StatsReport.Value("bytesReceived", String.valueOf(bytes)),
                new StatsReport.Value("framesDecoded", String.valueOf(frames))});
    }

    @Test
    public void statsGiveBitsAndFramesPerInterval() throws Exception {
        String url = unreachableUrl();
        Side side = new Side();
        // No server answers, so no real call starts and only the stats path is exercised.
        side.run(() -> side.rtc.connect(info(url, OneRTCConstants.ROLE.CALLEE, false)));
        // Marks ICE as connected on the instance's thread, so that stats are turned into updates.
        side.run(side.rtc::onIceConnected);
        // The stats callbacks are called straight from the test thread.
        side.rtc.onPeerConnectionStatsReady(new StatsReport[] {received(1000, 10)});
        side.rtc.onPeerConnectionStatsReady(new StatsReport[] {received(3000, 40)});
        // Between the two reports, 2000 more bytes is 16000 bits and 30 more frames. The first
        // report, counted from zero, is 1000 bytes, which gives 8000 bits.
        VideoInfoUpdate second = side.update(u -> u.remoteBitrate == 16000);
        assertEquals(30, second.remoteFps);
        // The first nonzero update comes from the first report: 1000 bytes counted from zero, 8000
        // bits.
        assertEquals(8000, side.update(u -> u.remoteBitrate != 0).remoteBitrate);
    }

    @Test
    public void statsFlowAgainInTheCallAfterAnError() throws Exception {
        String url = unreachableUrl();
        Side side = new Side();
        side.run(() -> side.rtc.connect(info(url, OneRTCConstants.ROLE.CALLEE, false)));
        // The error is reported as a disconnect that carries its text.
        side.rtc.onPeerConnectionError("boom");
        side.event("disconnect:boom");
        // disconnect followed by connect starts a new call on the same instance.
        side.run(side.rtc::disconnect);
        side.run(() -> side.rtc.connect(info(url, OneRTCConstants.ROLE.CALLEE, false)));
        side.run(side.rtc::onIceConnected);
        side.rtc.onPeerConnectionStatsReady(new StatsReport[] {received(1000, 10)});
        // 8000 means the 1000 bytes were counted from zero, not against totals left over from
        // before the error.
        assertEquals(8000, side.update(u -> u.remoteBitrate != 0).remoteBitrate);
    }

    @Test
    public void socketActionInfoReadsTheServersMessages() throws Exception {
        // org.json accepts the single-quoted, unquoted-key form used in these strings.
        SocketActionInfo sdp = SocketActionInfo.fromJson(new JSONObject("{action:'exchange', client:'a', target:'b',"
                + " payload:{role:'caller', type:'sdp', data:{type:'offer', sdp:'v=0'}}}"));
        // The sdp message fills in type, client and target and is not a deny.
        assertTrue(sdp.equalType("sdp") && sdp.equalClient("a") && sdp.equalTarget("b") && !sdp.isActionDeny());
        assertEquals("offer", sdp.getSDPType());
        assertEquals("v=0", sdp.getSDP());

        SocketActionInfo candidate = SocketActionInfo.fromJson(new JSONObject("{action:'exchange', target:'b',"
                + " payload:{type:'candidate', data:{candidate:'candidate:1', sdpMid:'video', sdpMLineIndex:1}}}"));
        assertEquals("candidate:1", candidate.getCandidate().sdp);
        assertEquals("video", candidate.getCandidate().sdpMid);
        assertEquals(1, candidate.getCandidate().sdpMLineIndex);

        SocketActionInfo hangup = SocketActionInfo.fromJson(new JSONObject(
                "{action:'exchange', target:'b', payload:{type:'hangup', data:{message:'Bye'}}}"));
        assertEquals("Bye", hangup.getMessage());

        // A deny carries its message at the top level, not in a payload.
        SocketActionInfo deny = SocketActionInfo.fromJson(new JSONObject("{action:'deny', message:'full'}"));
        assertTrue(deny.isActionDeny());
        assertEquals("full", deny.getMessage());
    }

    @Test
    public void socketActionInfoRefusesBadMessages() throws Exception {
        // A null object gives null rather than throwing.
        assertNull(SocketActionInfo.fromJson(null));
        // In order: no action, no payload, a payload that is not an object, no payload type, an
        // sdp of type pranswer, an sdp without its text, a candidate without candidate, and a
        // non-numeric sdpMLineIndex.
        String[] bad = {
                "{message:'no action'}",
                "{action:'exchange'}",
                "{action:'exchange', payload:'text'}",
                "{action:'exchange', payload:{data:{}}}",
                "{action:'exchange', payload:{type:'sdp', data:{type:'pranswer', sdp:'v=0'}}}",
                "{action:'exchange', payload:{type:'sdp', data:{type:'offer'}}}",
                "{action:'exchange', payload:{type:'candidate', data:{sdpMid:'video', sdpMLineIndex:0}}}",
                "{action:'exchange', payload:{type:'candidate', data:{candidate:'c', sdpMLineIndex:'x'}}}",
        };
        for (String json : bad) {
            // The JSON text is the assertion message, so a failure names the case that was
            // accepted.
            assertNull(json, SocketActionInfo.fromJson(new JSONObject(json)));
        }
    }
}
