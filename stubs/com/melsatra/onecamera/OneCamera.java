// Stand-in for the camera device SDK (com.melsatra.onecamera.OneCamera) together with the camera
// behind it: the device is not here. It opens its control link at the address it is given, keeps
// the options it is sent, answers each request with its notification on the given handler, writes
// what it shoots into its card folder and serves that folder over HTTP as the camera does.
// Settings (system properties): "camera.address" = ip:controlPort:filePort (the file port is the
// one used here), "camera.card" = the card folder and "camera.folded" = true to start it folded
// into its 3D (VR180) state.
package com.melsatra.onecamera;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.melsatra.onecamera.cameranotification.NotifyTimelapseState;
import com.melsatra.onecamera.camerarequest.GetFileExtra;
import com.melsatra.onecamera.camerarequest.GetTimelapseOptions;
import com.melsatra.onecamera.camerarequest.SetTimelapseOptions;
import com.melsatra.onecamera.camerarequest.StartTimelapse;
import com.melsatra.onecamera.camerarequest.StopTimelapse;
import com.melsatra.onecamera.camerarequest.TakePicture;
import com.melsatra.onecamera.camerarequest.TimelapseOptionsInfo;
import com.melsatra.onecamera.camerarequest.VideoParam;
import com.melsatra.onecamera.cameraresponse.CameraCaptureStatus;
import com.melsatra.onecamera.cameraresponse.FileInfo;
import com.melsatra.onecamera.cameraresponse.GetCurrentCaptureStatusResp;
import com.melsatra.onecamera.cameraresponse.GetFileExtraResp;
import com.melsatra.onecamera.cameraresponse.GetFileInfoListResp;
import com.melsatra.onecamera.cameraresponse.GetOptionsResp;
import com.melsatra.onecamera.cameraresponse.GetPhotographyOptionsResp;
import com.melsatra.onecamera.cameraresponse.GetSyncCaptureModeResp;
import com.melsatra.onecamera.cameraresponse.GetTimelapseOptionsResp;
import com.melsatra.onecamera.cameraresponse.MediaFile;
import com.melsatra.onecamera.cameraresponse.StartStreamResp;
import com.melsatra.onecamera.cameraresponse.TakePictureResponse;
import com.melsatra.onecamera.cameraresponse.VideoResult;
import com.melsatra.onecamera.render.RenderMode;
import com.melsatra.arcompose.GyroType;
import com.melsatra.extradata.ARObject;
import com.melsatra.extradata.protobuf.ExtraMetadata;
import com.melsatra.arplayer.DualStreamTarget;
import com.melsatra.arplayer.GlTarget;
import com.melsatra.arplayer.Mp4;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import okio.ByteString;

public class OneCamera {
    private static final String TAG = "OneCamera";
    /** Photo size written to the card (2:1). */
    private static final int PHOTO_WIDTH = 256, PHOTO_HEIGHT = 128;
    /** Gyro samples per second. */
    private static final int GYRO_RATE = 200;
    /** Each answer arrives this long after its request, as over the link. */
    private static final long ROUND_TRIP_MS = 30;

    private final OneCallbacks mCallbacks;
    private final Handler mHandler;
    private Handler mInfoHandler;
    private InfoUpdateListener mInfoListener;
    private final AtomicLong mRequestIds = new AtomicLong();
    private final ScheduledExecutorService mTimer = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "OneCameraLink");
        thread.setDaemon(true);
        return thread;
    });

    // The camera's state.
    private final Options mOptions = new Options();
    private final Map<Integer, PhotoOptions> mPhotoOptions = new HashMap<>();
    private final Map<Integer, TimelapseOptionsInfo> mTimelapseOptions = new HashMap<>();
    private int mSyncCaptureMode = 1;
    /** 0 idle, 1 record, 2 time-lapse, 3 interval, 9 HDR record. */
    private volatile int mCaptureState;
    private long mCaptureStartMs;
    private volatile int mIntervalCount;
    private int mFileCounter;
    private String mGroupIdentify;

    // The link.
    private ServerSocket mControlServer;
    private volatile Socket mControlLink;
    private Socket mControlPeer;
    private HttpServer mFileServer;
    private ExecutorService mFileExecutor;

    // The stream.
    private volatile Object mSurface, mSecondSurface;
    private volatile Thread mStreamThread;
    private VideoParam mStreamParam;
    private long mPreviewDeltaNs;
    private RenderMode mRenderMode;
    private String mPanoOffset;
    private AudioSource mAudioSource;

    public OneCamera(Context context, OneCallbacks callbacks, Handler handler) {
        mCallbacks = callbacks;
        mHandler = handler;
        mOptions.storageCardState = 0;
        mOptions.mediaOffset = "2_740.0_760.0_765.0_0.0_0.0_0.0_740.0_2280.0_765.0_0.0_0.0_180.0_3040_1520_12";
        // Folded, both lenses face ahead as the VR180 models read a lens. Those models turn lens 0
        // half a turn about z of their own, which its yaw of 180 takes off; it is then set as lens 1.
        mOptions.mediaOffset3D = "2_740.0_760.0_765.0_180.0_0.0_180.0_740.0_2280.0_765.0_0.0_0.0_180.0_3040_1520_12";
        mOptions.evoStatusMode = Boolean.getBoolean("camera.folded") ? 1 : 0;
        // The stub never changes these values, nor mediaOffset and mediaOffset3D, after
        // construction, so getAllOptionsAsync reports them unchanged for as long as the object
        // lives; only storageCardState is set again, by openWifi.
        mOptions.videoWidth = 5760;
        mOptions.videoFPS = 30;
        mOptions.secondStreamRes = 6;
        mOptions.fwVersion = "v1.3.0";
        mOptions.cameraType = "Insta360 EVO";
        for (int function : new int[]{1, 2, 3, 4, 6, 7, 8, 9}) {
            PhotoOptions options = new PhotoOptions();
            options.setVideoExposureOption(0, 800, 1.0 / 60);
            options.setStillExposureOption(0, 800, 1.0 / 60);
            options.setExposureBias(0);
            options.setWhiteBalance(0);
            options.setLogModeEnable(false);
            options.setVideoISOTopLimit(0);
            options.setRawCaptureType(0);
            mPhotoOptions.put(function, options);
        }
        mTimelapseOptions.put(1, timelapse(60, 1000));
        mTimelapseOptions.put(2, timelapse(60, 3000));
    }

    private static TimelapseOptionsInfo timelapse(int durationS, int lapseTimeMs) {
        TimelapseOptionsInfo info = new TimelapseOptionsInfo();
        info.durationS = durationS;
        info.lapseTimeMs = lapseTimeMs;
        return info;
    }

    static File cardFolder() {
        return new File(System.getProperty("camera.card", new File(System.getProperty("java.io.tmpdir"), "camera-card").getPath()));
    }

    private static int filePort() {
        String[] address = System.getProperty("camera.address", "192.168.42.1:6666:80").split(":");
        return Integer.parseInt(address[2]);
    }

    // ========== link ==========

    public void setPreviewDeltaNs(long deltaNs) {
        mPreviewDeltaNs = deltaNs;
    }

    public void setInfoUpdateListener(Handler handler, InfoUpdateListener listener) {
        mInfoHandler = handler;
        mInfoListener = listener;
    }

    /**
     * Opens the control link to the camera at ip:port, then its file server on the file port, and
     * reports the link through onUsbState(0), or a failure through onError.
     */
    public synchronized void openWifi(Object unused, int timeoutMs, String ip, int port) {
        close(null);
        try {
            InetAddress address = InetAddress.getByName(ip);
            // The camera's side of the control link.
            mControlServer = new ServerSocket(port, 1, address);
            mControlServer.setSoTimeout(timeoutMs);
            mControlLink = new Socket();
            mControlLink.connect(new InetSocketAddress(address, port), timeoutMs);
            mControlPeer = mControlServer.accept();
            // The file server binds the same ip but takes its port from the third field of
            // camera.address, not from the port argument. It serves cardFolder() from this process
            // through serveFile.
            mFileServer = HttpServer.create(new InetSocketAddress(address, filePort()), 0);
            mFileServer.createContext("/", this::serveFile);
            mFileExecutor = Executors.newFixedThreadPool(4);
            mFileServer.setExecutor(mFileExecutor);
            mFileServer.start();
        } catch (IOException e) {
            Log.e(TAG, "open " + ip + ":" + port + " failed: " + e);
            close(null);
            reply(() -> mCallbacks.onError(0, -1, e.toString()));
            return;
        }
        // Card presence is read from the local folder once, at open: 0 when cardFolder() is a
        // directory, 1 when it is not. A folder created later is not seen until the next open.
        mOptions.storageCardState = cardFolder().isDirectory() ? 0 : 1;
        reply(() -> mCallbacks.onUsbState(0, 0));
    }

    public synchronized void close(Object unused) {
        stopStreaming(null);
        mCaptureState = 0;
        boolean wasOpen = mControlLink != null;
        for (java.io.Closeable closeable : new java.io.Closeable[]{mControlLink, mControlPeer, mControlServer}) {
            try {
                if (closeable != null) closeable.close();
            } catch (IOException ignored) {
            }
        }
        mControlLink = null;
        mControlPeer = null;
        mControlServer = null;
        if (mFileServer != null) {
            mFileServer.stop(0);
            mFileExecutor.shutdownNow();
            mFileServer = null;
        }
        if (wasOpen) {
            reply(mCallbacks::onDetached);
        }
    }

    public void sendHeartBeat() {
    }

    public int getTunelPort() {
        return mControlServer != null ? mControlServer.getLocalPort() : -1;
    }

    /** Serves a card file, whole or by one "bytes=a-b" range. */
    private void serveFile(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(cardFolder(), path);
        if (path.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        long length = file.length(), start = 0, end = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        boolean partial = range != null && range.startsWith("bytes=");
        if (partial) {
            String[] bounds = range.substring(6).split("-", 2);
            if (bounds[0].isEmpty()) {
                start = Math.max(0, length - Long.parseLong(bounds[1]));
            } else {
                start = Long.parseLong(bounds[0]);
                if (!bounds[1].isEmpty()) end = Math.min(end, Long.parseLong(bounds[1]));
            }
            exchange.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
        long count = Math.max(0, end - start + 1);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(partial ? 206 : 200, head ? -1 : (count == 0 ? -1 : count));
        if (!head) {
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                in.seek(start);
                byte[] buffer = new byte[8192];
                while (count > 0) {
                    int read = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                    if (read < 0) break;
                    out.write(buffer, 0, read);
                    count -= read;
                }
            }
        }
        exchange.close();
    }

    // ========== requests and their notifications ==========

    private void reply(Runnable callback) {
        later(() -> mHandler.post(callback), ROUND_TRIP_MS);
    }

    /** Runs the task after delayMs of real time (the link's and the shutter's clock). */
    private void later(Runnable task, long delayMs) {
        mTimer.schedule(task, delayMs, TimeUnit.MILLISECONDS);
    }

    /** Posts a response; without an open link every request fails. */
    private void notifyInfo(int type, int error, Object payload) {
        InfoUpdateListener listener = mInfoListener;
        // Every answer goes through the single daemon timer and then the info handler, 30 ms after
        // the request. While no link is open, the payload is still built and posted, but its error
        // code is replaced by -1.
        int code = mControlLink == null ? -1 : error;
        if (listener != null) {
            Handler handler = mInfoHandler;
            later(() -> handler.post(() -> listener.onCameraInfoNotify(type, code, payload)), ROUND_TRIP_MS);
        }
    }

    public long getAllOptionsAsync() {
        GetOptionsResp resp = new GetOptionsResp();
        resp.requestID = mRequestIds.incrementAndGet();
        Options options = new Options();
        synchronized (this) {
            options.storageCardState = mOptions.storageCardState;
            options.mediaOffset = mOptions.mediaOffset;
            options.mediaOffset3D = mOptions.mediaOffset3D;
            options.evoStatusMode = mOptions.evoStatusMode;
            options.videoWidth = mOptions.videoWidth;
            options.videoFPS = mOptions.videoFPS;
            options.secondStreamRes = mOptions.secondStreamRes;
            options.fwVersion = mOptions.fwVersion;
            options.cameraType = mOptions.cameraType;
        }
        resp.result = options;
        notifyInfo(54, 0, resp);
        return resp.requestID;
    }

    public synchronized long getPhotoOptionsAsync(int function) {
        GetPhotographyOptionsResp resp = new GetPhotographyOptionsResp();
        resp.requestID = mRequestIds.incrementAndGet();
        PhotoOptions stored = mPhotoOptions.get(function);
        if (stored != null) {
            resp.result = new PhotoOptions();
            resp.result.merge(stored);
        }
        notifyInfo(56, stored != null ? 0 : -1, resp);
        return resp.requestID;
    }

    public synchronized long setPhotoOptionsAsync(int function, PhotoOptions options) {
        PhotoOptions stored = mPhotoOptions.get(function);
        if (stored == null) {
            stored = new PhotoOptions();
            mPhotoOptions.put(function, stored);
        }
        stored.merge(options);
        return mRequestIds.incrementAndGet();
    }

    public synchronized long getTimelapseOptionsAsync(GetTimelapseOptions request) {
        GetTimelapseOptionsResp resp = new GetTimelapseOptionsResp();
        resp.requestID = mRequestIds.incrementAndGet();
        TimelapseOptionsInfo stored = mTimelapseOptions.get(request.mode);
        if (stored != null) {
            resp.timelapse_options = timelapse(stored.durationS, stored.lapseTimeMs);
        }
        notifyInfo(61, stored != null ? 0 : -1, resp);
        return resp.requestID;
    }

    public synchronized long setTimelapseOptionsAsync(SetTimelapseOptions request) {
        mTimelapseOptions.put(request.mode, timelapse(request.timelapse_options.durationS, request.timelapse_options.lapseTimeMs));
        return mRequestIds.incrementAndGet();
    }

    public synchronized long getSyncCaptureMode() {
        GetSyncCaptureModeResp resp = new GetSyncCaptureModeResp(mSyncCaptureMode);
        resp.requestID = mRequestIds.incrementAndGet();
        notifyInfo(94, 0, resp);
        return resp.requestID;
    }

    public synchronized long setSyncCaptureMode(int mode) {
        mSyncCaptureMode = mode;
        return mRequestIds.incrementAndGet();
    }

    public synchronized long syncCaptureStatus() {
        GetCurrentCaptureStatusResp resp = new GetCurrentCaptureStatusResp();
        resp.requestID = mRequestIds.incrementAndGet();
        resp.status = new CameraCaptureStatus();
        resp.status.state = mCaptureState;
        resp.status.capture_time = mCaptureState == 3 ? mIntervalCount
                : mCaptureState == 0 ? 0 : (int) ((System.currentTimeMillis() - mCaptureStartMs) / 1000);
        notifyInfo(72, 0, resp);
        return resp.requestID;
    }

    // ========== stream ==========

    public void switchRenderMode(RenderMode renderMode) {
        mRenderMode = renderMode;
    }

    public void updatePanoOffset(String offset) {
        mPanoOffset = offset;
    }

    public void setAudioSource(AudioSource source) {
        mAudioSource = source;
    }

    public void suggestApplyGyroStabilizer(boolean apply, boolean withoutYawRotation) {
        mGyro.calculateMatrix(apply, withoutYawRotation);
    }

    public void setSurface(Object surface) {
        mSurface = surface;
        mSecondSurface = null;
    }

    public void setSurface(Object surface, Object secondSurface) {
        mSurface = surface;
        mSecondSurface = secondSurface;
    }

    /** Starts the stream: each frame goes to the surface with its gyro matrix. */
    public synchronized long startStreaming(StartStreamingParam param) {
        stopStreaming(null);
        StartStreamResp resp = new StartStreamResp();
        resp.requestID = mRequestIds.incrementAndGet();
        mStreamParam = param.firstVideoParam;
        mGyro.start(param.gyroType);
        Thread thread = new Thread(this::stream, "OneCameraStream");
        mStreamThread = thread;
        thread.start();
        notifyInfo(50, 0, resp);
        return resp.requestID;
    }

    public synchronized void stopStreaming(Object unused) {
        Thread thread = mStreamThread;
        mStreamThread = null;
        if (thread != null) {
            thread.interrupt();
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        mGyro.stop();
    }

    private void stream() {
        VideoParam param = mStreamParam;
        // Frames are drawn only into a surface that is a GlTarget or DualStreamTarget; any other
        // object set as the surface gets nothing, and the second surface is never used. The loop
        // sleeps whole milliseconds, so at 30 fps each pass waits 33 ms and the real rate lands
        // slightly above 30 even before drawing time.
        long frameNs = 1_000_000_000L / Math.max(1, param.fps);
        long gyroNs = 1_000_000_000L / GYRO_RATE;
        long lastGyroNs = System.nanoTime();
        while (mStreamThread == Thread.currentThread()) {
            long now = System.nanoTime();
            LinkedList<OneGyroField> samples = new LinkedList<>();
            // Gyro samples are made up for each 5 ms step (200 per second) that has passed since
            // the last pass. So at 30 fps about six or seven samples are fed to the stabilizer
            // before each frame's matrix is taken.
            for (; lastGyroNs + gyroNs <= now; lastGyroNs += gyroNs) {
                samples.add(mGyro.sample(lastGyroNs + gyroNs));
            }
            mGyro.feed(samples);
            float[] matrix = mGyro.matrixAt(now - mPreviewDeltaNs);
            Object surface = mSurface;
            if (surface instanceof GlTarget) {
                ((GlTarget) surface).renderFrame(param.width, param.height, matrix);
            } else if (surface instanceof DualStreamTarget) {
                ((DualStreamTarget) surface).renderFrame(param.width, param.height, matrix);
            }
            try {
                Thread.sleep(frameNs / 1_000_000L);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public float[] getCurrentGyroMatrix() {
        return mGyro.matrixAt(System.nanoTime() - mPreviewDeltaNs);
    }

    // ========== shooting ==========

    public void captureStillImage(TakePicture request) {
        reply(() -> {
            TakePictureResponse resp = new TakePictureResponse();
            try {
                if (request.aeb_ev_bias != null) {
                    resp.aeb_images = new MediaFile[request.aeb_ev_bias.length];
                    for (int i = 0; i < request.aeb_ev_bias.length; i++) {
                        String identify = i == 0 ? null : resp.aeb_images[0].uri;
                        resp.aeb_images[i] = new MediaFile(writePhoto(request.extra_metadata, SUB_PHOTO_HDR, identify, i));
                    }
                    resp.image = resp.aeb_images[0];
                } else {
                    resp.image = new MediaFile(writePhoto(request.extra_metadata, SUB_PHOTO_NORMAL, null, 0));
                }
            } catch (IOException e) {
                resp.error_code = -1;
            }
            mCallbacks.onStillImageWithStorageNotify(resp);
        });
    }

    public synchronized void startRecord() {
        startVideo(1);
        reply(() -> mCallbacks.onRecordVideoStateNotify(0, new VideoResult()));
    }

    public synchronized void stopRecord(byte[] extraMetadata) {
        VideoResult result = stopVideo(1, SUB_VIDEO_NORMAL, extraMetadata);
        reply(() -> mCallbacks.onRecordVideoStateNotify(1, result));
    }

    public synchronized void startHdrCapture() {
        startVideo(9);
        reply(() -> mCallbacks.onRecordVideoStateNotify(0, new VideoResult()));
    }

    public synchronized void stopHdrCapture(byte[] extraMetadata) {
        VideoResult result = stopVideo(9, SUB_VIDEO_HDR, extraMetadata);
        reply(() -> mCallbacks.onRecordVideoStateNotify(1, result));
    }

    public synchronized void resetRecord(Object unused) {
        mCaptureState = 0;
        mGyro.stopRecord();
    }

    /** Mode 1 records a time-lapse video, mode 2 shoots a photo now and then one each interval. */
    public synchronized void startTimeplapse(StartTimelapse request) {
        if (request.mode == 2) {
            mCaptureState = 3;
            mCaptureStartMs = System.currentTimeMillis();
            mIntervalCount = 0;
            mGroupIdentify = null;
            reply(() -> mCallbacks.onTimelapseNotify(0, new VideoResult()));
            shootInterval(request.extraData);
        } else {
            startVideo(2);
            reply(() -> mCallbacks.onTimelapseNotify(0, new VideoResult()));
        }
    }

    private synchronized void shootInterval(byte[] extraMetadata) {
        if (mCaptureState != 3) {
            return;
        }
        try {
            String uri = writePhoto(extraMetadata, SUB_PHOTO_INTERVAL, mGroupIdentify, mIntervalCount);
            mGroupIdentify = mGroupIdentify == null ? uri : mGroupIdentify;
            mIntervalCount++;
            notifyInfo(81, 0, new NotifyTimelapseState(mIntervalCount));
        } catch (IOException e) {
            Log.e(TAG, "interval shot failed: " + e);
        }
        // Interval shots run on this process's timer, not from any shutter. The delay is read
        // again from the mode 2 time-lapse options after each shot: 3000 ms unless
        // setTimelapseOptionsAsync changed it. The chain ends only when the capture state leaves
        // 3.
        later(() -> shootInterval(extraMetadata), mTimelapseOptions.get(2).lapseTimeMs);
    }

    public synchronized void stopTimeplapse(StopTimelapse request) {
        VideoResult result;
        if (request.mode == 2) {
            mCaptureState = 0;
            result = new VideoResult();
            result.video = new MediaFile(mGroupIdentify);
        } else {
            result = stopVideo(2, SUB_VIDEO_TIMELAPSE, request.extraData);
        }
        reply(() -> mCallbacks.onTimelapseNotify(1, result));
    }

    private void startVideo(int state) {
        mCaptureState = state;
        mCaptureStartMs = System.currentTimeMillis();
        mGyro.startRecord();
    }

    private VideoResult stopVideo(int state, int subMediaType, byte[] extraMetadata) {
        VideoResult result = new VideoResult();
        if (mCaptureState != state) {
            result.error_code = -1;
            return result;
        }
        mCaptureState = 0;
        byte[] gyro = mGyro.stopRecord();
        try {
            String uri = newCardFile("VID", ".insv");
            int totalMs = (int) (System.currentTimeMillis() - mCaptureStartMs);
            File file = new File(cardFolder(), uri);
            // An MP4 of the recorded time at the camera's frame rate, each frame the camera's picture as MJPEG.
            Mp4.Track track = new Mp4.Track();
            track.width = PHOTO_WIDTH;
            track.height = PHOTO_HEIGHT;
            track.stsd = Mp4.videoSampleEntry("jpeg", PHOTO_WIDTH, PHOTO_HEIGHT);
            byte[] frame = photo(PHOTO_WIDTH, PHOTO_HEIGHT);
            int frames = Math.max(1, totalMs * mOptions.videoFPS / 1000);
            for (int i = 0; i < frames; i++) {
                Mp4.Sample sample = new Mp4.Sample();
                sample.dts = (long) i * totalMs / frames;
                sample.duration = (int) ((long) (i + 1) * totalMs / frames - sample.dts);
                sample.sync = true;
                sample.data = frame;
                track.samples.add(sample);
            }
            Mp4.write(file.getPath(), java.util.Collections.singletonList(track));
            writeExtra(file, extraMetadata, subMediaType, null, 0, totalMs, gyro, photo(PHOTO_WIDTH / 2, PHOTO_HEIGHT / 2),
                    PHOTO_WIDTH, PHOTO_HEIGHT);
            result.video = new MediaFile(uri);
        } catch (IOException e) {
            result.error_code = -1;
        }
        return result;
    }

    // ========== card ==========

    static final int SUB_VIDEO_NORMAL = 0, SUB_VIDEO_TIMELAPSE = 2, SUB_PHOTO_NORMAL = 3, SUB_PHOTO_HDR = 4,
            SUB_PHOTO_INTERVAL = 5, SUB_VIDEO_HDR = 6;

    /** A new card path like /IMG_20260101_120000_00_001.insp. */
    private synchronized String newCardFile(String prefix, String extension) {
        cardFolder().mkdirs();
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String name;
        do {
            name = String.format(Locale.US, "/%s_%s_00_%03d%s", prefix, time, ++mFileCounter % 1000, extension);
        } while (new File(cardFolder(), name).exists());
        return name;
    }

    private String writePhoto(byte[] extraMetadata, int subMediaType, String groupIdentify, int groupIndex) throws IOException {
        String uri = newCardFile("IMG", ".insp");
        File file = new File(cardFolder(), uri);
        java.nio.file.Files.write(file.toPath(), photo(PHOTO_WIDTH, PHOTO_HEIGHT));
        writeExtra(file, extraMetadata, subMediaType, groupIdentify == null ? uri : groupIdentify, groupIndex, 0,
                mGyro.recent(), photo(PHOTO_WIDTH / 2, PHOTO_HEIGHT / 2), PHOTO_WIDTH, PHOTO_HEIGHT);
        return uri;
    }

    /** A JPEG of the given size: a gradient over the two lenses. */
    private static byte[] photo(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, ((x * 255 / width) << 16) | ((y * 255 / height) << 8) | (x < width / 2 ? 0x40 : 0xc0));
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    public long getFileInfoList() {
        GetFileInfoListResp resp = new GetFileInfoListResp();
        resp.requestID = mRequestIds.incrementAndGet();
        List<FileInfo> list = new ArrayList<>();
        listCard(cardFolder(), "", list);
        resp.mFileInfoList = list;
        notifyInfo(76, cardFolder().isDirectory() ? 0 : -1, resp);
        return resp.requestID;
    }

    private void listCard(File folder, String path, List<FileInfo> list) {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        java.util.Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().toLowerCase(Locale.US);
            if (file.isDirectory()) {
                listCard(file, path + "/" + file.getName(), list);
            } else if (isPartnerOfListedFile(file)) {
                // A dual file is listed once, by its representative "_10_"/"_11_" lens file.
                continue;
            } else if (name.endsWith(".insp") || name.endsWith(".insv") || name.endsWith(".jpg") || name.endsWith(".mp4")) {
                FileInfo info = new FileInfo();
                info.mUrl = path + "/" + file.getName();
                info.extraData = readExtra(file, 1);
                // the camera lists the files it made, each with its metadata
                if (info.extraData != null) {
                    list.add(info);
                }
            }
        }
    }

    private static boolean isPartnerOfListedFile(File file) {
        String[] split = file.getName().split("_");
        if (split.length != 5 || !(split[3].equals("00") || split[3].equals("01"))) {
            return false;
        }
        split[3] = split[3].equals("00") ? "10" : "11";
        return new File(file.getParentFile(), String.join("_", split)).isFile();
    }

    public long getFileExtra(GetFileExtra request) {
        GetFileExtraResp resp = new GetFileExtraResp();
        resp.requestID = mRequestIds.incrementAndGet();
        File file = new File(cardFolder(), request.uri == null ? "" : request.uri);
        resp.extraData = file.isFile() && !request.uri.contains("..") ? readExtra(file, request.extra_type) : null;
        notifyInfo(57, resp.extraData != null ? 0 : -1, resp);
        return resp.requestID;
    }

    // ========== extra data and gyro ==========

    /**
     * A card file's extra data of one type (1 metadata, 2 thumbnail, 3 gyro, 5 second
     * thumbnail), read through ARObject, or null.
     */
    private static byte[] readExtra(File file, int type) {
        try {
            ARObject object = ARObject.create(file.getPath());
            object.syncParse();
            ByteString data;
            switch (type) {
                case 1:
                    return object.hasExtraMetaData() ? ExtraMetadata.ADAPTER.encode(ARObject.bundleToExtraMetadata(object)) : null;
                case 2:
                    data = object.syncParseThumbnailData();
                    break;
                case 3:
                    data = object.syncParseVideoGyroData();
                    break;
                case 5:
                    data = object.syncParseExtThumbnailData();
                    break;
                default:
                    return null;
            }
            return data != null && data.size() > 0 ? data.toByteArray() : null;
        } catch (Exception e) {
            Log.e(TAG, "extra " + type + " of " + file + ": " + e);
            return null;
        }
    }

    /**
     * Appends a shot's extra data as the camera writes it, a version 3 trailer: the plug-in's
     * metadata with what the camera knows of the shot put in, the thumbnail and the gyro, each
     * block [payload][format 1][type 1][size 4], then [reserve 32][total size 4][version 4][UUID 32].
     */
    private void writeExtra(File file, byte[] appMetadata, int subMediaType, String groupIdentify, int groupIndex,
                            int totalMs, byte[] gyro, byte[] thumbnail, int width, int height) throws IOException {
        ARObject object = ARObject.create(null);
        if (appMetadata != null) {
            ARObject.readFromExtraMetadata(ExtraMetadata.ADAPTER.decode(appMetadata), object);
        }
        object.setCameraType(mOptions.cameraType);
        object.setEVOStatusMode(mOptions.evoStatusMode == 1 ? ExtraMetadata.EvoStatusMode.DEGREE180 : ExtraMetadata.EvoStatusMode.DEGREE360);
        object.setMediaOffset(mOptions.evoStatusMode == 1 ? mOptions.mediaOffset3D : mOptions.mediaOffset);
        object.setDimension(width, height);
        object.setSubMediaType(subMediaType);
        if (groupIdentify != null) {
            object.setFileGroupIdentify(groupIdentify);
            object.setFileGroupIndex(groupIndex);
        }
        if (totalMs > 0) {
            object.setTotalTime(totalMs);
        }
        byte[][] blocks = {null, ExtraMetadata.ADAPTER.encode(ARObject.bundleToExtraMetadata(object)), thumbnail, gyro};
        int size = 72;
        for (byte[] block : blocks) {
            size += block == null ? 0 : block.length + 6;
        }
        ByteBuffer trailer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        for (int type = 1; type < blocks.length; type++) {
            if (blocks[type] != null) {
                trailer.put(blocks[type]).put((byte) 1).put((byte) type).putInt(blocks[type].length);
            }
        }
        trailer.put(new byte[32]);
        trailer.putInt(size).put(new byte[]{3, 0, 0, 0}).put("8db42d694ccc418790edff439fe026bf".getBytes("US-ASCII"));
        java.nio.file.Files.write(file.toPath(), trailer.array(), java.nio.file.StandardOpenOption.APPEND);
    }

    private final Gyro mGyro = new Gyro();

    /**
     * The camera's gyro: it turns slowly about its vertical axis, with a small sway. The samples
     * go to OneStabilizer, whose matrices each frame carries; a recording keeps them through it.
     */
    private class Gyro {
        private OneStabilizer mStabilizer;
        private boolean mApply = true, mWithoutYawRotation;
        private final LinkedList<OneGyroField> mRecent = new LinkedList<>();

        synchronized void start(GyroType type) {
            stop();
            // A VR360 stream is turned 90 degrees about Z against the camera's gyro.
            float[] rebase = type == GyroType.EVO3D_Z90 ? new float[]{0, -1, 0, 1, 0, 0, 0, 0, 1} : null;
            mStabilizer = new OneStabilizer(null, rebase, 0);
            mStabilizer.calculateMatrix(mApply, mWithoutYawRotation);
        }

        synchronized void stop() {
            if (mStabilizer != null) {
                mStabilizer.release();
                mStabilizer = null;
            }
        }

        synchronized void calculateMatrix(boolean apply, boolean withoutYawRotation) {
            mApply = apply;
            mWithoutYawRotation = withoutYawRotation;
            if (mStabilizer != null) {
                mStabilizer.calculateMatrix(apply, withoutYawRotation);
            }
        }

        /** A sample at the given time: rates in rad/s, acceleration in m/s2. */
        OneGyroField sample(long timestampNs) {
            OneGyroField field = new OneGyroField();
            double t = timestampNs / 1e9;
            field.timestampNs = timestampNs;
            field.gyros = new double[]{0.05 * Math.sin(t), 0.05 * Math.cos(t), 0.3};
            field.accels = new double[]{0, 0, 9.81};
            return field;
        }

        synchronized void feed(LinkedList<OneGyroField> samples) {
            mRecent.addAll(samples);
            while (mRecent.size() > GYRO_RATE) {
                mRecent.removeFirst();
            }
            if (mStabilizer != null) {
                mStabilizer.setMsgFeedGyroData(samples);
            }
        }

        synchronized float[] matrixAt(long timestampNs) {
            float[] matrix = new float[16];
            if (mStabilizer == null || !mStabilizer.getStabilizerMatrix(timestampNs, matrix, true)) {
                matrix[0] = matrix[5] = matrix[10] = matrix[15] = 1;
            }
            return matrix;
        }

        synchronized void startRecord() {
            if (mStabilizer != null) {
                mStabilizer.startRecordGyro(System.nanoTime());
            }
        }

        /** The gyro recorded since startRecord, as the file's gyro data, or null. */
        synchronized byte[] stopRecord() {
            return mStabilizer == null ? null : gyroData(mStabilizer.stopRecordGyro().gyroFields);
        }

        /** The last second of gyro, for a photo. */
        synchronized byte[] recent() {
            return mRecent.isEmpty() ? null : gyroData(new ArrayList<>(mRecent));
        }
    }

    /** Gyro samples as a file's gyro data: 56-byte little-endian records of ms, gravity, rotation. */
    private static byte[] gyroData(List<OneGyroField> fields) {
        if (fields.isEmpty()) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.allocate(fields.size() * 56).order(ByteOrder.LITTLE_ENDIAN);
        for (OneGyroField field : fields) {
            buffer.putLong(field.timestampNs / 1_000_000L);
            for (double value : field.accels) buffer.putDouble(value);
            for (double value : field.gyros) buffer.putDouble(value);
        }
        return buffer.array();
    }
}
