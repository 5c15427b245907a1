/*
 * Turns a stream of IMU samples into time-stamped stabilization rotation matrices, and records
 * samples taken relative to a first video frame. Callers post work to a private handler thread:
 * feeding sample batches, toggling matrix computation, swapping the rebase matrix, starting or
 * stopping recording and a text dump. The on* handlers run there in queue order. Each fed sample
 * is cached (newest 400). When computation is on, the sample is also rebased and fed to the gyro
 * stabilizer, optionally combined with a footage motion filter and a half turn about Z, and stored
 * as a 4x4 matrix in a bounded MatrixList. Render-side callers read matrices by timestamp with
 * interpolation, or look up the cached sample at or before a timestamp.
 */
package com.melsatra.onecamera;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.melsatra.algorithm.FootageMotionFilter;
import com.melsatra.algorithm.GyroStabilizer;
import com.melsatra.insta360.arutils.math.Matrix3f;
import com.melsatra.insta360.arutils.utils.MatrixUtil;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.Quaternion;

public class OneStabilizer {

    private static final String TAG = "OneStabilizer";

    private static final int MSG_FEED_GYRO_DATA = 10;
    private static final int MSG_CALCULATE_MATRIX = 8;
    private static final int MSG_UPDATE_GYRO_REBASE_MATRIX = 9;
    private static final int MSG_STOP_DUMP_DATA = 4;
    private static final int MSG_START_DUMP_DATA = 3;
    private static final int MSG_START_RECORD_GYRO = 5;
    private static final int MSG_STOP_RECORD_GYRO = 6;
    private static final long LEADING_DURATION_NS = 200_000_000;
    /**
     * Upper bound on mLatestGryoData; each add past it drops the oldest sample, so the cache keeps
     * the newest 400.
     */
    private static final int MAX_CACHE_ITEMS = 400;

    /**
     * Recent raw samples in arrival order, replayed by onStartRecordGyro and searched by
     * getLatestIDRGyro; guarded by its own monitor, always taken before the MatrixList monitor
     * when both are held.
     */
    private LinkedList<OneGyroField> mLatestGryoData;
    private HandlerThread mHandlerThread;
    private Handler mHandler;

    /**
     * Caller-side flag set by startRecordGyro and cleared by stopRecordGyro; mRecording is its
     * handler-thread counterpart, changed only when the posted message runs.
     */
    private boolean mRecordStarted;
    private boolean mRecording;
    /**
     * System time of the first video frame; samples earlier than it are not recorded.
     */
    private long mFirstFrameNs;
    private boolean bFirstGyroTS;
    private long originLastGyroTsMs;
    /**
     * Collection filled while recording; created by startRecordGyro and handed out and nulled by
     * stopRecordGyro.
     */
    private OneGyroDataCollection mRecordResult;

    private GyroStabilizer mGyroStabilizer;
    /**
     * Rotation matrices by timestamp, capped at 1000 entries; its own monitor guards it.
     */
    private MatrixList mMatrixList;
    /**
     * Built lazily on the first matrix calculation and reused for every later sample.
     */
    private Matrix3f mRotateZ180;
    private FootageMotionFilter mFootageMotionFilter;
    private boolean mDumpDataStarted;
    private PrintStream mPrintStream;
    private FileOutputStream mDumpFos;
    private int mGyroType;
    private boolean mReleased;
    /**
     * Handler-thread switch choosing whether onFeedGyro computes matrices or only caches and dumps
     * samples.
     */
    private boolean mCalculateMatrix;
    private boolean mWithoutYawRotation;
    /**
     * Row-major 3x3 applied to accel and gyro vectors before stabilization and when returning a
     * recording; null means samples are used unchanged.
     */
    private float[] mGyroRebaseMatrix;

    /**
     * 0 skips the footage motion filter; setDirectionalZ(true) sets 1; otherwise it is 2 for gyro
     * type 10 and 0 for any other type.
     */
    private int mSoothType;

    /**
     * The rebase matrix is cloned so later edits to the caller's array have no effect. The handler
     * thread is started here and lives until release.
     */
    public OneStabilizer(Context context, float reBaseMatrixData[], int gyroType) {

        mLatestGryoData = new LinkedList<>();

        if (reBaseMatrixData != null) {
            mGyroRebaseMatrix = reBaseMatrixData.clone();
            Log.i(TAG, "gyro rebase matrix: " + Arrays.toString(reBaseMatrixData));
        }

        mHandlerThread = new HandlerThread("OneStabilizer");
        mHandlerThread.start();
        mMatrixList = new MatrixList(1000);

        // gyro params
        int gyrotype = gyroType;
        this.mGyroType = gyrotype;

        // gyro type 10 is handed to the stabilizer as type 9
        if (mGyroType == 10) {
            gyrotype = 9;
        }
        mGyroStabilizer = new GyroStabilizer(gyrotype, 6);
        mHandler = new StabilizerHandler(mHandlerThread.getLooper(), this);

        mFootageMotionFilter = new FootageMotionFilter(1);
        if (mGyroType == 10) {
            mSoothType = 2;
        } else {
            mSoothType = 0;
        }

    }

    /**
     * Sets the smoothing type that onFeedGyro reads for samples it processes afterwards; false
     * restores the default chosen in the constructor.
     */
    public void setDirectionalZ(boolean withoutYawRotation) {

        if (withoutYawRotation) {
            mSoothType = 1;
        } else {
            if (mGyroType == 10) {
                mSoothType = 2;
            } else {
                mSoothType = 0;
            }
        }

    }

    /**
     * Posts the list by reference; it is read later on the handler thread, so the caller must not
     * change it after this call.
     */
    public void setMsgFeedGyroData(LinkedList<OneGyroField> list) {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_FEED_GYRO_DATA, list));
    }

    /**
     * withoutYawRotation is stored only when enabling, so disabling keeps the last value. The
     * switch itself changes only when the handler runs the message, after any batches posted
     * before it.
     */
    public void calculateMatrix(boolean calculate, boolean withoutYawRotation) {
        if (calculate) {
            mWithoutYawRotation = withoutYawRotation;
        }

        mHandler.sendMessage(mHandler.obtainMessage(MSG_CALCULATE_MATRIX, calculate ? 1 : 0, 0));
    }

    /**
     * Disabling also empties the matrix cache, so getStabilizerMatrix returns false until matrices
     * are computed again.
     */
    private void onCalculateMatrix(boolean calculate) {
        mCalculateMatrix = calculate;
        if (!calculate) {
            Log.i(TAG, "clear cached matrix");
            synchronized (mMatrixList) {
                mMatrixList.clear();
            }
        }
    }

    /**
     * Blocks the caller until the handler thread has stored the new matrix, so samples fed after
     * this returns are rebased with it.
     */
    public void updateGyroRebaseMatrix(float[] rebbaseMatrix) {
        TaskWaiter taskWaiter = new TaskWaiter();
        mHandler.sendMessage(mHandler.obtainMessage(MSG_UPDATE_GYRO_REBASE_MATRIX, new Object[]{rebbaseMatrix, taskWaiter}));
        taskWaiter.await();
    }

    /**
     * Cloning stops the caller from changing the stored matrix later; null turns rebasing off.
     */
    private void onUpdateGyroRebaseMatrix(float rebaseMatrix[]) {
        if (rebaseMatrix != null) {
            mGyroRebaseMatrix = rebaseMatrix.clone();
        } else {
            mGyroRebaseMatrix = null;
        }
    }

    /**
     * Repeated calls return at once. The handler thread is quit and joined before the filter and
     * stabilizer are released, because onFeedGyro uses both on that thread; quit drops messages
     * still queued. After this the handler is null, so the posting methods must not be called.
     */
    public void release() {
        if (mReleased) {
            return;
        }
        if (mRecordStarted) {
            Log.w(TAG, "release record: recording not stopped");
        }
        if (mHandlerThread != null) {
            mHandlerThread.quit();
            try {
                mHandlerThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mHandlerThread = null;
            mHandler = null;
        }
        // Runs on the calling thread, which is possible only because the handler thread has ended;
        // closes any open dump file.
        onStopDumpData();
        if (mFootageMotionFilter != null) {
            mFootageMotionFilter.release();
            mFootageMotionFilter = null;
        }

        if (mGyroStabilizer != null) {
            mGyroStabilizer.release();
            mGyroStabilizer = null;
        }
        mReleased = true;
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    /**
     * Throws when a recording is already running. The fields are set here before the start message
     * is posted, so stopRecordGyro finds mRecordResult once this returns.
     */
    public void startRecordGyro(long firstFrameTimeNs) {
        if (mRecordStarted) {
            throw new RuntimeException("gyro record started already");
        }
        Log.i(TAG, "first frame sys time: " + firstFrameTimeNs);
        mRecordStarted = true;
        mFirstFrameNs = firstFrameTimeNs;
        mRecordResult = new OneGyroDataCollection();
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_RECORD_GYRO));
    }

    private void addValidGyro(OneGyroField field) {
        // Distance from the first frame; a first frame at 1_000_000_000 ns and a sample at
        // 999_000_000 ns give -1_000_000, so that sample is only logged.
        long distance = field.timestampNs - mFirstFrameNs;
        //in case gyro updates so soon before any frame.
        //we only record distance>=0;
        if (distance >= 0) {
            if (!bFirstGyroTS) {
                bFirstGyroTS = true;
                Log.i(TAG, "first gyro timestampNs distance " + distance);
            }
            mRecordResult.gyroFields.add(field);
        } else {
            Log.w(TAG, "gyro data too early ahead of the first frame, won't record currently(" + (field.timestampNs - mFirstFrameNs));
        }
    }

    /**
     * Replays the cached samples so ones that arrived before this message, but not before the
     * first frame, are still recorded; later samples are added by onFeedGyro because mRecording is
     * now set.
     */
    private void onStartRecordGyro() {
        mRecording = true;
        synchronized (mLatestGryoData) {
            for (OneGyroField field : mLatestGryoData) {
                addValidGyro(field);
            }
        }
    }

    /**
     * Returns an empty collection when nothing was started. It waits for the handler so the stop
     * is processed first. The result holds rebased copies; the sample cache keeps its samples.
     */
    public OneGyroDataCollection stopRecordGyro() {
        // With no recording running this returns a fresh empty collection and posts nothing.
        if (!mRecordStarted) {
            Log.w(TAG, "gyro record not start yet");
            return new OneGyroDataCollection();
        }
        mRecordStarted = false;
        bFirstGyroTS = false;
        // The handler processes messages in order, so once the waiter is released every batch
        // posted before this call has been added.
        TaskWaiter taskWaiter = new TaskWaiter();
        mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_RECORD_GYRO, taskWaiter));
        taskWaiter.await();
        OneGyroDataCollection result = mRecordResult;
        mRecordResult = null;
        // Without a rebase matrix the returned entries are the same objects held in the sample
        // cache.
        if (mGyroRebaseMatrix != null) {
            for (int i = 0; i < result.gyroFields.size(); i++) {
                OneGyroField gyroField = new OneGyroField();
                gyroField.timestampNs = result.gyroFields.get(i).timestampNs;
                gyroField.accels = applyMatrix(result.gyroFields.get(i).accels, mGyroRebaseMatrix);
                gyroField.gyros = applyMatrix(result.gyroFields.get(i).gyros, mGyroRebaseMatrix);
                result.gyroFields.set(i, gyroField);
            }
        }
        return result;
    }

    private void onStopRecordGyro() {
        mRecording = false;
    }

    /**
     * Timestamps go to the stabilizer in seconds.
     */
    private void inputGyro(double[] accels, double[] gyros, double timestampSec) {

        mGyroStabilizer.inputGyroData(accels, gyros, timestampSec);
    }

    /**
     * Runs only on the handler thread, holding the cache lock and, when computing, the matrix lock
     * inside it; other methods take these locks in the same order or singly.
     */
    private void onFeedGyro(LinkedList<OneGyroField> list) {
        synchronized (mLatestGryoData) {

            if (mCalculateMatrix) {
                synchronized (mMatrixList) {
                    if (mRotateZ180 == null) {
                        // Quaternion(w=0, x=0, y=0, z=1) is a half turn about Z, whose rotation
                        // matrix is diag(-1, -1, 1).
                        mRotateZ180 = matrix4ToMatrix3f(new Quaternion(0, 0, 0, 1).toRotationMatrix());
                    }
                    for (int i = 0; i < list.size(); i++) {
                        OneGyroField field = list.get(i);
                        // Nanoseconds to seconds; 1_500_000_000 ns becomes 1.5.
                        double timestampSec = field.timestampNs / 1_000_000_000.0;
                        double[] outMatrix = new double[9];

                        // Rebased copies go to the stabilizer; the cached and recorded sample
                        // keeps its raw vectors.
                        if (mGyroRebaseMatrix != null) {
                            double accels[] = applyMatrix(field.accels, mGyroRebaseMatrix);
                            double gyros[] = applyMatrix(field.gyros, mGyroRebaseMatrix);
                            OneStabilizer.this.inputGyro(accels, gyros, timestampSec);
                        } else {
                            OneStabilizer.this.inputGyro(field.accels, field.gyros, timestampSec);
                        }

                        if (mWithoutYawRotation) {
                            mGyroStabilizer.getSmoothedMatrix(outMatrix, -1);
                        } else {
                            mGyroStabilizer.getSmoothedMatrix(outMatrix, -1);
                        }

                        OneMatrixInfo info = new OneMatrixInfo();
                        float[] matrix4x4 = new float[16];
                        // The nine smoothed values are read row-major.
                        Matrix3f tempSouth = matrix3fFrom3x3(outMatrix, false);

                        // For any smoothing type other than 0, the filter's matrix, computed from
                        // the smoothed one, is multiplied on the right.
                        if (mSoothType != 0) {
                            double[] matrixOwn = mFootageMotionFilter.getFootageMotionMatrix(outMatrix,mSoothType);
                            Matrix3f cur = matrix3fFrom3x3(matrixOwn, false);
                            tempSouth = tempSouth.mult(cur);
                        }

                        // The half turn about Z is applied last, on the right of every result.
                        tempSouth = tempSouth.mult(mRotateZ180);

                        matrix3x3To4x4(tempSouth, matrix4x4);

                        info.matrix4x4 = matrix4x4;
                        info.timestampNs = field.timestampNs;
                        // addMatrix refuses a timestamp older than the last stored one; such a
                        // sample is then neither cached nor recorded.
                        if (mMatrixList.addMatrix(info)) {
                            mLatestGryoData.addLast(field);
                            if (mRecording) {
                                addValidGyro(field);
                            }
                            if (mLatestGryoData.size() > MAX_CACHE_ITEMS) {
                                mLatestGryoData.removeFirst();
                            }
                        }
                    }
                }
            } else {
                // Without matrix computation, samples are cached with no ordering check, and only
                // this branch writes dump lines.
                for (int i = 0; i < list.size(); i++) {
                    OneGyroField field = list.get(i);
                    mLatestGryoData.addLast(field);
                    if (mRecording) {
                        addValidGyro(field);
                    }
                    if (mLatestGryoData.size() > MAX_CACHE_ITEMS) {
                        mLatestGryoData.removeFirst();
                    }
                    // Writes one line per sample: the timestamp, then gyro x, y, z, then accel x,
                    // y, z, separated by underscores, using raw unrebased values.
                    if (mDumpDataStarted) {
                        mPrintStream.print(field.timestampNs);
                        mPrintStream.print('_');
                        mPrintStream.print(field.gyros[0]);
                        mPrintStream.print('_');
                        mPrintStream.print(field.gyros[1]);
                        mPrintStream.print('_');
                        mPrintStream.print(field.gyros[2]);
                        mPrintStream.print('_');
                        mPrintStream.print(field.accels[0]);
                        mPrintStream.print('_');
                        mPrintStream.print(field.accels[1]);
                        mPrintStream.print('_');
                        mPrintStream.print(field.accels[2]);
                        mPrintStream.println();
                    }
                }
            }
        }
    }

    /**
     * Multiplies a row-major 3x3 by a 3-vector: with rows (0,-1,0), (1,0,0), (0,0,1) the vector
     * (1,2,3) becomes (-2,1,3). Needs at least 9 and 3 entries.
     */
    private double[] applyMatrix(double[] vector, float[] matrix) {
        double[] out = new double[3];
        for (int i = 0; i < 3; i++) {
            double v = 0.0;
            for (int j = 0; j < 3; j++) {
                v += matrix[i * 3 + j] * vector[j];
            }
            out[i] = v;
        }
        return out;
    }

    // accepts column major input when colMajor is set
    private static Matrix3f matrix3fFrom3x3(double[] values, boolean colMajor) {
        if (colMajor) {
            return Matrix3f.fromColoumMajorDoubleArray(values);
        } else {
            return new Matrix3f((float) values[0], (float) values[1], (float) values[2],
                    (float) values[3], (float) values[4], (float) values[5],
                    (float) values[6], (float) values[7], (float) values[8]);
        }
    }

    /**
     * Float overload with the same layout rule.
     */
    private static Matrix3f matrix3fFrom3x3(float[] values, boolean colMajor) {
        if (colMajor) {
            return Matrix3f.fromColoumMajorFloatArray(values);
        } else {
            return new Matrix3f(values[0], values[1], values[2],
                    values[3], values[4], values[5],
                    values[6], values[7], values[8]);
        }
    }

    /**
     * Takes entries 0-2, 4-6 and 8-10 of the 16-float array, skipping every fourth slot, and
     * passes them on in that order as rows; for the Z half turn the result is diag(-1, -1, 1).
     */
    private static Matrix3f matrix4ToMatrix3f(Matrix4 matrix4x4) {
        float[] mat4x4 = new float[16];
        float[] mat3x3 = new float[9];

        matrix4x4.toFloatArray(mat4x4);

        mat3x3[0] = mat4x4[0];
        mat3x3[1] = mat4x4[1];
        mat3x3[2] = mat4x4[2];
        mat3x3[3] = mat4x4[4];
        mat3x3[4] = mat4x4[5];
        mat3x3[5] = mat4x4[6];
        mat3x3[6] = mat4x4[8];
        mat3x3[7] = mat4x4[9];
        mat3x3[8] = mat4x4[10];
        return matrix3fFrom3x3(mat3x3, false);
    }

    private static void matrix3x3To4x4(double[] values, float[] matrix4x4) {
        MatrixUtil.matrix3x3To4x4(values, matrix4x4);
    }

    /**
     * Reverses the 3x3 extraction: the nine values go to slots 0-2, 4-6 and 8-10, slots 3, 7 and
     * 11-14 become 0 and slot 15 becomes 1, giving a rotation with no translation.
     */
    private static void matrix3x3To4x4(Matrix3f matrix, float[] matrix4x4) {
        float[] values = new float[9];
        matrix.fillFloatArray(values, false);
        matrix4x4[0] = values[0];
        matrix4x4[1] = values[1];
        matrix4x4[2] = values[2];
        matrix4x4[3] = 0;
        matrix4x4[4] = values[3];
        matrix4x4[5] = values[4];
        matrix4x4[6] = values[5];
        matrix4x4[7] = 0;
        matrix4x4[8] = values[6];
        matrix4x4[9] = values[7];
        matrix4x4[10] = values[8];
        matrix4x4[11] = 0;
        matrix4x4[12] = 0;
        matrix4x4[13] = 0;
        matrix4x4[14] = 0;
        matrix4x4[15] = 1;
    }

    /**
     * Copies the matrix for the timestamp into outMatrix, which needs 16 floats. Returns false
     * when the list is empty, or when the timestamp is past the last entry and useLastIfLate is
     * false. Copying keeps callers from holding arrays stored in the list, and because lookups
     * discard older entries, timestamps should be queried in increasing order.
     */
    public boolean getStabilizerMatrix(long timestampNs, float[] outMatrix, boolean useLastIfLate) {
        float matrix4x4[] = null;
        synchronized (mMatrixList) {
            matrix4x4 = mMatrixList.getMatrix(timestampNs, useLastIfLate);
        }
        if (matrix4x4 == null) {
            return false;
        }
        System.arraycopy(matrix4x4, 0, outMatrix, 0, 16);
        return true;
    }

    /**
     * Binary search for the last cached sample whose timestamp is at most idrTimestampNs, assuming
     * ascending timestamps; returns null on an empty cache and the earliest sample if every sample
     * is later. For 10, 20, 30, 40 and a target of 25: mid 2 (30) sets end to 1, then mid 1 (20)
     * sets start to 1, giving 20.
     */
    public synchronized OneGyroField getLatestIDRGyro(long idrTimestampNs) {
        synchronized (mLatestGryoData) {
            if (mLatestGryoData.isEmpty()) {
                return null;
            }
            int startPos = 0;
            int endPos = mLatestGryoData.size() - 1;
            int mid;
            while (startPos != endPos) {
                // Rounding mid up keeps the loop moving when start and end are adjacent, since
                // start = mid then always grows start.
                mid = (startPos + endPos + 1) / 2;
                if (mid >= mLatestGryoData.size()) {
                    Log.e(TAG, "error startPos " + startPos + " endPos " + endPos + " mid " + mid + " size " + mLatestGryoData.size());
                    throw new IndexOutOfBoundsException(" getLatestIDRGyro");
                }
                if (mLatestGryoData.get(mid).timestampNs > idrTimestampNs) {
                    mid--;
                    endPos = mid;
                    continue;
                }
                startPos = mid;
            }
            return mLatestGryoData.get(startPos);
        }
    }

    /**
     * Runs every posted message on the stabilizer's thread in arrival order. The weak reference
     * keeps queued messages from holding the stabilizer alive; once it is collected, messages are
     * ignored.
     */
    private static class StabilizerHandler extends Handler {
        private WeakReference<OneStabilizer> mStabilizer;

        public StabilizerHandler(Looper looper, OneStabilizer stabilizer) {
            super(looper);
            mStabilizer = new WeakReference<>(stabilizer);
        }

        @Override
        public void handleMessage(Message msg) {
            OneStabilizer stabilizer = mStabilizer.get();
            if (stabilizer == null) {
                return;
            }
            switch (msg.what) {
                case MSG_FEED_GYRO_DATA:
                    stabilizer.onFeedGyro((LinkedList<OneGyroField>) msg.obj);
                    break;
                case MSG_START_RECORD_GYRO:
                    stabilizer.onStartRecordGyro();
                    break;
                case MSG_STOP_RECORD_GYRO:
                    stabilizer.onStopRecordGyro();
                    ((TaskWaiter) msg.obj).done();
                    break;
                case MSG_START_DUMP_DATA:
                    stabilizer.onStartDumpData();
                    break;
                case MSG_STOP_DUMP_DATA:
                    stabilizer.onStopDumpData();
                    break;
                case MSG_CALCULATE_MATRIX:
                    stabilizer.onCalculateMatrix(msg.arg1 != 0);
                    break;
                case MSG_UPDATE_GYRO_REBASE_MATRIX:
                    // The rebase array and the waiter travel together in one Object[]; done
                    // follows the update, so updateGyroRebaseMatrix returns only after the new
                    // matrix is in place.
                    Object[] objects = (Object[]) msg.obj;
                    float[] rebaseMatrix = (float[]) objects[0];
                    TaskWaiter taskWaiter = (TaskWaiter) objects[1];
                    stabilizer.onUpdateGyroRebaseMatrix(rebaseMatrix);
                    taskWaiter.done();
                    break;

                default:
                    Log.e(TAG, "unknown message: " + msg.what);
                    break;
            }
        }
    }

    /**
     * Does nothing while a dump is open. The file is opened on the calling thread and an open
     * failure is rethrown unchecked; lines are written only after the handler sets
     * mDumpDataStarted.
     */
    public void startDumpData(String path) {
        if (mDumpDataStarted || mDumpFos != null) {
            return;
        }
        try {
            mDumpFos = new FileOutputStream(path);
            mPrintStream = new PrintStream(mDumpFos);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_DUMP_DATA, 10));
    }

    private void onStartDumpData() {
        Log.i(TAG, "start dump data");
        mDumpDataStarted = true;
    }

    /**
     * Returns early when no dump is open; the file is closed later on the handler thread.
     */
    public void stopDumpData() {
        if (!mDumpDataStarted && mDumpFos == null) {
            return;
        }
        mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_DUMP_DATA));
    }

    /**
     * Returns when no file is open, so a second stop or the call from release does nothing;
     * nulling mDumpFos lets startDumpData open a new file.
     */
    private void onStopDumpData() {
        if (mDumpFos == null) {
            return;
        }
        Log.i(TAG, "stop dump data");
        mDumpDataStarted = false;
        try {
            mPrintStream.close();
            mDumpFos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mDumpFos = null;
    }

    private void onDumpData() {
    }

    /**
     * One stored result: a 16-float matrix and the sample time it belongs to.
     */
    private static class OneMatrixInfo {
        long timestampNs;
        float matrix4x4[];
    }

    /**
     * Matrices kept in ascending timestamp order and capped at the capacity given to the
     * constructor; equal timestamps are allowed.
     */
    private static class MatrixList {

        private ArrayList<OneMatrixInfo> mQueue;
        private int mCapacity;
        private boolean mTrace = false;

        public MatrixList(int maxCount) {
            mCapacity = maxCount;
            mQueue = new ArrayList<>();
        }

        public synchronized void clear() {
            mQueue.clear();
        }

        /**
         * Rejects an entry strictly older than the last one and returns false; when the list is
         * full, the oldest entry is dropped first, so the size never exceeds mCapacity.
         */
        public synchronized boolean addMatrix(OneMatrixInfo info) {
            if (!mQueue.isEmpty() && mQueue.get(mQueue.size() - 1).timestampNs > info.timestampNs) {
                Log.e(TAG, "matrix info error, failed add matrix " + mQueue.get(mQueue.size() - 1).timestampNs + " new add ts " + info.timestampNs);
                return false;
            }
            if (mQueue.size() >= mCapacity) {
                mQueue.remove(0);
            }
            mQueue.add(info);
            return true;
        }

        /**
         * Removes count entries from the front; callers hold the list's monitor.
         */
        private void removeOldGyro(int count) {
            int i = 0;
            while (i++ < count) {
                mQueue.remove(0);
            }
        }

        /**
         * Returns a stored or interpolated matrix, or null when the list is empty or the timestamp
         * is late with useLastIfLate false. Late and between-entry lookups trim older entries.
         */
        public synchronized float[] getMatrix(long timestampNs, boolean useLastIfLate) {
            float[] outMatrix;
            if (mQueue.isEmpty()) {
                Log.w(TAG, "mQueue.isEmpty() ts timestampNs " + timestampNs);
                return null;
            }
            // An early timestamp gets the first matrix rather than null.
            if (timestampNs < mQueue.get(0).timestampNs) {
                Log.e(TAG, "early ts timestampNs " + timestampNs + " mQueue.get(0).timestampNs " + mQueue.get(0).timestampNs + " mQueue.size() " + mQueue.size());
                return mQueue.get(0).matrix4x4;
            } else if (timestampNs > mQueue.get(mQueue.size() - 1).timestampNs) {
                // Past the newest entry, all but that entry are dropped; with 5 entries, 4 are
                // removed.
                removeOldGyro(mQueue.size() - 1);
                if (useLastIfLate) {
                    Log.w(TAG, "late ts " + timestampNs + " mQueue.get(mQueue.size() - 1).timestampNs " + mQueue.get(mQueue.size() - 1).timestampNs + " mQueue.size() " + mQueue.size() + " use last one ");
                    return mQueue.get(mQueue.size() - 1).matrix4x4;
                } else {
                    return null;
                }
            } else if (timestampNs == mQueue.get(0).timestampNs) {
                if (mTrace) {
                    Log.d(TAG, "found gyro 0 and size is " + mQueue.size() + " ts " + timestampNs);
                }
                return mQueue.get(0).matrix4x4;
            } else if (mQueue.get(mQueue.size() - 1).timestampNs == timestampNs) {
                if (mTrace) {
                    Log.d(TAG, "found gyro " + (mQueue.size() - 1) + " and size is " + mQueue.size() + " ts " + timestampNs);
                }

                return mQueue.get(mQueue.size() - 1).matrix4x4;
            } else {
                // Finds the last entry at or before timestampNs, as getLatestIDRGyro does; the
                // target lies strictly between the first and last timestamps here, so a following
                // entry exists.
                int startPos = 0;
                int endPos = mQueue.size() - 1;
                int mid;
                while (startPos != endPos) {
                    mid = (startPos + endPos + 1) / 2;
                    if (mQueue.get(mid).timestampNs > timestampNs) {
                        mid--;
                        endPos = mid;
                        continue;
                    }
                    startPos = mid;
                }

                int index0 = startPos;
                int index1 = startPos + 1;
                if (index1 >= mQueue.size()) {
                    index1 = index0;
                }

                if (mTrace) {
                    Log.d(TAG, "found gyro ([" + index0 + "] " + mQueue.get(index0).timestampNs + "), " + timestampNs + ",([" + index1 + "] + " + mQueue.get(index1).timestampNs + ") and size is " + mQueue.size());
                }
                OneMatrixInfo start = mQueue.get(index0);
                OneMatrixInfo end = mQueue.get(index1);

                // Entries before the lower bracket are dropped; a later query earlier than it
                // falls into the early case above.
                removeOldGyro(index0);

                // Equal timestamps in the bracket would divide by zero, so the first matrix is
                // returned instead.
                long total = end.timestampNs - start.timestampNs;
                if (total == 0) {
                    return start.matrix4x4;
                }
                // Fraction between the bracketing entries; for entries at 1000 and 2000 ns and a
                // query at 1250 ns, pos is 0.25.
                float pos = (float) ((double) (timestampNs - start.timestampNs) / total);
                Quaternion startq = new Quaternion();
                startq.fromMatrix(new Matrix4(start.matrix4x4));
                Quaternion endq = new Quaternion();
                endq.fromMatrix(new Matrix4(end.matrix4x4));
                // slerp leaves the blended rotation in startq, which is then converted.
                startq.slerp(endq, pos);
                // The result is a new array, transposed after conversion, unlike the stored arrays
                // returned by the other cases.
                outMatrix = startq.toRotationMatrix().transpose().getFloatValues();
                return outMatrix;
            }
        }
    }

}
