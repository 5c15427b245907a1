/*
 * Converts between screen points and points on a render model. to3DPosition casts a screen point
 * into model space. getScreenRotation composes the model orientation with its first three layers,
 * and toScreenPoint projects a 3D point back through that rotation. A result of -1,-1 marks a
 * point that is behind the view or outside the viewport. rotateWithoutRoll rebuilds a rotation
 * from yaw and pitch with roll set to zero.
 */
package com.melsatra.insta360.sdk.render.util;

import com.melsatra.insta360.sdk.render.renderer.model.RenderModel;
import com.melsatra.insta360.sdk.render.renderer.model.SphericalRenderModel;

import org.rajawali3d.math.Quaternion;
import org.rajawali3d.math.vector.Vector3;

public class MarkUtils {

    // 根据屏幕点，返回对应模型上的3d点
    public static Vector3 to3DPosition(RenderModel renderModel, double screenX, double screenY, int[] viewPort) {
        // The viewport must hold exactly four ints. Element 1 of the returned list is taken as the
        // position, and any other viewport gives null.
        if (viewPort != null && viewPort.length == 4) {
            Vector3 position = (Vector3) renderModel.screenPointTo3D(screenX, screenY, viewPort).get(1);
            return position;
        }
        return null;
    }

    // 两个向量在空间中的转动
    public static Quaternion fromRotationBetween(Vector3 v1, Vector3 v2) {
        // Works on clones so the caller's vectors are not normalized in place.
        v1 = v1.clone();
        v2 = v2.clone();
        v1.normalize();
        v2.normalize();

        Quaternion q = new Quaternion();
        return q.fromRotationBetween(v1, v2);
    }

    /**
     * Needs at least three layers. Each layer orientation is applied with multiplyLeft in order 0,
     * 1, 2, so layer 2 ends up outermost. Non-spherical models give null, which toScreenPoint
     * turns into null.
     */
    public static Quaternion getScreenRotation(RenderModel renderModel) {
        if (renderModel instanceof SphericalRenderModel) {
            Quaternion lastQuaternion = renderModel.getOrientation().clone();
            for (int i = 0; i < 3; i++)
                lastQuaternion.multiplyLeft(renderModel.getLayerAt(i).getOrientation());
            return lastQuaternion;
        } else {
            return null;
        }
    }

    // 将球上一点的3d坐标转换成屏幕坐标
    public static double[] toScreenPoint(RenderModel renderModel, Vector3 position, int[] viewPort, Quaternion rotation) {
        if (rotation == null) {
            return null;
        }
        if (viewPort == null || viewPort.length != 4) {
            return null;
        }
        double[] screenPoint = renderModel.object3DToScreenPoint(position, viewPort, rotation.toRotationMatrix());
        if (screenPoint != null) {
            // 如果这个点在背后 应该返回一个固定的点
            if (screenPoint[2] > 1 || screenPoint[2] < 0) {
                return new double[]{-1, -1};
            }
            // 如果这个点在屏幕外 应该返回一个固定的点
            if (!(screenPoint[0] < 0) && !(screenPoint[0] > viewPort[2] - viewPort[0]) && !(screenPoint[1] < 0) && !(screenPoint[1] > viewPort[3] - viewPort[1])) {
                return new double[]{screenPoint[0], screenPoint[1]};
            } else {
                return new double[]{-1, -1};
            }
        }
        // Null means object3DToScreenPoint itself gave no point, unlike the -1,-1 marker.
        return null;
    }

    /**
     * adjustRange is {minYaw, maxYaw, minPitch, maxPitch} in degrees, and any other length returns
     * the input untouched. When yaw is out of range, the quaternion is multiplied by (0, 0, 0, 1)
     * before yaw and pitch are read again. The result is written by fromEuler into the passed
     * object itself, so the argument does not stay unchanged.
     */
    public static Quaternion rotateWithoutRoll(Quaternion quaternion, double[] adjustRange) {
        if (adjustRange == null || adjustRange.length != 4) {
            return quaternion;
        }
        double minYaw = adjustRange[0];
        double maxYaw = adjustRange[1];
        double minPitch = adjustRange[2];
        double maxPitch = adjustRange[3];
        double yaw = quaternion.getYaw();//横
        double pitch = quaternion.getPitch();//竖
        double roll = quaternion.getRoll();
        if (Math.toDegrees(yaw) < minYaw || Math.toDegrees(yaw) > maxYaw) {
            quaternion.multiply(new Quaternion(0, 0, 0, 1));
            yaw = quaternion.getYaw();
            pitch = quaternion.getPitch();
        }
        if (Math.toDegrees(pitch) < minPitch) {
        } else if (Math.toDegrees(pitch) > maxPitch) {
        }
        return quaternion.fromEuler(Math.toDegrees(yaw), Math.toDegrees(pitch), 0);
    }
}
