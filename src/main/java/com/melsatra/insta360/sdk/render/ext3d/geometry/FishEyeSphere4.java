/*
 * Builds a sphere mesh for fisheye images and maps each vertex to texture coordinates in the lens
 * images, plus a per-vertex blend weight. The constructor stores its settings and then calls
 * buildGeometry. buildGeometry lays vertices out row by row from the top pole to the bottom and,
 * when generateUVs is set, fills the UV and alpha arrays through createUVs before handing
 * everything to setData and createBuffers. createUVs uses either the seamlessWorker mapping or a
 * single-lens projection in fillUVs, and both walk vertices in the same row-then-column order so
 * entry k of every array belongs to vertex k. The remaining methods work the other way: pickPoints
 * and projectToScreen relate screen and sphere through the view-projection matrix, and uvToVector
 * turns an image coordinate back into a point on the sphere.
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
import org.rajawali3d.util.GLU;

/**
 * 鱼眼球面
 */
public class FishEyeSphere4 extends FishEyeGeometryBase {

    /**
     * Float pi; the double-precision UV loops widen it, so their angles use the float value of pi.
     */
    private final float PI = (float) Math.PI;

    /**
     * Supplies the seamless left, right and alpha mappings; its canUseSeamless result decides
     * which UV path createUVs takes.
     */
    private SeamlessWorker seamlessWorker;
    /**
     * Lens parameters read by fillUVs, usesLegacyUVs, isLegacyOffset and uvToVector.
     */
    private FishEyeMode fishEyeMode;
    /**
     * Applied to every sample direction before postRotation in both UV paths, so it must be
     * non-null whenever UVs are built.
     */
    private Matrix4 preRotation;
    private Matrix4 postRotation;
    /**
     * Also the radius used for ray picking and for the point returned by uvToVector.
     */
    private float radius; // 半径
    private boolean generateUVs;
    private boolean hasColors;
    /**
     * Read only on the non-seamless path: 1 selects lens 1 with no extra turn; any other value
     * selects lens 0 turned 180 degrees about Z.
     */
    private int lensSide;

    /**
     * Only stored; the new rotation reaches the UVs the next time createUVs runs, for example
     * through updateUVs.
     */
    public void setPreRotation(Matrix4 preRotation) {
        this.preRotation = preRotation;
    }

    public void setPostRotation(Matrix4 postRotation) {
        this.postRotation = postRotation;
    }

    /**
     * Convenience form that generates UVs and skips vertex colours.
     */
    public FishEyeSphere4(float radius, int totalSegments, int levelSegments, String name, boolean hasPositions, FishEyeMode fishEyeMode, Matrix4 preRotation, Matrix4 postRotation, SeamlessWorker seamlessWorker, int lensSide) {
        this(radius, totalSegments, levelSegments, name, hasPositions, true, false, fishEyeMode, preRotation, postRotation, seamlessWorker, lensSide);
    }

    /**
     * A null mode is ignored so the current lens data stays; like the rotation setters, the change
     * waits for the next UV pass.
     */
    public void setFishEyeMode(FishEyeMode fishEyeMode) {
        if (fishEyeMode != null) {
            this.fishEyeMode = fishEyeMode;
        }
    }

    /**
     * @param radius        圆球的半径
     * @param w             分段数量，类似于经纬度的经线数量，值越大，圆球越圆，同时性能消耗也越大
     * @param h             分段数量，类似于经纬度的纬线数量，值越大，圆球越圆，同时性能消耗也越大
     * @param name          几何图形名称
     * @param hasPositions  是否记录顶点位置，为 false 时混合权重会经过 GammaUtil 处理
     * @param generateUVs   是否在构造时生成UV
     * @param hasColors     是否生成顶点颜色
     * @param fishEyeMode   鱼眼参数
     * @param preRotation   计算UV前先应用的旋转
     * @param postRotation  在 preRotation 之后应用的旋转
     * @param seamlessWorker 无缝拼接的UV映射
     * @param lensSide      非无缝模式下使用的镜头，1 为第二个镜头，其余为第一个镜头
     */
    public FishEyeSphere4(float radius, int w, int h, String name, boolean hasPositions, boolean generateUVs, boolean hasColors, FishEyeMode fishEyeMode, Matrix4 preRotation, Matrix4 postRotation, SeamlessWorker seamlessWorker, int lensSide) {
        super(w, h, name, hasPositions);
        this.seamlessWorker = seamlessWorker;
        this.fishEyeMode = fishEyeMode;
        this.preRotation = preRotation;
        this.postRotation = postRotation;
        this.radius = radius;
        this.generateUVs = generateUVs;
        this.hasColors = hasColors;
        this.lensSide = lensSide;
        // In debug builds the indices are drawn as a line strip in white vertex colours, with UV
        // generation turned off.
        if (DEBUG) {
            mDrawingMode = GLES20.GL_LINE_STRIP;
            this.generateUVs = false;
            this.hasColors = true;

            setTransparent(false);
            setColor(0xffffff);
        }
        setMVPRotate(new Matrix4().rotate(Vector3.Axis.Y, 180d));
        // Runs last because createUVs reads seamlessWorker, fishEyeMode, both rotations and
        // lensSide, which must already be assigned.
        buildGeometry();
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * 构造圆球模型
     */
    private void buildGeometry() {

        int totalSegments = widthSegments;
        int levelSegments = heightSegments;

        // The seam column is duplicated: (totalSegments + 1) columns by (levelSegments + 1) rows,
        // so 4 segments by 3 levels gives 20 vertices.
        int verticesLength = (totalSegments + 1) * (levelSegments + 1);
        // Pole rows get one triangle per column and middle rows two, giving 2·(levelSegments − 1)
        // triangles per column; 4 by 3 gives 16 triangles, 48 indices. The count assumes
        // levelSegments is at least 2.
        int indicesLength = totalSegments * 2 * (levelSegments - 1) * 3;

        float[] vertices = new float[verticesLength * 3];
        float[] normals = new float[vertices.length];
        int[] indices = new int[indicesLength];

        int vertexIndex = 0;
        int indiceIndex = 0;
        // Each normal is the position divided by the radius, a unit vector pointing out from the
        // centre.
        float inverseR = 1f / radius;
        for (int j = 0; j <= levelSegments; j++) {
            // 纬度角 theta
            float theta = j * PI / levelSegments; // 0 - 180
            float ry = -radius * (float) Math.cos(theta);
            // 实际半径
            float r = radius * (float) Math.sin(theta); // at y center,r=radius
            for (int a = 0; a <= totalSegments; a++) {
                float gamma = a * 2 * PI / totalSegments; // 0 - 360(2PI)
                float rx = r * (float) Math.cos(gamma);
                float rz = r * (float) Math.sin(gamma);
                normals[vertexIndex] = rx * inverseR;
                vertices[vertexIndex++] = rx;

                normals[vertexIndex] = -ry * inverseR;
                // Position y is negated so row 0 sits at +radius; the normal's y is negated
                // with it.
                vertices[vertexIndex++] = -ry; //fix up down

                normals[vertexIndex] = rz * inverseR;
                vertices[vertexIndex++] = rz;
                // Each cell joins row j − 1 to row j; t1 and t2 lie on the current row, t3 and t4
                // on the row above.
                if (a > 0 && j > 0) {
                    int t1 = j * (totalSegments + 1) + a;
                    int t2 = j * (totalSegments + 1) + a - 1;
                    int t3 = (j - 1) * (totalSegments + 1) + a - 1;
                    int t4 = (j - 1) * (totalSegments + 1) + a;
                    // The pole rows sit at one point (row 0 at +radius, the last row at −radius),
                    // so at j == 1 the upper pair t3, t4 coincide and at the last row the lower
                    // pair t1, t2 do. Each of those rows keeps only its non-degenerate triangle.
                    if (j == levelSegments) {
                        // 最后一行：每格一个三角形 t1, t3, t4
                        indices[indiceIndex++] = t1;
                        indices[indiceIndex++] = t3;
                        indices[indiceIndex++] = t4;
                    } else if (j == 1) {
                        // 第一行：每格一个三角形 t1, t2, t3
                        indices[indiceIndex++] = t1;
                        indices[indiceIndex++] = t2;
                        indices[indiceIndex++] = t3;
                    } else {
                        // Middle rows split the cell into two triangles sharing the t1–t3
                        // diagonal.
                        indices[indiceIndex++] = t1;
                        indices[indiceIndex++] = t2;
                        indices[indiceIndex++] = t3;

                        indices[indiceIndex++] = t1;
                        indices[indiceIndex++] = t3;
                        indices[indiceIndex++] = t4;
                    }
                }
            }
        }

        // UVs are filled before setData so the arrays handed over already hold this mesh's
        // coordinates; with generateUVs false they are passed as they stand.
        if (generateUVs) {
            createUVs();
        }

        float[] colors = null;
        if (hasColors) {
            // Four floats (RGBA) per vertex, all 1 for opaque white.
            colors = new float[(totalSegments + 1) * (levelSegments + 1) * 4];
            for (int i = 0; i < colors.length; i += 4) {
                colors[i] = 1;
                colors[i + 1] = 1;
                colors[i + 2] = 1;
                colors[i + 3] = 1;
            }
        }

        setData(vertices, normals, leftUVs, rightUVs, colors, indices, true);
        createBuffers();
    }

    @Override
    protected void updateUVs() {
        // Refills the same UV and alpha arrays in vertex order, then calls updateBuffers; this is
        // how new rotations, a new lens mode or a changed seamless state reach the mesh.
        createUVs();
        updateBuffers();
    }

    private void createUVs() {
        Log.i("xym", "createUVs begin");
        // Without seamless support a single lens is projected into leftUVs and alphas, and
        // rightUVs is left as it was.
        if (!seamlessWorker.canUseSeamless()) {
            Log.i("xym", "use normal method createUVs");
            if (lensSide == 1) {
                IFishEyeLens lens = fishEyeMode.getLens(1);
                fillUVs(new Matrix4(), lens, leftUVs, true);
            } else {
                IFishEyeLens lens = fishEyeMode.getLens(0);
                Matrix4 matrix = new Matrix4();
                // Lens 0 gets a 180-degree Z turn before its lens orientation; uvToVector undoes
                // the same turn for index 0.
                matrix.rotate(Vector3.Axis.Z, 180d);
                fillUVs(matrix, lens, leftUVs, true);
            }
        } else {
            Log.i("xym", "use seamless method createUVs");
            long time = System.currentTimeMillis();
            createSeamlessUVs();
            Log.i("SeamlessWorker", " create uv:" + (System.currentTimeMillis() - time) + " MS");
        }
    }

    private void createSeamlessUVs() {
        int indexLeft = 0;
        int indexRight = 0;
        int indexLeftAlpha = 0;

        double lat1, lng1, dlat1, dlng1;

        for (int w = 0; w <= heightSegments; ++w) {
            lat1 = w / ((double) (heightSegments)) * PI;

            dlat1 = Math.cos(lat1);
            dlng1 = Math.sin(lat1);

            // Rows outer and columns inner, matching the vertex order in buildGeometry, so UV
            // entry k belongs to vertex k. The loop variable w is the row index; widthSegments is the
            // column count.
            for (int a = 0; a <= widthSegments; ++a) {
                lng1 = (a / ((double) widthSegments)) * 2 * PI;

                // Unit direction at polar angle lat1 from +Z; w = 0 gives (0, 0, 1) for every
                // column.
                double x1 = Math.cos(lng1) * dlng1;
                double y1 = dlng1 * Math.sin(lng1);
                double z1 = dlat1;

                Vector3 vec = new Vector3(x1, y1, z1);
                // Same order as fillUVs: preRotation first, then postRotation.
                preRotation.rotateVector(vec);
                postRotation.rotateVector(vec);


                // 由单位向量算出与Z轴的夹角（0-pi）
                double beta = Math.atan2(Math.sqrt(vec.x * vec.x + vec.y * vec.y), vec.z);
                // 由单位向量算出 XOY 平面内的水平夹角
                double alpha1 = Math.atan2(vec.y, vec.x);

                // The azimuth in [−pi, pi] is shifted into [0, 2pi), taken as a fraction and
                // reversed: alpha1 = −pi/2 gives 0.75 and so 0.25, while alpha1 = 0 gives 1.
                float posX0 = 1 - (float) ((alpha1 + 2 * PI) % (2 * PI)) / (2 * PI);
                // Equals beta / pi for beta below pi, so pi/2 gives 0.5; beta exactly pi wraps to
                // 0 through the modulo.
                float posY0 = (float) ((beta + PI) % PI) / PI;

                // Only the first two entries of each mapping result are read, as the UV pair.
                float[] leftPoint = seamlessWorker.leftMap(posX0, posY0);
                leftUVs[indexLeft++] = leftPoint[0];
                leftUVs[indexLeft++] = leftPoint[1];

                float[] rightPoint = seamlessWorker.rightMap(posX0, posY0);
                rightUVs[indexRight++] = rightPoint[0];
                rightUVs[indexRight++] = rightPoint[1];

                // The first entry is the left weight; the stored pair is (alpha, 1 − alpha), two
                // floats per vertex like the UVs.
                float[] alphaPoint = seamlessWorker.leftAlphaMap(posX0, posY0);
                float alpha = alphaPoint[0];
                // Gamma correction applies when positions are not recorded, the same rule
                // computeBlend uses.
                if (!hasPositions) {
                    alpha = GammaUtil.correct(alpha);
                }
                alphas[indexLeftAlpha++] = alpha;
                alphas[indexLeftAlpha++] = 1 - alpha;
            }
        }
    }

    /**
     * True only when lens 0 reports offset version 5 and the seamless path is not in use.
     */
    public boolean usesLegacyUVs() {
        return fishEyeMode.getLens(0).getOffsetVersion() == 5 && !seamlessWorker.canUseSeamless();
    }

    /**
     * Checks lens 0 only, whichever lens fillUVs is projecting.
     */
    public boolean isLegacyOffset() {
        return fishEyeMode.getLens(0).getOffsetVersion() == 5;
    }

    /**
     * Projects each vertex direction into one lens image, writing normalized UVs to uvs, blend
     * weights to alphas when calculateAlpha is set, and the rotated direction to positions when
     * hasPositions is set.
     */
    private void fillUVs(Matrix4 matrix, IFishEyeLens lens, float[] uvs, boolean calculateAlpha) {
        Matrix4 matrix1 = new Matrix4();
        // Lens orientation: a −90 turn about Y, then the lens pitch, yaw and roll, each negated;
        // uvToVector builds and inverts the same matrix.
        matrix1.rotate(Vector3.Y, -90);
        matrix1.rotate(Vector3.Y, -lens.getPitchAngle());
        matrix1.rotate(Vector3.Z, -lens.getYawAngle());
        matrix1.rotate(Vector3.X, -lens.getRollAngle());

        int count = 0;
        int countAlpha = 0;
        // Same row-then-column walk as buildGeometry, so every output lines up with the vertex
        // array.
        for (int i = 0; i <= heightSegments; i++) {
            double lat = ((double) i / heightSegments) * PI;
            double cosLat = Math.cos(lat);
            double sinLat = Math.sin(lat);
            for (int j = 0; j <= widthSegments; j++) {
                double lon = ((double) j / widthSegments) * 2 * PI;
                double x = Math.cos(lon) * sinLat;
                double y = sinLat * Math.sin(lon);
                double z = cosLat;

                // 圆球内部向外发送的射线
                Vector3 ray = new Vector3(x, y, z);
                preRotation.rotateVector(ray);
                postRotation.rotateVector(ray);

                // Positions are taken after preRotation and postRotation but before the
                // lens-specific turns.
                if (hasPositions) {
                    // count is the UV float index and is still even here (2k for vertex k), so
                    // count / 2 * 3 is that vertex's xyz slot.
                    positions[count / 2 * 3    ] = (float) ray.x;
                    positions[count / 2 * 3 + 1] = (float) ray.y;
                    positions[count / 2 * 3 + 2] = (float) ray.z;
                }

                // The per-side Z turn comes before the lens orientation.
                matrix.rotateVector(ray);

                // After this turn a direction along +Z maps to the lens image centre. The polar
                // angle computed next is capped at (blendWidth + 180) / 2 + 10 degrees, so a blend
                // width of 10 gives 105 degrees and every direction beyond that lands on one image
                // ring.
                matrix1.rotateVector(ray);

                // [0, pi]
                double phi = Math.min(Math.atan2(Math.sqrt(ray.x * ray.x + ray.y * ray.y), ray.z), Math.toRadians((lens.getBlendWidth() + 180f) / 2f + 10f));

                // [-pi, pi]
                double theta = Math.atan2(ray.y, ray.x);

                if (calculateAlpha) {
                    float alpha = computeBlend(lens.getBlendWidth(), (float) phi);
                    alphas[countAlpha++] = alpha;
                    alphas[countAlpha++] = 1 - alpha;
                }

                //距离中心点多远 , lens.map(phi / Math.PI * 180)当前点比鱼眼最大能看到的距离
                double r = lens.map(phi / Math.PI * 180) / lens.map(lens.getFieldOfView() / 2) * lens.getCenterR();
                // r divides lens.map of the angle in degrees by its value at half the field of
                // view and scales by centerR, so an angle of fov/2 lands exactly centerR pixels
                // out. u and v are pixel positions around (centerX, centerY).
                double u = r * Math.cos(theta) + lens.getCenterX();
                double v = r * Math.sin(theta) + lens.getCenterY();

                // The mirrored 0.5 − u/width form applies only when calculateAlpha is false and
                // lens 0 has offset version 5; createUVs always passes true.
                if (isLegacyOffset() && !calculateAlpha) {
                    uvs[count++] = (0.5f - (float) u / lens.getOriginWidth());
                } else {
                    uvs[count++] = (float) (u / lens.getOriginWidth());
                }
                // u and v are normalized by the lens image's full width and height respectively.
                uvs[count++] = (float) (v / lens.getOriginHeight());
            }
        }
    }

    /**
     * phi arrives in radians and is turned into degrees for a linear ramp across the overlap band,
     * giving 1 at 90 − width/2 and 0 at 90 + width/2. With width 10, angles of 85, 90 and 95
     * degrees give 1, 0.5 and 0, and anything outside the band is clamped.
     */
    private float computeBlend(float panGreatCircleAngle, float phi) {
        float fisheyeOverlap = panGreatCircleAngle / 2 + 90 - (float) (phi / Math.PI * 180);
        float alpha = fisheyeOverlap / panGreatCircleAngle;
        alpha = Math.max(0, Math.min(1f, alpha));
        return hasPositions ? alpha : GammaUtil.correct(alpha);
    }

    /**
     * Returns null when there is no mesh or viewport, otherwise a stack that is empty when no
     * points come back. x and y are divided by the viewport width and height (viewport[2],
     * viewport[3]) before being passed with mVPMatrix, and the sphere's position and radius go to
     * the second call.
     */
    public synchronized Stack<Vector3> pickPoints(double x, double y, int[] viewport) {
        if (mGeometry == null || mGeometry.getNumVertices() <= 0 || viewport == null) {
            return null;
        }
        org.rajawali3d.math.d ray = org.rajawali3d.math.d.a(x / viewport[2], y / viewport[3], mVPMatrix);
        Stack<Vector3> pickPoints = new Stack<>();
        Vector3[] points = org.rajawali3d.math.d.a(ray, getPosition(), radius);
        if (points != null) {
            for (Vector3 point : points) {
                pickPoints.add(point);
            }
        }
        return pickPoints;
    }

    /**
     * Returns null without a viewport or model matrix; otherwise gluProject combines the model
     * matrix with mVPMatrix, passed as the projection.
     */
    public synchronized double[] projectToScreen(Vector3 worldPoint, int[] viewport, Matrix4 modelMatrix) {
        if (viewport == null || modelMatrix == null) {
            return null;
        }
        Matrix4 modelCopy = modelMatrix.clone();
        Matrix4 VPCopy = mVPMatrix.clone();
        double[] projectedPoint = new double[4];
        // With a viewport 1080 pixels high, a projected y of 100 is returned as 980; the third
        // value is the window depth.
        GLU.gluProject(
                worldPoint.x, worldPoint.y, worldPoint.z,
                modelCopy.getDoubleValues(), 0,
                VPCopy.getDoubleValues(), 0,
                viewport, 0,
                projectedPoint, 0
        );

        // y 翻转，使左上角坐标(0, 0);默认世界坐标原点(0, 0)在左下角。
        return new double[]{projectedPoint[0], viewport[3] - projectedPoint[1], projectedPoint[2]};
    }

    /**
     * Returns the index of the lens whose image centre is nearest in pixels. Ties keep the lower
     * index, and with no lenses the result is −1.
     */
    private int findNearestLens(float x, float y) {
        int index = -1;
        double minDistance = Double.MAX_VALUE;
        for (int i = 0; i < fishEyeMode.getLensCount(); ++i) {
            IFishEyeLens lens = fishEyeMode.getLens(i);

            double distance = distanceToCenter(x, y, lens);
            if (distance < minDistance) {
                minDistance = distance;
                index = i;
            }
        }
        return index;
    }

    /**
     * x and y are fractions of the lens image size: x = 0.25 on a 2000-pixel-wide image is pixel
     * 500, 20 pixels from a centre at 480.
     */
    private double distanceToCenter(float x, float y, IFishEyeLens lens) {
        float pixelX = x * lens.getOriginWidth();
        float pixelY = y * lens.getOriginHeight();
        float diffX = pixelX - lens.getCenterX();
        float diffY = pixelY - lens.getCenterY();
        return Math.sqrt(diffX * diffX + diffY * diffY);
    }

    /**
     * Binary search for the angle in degrees, between 0 and half the field of view, whose radius
     * under the fillUVs formula matches radius within 1e-4 pixels. It relies on lens.map rising
     * with the angle. A radius beyond centerR never matches, so once the bounds cross it returns
     * 0, the lens centre direction.
     */
    private double inverseMapAngle(IFishEyeLens lens, double radius) {
        double lefter = 0;
        double righter = lens.getFieldOfView() / 2;
        while (lefter <= righter) {
            double middle = (lefter + righter) / 2;
            double res = lens.map(middle) / lens.map(lens.getFieldOfView() / 2) * lens.getCenterR();

            if (Math.abs(res - radius) < 1e-4) {
                return middle;
            }

            if (res < radius) {
                // The 1e-8 nudges keep both bounds moving so the loop ends once they cross.
                lefter = middle + 1e-8;
            } else {
                righter = middle - 1e-8;
            }
        }
        return 0;
    }

    /**
     * The nearest lens by image centre, the pixel radius and azimuth, and the angle from
     * inverseMapAngle together give a point at polar angle phi from +Z on a sphere of this radius.
     */
    public Vector3 uvToVector(float tu, float tv) {

        Log.i("fffff", "uv:" + tu + ";" + tv);

        int index = findNearestLens(tu, tv);
        if (index == -1) {
            return null;
        }
        IFishEyeLens lens = fishEyeMode.getLens(index);

        double r = distanceToCenter(tu, tv, lens);
        Log.i("fffff", "radius:" + r);
        double theta = Math.atan2(tv * lens.getOriginHeight() - lens.getCenterY(), tu * lens.getOriginWidth() - lens.getCenterX());
        Log.i("sssssss", " theta:" + theta);
        // inverseMapAngle works in degrees, as fillUVs does when it calls lens.map.
        double phi = Math.toRadians(inverseMapAngle(lens, r));

        Log.i("sssssss", "phi:" + phi + " r:" + r);

        float z = radius * (float) Math.cos(phi);

        float xer = radius * (float) Math.sin(phi);

        float x = xer * (float) Math.cos(theta);
        float y = xer * (float) Math.sin(theta);

        Vector3 position = new Vector3(x, y, z);
        Log.i("sssssss", " x:" + x + " y :" + y + " z:" + z);
        // Reverses fillUVs in the opposite order: first the inverted lens orientation, then the
        // 180-degree Z turn for lens 0 (identity for any other index).
        Matrix4 matrix = new Matrix4();

        matrix.rotate(Vector3.Y, -90);
        matrix.rotate(Vector3.Y, -lens.getPitchAngle());
        matrix.rotate(Vector3.Z, -lens.getYawAngle());
        matrix.rotate(Vector3.X, -lens.getRollAngle());
        matrix.inverse();
        matrix.rotateVector(position);

        Matrix4 matrix1 = new Matrix4();
        if (index == 0) {
            matrix1.rotate(Vector3.Axis.Z, 180);
        }
        matrix1.inverse();
        matrix1.rotateVector(position);

        return position;
    }

}
