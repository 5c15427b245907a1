/*
 * Plain data holder pairing a gyro sample with two frame buffers and a timestamp.
 */
package com.melsatra.onecamera;

public class OneLatestIDR {
    public OneGyroField mOneGyroField;
    public ByteBuf mIDRFrame;
    public ByteBuf mSecIDRFrame;
    public long mTimestamp;
}
