/*
 * Builds a flat grid mesh that shows a fisheye lens image unwrapped as a 360 by 180 degree
 * panorama. The constructor stores the lens mode, rotation matrices and seamless worker, then
 * calls buildGeometry, which lays out the vertices, fills the UVs and indices and hands them to
 * the base class. Each vertex's UV comes from a direction on the unit sphere that preMatrix and
 * postMatrix (or per-vertex matrices from the geometry) rotate. That direction is then either
 * projected through the lens model or passed to the seamless worker's maps. getTexCoord runs the
 * same projection for one plane position, and updateUVs recomputes the UVs after the matrices or
 * mode change.
 */
package com.melsatra.insta360.sdk.render.ext3d.geometry;

import static org.rajawali3d.math.vector.Vector3.X;
import static org.rajawali3d.math.vector.Vector3.Y;
import static org.rajawali3d.math.vector.Vector3.Z;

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
import org.rajawali3d.math.vector.Vector3.Axis;

/**
 *
 *             鱼眼模型贴图
 *
 */
public class FishEyeSphere6 extends FishEyeGeometryBase
{

    //region common
    private final float PI = 3.1415927f;
    private static String TAG = "com.melsatra.insta360.sdk.render.ext3d.geometry.l";

    //region lens
    protected float sphereWidth;
    /**
     * The width is twice the height because the UV code spans 2π of azimuth across the width and π
     * of polar angle across the height, so the plane keeps the 2:1 shape of an equirectangular
     * image.
     */
    protected float sphereHeight;
    private FishEyeMode fishEyeMode;
    /**
     * Selects the plane the grid lies in and the normal direction; the constructor fixes it to Z,
     * so vertices sit in the XY plane.
     */
    private Axis axis;
    /**
     * Both matrices rotate every sample direction before projection; their setters only store the
     * value, so UVs change only on the next updateUVs.
     */
    private Matrix4 preMatrix;
    private Matrix4 postMatrix;
    private boolean createUVsOnBuild;
    private boolean hasColors;
    protected int lensCount;
    /**
     * When set, the lens path adds a 180 degree turn about Z right after preMatrix; the seamless
     * path and getTexCoord do not read it.
     */
    private boolean flipped;
    //endregion

    protected boolean vertexRSC2Enabled;

    //region seamless
    protected SeamlessWorker seamlessWorker;
    /**
     * Value 1 selects lens 1 unrotated; any other value selects lens 0 with an extra 180 degree
     * turn about Z.
     */
    private int lensIndex;

    //region
    public FishEyeSphere6(
            String name,
            boolean hasPositions,
            FishEyeMode fishEyeMode,
            float sphereHeight,
            int widthSegments,
            int heightSegments,
            Matrix4 preMatrix,
            Matrix4 postMatrix,
            SeamlessWorker seamlessWorker,
            int lensIndex,
            boolean flipped)
    {
        super(widthSegments, heightSegments, name, hasPositions);
        this.seamlessWorker = seamlessWorker;
        this.preMatrix = preMatrix;
        this.postMatrix = postMatrix;
        this.fishEyeMode = fishEyeMode;
        // With sphereHeight 1 the plane spans x from -1 to 1 and y from -0.5 to 0.5.
        this.sphereWidth = sphereHeight * 2;
        this.sphereHeight = sphereHeight;
        this.axis = Axis.Z;
        this.createUVsOnBuild = true;
        this.hasColors = false;
        this.lensCount = 1;
        this.lensIndex = lensIndex;
        this.flipped = flipped;
        // Runs last because createUVs reads the matrices, mode, worker and lens index assigned
        // above.
        buildGeometry();
    }

    @Override
    public void destroy()
    {
        super.destroy();
    }
    //endregion

    //region
    public void setPreMatrix(Matrix4 preMatrix)
    {
        this.preMatrix = preMatrix;
    }

    public void setPostMatrix(Matrix4 postMatrix)
    {
        this.postMatrix = postMatrix;
    }

    public void setFishEyeMode(FishEyeMode fishEyeMode)
    {
        // The mode is replaced only when both old and new are non-null and they differ; a null
        // argument, or an initially null mode, leaves the field unchanged.
        if (this.fishEyeMode != null && fishEyeMode != null && !this.fishEyeMode.equals(fishEyeMode))
        {
            this.fishEyeMode = fishEyeMode;
        }
    }
    //endregion

    //region rebuildGeometry
    private void buildGeometry()
    {
        // One vertex per grid corner: 4 width and 2 height segments give 5 × 3 = 15 vertices, 45
        // position floats.
        int numVertices = (widthSegments + 1) * (heightSegments + 1);
        float[] vertices = new float[numVertices * 3];
        float[] normals = new float[numVertices * 3];

        // Two triangles of three indices per cell, so 4 × 2 cells need 48 indices.
        int numIndices = widthSegments * heightSegments * 6;
        int[] indices = new int[numIndices];

        int offset = 0;
        int xOffset = 0;

        //Vertices/Normals
        for (int y = 0; y <= widthSegments; ++y)
        {
            for (int x = 0; x <= heightSegments; ++x)
            {
                // Grid column y and row x map linearly onto the plane, centred on the origin; with
                // 4 width segments, column 1 gives (0.25 - 0.5) × sphereWidth.
                double vx = (y / (float)widthSegments - 0.5f) * sphereWidth;
                double vy = (x / (float)heightSegments - 0.5f) * sphereHeight;

                if (this.axis == Axis.X)
                {
                    vertices[xOffset  ] = 0f;
                    vertices[xOffset + 1] = (float)vx;
                    vertices[xOffset + 2] = (float)vy;
                }
                else if (this.axis == Axis.Y)
                {
                    vertices[xOffset] = (float)vx;
                    vertices[xOffset + 1] = 0f;
                    vertices[xOffset + 2] = (float)vy;
                }
                else if (this.axis == Axis.Z)
                {
                    vertices[xOffset] = (float)vx;
                    vertices[xOffset + 1] = (float)vy;
                    vertices[xOffset + 2] = 0f;
                }

                // Every normal is the unit vector along the chosen axis, since the mesh is flat.
                normals[xOffset] = this.axis == Axis.X ? 1f : 0f;
                normals[xOffset + 1] = this.axis == Axis.Y ? 1f : 0f;
                normals[xOffset + 2] = this.axis == Axis.Z ? 1f : 0f;

                xOffset += 3;
            }
        }


        // UVs must be filled before setData receives leftUVs; they are stored in the same
        // column-major order as the vertices, so entry k matches vertex k.
        if (createUVsOnBuild)
            createUVs();


        int a, b, c, d;
        //Indices
        for (int y = 0; y < widthSegments; ++y)
        {
            for (int x = 0; x < heightSegments; ++x)
            {
                // a and b are neighbouring rows in column y, and c and d are the same rows in
                // column y + 1; the stride heightSegments + 1 matches the vertex loop above.
                a = y * (heightSegments + 1) + x;
                b = y * (heightSegments + 1) + x + 1;
                c = (y + 1) * (heightSegments + 1) + x;
                d = (y + 1) * (heightSegments + 1) + x + 1;

                // The two branches emit opposite windings for the same quad, so the front face
                // stays on the side the normal points to for each axis.
                if (this.axis == Axis.X || this.axis == Axis.Z)
                {
                    indices[offset++] = c;
                    indices[offset++] = d;
                    indices[offset++] = a;
                    indices[offset++] = d;
                    indices[offset++] = b;
                    indices[offset++] = a;
                }
                else
                {
                    indices[offset++] = c;
                    indices[offset++] = a;
                    indices[offset++] = d;
                    indices[offset++] = d;
                    indices[offset++] = a;
                    indices[offset++] = b;
                }
            }
        }

        float colors[] = null;
        if (hasColors)
        {
            colors = new float[numVertices * 4];
            for (int i = 0; i < colors.length; i += 4)
            {
                colors[i] = 1.0f;
                colors[i + 1] = 1.0f;
                colors[i + 2] = 1.0f;
                colors[i + 3] = 1.0f;
            }
        }

        // The final true and createBuffers hand the arrays to the base geometry; later UV changes
        // go through updateUVs and updateBuffers rather than rebuilding.
        setData(vertices, normals, leftUVs, colors, indices, true);
        createBuffers();
    }

    @Override
    protected void updateUVs()
    {
        // Recomputes UVs with the current matrices and mode, then updateBuffers pushes the changed
        // arrays.
        createUVs();
        updateBuffers();
    }
    //endregion

    //region validUVs
    private void createUVs()
    {
        Log.i("xym", "createUVs begin");
        // When the worker cannot supply seamless maps, UVs come from the lens model alone;
        // otherwise the worker's maps are sampled, and the elapsed time is logged.
        if (!seamlessWorker.canUseSeamless())
        {
            Log.i("xym", "use normal method createUVs");

            // Either branch writes into leftUVs as the left lens, so alphas are filled too.
            if (lensIndex == 1)
            {
                IFishEyeLens lens = fishEyeMode.getLens(1);
                Matrix4 flip = new Matrix4();
                createUVsFromLens(flip, lens, leftUVs, true);
            }
            else
            {
                IFishEyeLens lens = fishEyeMode.getLens(0);
                Matrix4 flip = new Matrix4();
                flip.rotate(Axis.Z, 180);
                createUVsFromLens(flip, lens, leftUVs, true);
            }
        }
        else
        {
            Log.i("xym", "use seamless method createUVs");

            long startTime = System.currentTimeMillis();
            createSeamlessUVs();
            Log.i("SeamlessWorker ", "create uv:" + (System.currentTimeMillis() - startTime) + " MS");
        }
    }

    private void createSeamlessUVs()
    {
        int lUVIndex = 0;
        int rUVIndex = 0;
        int aIndex = 0;

        for (int j = 0; j <= widthSegments; ++j)
        {
            for (int i = 0; i <= heightSegments; ++i)
            {
                // Row i gives polar angle alpha from 0 to π (z runs from -1 to 1), column j gives
                // azimuth beta from 2π down to 0, yielding a unit direction per vertex.
                double alpha = (double)i / heightSegments * PI;
                double z = -Math.cos(alpha);
                double radius = Math.sin(alpha);
                double beta = (1.0 - (double)j / widthSegments) * (2 * PI);
                double x = radius * Math.cos(beta);
                double y = radius * Math.sin(beta);

                Vector3 vector = new Vector3(x, y, z);

                // The same pre then post rotation as the lens path when per-vertex matrices are
                // not used.
                preMatrix.rotateVector(vector);
                postMatrix.rotateVector(vector);

                float u, v;

                //lut
                double alphaAGR = Math.atan2(Math.sqrt(vector.x * vector.x + vector.y * vector.y), vector.z);
                double betaAGR = Math.atan2(vector.y, vector.x);
                // The azimuth is wrapped into [0, 2π) and reversed, e.g. betaAGR -π/2 becomes
                // 3π/2, 0.75, so u = 0.25.
                u = 1 - ((float)((betaAGR + 2 * PI) % (2 * PI)) / (2 * PI));
                // alphaAGR lies between 0 and π here, so v is essentially the polar angle divided
                // by π.
                v = (float)((PI + alphaAGR) % PI) / PI;

                // Left and right UVs are written in lockstep, two floats per vertex, from the
                // worker's maps for the same (u, v).
                float[] leftUV = seamlessWorker.leftMap(u, v);
                leftUVs[lUVIndex++] = leftUV[0];
                leftUVs[lUVIndex++] = leftUV[1];
                float[] rightUV = seamlessWorker.rightMap(u, v);
                rightUVs[rUVIndex++] = rightUV[0];
                rightUVs[rUVIndex++] = rightUV[1];

                // Each vertex stores the left weight and its complement, so the two lens
                // contributions sum to 1.
                float alpha2 = seamlessWorker.leftAlphaMap(u, v)[0];
                if (!hasPositions)
                {
                    alpha2 = GammaUtil.encode(alpha2);
                }

                alphas[aIndex++] = alpha2;
                alphas[aIndex++] = 1 - alpha2;

            }
        }
    }

    public boolean needsLegacyUVs()
    {
        // True only for lens 0 offset version 5 while the seamless maps are unavailable.
        return (fishEyeMode.getLens(0).getOffsetVersion() == 5) && !seamlessWorker.canUseSeamless();
    }

    public boolean isOffsetVersion5()
    {
        return fishEyeMode.getLens(0).getOffsetVersion() == 5;
    }

    private void createUVsFromLens(Matrix4 flip, IFishEyeLens lens, float[] validUVs, boolean isLeft)
    {
        int uvIdx = 0;
        int aIdx = 0;

        // Turns a direction into the lens's own frame, where the angle from +z is the angle off
        // the lens axis used below.
        Matrix4 rotMatrix = new Matrix4();
        rotMatrix.rotate(Y, -90f);
        rotMatrix.rotate(Y, -lens.getPitchAngle());
        rotMatrix.rotate(Z, -lens.getYawAngle());
        rotMatrix.rotate(X, -lens.getRollAngle());

        float[] leftRSCMats = new float[16];
        float[] rightRSCMats = new float[16];

        // Identity unless flipped is set.
        Matrix4 flippedMatrix = new Matrix4();
        if (this.flipped)
        {
            flippedMatrix.rotate(Axis.Z, 180f);
        }

        for (int j = 0; j <= widthSegments; ++j)
        {
            for (int i = 0; i <= heightSegments; ++i)
            {


                double alpha = (double)i / heightSegments * PI;
                double z = -Math.cos(alpha);
                double radius = Math.sin(alpha);
                double beta = (1.0 - (double)j / widthSegments) * (2 * PI);
                double x = radius * Math.cos(beta);
                double y = radius * Math.sin(beta);

                Vector3 vector = new Vector3(x, y, z);

                // 最优位置坐标调整
                // Adjust the best position coordinate system
                preMatrix.rotateVector(vector);

                // Up to and including the post or per-vertex rotation, the direction is in the
                // shared frame that positions records; flip and rotMatrix below are lens specific.
                flippedMatrix.rotateVector(vector);

                // If vertexRSC2Enabled is on and the geometry holds matrices, a per-vertex 4×4
                // matrix replaces postMatrix. uvIdx is 2 × vertex index here, so position uvIdx ×
                // 8 is 16 × vertex index, the start of that vertex's 16 floats; rewind resets the
                // shared buffer afterwards.
                if (isLeft)
                {
                    // 加载RSCMatrix
                    if (!vertexRSC2Enabled || !mGeometry.hasRSCMatrices())
                    {
                        postMatrix.rotateVector(vector);
                    }
                    else
                    {
                        ((Buffer)mGeometry.getRSCMatrices()).position(uvIdx * 8);
                        ((FloatBuffer)mGeometry.getRSCMatrices()).get(leftRSCMats, 0, 16);
                        ((Buffer)mGeometry.getRSCMatrices()).rewind();
                        Matrix4 leftRSCMatrix = new Matrix4(leftRSCMats);
                        leftRSCMatrix.rotateVector(vector);
                    }
                }
                else
                {
                    // 加载RSCMatrix2r
                    if (!vertexRSC2Enabled || !mGeometry.hasRSCMatrices2())
                    {
                        postMatrix.rotateVector(vector);
                    }
                    else
                    {
                        ((Buffer)mGeometry.getRSCMatrices2()).position(uvIdx * 8);
                        ((FloatBuffer)mGeometry.getRSCMatrices2()).get(rightRSCMats, 0, 16);
                        ((Buffer)mGeometry.getRSCMatrices2()).rewind();
                        Matrix4 rightRSCMatrix = new Matrix4(rightRSCMats);
                        rightRSCMatrix.rotateVector(vector);
                    }
                }

                if (this.hasPositions)
                {

                    // uvIdx / 2 is the vertex index, so pIdx is its first position float.
                    int pIdx = ((uvIdx / 2) * 3);
                    positions[pIdx    ] = (float)vector.x;
                    positions[pIdx + 1] = (float)vector.y;
                    positions[pIdx + 2] = (float)vector.z;
                }

                // The flip is applied after the recorded position, so it changes only the lens
                // sampling, not positions.
                flip.rotateVector(vector);
                rotMatrix.rotateVector(vector);

                // Clamp the angle from the lens axis
                double maxAngle = Math.toRadians((lens.getBlendWidth() + 180.0f) / 2.0f + 10.0f);

                // With blendWidth 10 the limit is (190 / 2 + 10) = 105 degrees, so directions far
                // behind the lens all sample the ring at that angle.
                double alphaAGR = Math.min(Math.atan2(Math.sqrt(vector.x * vector.x + vector.y * vector.y), vector.z), maxAngle);

                if (isLeft)
                {
                    // Only the left pass writes alphas, two per vertex like the seamless path.
                    float a = computeBlendAlpha(lens.getBlendWidth(), (float)alphaAGR);
                    alphas[aIdx++] = a;
                    alphas[aIdx++] = 1 - a;
                }

                double betaAGR = Math.atan2(vector.y, vector.x);

                // lut
                double r = lens.map((alphaAGR / Math.PI) * 180) / lens.map(lens.getFieldOfView() / 2);

                // r is the lens mapping of the angle divided by its mapping at half the field of
                // view, so the half-field-of-view angle lands exactly on the radius centerR.
                double finalR = r * lens.getCenterR();

                double diff_x = finalR * Math.cos(betaAGR);
                double diff_y = finalR * Math.sin(betaAGR);

                // Pixel position in the lens image: an offset from the lens centre along the
                // azimuth.
                double u = lens.getCenterX() + diff_x;
                double v = lens.getCenterY() + diff_y;

                // u
                if (!isOffsetVersion5() || isLeft)
                {
                    // Pixel coordinates are divided by the image's original size to get normalized
                    // UVs.
                    validUVs[uvIdx++] = (float)u / lens.getOriginWidth();
                }
                else
                {
                    // For offset version 5 the non-left pass mirrors u about 0.5 after
                    // normalizing.
                    validUVs[uvIdx++] = 0.5f - (float)u / lens.getOriginWidth();
                }
                // v
                validUVs[uvIdx++] = (float)v / lens.getOriginHeight();

            }
        }
    }

    private float computeBlendAlpha(float blendWidth, float alphaAGR)
    {
        // 混合系数计算
        // Alpha coefficient calculation
        double till = 90.0 + blendWidth / 2.0 - alphaAGR / Math.PI * 180.0;
        // Weight falls from 1 to 0 over blendWidth degrees centred on 90: with blendWidth 10, 85°
        // gives 10/10 = 1, 90° gives 0.5, 95° gives 0 after clamping.
        float a = (float)(till / blendWidth);
        a = Math.min(1.0f, Math.max(0.0f, a));

        if (!this.hasPositions)
        {
            // Encoded only when positions are not recorded, matching the seamless path's treatment
            // of its alphas.
            a = GammaUtil.encode(a);
        }
        return a;
    }
    //endregion

    //region getTexCoord outside vertex shader
    @Override
    public void setVertexRSC2Enabled(boolean vertexRSC2Enabled)
    {
        this.vertexRSC2Enabled = vertexRSC2Enabled;
    }

    /**
     * Computes the lens UV for one plane position on request, using the same sphere direction and
     * projection as the lens path. It always applies postMatrix, and applies neither flipped nor
     * the per-vertex matrices.
     */
    @Override
    public Vector2 getTexCoord(Vector3 position, int textureIndex)
    {

        IFishEyeLens lens = fishEyeMode.getLens(textureIndex);
        Matrix4 flip = new Matrix4();
        // Texture 0 matches the lens 0 branch of createUVs: it is flipped 180 degrees.
        if (textureIndex == 0)
        {
            flip.rotate(Axis.Z, 180f);
        }

        Matrix4 rotMatrix = new Matrix4();

        rotMatrix.rotate(Y, -90f);
        rotMatrix.rotate(Y, -lens.getPitchAngle());
        rotMatrix.rotate(Z, -lens.getYawAngle());
        rotMatrix.rotate(X, -lens.getRollAngle());

        double x = 0, y = 0;

        if (this.axis == Axis.X)
        {
            x = position.y;
            y = position.z;
        }
        else if (this.axis == Axis.Y)
        {
            x = position.x;
            y = position.z;
        }
        else if (this.axis == Axis.Z)
        {
            x = position.x;
            y = position.y;
        }

        double alpha, beta;

        // Undoes the vertex layout: the plane centre (0, 0) becomes (0.5, 0.5), giving alpha π/2
        // and beta π, the direction (-1, 0, 0).
        x = x / sphereWidth + 0.5f;
        y = y / sphereHeight + 0.5f;

        alpha = y * PI;
        beta = (1 - x) * 2 * PI;

        double ix, iy, iz;

        // Same parametrization as the UV loops, so a vertex position returns the direction its UV
        // was built from.
        ix = Math.sin(alpha) * Math.cos(beta);
        iy = Math.sin(alpha) * Math.sin(beta);
        iz = -Math.cos(alpha);

        Vector3 vector = new Vector3(ix, iy, iz);

        // Adjust the best position coordinate system
        preMatrix.rotateVector(vector);

        // Adjust the preMatrix to post
        postMatrix.rotateVector(vector);

        // As in the lens path, the flip and lens rotation come after the shared-frame rotations.
        flip.rotateVector(vector);
        rotMatrix.rotateVector(vector);

        // Clamp the angle from the lens axis
        double maxAngle = Math.toRadians((lens.getBlendWidth() + 180.0f) / 2.0f + 10.0f);

        double alphaAGR = Math.min(Math.atan2(Math.sqrt(vector.x * vector.x + vector.y * vector.y), vector.z), maxAngle);
        double betaAGR = Math.atan2(vector.y, vector.x);

        // lut
        double r = lens.map((alphaAGR / Math.PI) * 180) / lens.map(lens.getFieldOfView() / 2);

        double finalR = r * lens.getCenterR();

        double diff_x = finalR * Math.cos(betaAGR);
        double diff_y = finalR * Math.sin(betaAGR);

        double u = lens.getCenterX() + diff_x;
        double v = lens.getCenterY() + diff_y;

        // Normalizes by the original image size as in the left-lens path, with no offset-version
        // adjustment.
        u = (float)u / lens.getOriginWidth();

        v = (float)v / lens.getOriginHeight();

        return new Vector2(u, v);
    }
    //endregion
}
