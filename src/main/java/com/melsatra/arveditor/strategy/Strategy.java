/*
 * Wraps one NativeBridge per instance and relays its native events to a single listener. create
 * passes the numeric Type value to the bridge and registers this object as the bridge's callback
 * only if that succeeds. The other public methods forward straight to the bridge. Subclasses use
 * mNativeBridge directly to add setters for their own type.
 */
package com.melsatra.arveditor.strategy;

import com.melsatra.arveditor.filter.TextureFilter;

public class Strategy implements NativeBridge.Callback {

    public enum Type {
        /**
         * create sends getValue, not the ordinal, across the bridge, so these numbers set the int
         * the native side receives.
         */
        Trim(0),
        TrimAndRender(1),
        Export(2),
        Transcode(3),
        Capture(4),
        ;

        private int value;

        Type(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public interface Callback {

        /**
         * callback on error
         * @param code error code
         */
        void onStrategyError(int code);

        /**
         * callback on finished
         */
        void onStrategyEnd();

        /**
         * callback on canceled
         */
        void onStrategyCanceled();

        /**
         * callback on update
         * @param index index reported by native code
         */
        void onStrategyUpdate(int index);

        /**
         * callback on progress
         * @param progress current progress
         */
        void onStrategyProgress(double progress);
    }

    /**
     * Built with the object and never reassigned, so every call on this Strategy reaches the same
     * bridge.
     */
    protected NativeBridge mNativeBridge = new NativeBridge();
    protected Type mType;
    protected Callback mCallback = null;

    public Strategy(Type type) {
        mType = type;
    }

    public Type getType() {
        return mType;
    }

    /**
     * The bridge only gets this object as its callback here, so native events cannot be relayed to
     * a listener before a successful create.
     */
    public boolean create() {
        if (mNativeBridge.create(mType.getValue())) {
            mNativeBridge.addCallback(this);
            return true;
        }
        return false;
    }

    public void release() {
        mNativeBridge.release();
    }

    public boolean execute() {
        return mNativeBridge.execute();
    }

    public void terminate() {
        mNativeBridge.terminate();
    }

    public void setInput(String url) {
        mNativeBridge.setInput(url);
    }

    public void setOutput(String url) {
        mNativeBridge.setOutput(url);
    }

    public void setTextureFilter(TextureFilter textureFilter) {
        mNativeBridge.setTextureFilter(textureFilter);
    }

    public void setOptions(String[] options) {
        mNativeBridge.setOptions(options);
    }

    /**
     * Replaces any earlier listener. Passing null silences the relays below, because each one
     * checks mCallback first.
     */
    public void addCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * Each onNative method forwards its argument unchanged to the matching onStrategy method and
     * drops the event when no listener is set.
     */
    @Override
    public void onNativeError(int code) {
        if (mCallback != null) {
            mCallback.onStrategyError(code);
        }
    }

    @Override
    public void onNativeEnd() {
        if (mCallback != null) {
            mCallback.onStrategyEnd();
        }
    }

    @Override
    public void onNativeCanceled() {
        if (mCallback != null) {
            mCallback.onStrategyCanceled();
        }
    }

    @Override
    public void onNativeUpdate(int index) {
        if (mCallback != null) {
            mCallback.onStrategyUpdate(index);
        }
    }

    @Override
    public void onNativeProgress(double progress) {
        if (mCallback != null) {
            mCallback.onStrategyProgress(progress);
        }
    }

}
