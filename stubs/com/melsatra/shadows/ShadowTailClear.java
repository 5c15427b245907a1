// Stand-in for the native tail-clearing library (libarblender and its companions) behind
// com.melsatra.algorithm.TailClear: a Robolectric shadow of its native methods.
package com.melsatra.shadows;

import com.melsatra.algorithm.TailClear;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;

/**
 * Has no model of the stick to clear, so frames pass through unchanged.
 */
@Implements(TailClear.class)
public class ShadowTailClear {
    @Implementation
    protected void nativeProcessNV12(ByteBuffer yBuffer, ByteBuffer uvBuffer, int rotation, int index) {
    }

    @Implementation
    protected void nativeProcessNV12Type(ByteBuffer yBuffer, ByteBuffer uvBuffer, int rotation, int index) {
    }

    @Implementation
    protected void nativeProcessI420(ByteBuffer yBuffer, ByteBuffer uBuffer, ByteBuffer vBuffer, int rotation, int index) {
    }

    @Implementation
    protected void nativeProcessRGBA(ByteBuffer rgbaBuffer, int rotation, int index) {
    }
}
