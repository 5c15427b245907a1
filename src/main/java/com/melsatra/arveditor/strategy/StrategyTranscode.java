/*
 * Selects the Transcode type for Strategy and adds no members of its own.
 */
package com.melsatra.arveditor.strategy;

public class StrategyTranscode extends Strategy {

    public StrategyTranscode() {
        super(Type.Transcode);
    }

}
