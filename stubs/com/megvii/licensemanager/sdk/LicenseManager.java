package com.megvii.licensemanager.sdk;

import android.content.Context;

/**
 * Stand-in for the face SDK's licence manager, which takes a licence from the maker's licence
 * server. There is no server and no key here, so every request is refused through onFailed.
 */
public class LicenseManager {

    public interface TakeLicenseCallback {
        void onSuccess();

        void onFailed(int code, byte[] message);
    }

    public LicenseManager(Context context) {
    }

    public void setExpirationMillis(long expirationMillis) {
    }

    public void setAuthTimeBufferMillis(long bufferMillis) {
    }

    public void takeLicenseFromNetwork(String uuid, String apiKey, String apiSecret, long[] apiNames,
                                       int durationDays, TakeLicenseCallback callback) {
        callback.onFailed(-1, "licence refused".getBytes());
    }
}
