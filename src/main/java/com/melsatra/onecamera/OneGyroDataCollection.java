package com.melsatra.onecamera;

import java.util.ArrayList;
import java.util.List;

/**
 * The gyro samples recorded between OneStabilizer.startRecordGyro and stopRecordGyro.
 */
public class OneGyroDataCollection {
    public List<OneGyroField> gyroFields = new ArrayList<>();
}
