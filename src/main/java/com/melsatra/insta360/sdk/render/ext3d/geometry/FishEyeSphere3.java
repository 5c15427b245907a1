/*
 * Builds a latitude-longitude sphere mesh and textures it from a two-lens fisheye image, storing
 * for every vertex a UV into each lens image and a pair of blend weights. The constructor stores
 * its settings and calls buildSphere, which generates positions, normals and triangle indices,
 * runs createUVs and hands everything to the base-class buffers. createUVs either projects each
 * vertex through a lens model in fillUVs or asks the SeamlessWorker for coordinates. Setters only
 * store new state; coordinates change when updateUVs rebuilds them. pickPoints, projectToScreen
 * and uvToVector convert between screen positions, sphere points and image coordinates.
 */
package com.melsatra.insta360.sdk.render.ext3d.geometry;

import android.opengl.GLES20;
import android.util.Log;

import com.melsatra.insta360.arutils.vo.FishEyeMode;
import com.melsatra.insta360.arutils.vo.IFishEyeLens;
import com.melsatra.insta360.sdk.render.util.GammaUtil;
import com.melsatra.insta360.sdk.render.util.SeamlessWorker;

import java.util.Stack;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;

public class FishEyeSphere3 extends FishEyeGeometryBase {

    private final float PI = (float) Math.PI;
    private float radius;
    private boolean hasVertexColors;
    private boolean generateUVs;
    private SeamlessWorker seamlessWorker;
    private FishEyeMode fishEyeMode;
    /**
     * Applied to each unit-sphere point in both UV paths, before extraRotation; setPreRotation
     * only replaces the reference.
     */
    private Matrix4 rotation;
    private Matrix4 extraRotation;
    private boolean mirrorRight;

    public void setPreRotation(Matrix4 rotation) {
        this.rotation = rotation;
    }

    public void setPostRotation(Matrix4 extraRotation) {
        this.extraRotation = extraRotation;
    }

    /**
     * Shorter form that always generates UVs and uses no vertex colors.
     */
    public FishEyeSphere3(float radius, int widthSegments, int heightSegments, String uniqueName, boolean transparent, FishEyeMode fishEyeMode, Matrix4 rotation, Matrix4 extraRotation, SeamlessWorker worker, boolean mirrorRight) {
        this(radius, widthSegments, heightSegments, uniqueName, transparent, true, false, fishEyeMode, rotation, extraRotation, worker, mirrorRight);
    }

    public FishEyeSphere3(float radius,
                          int widthSegments,
                          int heightSegments,
                          String uniqueName,
                          boolean transparent,
                          boolean generateUVs,
                          boolean hasVertexColors,
                          FishEyeMode fishEyeMode,
                          Matrix4 rotation,
                          Matrix4 extraRotation,
                          SeamlessWorker worker,
                          boolean mirrorRight) {
        super(widthSegments, heightSegments, uniqueName, transparent);
        this.seamlessWorker = worker;
        this.fishEyeMode = fishEyeMode;
        this.rotation = rotation;
        this.extraRotation = extraRotation;
        this.radius = radius;
        this.generateUVs = generateUVs;
        this.hasVertexColors = hasVertexColors;
        // In DEBUG builds the arguments are overridden: the mesh is drawn as a white, opaque line
        // strip with vertex colors and no UVs.
        if (DEBUG) {
            mDrawingMode = GLES20.GL_LINE_STRIP;
            this.generateUVs = false;
            this.hasVertexColors = true;
            setTransparent(false);
            setColor(0xffffff);
        }
        // Must be set before buildSphere, since createUVs reads it for the second lens.
        this.mirrorRight = mirrorRight;
        buildSphere();
    }

    /**
     * A null mode is ignored and the previous one kept.
     */
    public void setFishEyeMode(FishEyeMode fishEyeMode) {
        if (fishEyeMode != null) {
            this.fishEyeMode = fishEyeMode;
        }
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    private void buildSphere() {
        int i, j;

        // Each ring repeats its first vertex at i = widthSegments (cos 0 = cos 2π), so a ring has
        // widthSegments+1 vertices and the texture seam gets its own copies.
        int numVertices = (widthSegments + 1) * (heightSegments + 1);
        // Pole rows give one triangle per segment and inner rows two: with widthSegments 4 and
        // heightSegments 3, rows 1 and 3 give 4 triangles each and row 2 gives 8, so 16 triangles
        // and 48 indices, matching 4*2*2*3.
        int numIndices = (widthSegments * 2 * (heightSegments - 1) * 3);

        float[] vertices = new float[numVertices * 3];
        float[] normals = new float[numVertices * 3];
        float[] colors = null;
        int[] indices = new int[numIndices];

        int vertOffset = 0, indexOffset = 0;
        float oneOverRadius = 1.0f / radius;

        // Generate vertices, normals and indices
        for (j = 0; j <= heightSegments; j++) {
            float va = PI * j / heightSegments;
            // The stored height is -y = radius*cos(va), so ring 0 sits at the top pole and the
            // last ring at the bottom; y1 is the ring's own radius.
            float y = -radius * (float) Math.cos(va);
            float y1 = radius * (float) Math.sin(va);
            for (i = 0; i <= widthSegments; i++) {
                float ub = 2 * PI * i / widthSegments;
                float x = y1 * (float) Math.cos(ub);
                float z = y1 * (float) Math.sin(ub);

                normals[vertOffset] = x * oneOverRadius;
                vertices[vertOffset++] = x;
                normals[vertOffset] = -y * oneOverRadius;
                vertices[vertOffset++] = -y;
                normals[vertOffset] = z * oneOverRadius;
                vertices[vertOffset++] = z;

                // Each quad joins vertices i and i-1 of this ring (a, b) with the same two on the
                // ring above (d, c).
                if (i > 0 && j > 0) {
                    int a = (widthSegments + 1) * j + i;
                    int b = (widthSegments + 1) * j + i - 1;
                    int c = (widthSegments + 1) * (j - 1) + i - 1;
                    int d = (widthSegments + 1) * (j - 1) + i;

                    // On the last ring a and b both lie on the bottom pole, so only a, c, d is a
                    // real triangle; on ring 1, c and d share the top pole, leaving a, b, c.
                    if (j == heightSegments) {
                        indices[indexOffset++] = a;
                        indices[indexOffset++] = c;
                        indices[indexOffset++] = d;
                    } else if (j == 1) {
                        indices[indexOffset++] = a;
                        indices[indexOffset++] = b;
                        indices[indexOffset++] = c;
                    } else {
                        indices[indexOffset++] = a;
                        indices[indexOffset++] = b;
                        indices[indexOffset++] = c;
                        indices[indexOffset++] = a;
                        indices[indexOffset++] = c;
                        indices[indexOffset++] = d;
                    }
                }
            }
        }

        if (this.generateUVs) {
            createUVs();
        }

        if (hasVertexColors) {
            // Four floats per vertex, all 1: opaque white RGBA.
            colors = new float[numVertices * 4];
            for (int c = 0, cnt = colors.length; c < cnt; c += 4) {
                colors[c] = 1;
                colors[c + 1] = 1;
                colors[c + 2] = 1;
                colors[c + 3] = 1;
            }
        }

        setData(vertices, normals, leftUVs, rightUVs, colors, indices, true);
        createBuffers();
    }


    @Override
    protected void updateUVs() {
        createUVs();
        updateBuffers();
    }

    private void createUVs() {
        Log.i("xym", "createUVs begin");
        if (!seamlessWorker.canUseSeamless()) {
            Log.i("xym", "use normal method createUVs");
            // Lens 1 fills leftUVs with no extra turn and is the only pass here that writes
            // alphas; lens 0 fills rightUVs with the sphere turned 180° about Z, mirrored further
            // when mirrorRight is set.
            IFishEyeLens leftLens = fishEyeMode.getLens(1);
            // This local matrix shadows the rotation field; it is the per-lens turn, not the
            // pre-rotation.
            Matrix4 rotation = new Matrix4();
            fillUVs(rotation, leftLens, leftUVs, true, false);
            IFishEyeLens rightLens = fishEyeMode.getLens(0);
            rotation.rotate(Vector3.Axis.Z, 180);
            fillUVs(rotation, rightLens, rightUVs, false, mirrorRight);
        } else {
            Log.i("xym", "use seamless method createUVs");
            long start = System.currentTimeMillis();
            createSeamlessUVs();
            Log.i("SeamlessWorker", " create uv:" + (System.currentTimeMillis() - start) + " MS");
        }
    }

    private void createSeamlessUVs() {

        int uvOffset = 0;
        int alphaOffset = 0;
        float alpha;
        for (int j = 0; j <= heightSegments; j++) {
            // Walks the vertices in the same order as buildSphere so offsets line up: two UV
            // floats and two alpha floats per vertex.
            double va = (double) j / heightSegments * PI;
            double y = Math.cos(va);
            double y1 = Math.sin(va);

            for (int i = 0; i <= widthSegments; i++) {

                double ub = (double) i / widthSegments * (2 * PI);

                double x = y1 * Math.cos(ub);
                double z = y1 * Math.sin(ub);
                // Components are passed as (x, z, y), so the pole axis becomes z and theta below
                // is measured from it.
                Vector3 point = new Vector3(x, z, y);
                rotation.rotateVector(point);
                extraRotation.rotateVector(point);

                double theta = Math.atan2(Math.sqrt(point.x * point.x + point.y * point.y), point.z);

                // Adding 2π and taking the remainder moves atan2's negative results into [0, 2π)
                // before u is flipped: phi = -π/2 becomes 3π/2, u = 0.75, then 0.25.
                double phi = Math.atan2(point.y, point.x);
                phi += 2 * PI;
                phi %= 2 * PI;
                float u = (float) phi / (2 * PI);
                u = 1 - u;
                theta += PI;
                theta %= PI;

                // v runs from 0 at the +z pole to 1 at the -z pole, so (u, v) is an
                // equirectangular position for the worker's maps.
                float v = (float) theta / PI;

                float[] texCoords1 = seamlessWorker.leftMap(u, v);
                leftUVs[uvOffset] = texCoords1[0];
                leftUVs[uvOffset + 1] = texCoords1[1];

                // 右镜头uv
                texCoords1 = seamlessWorker.rightMap(u, v);
                rightUVs[uvOffset] = texCoords1[0];
                rightUVs[uvOffset + 1] = texCoords1[1];
                // Only the left alpha map is read; the right weight is its complement, so each
                // pair sums to 1.
                alpha = seamlessWorker.leftAlphaMap(u, v)[0];
                if (!hasPositions) {
                    alpha = GammaUtil.toGamma(alpha);
                }
                alphas[alphaOffset] = alpha;
                alphas[alphaOffset + 1] = 1 - alpha;

                // 每次循环，填充两份uv坐标
                uvOffset += 2;
                alphaOffset += 2;

            }
        }
    }

    /**
     * True only when lens 0 reports offset version 5 and the seamless path is unavailable, so
     * fillUVs is the path in use.
     */
    public boolean usesLegacyUVs() {
        return fishEyeMode.getLens(0).getOffsetVersion() == 5 && !seamlessWorker.canUseSeamless();
    }

    public boolean isVersion5Offset() {
        return fishEyeMode.getLens(0).getOffsetVersion() == 5;
    }

    private void fillUVs(Matrix4 transform, IFishEyeLens lens, float[] uvs, boolean antiLight, boolean mirror) {

        // Turns the lens's optical axis onto +z so theta below is the angle from it: -90° about Y,
        // then negated pitch, yaw and roll in degrees.
        Matrix4 markRotation = new Matrix4();
        markRotation.rotate(Vector3.Y, -90);
        markRotation.rotate(Vector3.Y, -lens.getPitchAngle());
        markRotation.rotate(Vector3.Z, -lens.getYawAngle());
        markRotation.rotate(Vector3.X, -lens.getRollAngle());
        float alpha;
        Matrix4 turnMatrix = new Matrix4();

        if (mirror) {
            turnMatrix.rotate(Vector3.Axis.Z, -180);

        }

        int vertOffset = 0;
        int alphaOffset = 0;
        for (int j = 0; j <= heightSegments; j++) {
            double va = (double) j / heightSegments * PI;
            double y = Math.cos(va);
            double y1 = Math.sin(va);

            for (int i = 0; i <= widthSegments; i++) {

                double ub = (double) i / widthSegments * (2 * PI);

                double x = y1 * Math.cos(ub);
                double z = y1 * Math.sin(ub);
                Vector3 point = new Vector3(x, z, y);
                // Mirror turn, pre-rotation and post-rotation give the vertex direction stored in
                // positions, before the lens-specific turns below; the second fillUVs call
                // overwrites what the first stored.
                turnMatrix.rotateVector(point);
                rotation.rotateVector(point);
                extraRotation.rotateVector(point);

                if (hasPositions) {
                    // vertOffset advances by two UV floats per vertex, so vertex k has vertOffset
                    // 2k and its position starts at 3k.
                    int positionIndex = vertOffset / 2 * 3;
                    positions[positionIndex] = (float) point.x;
                    positions[positionIndex + 1] = (float) point.y;
                    positions[positionIndex + 2] = (float) point.z;
                }

                transform.rotateVector(point);
                markRotation.rotateVector(point);

                double theta = Math.atan2(Math.sqrt(point.x * point.x + point.y * point.y), point.z);
                // Caps theta so points far behind the lens map no further out than this angle;
                // with blendWidth 10 the cap is 10 + 190/2 = 105°.
                theta = Math.min(theta, Math.toRadians(10 + (lens.getBlendWidth() + 180) / 2));
                // Only the pass with antiLight set writes alphas, so alphaOffset advances only
                // there.
                if (antiLight) {
                    alpha = computeBlendAlpha(lens.getBlendWidth(), (float) theta);
                    alphas[alphaOffset] = alpha;
                    alphas[alphaOffset + 1] = 1 - alpha;
                    alphaOffset += 2;
                }

                double phi = Math.atan2(point.y, point.x);

                // Normalizes the lens projection so half the field of view lands on centerR: theta
                // of fov/2 gives r = centerR, the edge of the image circle, and phi sets the
                // direction from the center in pixels.
                double r = lens.map(theta / Math.PI * 180) / lens.map(lens.getFieldOfView() / 2) * lens.getCenterR();
                double xc = lens.getCenterX() + Math.cos(phi) * r;
                double yc = lens.getCenterY() + Math.sin(phi) * r;

                // For offset version 5 the second pass takes u as 0.5 minus the pixel fraction;
                // otherwise u is x over the image width, and v is always y over the height.
                if (isVersion5Offset() && !antiLight) {
                    uvs[vertOffset] = 0.5f - (float) xc / lens.getOriginWidth();
                } else {
                    uvs[vertOffset] = (float) xc / lens.getOriginWidth();
                }
                vertOffset++;
                uvs[vertOffset] = (float) yc / lens.getOriginHeight();
                vertOffset++;
            }
        }
    }

    /**
     * Blend weight that falls linearly across the blend band around the lens edge.
     */
    private float computeBlendAlpha(float blendWidth, float angle) {
        // Linear ramp in degrees centered on 90°: with blendWidth 10, 85° gives (5+90-85)/10 = 1,
        // 90° gives 0.5 and 95° gives 0, then clamped to [0, 1].
        float result = (blendWidth / 2 + 90 - (float) (angle / Math.PI * 180)) / blendWidth;
        float ret = Math.max(0, Math.min(1, result));

        if (!hasPositions) {
            ret = GammaUtil.toGamma(ret);
        }
        return ret;
    }

    /**
     * 屏幕坐标转射线
     */
    public synchronized Stack<Vector3> pickPoints(double x, double y, int[] viewport) {
        // Returns null with no geometry, no vertices or no viewport; viewport is read as x, y,
        // width, height.
        if (mGeometry == null || mGeometry.getNumVertices() <= 0 || viewport == null) {
            return null;
        }
        org.rajawali3d.math.d ray = org.rajawali3d.math.d.a(x / viewport[2], y / viewport[3], mVPMatrix);

        Stack<Vector3> result = new Stack<>();
        // Hits against a sphere at this object's position and radius are pushed in the order
        // returned; a null result yields an empty stack, not null.
        Vector3[] intersections = org.rajawali3d.math.d.a(ray, getPosition(), radius);

        if (intersections != null) {
            for (Vector3 v : intersections) {
                result.add(v);
            }
        }

        return result;
    }

    /**
     * 三维坐标投影到屏
     */
    public synchronized double[] projectToScreen(Vector3 src, int[] viewport, Matrix4 mInverseModelMatrix) {

        if (viewport == null || mInverseModelMatrix == null) {
            return null;
        }
        Matrix4 inverseModelMatrix = mInverseModelMatrix.clone();
        Matrix4 inverseVPMatrix = mVPMatrix.clone();

        double[] coord = new double[4];

        // The given matrix serves as gluProject's model matrix and mVPMatrix as its projection,
        // giving window coordinates with y counted from the bottom.
        org.rajawali3d.util.GLU.gluProject(src.x, src.y, src.z, inverseModelMatrix.getDoubleValues(), 0, inverseVPMatrix.getDoubleValues(), 0, viewport, 0, coord, 0);

        // Flips y against the viewport height so it counts from the top; the third value is
        // gluProject's depth.
        return new double[]{coord[0], viewport[3] - coord[1], coord[2]};

    }

    /**
     * Picks the lens whose center lies closest to (tx, ty) scaled into that lens's pixel space; -1
     * when there are no lenses, and on a tie the lower index wins because the comparison is
     * strict.
     */
    private int findNearestLens(float tx, float ty) {
        double minDistant = Double.MAX_VALUE;
        int index = -1;
        for (int i = 0; i < fishEyeMode.getLensCount(); i++) {
            double distant = distanceToCenter(tx, ty, fishEyeMode.getLens(i));
            if (distant < minDistant) {
                minDistant = distant;
                index = i;
            }
        }
        return index;
    }

    private double distanceToCenter(float tx, float ty, IFishEyeLens lens) {
        float x = tx * lens.getOriginWidth();
        float y = ty * lens.getOriginHeight();
        float xDiff = x - lens.getCenterX();
        float yDiff = y - lens.getCenterY();
        return Math.sqrt(xDiff * xDiff + yDiff * yDiff);
    }

    // Binary search for the angle whose mapped radius matches targetRadius
    private double findAngleForRadius(IFishEyeLens lens, double targetRadius) {
        double min = 0;
        double max = lens.getFieldOfView() / 2;
        final double e = 0.0001;
        // Searches degrees over [0, fov/2] with the same normalized radius as fillUVs, inverting
        // that mapping, so lens.map must grow with angle; stepping 1e-8 past the median keeps the
        // interval shrinking.
        while (min <= max) {
            double median = (min + max) / 2;
            double r = lens.map(median) / lens.map(lens.getFieldOfView() / 2) * lens.getCenterR();
            if (Math.abs(r - targetRadius) < e) {
                return median;
            }
            if (r < targetRadius) {
                min = median + 1e-8;
            } else {
                max = median - 1e-8;
            }
        }

        // Reached when no angle comes within 0.0001 pixels, such as a radius beyond centerR;
        // uvToVector then places the point on the lens axis.
        return 0;
    }

    public Vector3 uvToVector(float u, float v) {
        Log.i("fffff", "uv:" + u + ";" + v);
        //根据uv计算模型上对应的点
        int index = findNearestLens(u, v);

        if (index == -1) {
            return null;
        }

        IFishEyeLens lens = fishEyeMode.getLens(index);
        double r = distanceToCenter(u, v, lens);
        Log.i("fffff", "radius:" + r);
        double azimuth = Math.atan2(v * lens.getOriginHeight() - lens.getCenterY(), u * lens.getOriginWidth() - lens.getCenterX());
        Log.i("sssssss", " theta:" + azimuth);
        // The angle from the lens axis, converted to radians, places the point on a sphere of this
        // radius with the lens axis along +z and the azimuth measured as in fillUVs.
        double polarAngleDegrees = findAngleForRadius(lens, r);
        double angle = Math.toRadians(polarAngleDegrees);
        Log.i("sssssss", "phi:" + angle + " r:" + r);
        float offsetZ = radius * (float) Math.cos(angle);
        float ringRadius = radius * (float) Math.sin(angle);
        float x = ringRadius * (float) Math.cos(azimuth);
        float y = ringRadius * (float) Math.sin(azimuth);
        Vector3 p = new Vector3(x, y, offsetZ);
        Log.i("sssssss", " x:" + x + " y :" + y + " z:" + offsetZ);

        Matrix4 markRotation = new Matrix4();
        markRotation.rotate(Vector3.Y, -90);
        markRotation.rotate(Vector3.Y, -lens.getPitchAngle());
        markRotation.rotate(Vector3.Z, -lens.getYawAngle());
        markRotation.rotate(Vector3.X, -lens.getRollAngle());

        // Inverting markRotation and then, for lens 0, the 180° Z turn undoes fillUVs' last two
        // rotations in reverse order.
        markRotation.inverse();
        markRotation.rotateVector(p);


        Matrix4 lensTurn = new Matrix4();
        // Lens 0 is the one createUVs turns 180° about Z, so only it gets this turn reversed.
        if (index == 0) {
            lensTurn.rotate(Vector3.Axis.Z, 180);
        }
        lensTurn.inverse();
        lensTurn.rotateVector(p);

        return p;
    }
}
