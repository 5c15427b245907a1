package com.melsatra.onecamera;

/**
 * A frame buffer as OneLatestIDR holds it. No member of it is used yet.
 */
public class ByteBuf {
}
