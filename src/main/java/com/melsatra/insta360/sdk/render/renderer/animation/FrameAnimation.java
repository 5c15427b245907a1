/*
 * Each key frame is a value snapshot of the view at time t, held in final fields with getters
 * only. A frame turns the view one of two ways: by two axis angles, with the orientation and layer
 * quaternions left null, or by an orientation (optionally with two layer orientations), with both
 * angles stored as 0. Every public constructor forwards to the private one, which only stores its
 * arguments.
 */
package com.melsatra.insta360.sdk.render.renderer.animation;

import org.rajawali3d.math.Quaternion;

/**
 * Key frames of a view animation.
 */
public class FrameAnimation {

    /**
     * One key frame at time t: field of view, camera distance, and the view turned either by two
     * axis angles or by an orientation (with, optionally, the orientations of the model's first
     * two layers).
     */
    public static class AnimationState {
        private final double fov;
        private final double zDistance;
        private final double xAxisAngle;
        private final double yAxisAngle;
        private final Quaternion orientation;
        private final Quaternion layer0Quaternion;
        private final Quaternion layer1Quaternion;
        private final double time;

        /**
         * Angle form: getOrientation and both layer getters return null for a frame built here.
         */
        public AnimationState(double fov, double zDistance, double xAxisAngle, double yAxisAngle, double time) {
            this(fov, zDistance, xAxisAngle, yAxisAngle, null, null, null, time);
        }

        /**
         * Orientation form: the axis angles read back as 0 and both layer quaternions as null.
         */
        public AnimationState(double fov, double zDistance, Quaternion orientation, double time) {
            this(fov, zDistance, 0, 0, orientation, null, null, time);
        }

        /**
         * Either layer quaternion may be null; it is stored as given.
         */
        public AnimationState(double fov, double zDistance, Quaternion orientation, Quaternion layer0Quaternion,
                              Quaternion layer1Quaternion, double time) {
            this(fov, zDistance, 0, 0, orientation, layer0Quaternion, layer1Quaternion, time);
        }

        /**
         * Quaternions are kept by reference, so changing a passed Quaternion afterwards also
         * changes this frame.
         */
        private AnimationState(double fov, double zDistance, double xAxisAngle, double yAxisAngle, Quaternion orientation,
                               Quaternion layer0Quaternion, Quaternion layer1Quaternion, double time) {
            this.fov = fov;
            this.zDistance = zDistance;
            this.xAxisAngle = xAxisAngle;
            this.yAxisAngle = yAxisAngle;
            this.orientation = orientation;
            this.layer0Quaternion = layer0Quaternion;
            this.layer1Quaternion = layer1Quaternion;
            this.time = time;
        }

        public double getFov() {
            return fov;
        }

        public double getZDistance() {
            return zDistance;
        }

        public double getXAxisAngle() {
            return xAxisAngle;
        }

        public double getYAxisAngle() {
            return yAxisAngle;
        }

        public Quaternion getOrientation() {
            return orientation;
        }

        public Quaternion getLayer0Quaternion() {
            return layer0Quaternion;
        }

        public Quaternion getLayer1Quaternion() {
            return layer1Quaternion;
        }

        public double getTime() {
            return time;
        }
    }
}
