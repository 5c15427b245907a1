/*
 * Callback pair reporting whether a broadcast start succeeded or failed with an error code.
 */
package com.clj.fastble.advertise;

public interface BleBroadcastCallbak {

    void onStartFail(int errorCode);

    void onStartSuccess();
}
