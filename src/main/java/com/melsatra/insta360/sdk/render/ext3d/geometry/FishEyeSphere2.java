/*
 * Builds a flat grid mesh laid out like an equirectangular image and computes, for each vertex,
 * where its viewing direction lands in each of two fisheye images, plus the blend weight between
 * them. buildGeometry places the vertices, calls createUVs to fill the per-lens arrays inherited
 * from the base class, passes them to setData and then creates the extra GPU buffers. createUVs
 * either asks the SeamlessWorker for both mappings and the weight, or projects each direction
 * itself through preMatrix, postMatrix or per-vertex RSC matrices and then the lens model.
 * getTexCoord repeats the lens projection for a single point. The setters only store values, so
 * the mesh UVs change on the next updateUVs, while getTexCoord uses the new values at once.
 */
package com.melsatra.insta360.sdk.render.ext3d.geometry;

import android.util.Log;

import com.melsatra.insta360.arutils.vo.FishEyeMode;
import com.melsatra.insta360.arutils.vo.IFishEyeLens;
import com.melsatra.insta360.sdk.render.util.GammaUtil;
import com.melsatra.insta360.sdk.render.util.SeamlessWorker;

import java.nio.FloatBuffer;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector2;
import org.rajawali3d.math.vector.Vector3;
import org.rajawali3d.math.vector.Vector3.Axis;

/**
 * 差异化的纯粹视角球形生成器，支持鱼眼视角
 */
public class FishEyeSphere2 extends FishEyeGeometryBase {
    protected int repeatCount;
    /**
     * Set to 2r and r in the constructor, so the grid spans [-r, r] by [-r/2, r/2], the 2:1 shape
     * of an equirectangular image.
     */
    protected float widthRange;
    protected float heightRange;
    /**
     * When true and the geometry holds per-vertex RSC matrices, computeLensUVs uses those matrices
     * in place of postMatrix.
     */
    protected boolean rsc2Enabled;
    private static String CLASS_NAME = FishEyeSphere2.class.getName();
    // 操作轴
    private Axis axis;
    // 是否需要生成UV坐标
    private boolean generateUVs;
    // 是否需要生成颜色
    private boolean hasColors;
    // 处理鱼眼的矩阵，大矩阵
    private Matrix4 preMatrix;
    // 处理RSC2，小矩阵
    private Matrix4 postMatrix;
    // 鱼眼的模式
    private FishEyeMode fishEyeMode;
    private final float PI = 3.1415927F;

    protected SeamlessWorker seamlessWorker;

    /**
     * Every field that createUVs reads is stored before buildGeometry runs at the end. rsc2Enabled
     * is still false here, so the first UV pass uses postMatrix.
     */
    public FishEyeSphere2(String name, boolean hasPositions, FishEyeMode fishEyeMode, float r, int widthSegments, int heightSegments, Matrix4 preMatrix, Matrix4 postMatrix, SeamlessWorker seamlessWorker) {
        super(widthSegments, heightSegments, name, hasPositions);
        this.seamlessWorker = seamlessWorker;
        this.preMatrix = preMatrix;
        this.postMatrix = postMatrix;
        this.fishEyeMode = fishEyeMode;

        widthRange = 2 * r;
        heightRange = r;
        axis = Vector3.Axis.Z;
        generateUVs = true;
        hasColors = false;

        this.repeatCount = 1;
        buildGeometry();
    }

    /**
     * 释放资源
     */
    @Override
    public void destroy() {
        super.destroy();
    }

    //////////////////////////////////////////////////////////////////////////
    //
    // public method
    //
    //////////////////////////////////////////////////////////////////////////

    /**
     * 更新固定镜头
     *
     * @param matrix
     */
    public void setPreMatrix(Matrix4 matrix) {
        // Only stores the matrix; the mesh UVs keep their old values until updateUVs recomputes
        // them.
        preMatrix = matrix;
    }

    public void setPostMatrix(Matrix4 matrix) {
        postMatrix = matrix;
    }

    /**
     * 更换鱼眼模式
     *
     * @param fishEyeMode
     */
    public void setFishEyeMode(FishEyeMode fishEyeMode) {
        // The mode changes only when both the current and the new value are non-null and they
        // differ. A null argument is ignored, and while the current mode is null no mode can be
        // set through here.
        if (this.fishEyeMode != null && fishEyeMode != null && !this.fishEyeMode.equals(fishEyeMode)) {
            this.fishEyeMode = fishEyeMode;
        }
    }

    //////////////////////////////////////////////////////////////////////////
    //
    // private and protected method
    //
    //////////////////////////////////////////////////////////////////////////

    /**
     * 执行创建流程
     */
    private void buildGeometry() {
        // Vertices are numbered column by column: vertex (y, x) has index y * (heightSegments + 1)
        // + x, which the face indices below rely on.
        int uvNumber = (widthSegments + 1) * (heightSegments + 1);
        float[] vertices = new float[uvNumber * 3];
        // Holds the unit vector of the chosen axis for every vertex, which is (0, 0, 1) here since
        // the axis is Z.
        float[] textureCoords = new float[uvNumber * 3];
        int[] indices = new int[widthSegments * heightSegments * 3 * 2];
        int idx = 0;
        for (int y = 0; y <= widthSegments; y++) {
            for (int x = 0; x <= heightSegments; x++) {
                // With r = 1 and widthSegments = 4, column y = 1 gives u = (0.25 - 0.5) * 2 =
                // -0.5.
                float u = ((float) y / widthSegments - 0.5f) * widthRange;
                float v = ((float) x / heightSegments - 0.5f) * heightRange;
                if (axis == Vector3.Axis.X) {
                    vertices[idx] = 0;
                    vertices[idx + 1] = u;
                    vertices[idx + 2] = v;
                } else if (axis == Vector3.Axis.Y) {
                    vertices[idx] = u;
                    vertices[idx + 1] = 0;
                    vertices[idx + 2] = v;
                } else if (axis == Vector3.Axis.Z) {
                    vertices[idx] = u;
                    vertices[idx + 1] = v;
                    vertices[idx + 2] = 0;
                }
                textureCoords[idx] = (axis == Vector3.Axis.X ? 1 : 0);
                textureCoords[idx + 1] = (axis == Vector3.Axis.Y ? 1 : 0);
                textureCoords[idx + 2] = (axis == Vector3.Axis.Z ? 1 : 0);
                idx += 3;
            }
        }

        // UVs must be computed before setData, because leftUVs is passed to it as the texture
        // coordinates.
        if (generateUVs)
            createUVs();
        int[] faces = indices;
        idx = 0;
        int quadCount = widthSegments * heightSegments;

        for (int quad = 0; quad < quadCount; ++quad) {
            // Example with heightSegments = 2: quad 3 gives i = 1 and j = 1, so a = 4, b = 7, c =
            // 8 and d = 5, the four corners of that cell.
            int i = quad / heightSegments;
            int j = quad % heightSegments;
            int a = i * (heightSegments + 1) + j;
            int b = (i + 1) * (heightSegments + 1) + j;
            int c = (i + 1) * (heightSegments + 1) + j + 1;
            int d = i * (heightSegments + 1) + j + 1;
            // 三角形的环绕顺序取决于操作轴
            if (axis != Axis.X && axis != Axis.Z) {
                // The Y axis writes the triangles b, a, c and c, a, d, the reverse winding of the
                // other branch.
                int next = idx + 1;
                faces[idx] = b;
                idx = next + 1;
                faces[next] = a;
                next = idx + 1;
                faces[idx] = c;
                idx = next + 1;
                faces[next] = c;
                next = idx + 1;
                faces[idx] = a;
                idx = next + 1;
                faces[next] = d;
            } else {
                // Taken for X and for Z, the axis set in the constructor; it writes the triangles
                // b, c, a and c, d, a.
                int next = idx + 1;
                faces[idx] = b;
                idx = next + 1;
                faces[next] = c;
                next = idx + 1;
                faces[idx] = a;
                idx = next + 1;
                faces[next] = c;
                next = idx + 1;
                faces[idx] = d;
                idx = next + 1;
                faces[next] = a;
            }
        }

        // hasColors is false from the constructor, so color stays null here.
        float[] color = null;
        if (hasColors) {
            color = new float[uvNumber * 4];
            for (int i = 0, j = color.length; i < j; i += 4) {
                color[i] = 1;
                color[i + 1] = 1;
                color[i + 2] = 1;
                color[i + 3] = 1;
            }
        }
        setData(
                vertices,
                textureCoords,
                leftUVs,
                color,
                indices,
                true);
        // renderBinder is still null during construction, so the handles reach the material only
        // through a later setBufferBinder.
        createBuffers();
    }

    /**
     * Recomputes every array from the current matrices and mode, then copies the results into the
     * existing GPU buffers.
     */
    @Override
    protected void updateUVs() {
        createUVs();// 执行创建
        updateBuffers();
    }

    // 创建UV坐标
    private void createUVs() {
        Log.i("dev", "createUVs begin");
        // The left image uses lens 1 unrotated, and the right image uses lens 0 turned 180 degrees
        // about Z. Only the left pass writes alphas.
        if (!seamlessWorker.canUseSeamless()) {
            Log.i("dev", "use normal method createUVs");
            IFishEyeLens leftLens = fishEyeMode.getLens(1);
            computeLensUVs(new Matrix4(), leftLens, leftUVs, true);
            IFishEyeLens rightLens = fishEyeMode.getLens(0);
            Matrix4 rightMatrix = new Matrix4();
            rightMatrix.rotate(Axis.Z, 180);
            computeLensUVs(rightMatrix, rightLens, rightUVs, false);
        } else {
            Log.i("dev", "use seamless method createUVs");
            long startTime = System.currentTimeMillis();
            createSeamlessUVs();
            Log.i("SeamlessWorker ", "create uv:" + (System.currentTimeMillis() - startTime) + " MS");
        }
    }

    /**
     * Each grid direction is rotated by both matrices and converted to its angle alpha from +Z and
     * its azimuth beta. These are normalised to equirectangular coordinates (1 - beta / 2pi, alpha
     * / pi), which the worker maps to each lens image and to a blend weight.
     */
    private void createSeamlessUVs() {
        int idxL = 0;
        int idxR = 0;
        int idx2 = 0;

        for (int y = 0; y <= widthSegments; y++) {
            for (int x = 0; x <= heightSegments; x++) {

                // phi runs from 0 to pi down a column and theta from 2pi to 0 across the columns;
                // at phi = 0 the direction is -Z.
                double _phi = (double) x / heightSegments * PI;
                double _theta = (2 * PI) * (1 - (double) y / widthSegments);

                double _u = -Math.cos(_phi);
                double _v = Math.sin(_phi);

                double _x = _v * Math.cos(_theta);
                double _y = _v * Math.sin(_theta);
                Vector3 tempVec1 = new Vector3(_x, _y, _u);


                ////////////////////////////////////////
                //applying camera rotation
                preMatrix.rotateVector(tempVec1);
                postMatrix.rotateVector(tempVec1);

                double _alpha = Math.atan2(Math.sqrt(tempVec1.x * tempVec1.x + tempVec1.y * tempVec1.y), tempVec1.z);
                double _beta = Math.atan2(tempVec1.y, tempVec1.x);

                // Wraps beta from the (-pi, pi] range of atan2 into [0, 2pi), so -pi/2 becomes
                // 3pi/2.
                _beta = (_beta + (2 * PI)) % (2 * PI);
                _alpha = (_alpha + PI) % (PI);

                float[] uvv = seamlessWorker.leftMap(
                        1.0f - (float) _beta / (PI * 2)
                        , (float) _alpha / PI
                );
                leftUVs[idxL++] = uvv[0];
                leftUVs[idxL++] = uvv[1];

                uvv = seamlessWorker.rightMap(
                        1.0f - (float) _beta / (PI * 2)
                        , (float) _alpha / PI
                );
                rightUVs[idxR++] = uvv[0];
                rightUVs[idxR++] = uvv[1];

                float alpha = seamlessWorker.leftAlphaMap(1.0f - (float) _beta / (PI * 2)
                        , (float) _alpha / PI)[0];
                // Gamma is applied to the weight only when there are no positions.
                if (!hasPositions) {
                    alpha = GammaUtil.apply(alpha);
                }

                // Stores the left weight and then the right weight as its complement, two floats
                // per vertex.
                alphas[idx2++] = alpha;
                alphas[idx2++] = 1.0f - alpha;
            }
        }
    }


    /**
     * True only when lens 0 has offset version 5 and the seamless path is unavailable, that is,
     * when createUVs takes the computeLensUVs path that applies the version 5 offset to the right
     * image.
     */
    public boolean usesLegacyOffset() {
        if (fishEyeMode.getLens(0).getOffsetVersion() == 5 && !seamlessWorker.canUseSeamless()) {
            return true;
        }
        return false;
    }

    public boolean hasOffsetVersion5() {
        IFishEyeLens leftLens = fishEyeMode.getLens(0);
        return (leftLens.getOffsetVersion() == 5);
    }

    /**
     * 计算出镜头所属的UV
     *
     * @param vpMatrix
     * @param lens
     * @param targetUVs
     * @param isGlobalRSC
     */
    private void computeLensUVs(Matrix4 vpMatrix, IFishEyeLens lens, float[] targetUVs, boolean isGlobalRSC) {
        // Each direction is rotated by preMatrix and then by a per-vertex RSC matrix or
        // postMatrix, and may be stored as a position. It is then rotated by vpMatrix and by a
        // camera rotation built from the lens angles. Its angle from +Z and its azimuth are
        // projected through the lens model into pixel coordinates, which are normalised by the
        // image size.
        int idx = 0;
        int idx2 = 0;

        //camera rotation matrix
        Matrix4 cameraMatrix = new Matrix4();
        // Turns the lens axis onto +Z, then undoes the lens pitch, yaw and roll.
        cameraMatrix.rotate(Vector3.Y, -90);
        cameraMatrix.rotate(Vector3.Y, -lens.getPitchAngle());
        cameraMatrix.rotate(Vector3.Z, -lens.getYawAngle());
        cameraMatrix.rotate(Vector3.X, -lens.getRollAngle());

        // 镜头
        for (int y = 0; y <= widthSegments; y++) {
            // 经纬度
            for (int x = 0; x <= heightSegments; x++) {
                double _phi = (double) x / heightSegments * PI;
                double _theta = (2 * PI) * (1 - (double) y / widthSegments);
                //球坐标到笛卡尔坐标
                double _u = -Math.cos(_phi);    //z
                double _v = Math.sin(_phi);
                double _x = _v * Math.cos(_theta);    //x
                double _y = _v * Math.sin(_theta);   //y
                Vector3 tempVec1 = new Vector3(_x, _y, _u);

                ////////////////////////////////////////
                //applying camera rotation
                preMatrix.rotateVector(tempVec1);

                if (isGlobalRSC) {
                    if (rsc2Enabled && mGeometry.hasRSCMatrices()) {
                        // There is one RSC matrix of 16 floats per vertex. idx advances by 2 per
                        // vertex, so idx * 8 equals vertex * 16; for example, vertex 5 starts at
                        // float 80.
                        float[] m = new float[16];
                        ((FloatBuffer) mGeometry.getRSCMatrices().position(idx * 8)).get(m, 0, 16);
                        // Leaves the shared buffer at position 0 for the next read.
                        mGeometry.getRSCMatrices().rewind();
                        (new Matrix4(m)).rotateVector(tempVec1);
                    } else {
                        postMatrix.rotateVector(tempVec1);
                    }
                } else {
                    if (rsc2Enabled && mGeometry.hasRSCMatrices2()) {
                        float[] m = new float[16];
                        ((FloatBuffer) mGeometry.getRSCMatrices2().position(idx * 8)).get(m, 0, 16);
                        mGeometry.getRSCMatrices2().rewind();
                        (new Matrix4(m)).rotateVector(tempVec1);
                    } else {
                        postMatrix.rotateVector(tempVec1);
                    }
                }

                // Positions are stored before the lens-specific rotations. Both passes write the
                // same slots, so the values from the right pass, which runs second, are the ones
                // that remain.
                if (hasPositions) {
                    // idx holds two entries per vertex at this point, so idx / 2 is the vertex
                    // number.
                    int posIdx = (idx / 2) * 3;
                    positions[posIdx] = (float) tempVec1.x;
                    positions[posIdx + 1] = (float) tempVec1.y;
                    positions[posIdx + 2] = (float) tempVec1.z;
                }

                vpMatrix.rotateVector(tempVec1);

                cameraMatrix.rotateVector(tempVec1);

                double _alpha = Math.atan2(Math.sqrt(tempVec1.x * tempVec1.x + tempVec1.y * tempVec1.y), tempVec1.z);
                // Caps the angle 10 degrees past the middle of the blend band; for example, blend
                // width 10 gives (10 + 180) / 2 + 10 = 105 degrees, so directions behind the lens
                // map no further out than that angle does.
                _alpha = Math.min(_alpha, Math.toRadians((lens.getBlendWidth() + 180.0F) / 2.0F + 10.0F));

                double _beta = Math.atan2(tempVec1.y, tempVec1.x);
                if (isGlobalRSC) {
                    // Alphas are written only in the left pass, two per vertex.
                    float alpha = blendAlpha(lens.getBlendWidth(), (float) _alpha);
                    alphas[idx2++] = alpha;
                    alphas[idx2++] = 1 - alpha;
                }

                // 疑似镜头畸变修复
                {
                    // 非线性映射
                    double _L = lens.map(_alpha / Math.PI * 180.0);
                    double _M = lens.map(lens.getFieldOfView() / 2);
                    // Scales the result so that the lens's half field of view lands exactly
                    // getCenterR pixels from the centre, and other angles scale by the ratio of
                    // their mapped values.
                    double rFish = _L / _M * lens.getCenterR();
                    double ru = rFish * Math.cos(_beta) + lens.getCenterX();
                    double rv = rFish * Math.sin(_beta) + lens.getCenterY();
                    // For the right pass with offset version 5, the horizontal coordinate is 0.5
                    // minus the normalised value rather than the value itself.
                    if (hasOffsetVersion5() && !isGlobalRSC) {
                        targetUVs[idx++] = 0.5f - ((float) ru / lens.getOriginWidth());
                    } else {
                        targetUVs[idx++] = (float) ru / lens.getOriginWidth();
                    }
                    targetUVs[idx++] = (float) rv / lens.getOriginHeight();
                }
            }
        }
    }

    // 根据融合带宽度计算该角度处的融合权重
    private float blendAlpha(float degree, float alpha) {
        // The weight falls linearly from 1 to 0 across a band of width degree centred on 90
        // degrees, and is clamped outside it. With degree 10, an angle of 85 degrees gives 1, 90
        // gives 0.5 and 95 gives 0.
        float ret = Math.min(1.0f, Math.max(0.0f, (float) ((degree / 2.0 + 90.0 - alpha / Math.PI * 180.0) / degree)));
        if (!hasPositions) {
            ret = GammaUtil.apply(ret);
        }
        return ret;
    }

    /**
     * Only stores the flag; it affects the UVs on the next computeLensUVs pass.
     */
    @Override
    public void setVertexRSC2Enabled(boolean enabled) {
        this.rsc2Enabled = enabled;
    }

    /**
     * Converts a point on the grid plane back to a direction and projects it into the image of
     * lens eyeIndex, as computeLensUVs does. It always uses postMatrix rather than RSC matrices
     * and writes no arrays.
     */
    @Override
    public Vector2 getTexCoord(Vector3 pos, int eyeIndex) {
        IFishEyeLens lens = fishEyeMode.getLens(eyeIndex);  // 获取当前鱼眼的参数
        Matrix4 vpMatrix = new Matrix4();
        int lensIndex = 0;
        // Matches createUVs, where lens 0 is the one turned 180 degrees.
        if (eyeIndex == 0) {    // 镜头0翻转180°
            lensIndex = 0;
            vpMatrix.rotate(Axis.Z, 180);
        } else {
            lensIndex = 1;
        }

        //camera rotation matrix
        Matrix4 cameraMatrix = new Matrix4();
        cameraMatrix.rotate(Vector3.Y, -90);
        cameraMatrix.rotate(Vector3.Y, -lens.getPitchAngle());
        cameraMatrix.rotate(Vector3.Z, -lens.getYawAngle());
        cameraMatrix.rotate(Vector3.X, -lens.getRollAngle());
        double pos_x = 0;
        double y = 0;
        if (axis == Vector3.Axis.X) {
            pos_x = pos.y;
            y = pos.z;
        } else if (axis == Vector3.Axis.Y) {
            pos_x = pos.x;
            y = pos.z;
        } else if (axis == Vector3.Axis.Z) {
            pos_x = pos.x;
            y = pos.y;
        }

        // Inverts the vertex layout: pos_x = -r gives phi = 2pi and pos_x = r gives 0, matching
        // theta in the mesh pass, while y in [-r/2, r/2] maps to theta in [0, pi].
        double phi = (1.0f - (pos_x / widthRange + 0.5f)) * 2 * PI;
        double theta = (y / heightRange + 0.5f) * PI;
        // 获取常规UV坐标

        double _x = Math.sin(theta) * Math.cos(phi);
        double _y = Math.sin(theta) * Math.sin(phi);
        double _u = -Math.cos(theta);

        Vector3 transVec1 = new Vector3(_x, _y, _u);
        preMatrix.rotateVector(transVec1);

        postMatrix.rotateVector(transVec1);

        vpMatrix.rotateVector(transVec1);

        cameraMatrix.rotateVector(transVec1);

        double _alpha = Math.atan2(Math.sqrt(transVec1.x * transVec1.x + transVec1.y * transVec1.y), transVec1.z);
        _alpha = Math.min(_alpha, Math.toRadians((lens.getBlendWidth() + 180.0F) / 2.0F + 10.0F));

        double _beta = Math.atan2(transVec1.y, transVec1.x);
        double _L = lens.map(_alpha / Math.PI * 180.0);
        double _M = lens.map(lens.getFieldOfView() / 2);
        double rFish = _L / _M * lens.getCenterR();
        double ru = rFish * Math.cos(_beta) + lens.getCenterX();
        double rv = rFish * Math.sin(_beta) + lens.getCenterY();
        double resultX, resultY;

        // Applies the version 5 offset to lens 0, as the right pass of computeLensUVs does.
        if (hasOffsetVersion5() && lensIndex == 0) {
            resultX = 0.5f - ((float) ru / lens.getOriginWidth());
        } else {
            resultX = (float) ru / lens.getOriginWidth();
        }
        resultY = (float) rv / lens.getOriginHeight();

        return new Vector2(resultX, resultY);
    }
}
