package com.megvii.landmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Helpers for FaceDetector: reading the model from a raw resource and a stable id for the device.
 */
public class ConUtil {

    /** The bytes of raw resource rawId, or null if it can't be read. */
    public static byte[] getFileContent(Context context, int rawId) {
        try (InputStream in = context.getResources().openRawResource(rawId)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (IOException | Resources.NotFoundException e) {
            return null;
        }
    }

    /** An id made once on this device and kept in the app's preferences, so it stays the same. */
    public static String getUUIDString(Context context) {
        SharedPreferences sp = context.getSharedPreferences("landmark", Context.MODE_PRIVATE);
        String uuid = sp.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            sp.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }
}
