// Stand-in for the native batch composer's gyro type of a stream (VR180 3D, or VR360 turned 90 degrees).
package com.melsatra.arcompose;

public enum GyroType {
    EVO3D_3D,
    EVO3D_Z90
}
