package com.melsatra.insta360.sdk.render.ext3d.geometry;

import com.melsatra.insta360.arutils.vo.FishEyeMode;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.primitives.Plane;

/**
 * One tile of the looping planar stitch: a 2:1 plane (2 x height wide, height tall) whose texture
 * coordinates run 0..1 across it. The stitch itself is done per pixel by its fragment shader,
 * from the model's pre and post matrices; the tile keeps the ones the model hands it.
 */
public class StitchLoopGeometry extends Plane {
    private FishEyeMode fishEyeMode;
    private Matrix4 preMatrix;
    private Matrix4 postMatrix;

    public StitchLoopGeometry(FishEyeMode fishEyeMode, float height, int gridCols, int gridRows, Matrix4 preMatrix,
                              Matrix4 postMatrix) {
        super(2 * height, height, gridCols, gridRows);
        this.fishEyeMode = fishEyeMode;
        this.preMatrix = preMatrix;
        this.postMatrix = postMatrix;
    }

    public float getWidth() {
        return mWidth;
    }

    public float getHeight() {
        return mHeight;
    }

    public void setPreMatrix(Matrix4 preMatrix) {
        this.preMatrix = preMatrix;
    }

    public void setPostMatrix(Matrix4 postMatrix) {
        this.postMatrix = postMatrix;
    }

    public void setFishEyeMode(FishEyeMode fishEyeMode) {
        if (fishEyeMode != null) {
            this.fishEyeMode = fishEyeMode;
        }
    }
}
