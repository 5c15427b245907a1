/*
 * Builds a flat grid mesh that stands for an unrolled sphere and fills per-vertex texture
 * coordinates that sample fisheye lens images, plus blend weights between two lenses. The
 * constructor calls buildMesh, which runs createUVs before passing vertices, normals, leftUVs and
 * indices to setData and createBuffers; updateUVs later reruns createUVs and pushes the result
 * with updateBuffers. Each grid vertex (i, j) becomes a point on the unit sphere, is rotated by
 * preRotation and postRotation (or per-vertex RSC matrices), and is then either fed to the
 * SeamlessWorker maps or projected through each lens model. getTexCoord repeats that projection
 * for one arbitrary plane vertex and lens.
 */
package com.melsatra.insta360.sdk.render.ext3d.geometry;

import android.util.Log;

import com.melsatra.insta360.arutils.vo.FishEyeMode;
import com.melsatra.insta360.arutils.vo.IFishEyeLens;
import com.melsatra.insta360.sdk.render.util.GammaUtil;
import com.melsatra.insta360.sdk.render.util.SeamlessWorker;

import java.nio.Buffer;
import java.nio.FloatBuffer;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector2;
import org.rajawali3d.math.vector.Vector3;

/**
 * 负责该工程的顶点映射和顶点的坐标<br/>
 * <p/>
 * 实现步骤记录一下：<br/>
 * 首先，创建了一个平面网格的vertices顶点数据，即[x,y,z]xN的结构 - xN为所有顶点数，所以生成的vertices长度为 N * 3 <br/>
 * 第二步，把顶点UV数据和法线都赋值，生成对应长度的float 数组 <br/>
 * 第三步，把顶点的数据、法线数据、顶点UV数据、indices索引数据都灌入mesh中。 <br/>
 * 第四步，在映射UV数据的时候，我们把球面上的点映射到镜头图像上，并保存在UV数组中 <br/>
 * 第五步，在需要透明度融合的时候，根据镜头的融合宽度计算一个权重alpha<br/>
 */
public class FishEyeSphere5 extends FishEyeGeometryBase {
    private static String TAG = "com.melsatra.insta360.sdk.render.ext3d.geometry.k";
    protected int lensCount;
    private Vector3.Axis axis;
    private Matrix4 preRotation;
    private Matrix4 postRotation;
    private FishEyeMode fishEyeMode;
    private boolean hasColors;

    /**
     * Plane extents: the constructor sets width to twice the radius and height to the radius,
     * giving a 2:1 layout like an equirectangular image.
     */
    protected float widthSpan;
    protected float heightSpan;
    private boolean generateUvs;

    private final float pi = (float) Math.PI;
    /**
     * When true and the geometry holds per-vertex RSC matrices for a lens, those matrices replace
     * postRotation for that lens in mapLensUVs.
     */
    protected boolean vertexRSC2Enabled;
    protected SeamlessWorker seamlessWorker;

    /**
     * The mesh and UVs are built right here, so seamlessWorker, preRotation and postRotation must
     * already be non-null, and fishEyeMode too whenever the seamless path is unavailable.
     */
    public FishEyeSphere5(String name, boolean isEnableBlend, FishEyeMode fishEyeMode, float radius, int widthSegments, int heightSegments, Matrix4 preRotation, Matrix4 postRotation, SeamlessWorker seamlessWorker) {
        super(widthSegments, heightSegments, name, isEnableBlend);
        this.seamlessWorker = seamlessWorker;
        this.preRotation = preRotation;
        this.postRotation = postRotation;
        this.fishEyeMode = fishEyeMode;
        widthSpan = radius * 2;
        heightSpan = radius;

        axis = Vector3.Axis.Z;
        generateUvs = true;
        hasColors = false;
        lensCount = 1;
        buildMesh();
    }

    @Override
    public void destroy(){
        super.destroy();
    }


    /**
     * Stored as given; it takes effect only on the next createUVs (through updateUVs) or
     * getTexCoord call.
     */
    public void setPreRotation(Matrix4 rotation){
        this.preRotation = rotation;
    }

    public void setPostRotation(Matrix4 rotation){
        this.postRotation = rotation;
    }

    /**
     * A new mode is taken only when both the current and new modes are non-null and unequal, so a
     * null current mode is never replaced here; UVs are not recomputed until updateUVs runs.
     */
    public void setFishEyeMode(FishEyeMode fishEyeMode){
        if(this.fishEyeMode != null && fishEyeMode != null && !this.fishEyeMode.equals(fishEyeMode)){
            this.fishEyeMode = fishEyeMode;
        }
    }

    private void buildMesh(){
        // Vertices are stored column by column: the outer i walks the width and the inner j the
        // height, so vertex (i, j) sits at i * (heightSegments + 1) + j, the same order every UV,
        // alpha and position loop writes in.
        int buffSize = (widthSegments + 1) * (heightSegments + 1);
        float[] vertices = new float[buffSize * 3];
        float[] normalRenderList = new float[buffSize * 3];
        int[] indicesRenderList = new int[widthSegments * heightSegments * 6];
        int indexV = 0;
        int indexN = 0;
        for (int i = 0; i <= widthSegments; i++) {
            // u runs from -widthSpan/2 at i = 0 to +widthSpan/2 at the last column; with radius 1
            // and 4 segments it takes -1, -0.5, 0, 0.5, 1.
            float u = ((float) i / (float) widthSegments - 0.5f) * widthSpan;
            for (int j = 0; j <= heightSegments; j++) {
                float v = ((float) j / (float) heightSegments - 0.5f) * heightSpan;
                // Only the Z branch runs with the axis the constructor sets, placing the grid in
                // the XY plane with normals along +Z.
                if (axis == Vector3.Axis.X) {
                    vertices[indexV] = 0;
                    vertices[indexV + 1] = u;
                    vertices[indexV + 2] = v;
                } else if (axis == Vector3.Axis.Y) {
                    vertices[indexV] = u;
                    vertices[indexV + 1] = 0;
                    vertices[indexV + 2] = v;
                } else if (axis == Vector3.Axis.Z) {
                    vertices[indexV] = u;
                    vertices[indexV + 1] = v;
                    vertices[indexV + 2] = 0;
                }
                normalRenderList[indexN] = axis == Vector3.Axis.X ? 1 : 0;
                normalRenderList[indexN + 1] = axis == Vector3.Axis.Y ? 1 : 0;
                normalRenderList[indexN + 2] = axis == Vector3.Axis.Z ? 1 : 0;
                indexN += 3;
                indexV += 3;
            }
        }

        // UVs are computed before setData so leftUVs already holds lens coordinates when it is
        // handed over as the texture array.
        if (generateUvs) {
            createUVs();
        }

        // Column stride in the vertex array. For heightSegments = 2, cell (0, 0) uses index 0, A =
        // 1, B = 3, C = 4, and the two triangles cover that quad.
        int bufferList = heightSegments + 1;
        int indexI = 0;
        for (int i = 0; i < widthSegments; i++) {
            for (int j = 0; j < heightSegments; j++) {
                int index = i * bufferList + j;
                int A = index + 1;
                int B = (i + 1) * bufferList + j;
                int C = B + 1;
                // The Y axis uses the opposite winding order from X and Z.
                if (axis == Vector3.Axis.X || axis == Vector3.Axis.Z) {
                    indicesRenderList[indexI++] = B;
                    indicesRenderList[indexI++] = C;
                    indicesRenderList[indexI++] = index;
                    indicesRenderList[indexI++] = C;
                    indicesRenderList[indexI++] = A;
                    indicesRenderList[(indexI++)] = index;
                } else {
                    indicesRenderList[indexI++] = B;
                    indicesRenderList[indexI++] = index;
                    indicesRenderList[indexI++] = C;
                    indicesRenderList[indexI++] = C;
                    indicesRenderList[indexI++] = index;
                    indicesRenderList[(indexI++)] = A;
                }
            }
        }

        // Stays null unless hasColors is set, and the constructor sets it false; when set, every
        // vertex gets opaque white RGBA.
        float[] colors = null;
        if (hasColors) {
            colors = new float[buffSize * 4];
            int numColors = colors.length;
            for (int i = 0; i < numColors; i += 4) {
                colors[i] = 1.0f;
                colors[i + 1] = 1.0f;
                colors[i + 2] = 1.0f;
                colors[i + 3] = 1.0f;
            }
        }

        // Only leftUVs is passed here; rightUVs and alphas are filled by createUVs but not handed
        // to setData.
        setData(vertices, normalRenderList, leftUVs, colors, indicesRenderList, true);
        createBuffers();
    }

    @Override
    protected void updateUVs(){
        createUVs();
        updateBuffers();
    }

    private void createUVs() {
        Log.i("xym", "createUVs begin");
        // The worker decides the path: without seamless support each lens is projected through its
        // own lens model; otherwise the worker's lookup maps give UVs and alpha.
        if(!seamlessWorker.canUseSeamless()){
            Log.i("xym", "use normal method createUVs");
            // Lens index 1 is mapped as the left lens with an identity static rotation and is the
            // only one that writes blend alphas; lens index 0 is the right lens and is first
            // turned 180 degrees about Z.
            IFishEyeLens leftLens = fishEyeMode.getLens(1);
            mapLensUVs(new Matrix4(),leftLens,leftUVs,true);

            IFishEyeLens rightLens = fishEyeMode.getLens(0);
            Matrix4 matrix4 = new Matrix4();
            matrix4.rotate(Vector3.Axis.Z,180);
            mapLensUVs(matrix4,rightLens,rightUVs,false);
        }else{
            Log.i("xym", "use seamless method createUVs");
            long start = System.currentTimeMillis();
            createSeamlessUVs();
            Log.i("SeamlessWorker ", "create uv:" + (System.currentTimeMillis() - start) + " MS");
        }
    }

    /**
     * Writes two UV floats per vertex into leftUVs and rightUVs and two alpha floats into alphas,
     * all in the grid's vertex order.
     */
    private void createSeamlessUVs() {
        int idx = 0, idxr = 0, idxAlpha = 0;
        for (int i = 0; i <= widthSegments; i++) {
            for (int j = 0; j <= heightSegments; j++) {

                // 根据网格的行列，计算单位球上的坐标点
                double theta = pi * ((double) j / heightSegments);
                double z = -Math.cos(theta);
                double x = Math.sin(theta);
                // Azimuth runs from 2π at i = 0 down to 0 at the last column, while j = 0 gives z
                // = -1 and the last row gives z = 1.
                theta = 1 - (double) i / widthSegments;
                theta = 2 * pi * theta;
                double xTmp = x * Math.cos(theta);
                double y = x * Math.sin(theta);
                x = xTmp;

                // 根据两个旋转矩阵，对每个坐标点进行旋转
                Vector3 point = new Vector3(x, y, z);
                preRotation.rotateVector(point);
                postRotation.rotateVector(point);

                // 笛卡尔坐标系转化为球坐标
                double theta_3d = Math.atan2(Math.sqrt(point.x * point.x + point.y * point.y), point.z);
                double phi = Math.atan2(point.y, point.x);

                // 把（θ,φ）的值正规化
                float phiNorm = 1.0f - (float) ((phi + pi * 2) % (pi * 2)) / (pi * 2);
                // For theta_3d below π this is theta_3d / π, so a point on the equator (π/2) gives
                // 0.5.
                float thetaNorm = (float) ((theta_3d + pi) % pi) / pi;
                float[] mappedCoords = seamlessWorker.leftMap(phiNorm,thetaNorm);
                leftUVs[idx++] = mappedCoords[0];
                leftUVs[idx++] = mappedCoords[1];
                mappedCoords = seamlessWorker.rightMap(phiNorm,thetaNorm);
                rightUVs[idxr++] = mappedCoords[0];
                rightUVs[idxr++] = mappedCoords[1];
                // Only the first value of the left alpha map is used; the right lens weight is its
                // complement.
                float alphaL = seamlessWorker.leftAlphaMap(phiNorm,thetaNorm)[0];
                // Gamma correction is applied only when positions are not being stored.
                if(!hasPositions){
                    alphaL = GammaUtil.correct(alphaL);
                }
                alphas[idxAlpha++] = alphaL;
                alphas[idxAlpha++] = 1 - alphaL;
            }
        }
    }

    /**
     * True only for offset version 5 lenses on the non-seamless path, the only path that applies
     * the legacy horizontal offset.
     */
    public boolean requiresLegacyUvs() {
        return fishEyeMode.getLens(0).getOffsetVersion() == 5 && !seamlessWorker.canUseSeamless();
    }

    public boolean hasLegacyOffset() {
        return fishEyeMode.getLens(0).getOffsetVersion() == 5;
    }

    /**
     * Projects each sphere vertex into one lens image and writes normalized UVs into alreadyUVs;
     * for the left lens it also writes alphas and, when enabled, rotated positions.
     */
    private void mapLensUVs(Matrix4 staticRSC, IFishEyeLens lensParams, float[] alreadyUVs, boolean isLeftLens){
        // The base turn is -90 degrees about Y, followed by the negated pitch, yaw and roll of the
        // lens, in that order.
        Matrix4 lensRotationLeft = new Matrix4();
        lensRotationLeft.rotate(Vector3.Y,-90);
        lensRotationLeft.rotate(Vector3.Y,-lensParams.getPitchAngle());
        lensRotationLeft.rotate(Vector3.Z,-lensParams.getYawAngle());
        lensRotationLeft.rotate(Vector3.X,-lensParams.getRollAngle());
        Matrix4 matrixFlipLeft = new Matrix4();
        matrixFlipLeft.rotate(Vector3.Axis.Z,90);
        Matrix4 matrixFlipRight = new Matrix4();
        matrixFlipRight.rotate(Vector3.Axis.Z,-90);

        // idx advances by 2 per vertex, so idx / 2 is the vertex index and idx * 8 is the vertex
        // index times 16.
        int idx = 0, idxAlpha = 0;
        for (int i = 0; i <= widthSegments; i++) {
            for (int j = 0; j <= heightSegments; j++) {
                //------------------------------------------------------------------------------
                // 首先，生成左右镜头的3D坐标点。
                //------------------------------------------------------------------------------
                // 根据网格的行列，计算单位球上的坐标点
                double theta = pi * ((double) j / heightSegments);
                double z = -Math.cos(theta);
                double x = Math.sin(theta);
                theta = 1 - (double) i / widthSegments;
                theta = 2 * pi * theta;
                double xTmp = x * Math.cos(theta);
                double y = x * Math.sin(theta);
                x = xTmp;

                // 根据两个旋转矩阵，对每个坐标点进行旋转
                Vector3 point = new Vector3(x, y, z);
                preRotation.rotateVector(point);
                // The left lens is turned +90 degrees about Z and the right lens -90 degrees, both
                // after preRotation and before the post or RSC rotation.
                if(isLeftLens){
                    matrixFlipLeft.rotateVector(point);
                    if(vertexRSC2Enabled && mGeometry.hasRSCMatrices()){
                        float[] mat = new float[16];
                        // Each vertex owns a 16-float matrix; vertex 3 has idx 6 and reads from
                        // float 48 = 3 * 16.
                        mGeometry.getRSCMatrices().position(idx * 8);
                        mGeometry.getRSCMatrices().get(mat,0,16);
                        // Rewinding resets the shared buffer's position after the relative read.
                        mGeometry.getRSCMatrices().rewind();
                        new Matrix4(mat).rotateVector(point);
                    }else{
                        postRotation.rotateVector(point);
                    }
                }else{
                    matrixFlipRight.rotateVector(point);
                    if(vertexRSC2Enabled && mGeometry.hasRSCMatrices2()){
                        float[] mat = new float[16];
                        mGeometry.getRSCMatrices2().position(idx * 8);
                        mGeometry.getRSCMatrices2().get(mat,0,16);
                        mGeometry.getRSCMatrices2().rewind();
                        new Matrix4(mat).rotateVector(point);
                    }else{
                        postRotation.rotateVector(point);
                    }
                }

                // Store the rotated 3D positions
                if (hasPositions) {
                    // Positions hold the point after pre, flip and post (or RSC) rotation but
                    // before staticRSC and the lens rotation.
                    positions[(idx / 2) * 3] = (float) point.x;
                    positions[(idx / 2) * 3 + 1] = (float) point.y;
                    positions[(idx / 2) * 3 + 2] = (float) point.z;
                }

                staticRSC.rotateVector(point);
                lensRotationLeft.rotateVector(point);
                //------------------------------------------------------------------------------
                // 根据点的坐标，计算对应的解压UV.
                //------------------------------------------------------------------------------
                // 得到镜头范围内的一个θ角，最大值为 (融合宽度 + 180) / 2 + 10 度
                double theta_3d = Math.min(Math.atan2(Math.sqrt(point.x * point.x + point.y * point.y), point.z),
                    Math.toRadians((lensParams.getBlendWidth() + 180)/2 + 10/*额外分出来的空间*/));

                // Alpha depends on the clamped angle from the left lens axis; the right lens
                // writes none.
                if(isLeftLens){
                    float alphaL = computeBlendAlpha(lensParams.getBlendWidth(), (float) theta_3d);
                    alphas[idxAlpha++] = alphaL;
                    alphas[idxAlpha++] = 1 - alphaL;
                }

                // 根据镜头的映射函数计算镜头图像上的像素坐标:
                //   r = map(θ) / map(fov/2) * centerR
                //   方向只和phase(相位)角有关
                double phase = Math.atan2(point.y, point.x);
                // Radial distance in pixels: the lens model's map of the angle in degrees, divided
                // by the map at half the field of view and scaled by centerR; a point at exactly
                // half the field of view lands at centerR.
                double abs_r = lensParams.map(theta_3d / Math.PI * 180.0) / lensParams.map(lensParams.getFieldOfView() / 2) * lensParams.getCenterR();
                double u_b = lensParams.getCenterX() + abs_r * Math.cos(phase);
                double v_b = lensParams.getCenterY() + abs_r * Math.sin(phase);

                // Normalizing u,v relative to input resolution
                if(hasLegacyOffset() && !isLeftLens){
                    // For offset version 5, the right lens's u is mirrored as 0.5 minus the
                    // normalized x.
                    alreadyUVs[idx++] = 0.5f - (float) u_b / lensParams.getOriginWidth();
                }else{
                    alreadyUVs[idx++] = (float) u_b / lensParams.getOriginWidth();
                }
                // v is normalized by the source image height for both lenses.
                alreadyUVs[idx++] = (float) v_b / lensParams.getOriginHeight();

            }
        }
    }

    /**
     * Linear ramp across the band 90 ± blendRange/2 degrees from the lens axis: with blendRange
     * 20, theta at 80° gives 1, 90° gives 0.5, and 100° gives 0 after clamping. With blendRange 0
     * the division makes an infinity that clamps to 0 or 1, or NaN at exactly 90°.
     */
    private float computeBlendAlpha(float blendRange, float theta){
        float alpha = (float)(((double) blendRange/2 + 90 - theta / Math.PI * 180)/blendRange);
        alpha = Math.min(1.0f,Math.max(0,alpha));
        if(!hasPositions){
            alpha = GammaUtil.correct(alpha);
        }
        return alpha;
    }

    @Override
    public void setVertexRSC2Enabled(boolean enabled){
        vertexRSC2Enabled = enabled;
    }

    @Override
    public Vector2 getTexCoord(Vector3 vertex,int lensIndex){
        IFishEyeLens lensParams = fishEyeMode.getLens(lensIndex);

        Matrix4 matrixFlip = new Matrix4();
        int side;
        // Lens 0 is turned 180 degrees about Z and is the only side that gets the legacy offset
        // mirror.
        if (lensIndex == 0) {
            matrixFlip.rotate(Vector3.Axis.Z, 180);
            side = 0;
        } else {
            side = 1;
        }
        
        Matrix4 lensRotationLeft = new Matrix4();
        lensRotationLeft.rotate(Vector3.Y,-90);
        lensRotationLeft.rotate(Vector3.Y,-lensParams.getPitchAngle());
        lensRotationLeft.rotate(Vector3.Z,-lensParams.getYawAngle());
        lensRotationLeft.rotate(Vector3.X,-lensParams.getRollAngle());

        double x, y;

        if(axis == Vector3.Axis.X)
        {
            x = vertex.y;
            y = vertex.z;
        }
        else if(axis == Vector3.Axis.Y)
        {
            x = vertex.x;
            y = vertex.z;
        }
        else if(axis == Vector3.Axis.Z)
        {
            x = vertex.x;
            y = vertex.y;
        }
        else {
            x = 0;
            y = 0;
        }

        // For axis Z, x goes from 0 to 1 across the width and becomes azimuth 2π(1 - x); y becomes
        // the polar angle (y / heightSpan + 0.5)π. A grid vertex at column i and row j therefore
        // gets azimuth 2π(1 - i / widthSegments) and polar angle πj / heightSegments, matching the
        // UV loops.
        x = x / widthSpan + 0.5;
        y =  (y/heightSpan + 0.5) * pi;  
        x = 2 * (1 - x) * pi;      
        double xPoint = Math.sin(y) * Math.cos(x);
        double yPoint = Math.sin(y) * Math.sin(x);
        double zPoint = -Math.cos(y);
        Vector3 point = new Vector3(xPoint, yPoint, zPoint);
        // Applies preRotation, postRotation and then the 180-degree flip for lens 0, without the
        // ±90-degree flips or per-vertex RSC matrices that mapLensUVs uses.
        preRotation.rotateVector(point);
        postRotation.rotateVector(point);
        matrixFlip.rotateVector(point);

        lensRotationLeft.rotateVector(point);
        double theta_3d = Math.min(Math.atan2(Math.sqrt(point.x * point.x + point.y * point.y), point.z),
        Math.toRadians((lensParams.getBlendWidth() + 180)/2 + 10/*额外分出来的空间*/));
        double phase = Math.atan2(point.y, point.x);
        double abs_r = lensParams.map(theta_3d / Math.PI * 180.0) / lensParams.map(lensParams.getFieldOfView() / 2) * lensParams.getCenterR();
        double u_b = lensParams.getCenterX() + abs_r * Math.cos(phase);
        double v_b = lensParams.getCenterY() + abs_r * Math.sin(phase);

        double tempx;
        // The same legacy rule as in mapLensUVs, keyed on side 0, meaning lens 0.
        if(hasLegacyOffset() && side == 0){
            tempx = 0.5f - (float)u_b / lensParams.getOriginWidth();
        } else {
            tempx = (float)u_b / lensParams.getOriginWidth();
        }
        double tempy = (float)v_b / lensParams.getOriginHeight();
        Vector2 TexCoord = new Vector2(tempx, tempy);
        return TexCoord;
    }
}
