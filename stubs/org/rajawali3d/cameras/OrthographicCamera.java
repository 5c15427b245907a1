// Stand-in for the Rajawali 3D engine fork's OrthographicCamera (org.rajawali3d.cameras). The fork
// can fix the width and height the projection shows.
package org.rajawali3d.cameras;

public class OrthographicCamera extends Camera {
    protected double mZoom = 1;
    protected double mDstWidth;
    protected double mDstHeight;

    public OrthographicCamera() {
    }

    /** Shows width × height world units whatever the viewport's size. */
    public void setDstWidthAndHeight(double width, double height) {
        mDstWidth = width;
        mDstHeight = height;
        updateProjection();
    }

    @Override
    protected void updateProjection() {
        double w = mDstWidth > 0 ? mDstWidth : mLastWidth;
        double h = mDstHeight > 0 ? mDstHeight : mLastHeight;
        if (w > 0 && h > 0) {
            double hw = w / 2 / mZoom;
            double hh = h / 2 / mZoom;
            mProjMatrix.setToOrthographic(-hw, hw, -hh, hh, mNearPlane, mFarPlane);
        }
    }
}
