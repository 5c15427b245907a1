/*
 * Receives the possibly null bytes that an asynchronous operation produces when it finishes.
 */
package com.melsatra.extradata;

import android.support.annotation.Nullable;

import okio.ByteString;

public interface AsyncCallback {

    void finish(@Nullable ByteString data);

}
