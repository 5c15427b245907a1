package com.melsatra.insta360.playstate;

/**
 * A view of the panorama: field of view (degrees), camera distance, and the view direction as
 * yaw, pitch and roll in radians.
 */
public class StatePoint {
    protected double fov;
    protected double distance;
    protected double yaw;
    protected double pitch;
    protected double roll;

    public StatePoint(double fov, double distance, double yaw, double pitch, double roll) {
        this.fov = fov;
        this.distance = distance;
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
    }

    public double getFov() {
        return fov;
    }

    public double getDistance() {
        return distance;
    }

    public double getYaw() {
        return yaw;
    }

    public double getPitch() {
        return pitch;
    }

    public double getRoll() {
        return roll;
    }
}
