package com.melsatra.insta360.sdk.render.controller.gyro;

import android.util.Log;

import com.melsatra.extradata.Gyro;
import com.melsatra.insta360.sdk.render.util.QuaternionUtils;

import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

import okio.ByteString;

/**
 * Levels a photo from the gravity its camera read when shooting: the gyro bytes hold the
 * acceleration as text numbers (x, y, z). AIR cameras read it in the phone's axes, the others in
 * the camera's. Without three readable numbers getGyroQuaternion returns no rotation.
 */
public class CImageGyroController extends BaseImageGyroController {

    private Quaternion gyroQuaternion = new Quaternion();

    public CImageGyroController(ByteString gyro, Gyro.GyroType gyroType) {
        String[] values = gyro == null ? new String[0] : gyro.utf8().trim().split("[\\s,;]+");
        if (values.length < 3) {
            Log.i("CImageGyroController", "no gyro data");
            return;
        }
        try {
            gyroQuaternion = gyroType == Gyro.GyroType.AIR
                    ? QuaternionUtils.accelerationToQuaternion(Vector3.Y.clone(), new Quaternion(), values, 1f)
                    : QuaternionUtils.accelerationToQuaternionC(Vector3.Y.clone(), new Quaternion(), values, 1f);
        } catch (NumberFormatException e) {
            Log.e("CImageGyroController", "unreadable gyro data: " + e.getMessage());
        }
    }

    @Override
    public Quaternion getGyroQuaternion() {
        return gyroQuaternion;
    }
}
