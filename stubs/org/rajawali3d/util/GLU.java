// Stand-in for the Rajawali 3D engine's GLU utility (org.rajawali3d.util). Real math.
package org.rajawali3d.util;

public class GLU {

    /**
     * Maps an object point to window coordinates: win = viewport(project * model * obj).
     * Matrices are column-major. Returns 1, or 0 when the point has w = 0.
     */
    public static int gluProject(double objX, double objY, double objZ, double[] model, int modelOffset,
                                 double[] project, int projectOffset, int[] view, int viewOffset,
                                 double[] win, int winOffset) {
        double[] in = {objX, objY, objZ, 1};
        double[] eye = transform(model, modelOffset, in);
        double[] clip = transform(project, projectOffset, eye);
        if (clip[3] == 0) {
            return 0;
        }
        double nx = clip[0] / clip[3];
        double ny = clip[1] / clip[3];
        double nz = clip[2] / clip[3];
        win[winOffset] = view[viewOffset] + view[viewOffset + 2] * (nx + 1) / 2;
        win[winOffset + 1] = view[viewOffset + 1] + view[viewOffset + 3] * (ny + 1) / 2;
        win[winOffset + 2] = (nz + 1) / 2;
        return 1;
    }

    private static double[] transform(double[] m, int offset, double[] v) {
        double[] r = new double[4];
        for (int row = 0; row < 4; row++) {
            r[row] = m[offset + row] * v[0] + m[offset + 4 + row] * v[1]
                    + m[offset + 8 + row] * v[2] + m[offset + 12 + row] * v[3];
        }
        return r;
    }
}
