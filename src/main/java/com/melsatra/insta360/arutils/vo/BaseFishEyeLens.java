/*
 * Stores one lens's calibration: the lens type, offset version, field of view and blend width
 * fixed by the constructor, and the circle centre, radius, mounting angles and source frame size,
 * which setters fill in afterwards and which read zero until then. A subclass supplies the radius
 * polynomial in coefficients, which map evaluates and getMapParams hands out.
 */
package com.melsatra.insta360.arutils.vo;

/**
 * Holds what the offset string gives for one lens, and the lens model a subclass sets: field of
 * view, blend width and the radius polynomial coefficients (highest power first).
 */
public abstract class BaseFishEyeLens implements IFishEyeLens {
    /**
     * A subclass must set this before map or getMapParams is used; map reads it highest power
     * first.
     */
    protected double[] coefficients;

    /**
     * Fixed per instance; within this class only toString reads lensType.
     */
    private final int lensType;
    private final int offsetVersion;
    private final float fieldOfView;
    private final float blendWidth;

    private float centerR;
    private float centerX;
    private float centerY;
    private float yawAngle;
    private float pitchAngle;
    private float rollAngle;
    private int originWidth;
    private int originHeight;

    public BaseFishEyeLens(int lensType, int offsetVersion, float fieldOfView, float blendWidth) {
        this.lensType = lensType;
        this.offsetVersion = offsetVersion;
        this.fieldOfView = fieldOfView;
        this.blendWidth = blendWidth;
    }

    /**
     * Evaluates the polynomial by Horner's rule, one multiply-add per coefficient: for {2, 0, 5}
     * at 3 degrees, r goes 2, 6, 23, that is 2·3²+5. An empty array yields 0.
     */
    @Override
    public double map(double deg) {
        double r = 0;
        for (double c : coefficients) {
            r = r * deg + c;
        }
        return r;
    }

    @Override
    public double[] getMapParams() {
        // Returns the same array that map reads, so writing into it changes later map results.
        return coefficients;
    }

    @Override
    public float getFieldOfView() {
        return fieldOfView;
    }

    @Override
    public float getBlendWidth() {
        return blendWidth;
    }

    @Override
    public int getOffsetVersion() {
        return offsetVersion;
    }

    @Override
    public float getCenterR() {
        return centerR;
    }

    @Override
    public void setCenterR(float centerR) {
        this.centerR = centerR;
    }

    @Override
    public float getCenterX() {
        return centerX;
    }

    @Override
    public void setCenterX(float centerX) {
        this.centerX = centerX;
    }

    @Override
    public float getCenterY() {
        return centerY;
    }

    @Override
    public void setCenterY(float centerY) {
        this.centerY = centerY;
    }

    @Override
    public float getYawAngle() {
        return yawAngle;
    }

    @Override
    public void setYawAngle(float yawAngle) {
        this.yawAngle = yawAngle;
    }

    @Override
    public float getPitchAngle() {
        return pitchAngle;
    }

    @Override
    public void setPitchAngle(float pitchAngle) {
        this.pitchAngle = pitchAngle;
    }

    @Override
    public float getRollAngle() {
        return rollAngle;
    }

    @Override
    public void setRollAngle(float rollAngle) {
        this.rollAngle = rollAngle;
    }

    @Override
    public int getOriginWidth() {
        return originWidth;
    }

    @Override
    public void setOriginWidth(int originWidth) {
        this.originWidth = originWidth;
    }

    @Override
    public int getOriginHeight() {
        return originHeight;
    }

    @Override
    public void setOriginHeight(int originHeight) {
        this.originHeight = originHeight;
    }

    /**
     * Lists type, version, circle, angles and frame size; field of view, blend width and
     * coefficients are left out.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[type:" + lensType + " offsetVersion:" + offsetVersion
                + " r:" + centerR + " x:" + centerX + " y:" + centerY + " yaw:" + yawAngle
                + " pitch:" + pitchAngle + " roll:" + rollAngle + " w:" + originWidth + " h:" + originHeight + "]";
    }
}
