package com.melsatra.shadows;

import com.melsatra.webrtc.OneRTCImplement;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow that stands in for the native libraries OneRTCImplement loads when its class
 * loads (c++_shared, boringssl.cr, protobuf_lite.cr): the WebRTC engine is the org.webrtc
 * stand-in here, so nothing is loaded.
 */
@Implements(OneRTCImplement.class)
public class ShadowOneRTCImplement {
    @Implementation
    protected static void __staticInitializer__() {
    }
}
