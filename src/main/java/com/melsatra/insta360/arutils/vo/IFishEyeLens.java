package com.melsatra.insta360.arutils.vo;

/**
 * One fisheye lens: its circle in the frame (centre and radius), its mounting angles, the frame
 * size the offset was measured on, and its lens model (field of view, blend width and the radius
 * polynomial).
 */
public interface IFishEyeLens {
    float getCenterR();

    float getCenterX();

    float getCenterY();

    float getYawAngle();

    float getPitchAngle();

    float getRollAngle();

    int getOriginWidth();

    int getOriginHeight();

    void setCenterR(float centerR);

    void setCenterX(float centerX);

    void setCenterY(float centerY);

    void setYawAngle(float yawAngle);

    void setPitchAngle(float pitchAngle);

    void setRollAngle(float rollAngle);

    void setOriginWidth(int originWidth);

    void setOriginHeight(int originHeight);

    /** Field of view of the lens in degrees. */
    float getFieldOfView();

    /** Width in degrees of the band where two lenses are blended. */
    float getBlendWidth();

    int getOffsetVersion();

    /** Image radius of a ray at the given angle from the optical axis, in degrees. */
    double map(double deg);

    /** The radius polynomial's coefficients, highest power first. */
    double[] getMapParams();
}
