/*
 * Several signatures are narrower than the library's: createOffer and createAnswer take no media
 * constraints, setBitrate takes one maximum instead of a minimum, current and maximum, and
 * Observer and IceConnectionState hold only a few of the library's members.
 */
package org.webrtc;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the WebRTC library's peer connection (native in the real library). It is plain:
 * - the offer and the answer are SDP that name its ICE user fragment and, when it sends video,
 *   the ssrc and track of its video;
 * - it gathers one host candidate, a UDP socket on 127.0.0.1 (ICE servers are not used);
 * - it checks the remote candidates with PING/PONG datagrams that carry both user fragments, so
 *   ICE is connected once both sides hold each other's description and candidate;
 * - once connected, each frame of the local video track goes out as one datagram whose size
 *   stands for the encoded frame (1/100 of its pixel count, in bytes, within the bitrate cap);
 *   received frames go to the remote track, and the stats count both;
 * - close tells the connected side, which reports ICE disconnected.
 * All state is kept on one thread, on which the observers are called.
 */
public class PeerConnection {
    public enum IceConnectionState { CONNECTED, DISCONNECTED, FAILED }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState state);

        void onAddStream(MediaStream stream);
    }

    public static class IceServer {
        public final String uri;
        public final String username;
        public final String password;

        public IceServer(String uri, String username, String password) {
            this.uri = uri;
            this.username = username;
            this.password = password;
        }
    }

    private static final String TAG = "PeerConnection";
    private static final int CHECK_INTERVAL_MS = 100;
    private static final int MAX_CHECKS = 100;
    private static final Random RANDOM = new Random();

    private final Observer observer;
    private final DatagramSocket socket;
    private final ScheduledExecutorService executor;
    private final String ufrag = Integer.toHexString(RANDOM.nextInt());
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private final int sendSsrc = RANDOM.nextInt() & Integer.MAX_VALUE;
    private volatile SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private String remoteUfrag;
    private String remoteSsrc;
    private final List<InetSocketAddress> remoteAddresses = new ArrayList<>();
    private InetSocketAddress peer;
    private ScheduledFuture<?> checkTask;
    private int checks;
    private boolean gathered;
    private boolean closed;
    private MediaStream localStream;
    private VideoTrack remoteTrack;
    private int maxBitrateBps;
    private long windowStartNs;
    private long windowBytes;
    private long bytesSent, framesEncoded, bytesReceived, framesDecoded;
    private int sentWidth, sentHeight, receivedWidth, receivedHeight;

    PeerConnection(List<IceServer> iceServers, Observer observer) throws SocketException {
        this.observer = observer;
        socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "pc-" + ufrag);
            t.setDaemon(true);
            return t;
        });
        Thread receiver = new Thread(this::receive, "pc-recv-" + ufrag);
        receiver.setDaemon(true);
        receiver.start();
    }

    /**
     * Replaces any stream added before, so only the last one is sent and named in the SDP and only
     * its tracks are detached on close; the library keeps every added stream.
     */
    public boolean addStream(MediaStream stream) {
        run(() -> {
            localStream = stream;
            for (VideoTrack track : stream.videoTracks) {
                track.senders.add(this);
            }
        });
        return true;
    }

    public void createOffer(SdpObserver sdpObserver) {
        run(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp())));
    }

    public void createAnswer(SdpObserver sdpObserver) {
        run(() -> {
            if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("No remote offer to answer");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        run(() -> {
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            if (!gathered) {
                gathered = true;
                observer.onIceCandidate(new IceCandidate("video", 0,
                        "candidate:1 1 udp 2122260223 127.0.0.1 " + socket.getLocalPort() + " typ host"));
            }
            startChecks();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        run(() -> {
            String remote = attribute(sdp.description, "ice-ufrag:");
            if (remote == null) {
                sdpObserver.onSetFailure("No ice-ufrag in the remote description");
                return;
            }
            remoteDescription = sdp;
            remoteUfrag = remote.trim();
            String ssrc = attribute(sdp.description, "ssrc:");
            if (ssrc != null && remoteTrack == null) {
                // "a=ssrc:<ssrc> msid:<stream> <track>": the remote sends video.
                String[] f = ssrc.trim().split("[ :]");
                remoteSsrc = f[0];
                MediaStream stream = new MediaStream(f[2]);
                remoteTrack = new VideoTrack(f[3]);
                stream.addTrack(remoteTrack);
                observer.onAddStream(stream);
            }
            sdpObserver.onSetSuccess();
            startChecks();
        });
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        final InetSocketAddress address = address(candidate);
        if (remoteDescription == null || address == null) {
            return false;
        }
        run(() -> {
            remoteAddresses.add(address);
            startChecks();
        });
        return true;
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) {
        for (IceCandidate candidate : candidates) {
            final InetSocketAddress address = address(candidate);
            run(() -> remoteAddresses.remove(address));
        }
        return true;
    }

    public void setBitrate(int maxBitrateBps) {
        run(() -> this.maxBitrateBps = maxBitrateBps);
    }

    /**
     * The track argument is ignored and the reports of both directions are given; the library
     * limits them to the given track, or gives all when it is null.
     */
    public boolean getStats(StatsObserver statsObserver, MediaStreamTrack track) {
        run(() -> statsObserver.onComplete(stats()));
        return true;
    }

    /**
     * Returns as soon as the work is queued on the executor, so the socket may still be open
     * afterwards; the library's close has finished when it returns.
     */
    public void close() {
        run(() -> {
            if (closed) {
                return;
            }
            closed = true;
            if (peer != null) {
                send(("BYE " + remoteUfrag + ":" + ufrag).getBytes(StandardCharsets.US_ASCII), peer);
                peer = null;
            }
            if (localStream != null) {
                for (VideoTrack track : localStream.videoTracks) {
                    track.senders.remove(this);
                }
            }
            socket.close();
            executor.shutdown();
        });
    }

    /**
     * Only closes; the library's dispose also disposes the added local streams and frees the
     * native connection.
     */
    public void dispose() {
        close();
    }

    void sendFrame(final VideoFrame frame) {
        run(() -> {
            if (peer == null || closed) {
                return;
            }
            int size = Math.max(64, frame.getWidth() * frame.getHeight() / 100);
            long now = System.nanoTime();
            if (now - windowStartNs >= 1_000_000_000L) {
                windowStartNs = now;
                windowBytes = 0;
            }
            if (maxBitrateBps > 0 && (windowBytes + size) * 8 > maxBitrateBps) {
                return;
            }
            byte[] head = ("MEDIA " + frame.getWidth() + " " + frame.getHeight() + " " + frame.getRotation() + "\n")
                    .getBytes(StandardCharsets.US_ASCII);
            byte[] packet = Arrays.copyOf(head, Math.min(65507, head.length + size));
            if (send(packet, peer)) {
                bytesSent += packet.length;
                windowBytes += packet.length;
                framesEncoded++;
                sentWidth = frame.getWidth();
                sentHeight = frame.getHeight();
            }
        });
    }

    private String sdp() {
        StringBuilder sb = new StringBuilder()
                .append("v=0\r\no=- ").append(sessionId).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n")
                .append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(ufrag).append("\r\na=mid:video\r\na=rtpmap:96 VP8/90000\r\n");
        if (localStream != null && !localStream.videoTracks.isEmpty()) {
            sb.append("a=sendrecv\r\na=ssrc:").append(sendSsrc).append(" msid:").append(localStream.getId())
                    .append(" ").append(localStream.videoTracks.get(0).id()).append("\r\n");
        } else {
            sb.append("a=recvonly\r\n");
        }
        return sb.toString();
    }

    private static String attribute(String sdp, String name) {
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("a=" + name)) {
                return line.substring(2 + name.length());
            }
        }
        return null;
    }

    /** The address of a "candidate:<foundation> <component> udp <priority> <ip> <port> typ host" line. */
    private static InetSocketAddress address(IceCandidate candidate) {
        String[] f = candidate.sdp.split(" ");
        if (f.length < 8 || !f[2].equalsIgnoreCase("udp")) {
            return null;
        }
        try {
            return new InetSocketAddress(InetAddress.getByName(f[4]), Integer.parseInt(f[5]));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    private void startChecks() {
        if (checkTask != null || closed || localDescription == null || remoteDescription == null
                || remoteAddresses.isEmpty()) {
            return;
        }
        checkTask = executor.scheduleWithFixedDelay(this::check, 0, CHECK_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    private void check() {
        if (peer != null || closed) {
            checkTask.cancel(false);
        } else if (++checks > MAX_CHECKS) {
            checkTask.cancel(false);
            observer.onIceConnectionChange(IceConnectionState.FAILED);
        } else {
            byte[] ping = ("PING " + remoteUfrag + ":" + ufrag).getBytes(StandardCharsets.US_ASCII);
            for (InetSocketAddress address : remoteAddresses) {
                send(ping, address);
            }
        }
    }

    private void receive() {
        byte[] buf = new byte[65536];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            int end = 0;
            while (end < packet.getLength() && buf[end] != '\n') {
                end++;
            }
            final String[] f = new String(buf, 0, end, StandardCharsets.US_ASCII).split(" ");
            final int length = packet.getLength();
            final InetSocketAddress from = (InetSocketAddress) packet.getSocketAddress();
            run(() -> onPacket(f, length, from));
        }
    }

    private void onPacket(String[] f, int length, InetSocketAddress from) {
        if (closed || f.length < 2) {
            return;
        }
        String ours = ufrag + ":" + remoteUfrag;
        switch (f[0]) {
            case "PING":
                if (f[1].equals(ours) && localDescription != null && remoteAddresses.contains(from)) {
                    send(("PONG " + remoteUfrag + ":" + ufrag).getBytes(StandardCharsets.US_ASCII), from);
                    connected(from);
                }
                break;
            case "PONG":
                if (f[1].equals(ours)) {
                    connected(from);
                }
                break;
            case "BYE":
                if (f[1].equals(ours) && from.equals(peer)) {
                    peer = null;
                    observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
                }
                break;
            case "MEDIA":
                if (from.equals(peer) && remoteTrack != null && f.length == 4) {
                    bytesReceived += length;
                    framesDecoded++;
                    receivedWidth = Integer.parseInt(f[1]);
                    receivedHeight = Integer.parseInt(f[2]);
                    remoteTrack.deliver(new VideoFrame(receivedWidth, receivedHeight, Integer.parseInt(f[3]),
                            System.nanoTime()));
                }
                break;
            default:
                break;
        }
    }

    private void connected(InetSocketAddress from) {
        if (peer == null) {
            peer = from;
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }

    private StatsReport[] stats() {
        List<StatsReport> reports = new ArrayList<>();
        if (localStream != null && !localStream.videoTracks.isEmpty()) {
            reports.add(new StatsReport("ssrc_" + sendSsrc + "_send", "ssrc", new StatsReport.Value[] {
                    value("googTrackId", localStream.videoTracks.get(0).id()),
                    value("bytesSent", bytesSent), value("framesEncoded", framesEncoded),
                    value("googFrameWidthSent", sentWidth), value("googFrameHeightSent", sentHeight)}));
        }
        if (remoteTrack != null) {
            List<StatsReport.Value> values = new ArrayList<>(Arrays.asList(value("googTrackId", remoteTrack.id()),
                    value("bytesReceived", bytesReceived), value("framesDecoded", framesDecoded)));
            if (framesDecoded > 0) {
                values.add(value("googFrameWidthReceived", receivedWidth));
                values.add(value("googFrameHeightReceived", receivedHeight));
            }
            reports.add(new StatsReport("ssrc_" + remoteSsrc + "_recv", "ssrc",
                    values.toArray(new StatsReport.Value[0])));
        }
        return reports.toArray(new StatsReport[0]);
    }

    private static StatsReport.Value value(String name, Object value) {
        return new StatsReport.Value(name, String.valueOf(value));
    }

    private boolean send(byte[] data, InetSocketAddress to) {
        try {
            socket.send(new DatagramPacket(data, data.length, to));
            return true;
        } catch (IOException e) {
            Logging.d(TAG, "send failed: " + e);
            return false;
        }
    }

    private void run(Runnable r) {
        try {
            executor.execute(r);
        } catch (RejectedExecutionException e) {
            Logging.d(TAG, "closed");
        }
    }
}
