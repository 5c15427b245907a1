/*
 * Wraps a single Strategy. createStrategy() builds the Strategy for a type, calls its create() and
 * registers this object as its callback. After that, start(), stop() and releaseStrategy() forward
 * to execute(), terminate() and release(). Strategy events come back through the Strategy.Callback
 * methods and are passed to the one Callback set by addCallback(), if there is one. Creating a
 * Strategy replaces the held reference without releasing the earlier one, so releaseStrategy()
 * should come first.
 */
package com.melsatra.arveditor;

import android.util.Log;

import com.melsatra.arveditor.strategy.Strategy;
import com.melsatra.arveditor.strategy.StrategyCapture;
import com.melsatra.arveditor.strategy.StrategyExport;
import com.melsatra.arveditor.strategy.StrategyTranscode;
import com.melsatra.arveditor.strategy.StrategyTrim;
import com.melsatra.arveditor.strategy.StrategyTrimAndRender;

public class INSEditor implements Strategy.Callback {

    /**
     * 编辑过程回调接口
     */
    public interface Callback {

        /**
         * 编辑过程中产生错误的回调
         * @param errorCode 错误码
         */
        void onEditorError(int errorCode);

        /**
         * 编辑过程执行结束回调
         */
        void onEditorEnd();

        /**
         * 编辑执行过程取消的回调
         */
        void onEditorCanceled();

        /**
         * 编辑过程信息状态更新的回调
         * @param message 状态信息
         */
        void onEditorUpdate(int message);

        /**
         * 编辑过程进度的回调
         * @param progress 进度
         */
        void onEditorProgress(double progress);

    }

    static {
        // The native libraries are loaded once, when the class is initialised; a missing library
        // makes System.loadLibrary throw UnsatisfiedLinkError.
        System.loadLibrary("c++_shared");
        System.loadLibrary("event");
        System.loadLibrary("yuv");
        System.loadLibrary("apeg");
        System.loadLibrary("opencv_java3");
        System.loadLibrary("arffmpeg");
        System.loadLibrary("arveditor");
    }

    public INSEditor() {
        mStrategy = null;
        mCallback = null;
    }

    /**
     * 创建编辑过程执行Strategy
     * @param type {@link Strategy.Type}
     * @return 创建并初始化成功后的Strategy
     */
    public Strategy createStrategy(Strategy.Type type) {

        // A null type throws NullPointerException at the switch; the default branch only catches
        // enum constants that have no case.
        switch (type) {
            case Trim:
            {
                mStrategy = new StrategyTrim();
                break;
            }
            case TrimAndRender:
            {
                mStrategy = new StrategyTrimAndRender();
                break;
            }
            case Export:
            {
                mStrategy = new StrategyExport();
                break;
            }
            case Transcode:
            {
                mStrategy = new StrategyTranscode();
                break;
            }
            case Capture:
            {
                mStrategy = new StrategyCapture();
                break;
            }
            default:
                Log.e(TAG, "Strategy type not supported yet.");
                return null;
        }
        // The callback is registered only if create() succeeds; on failure null is returned, but
        // mStrategy still refers to the new object, so releaseStrategy() can still release it.
        if (mStrategy.create()) {
            mStrategy.addCallback(this);
            return mStrategy;
        }

        Log.e(TAG, "Strategy init failed.");
        return null;
    }

    /**
     * 释放工作时建创建的Strategy对象
     */
    public void releaseStrategy() {

        if (null == mStrategy) {
            Log.e(TAG, "Strategy is not set!");
            return;
        }

        mStrategy.release();
        mStrategy = null;
    }

    /**
     * 开始编辑任务
     * @return true: 成功开始执行编辑任务
     *         false: 未能开始执行编辑任务
     */
    public boolean start() {

        if (null == mStrategy) {
            Log.e(TAG, "Strategy is not set!");
            return false;
        }
        // Returns the result of execute(); also returns false when no Strategy is held.
        return mStrategy.execute();
    }

    /**
     * 停止编辑执行任务
     */
    public void stop() {

        if (null == mStrategy) {
            Log.e(TAG, "Strategy is not set!");
            return;
        }
        mStrategy.terminate();
    }

    /**
     * 接收编辑过程回调的对象做添加
     * @param callback 执行编辑过程的回调对象
     */
    public void addCallback(Callback callback) {
        // A null callback is ignored, so the current callback cannot be cleared this way; a
        // non-null one replaces it.
        if (callback != null) {
            mCallback = callback;
        }
    }

    /**
     * Each Strategy event is forwarded only when a callback is set and is dropped otherwise.
     */
    @Override
    public void onStrategyError(int errorCode) {
        if (null != mCallback) {
            mCallback.onEditorError(errorCode);
        }
    }

    @Override
    public void onStrategyEnd() {
        if (null != mCallback) {
            mCallback.onEditorEnd();
        }
    }

    @Override
    public void onStrategyCanceled() {
        if (null != mCallback) {
            mCallback.onEditorCanceled();
        }
    }

    @Override
    public void onStrategyUpdate(int message) {
        if (null != mCallback) {
            mCallback.onEditorUpdate(message);
        }
    }

    @Override
    public void onStrategyProgress(double progress) {
        if (null != mCallback) {
            mCallback.onEditorProgress(progress);
        }
    }

    private final String TAG = "INSEditor";

    private Strategy mStrategy;
    private Callback mCallback;

}
