/*
 * Trim strategy that adds a begin and end time range passed to the bridge.
 */
package com.melsatra.arveditor.strategy;

public class StrategyTrim extends Strategy {

    public StrategyTrim() {
        super(Type.Trim);
    }

    public void setTimeRange(long begin, long end) {
        mNativeBridge.setTimeRange(begin, end);
    }

}
