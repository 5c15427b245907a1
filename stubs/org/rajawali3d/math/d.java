// Stand-in for the Rajawali 3D engine fork's ray class (org.rajawali3d.math.d; the fork keeps this
// short name). Real math: unprojects a screen point into a ray and intersects rays with spheres.
package org.rajawali3d.math;

import org.rajawali3d.math.vector.Vector3;

public class d {
    public final Vector3 origin;
    public final Vector3 direction;

    public d(Vector3 origin, Vector3 direction) {
        this.origin = origin;
        this.direction = direction;
        this.direction.normalize();
    }

    /**
     * The ray through a screen point. nx and ny are the point's position across the viewport,
     * 0..1, with y growing downwards; vp is the view-projection matrix. The ray starts on the
     * near plane and points at the far plane.
     */
    public static d a(double nx, double ny, Matrix4 vp) {
        Matrix4 inverse = vp.clone().inverse();
        double ndcX = nx * 2 - 1;
        double ndcY = 1 - ny * 2;
        Vector3 near = new Vector3(ndcX, ndcY, -1).multiply(inverse);
        Vector3 far = new Vector3(ndcX, ndcY, 1).multiply(inverse);
        return new d(near, Vector3.subtractAndCreate(far, near));
    }

    /**
     * Where the ray's line meets the sphere: two points ordered along the ray, so index 1 is the
     * one further ahead. Null when the line misses the sphere.
     */
    public static Vector3[] a(d ray, Vector3 center, float radius) {
        Vector3 oc = Vector3.subtractAndCreate(ray.origin, center);
        double b = oc.dot(ray.direction);
        double c = oc.dot(oc) - (double) radius * radius;
        double disc = b * b - c;
        if (disc < 0) {
            return null;
        }
        double root = Math.sqrt(disc);
        double t0 = -b - root;
        double t1 = -b + root;
        return new Vector3[]{
                Vector3.addAndCreate(ray.origin, ray.direction.clone().multiply(t0)),
                Vector3.addAndCreate(ray.origin, ray.direction.clone().multiply(t1))};
    }
}
