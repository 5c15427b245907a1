package com.megvii.facepp.sdk;

import android.content.Context;
import android.graphics.Rect;

/**
 * Stand-in for the face detection SDK's native engine (Facepp, with its FaceppConfig and Face).
 * The engine is proprietary and native, so this is plain: it holds its config and finds no faces.
 */
public class Facepp {

    public static class FaceppConfig {
        public int interval;
        public int minFaceSize;
        public int detectionMode;
    }

    public static class Face {
        public Rect rect;
    }

    private FaceppConfig config = new FaceppConfig();

    public String init(Context context, byte[] model) {
        return null;
    }

    public FaceppConfig getFaceppConfig() {
        return config;
    }

    public void setFaceppConfig(FaceppConfig config) {
        this.config = config;
    }

    public Face[] detect(byte[] imageData, int width, int height, int imageMode) {
        return new Face[0];
    }

    public void getAttribute(Face face) {
    }

    public static long getApiExpirationMillis(Context context, byte[] model) {
        return 0L;
    }

    public static long getApiName() {
        return 0L;
    }
}
