/*
 * Capture strategy that adds a timestamp setter forwarded to the native bridge.
 */
package com.melsatra.arveditor.strategy;

public class StrategyCapture extends Strategy {

    public StrategyCapture() {
        super(Type.Capture);
    }

    public void setTimestamp(long timestamp) {
        mNativeBridge.setTimestamp(timestamp);
    }

}
