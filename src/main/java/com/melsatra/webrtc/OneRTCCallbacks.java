/*
 * Callbacks a call raises to its user: room denial, hangup, a missing remote or local side,
 * reconnect attempts, socket and server state, and ICE connection changes.
 */
package com.melsatra.webrtc;

/** What a call (OneRTCImplement) reports to its user. */
public interface OneRTCCallbacks {
    void onRoomDeny(String message);

    void onHangup(String message);

    void onRemoteNull();

    void onLocalNull();

    void onReconnect(int attempt);

    void onSocketError();

    void onServerConnect();

    void onDisconnect(String reason);

    void onICEConnect();

    void onICEDisConnect();

    void onICEFail();
}
