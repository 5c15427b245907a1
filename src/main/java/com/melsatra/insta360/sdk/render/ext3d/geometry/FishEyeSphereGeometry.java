/*
 * Builds a sphere mesh whose vertices are textured from fisheye lens images: each vertex gets a
 * left and a right texture coordinate plus a pair of blend weights that cross-fade the two images.
 * The constructor lays out positions, normals and triangle indices, then fills the UV and alpha
 * arrays inherited from SphereGeometryBase and uploads them. updateUVs recomputes those arrays
 * after the mode or rotations change. UVs come either from a per-lens projection through each
 * lens's angle-to-radius map or, when the SeamlessWorker allows it, from its lookup maps. The
 * remaining public methods go the other way, from screen points or image UVs back to points on the
 * sphere.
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

public class FishEyeSphereGeometry extends SphereGeometryBase {

    /**
     * Supplies the lens parameters read on every UV computation; it is replaced only through
     * setFishEyeMode, which ignores null.
     */
    private FishEyeMode fishEyeMode;

    private final float PI = (float) Math.PI;

    /**
     * Applied to each sample direction before outputRotation in both UV paths; the setter only
     * stores the reference, so a new matrix takes effect on the next updateUVs.
     */
    private Matrix4 inputRotation;

    private Matrix4 outputRotation;

    /**
     * Used for vertex positions, the 1/radius normal scale, picking and the points
     * uvToSphereDirection returns; the UV math itself works on a unit sphere.
     */
    private float radius;

    /**
     * When false, buildMesh uploads the left and right UV arrays without filling them, so they
     * stay at zero.
     */
    private boolean computeUVs;

    /**
     * Adds an all-white opaque per-vertex colour array; it is separate from the blend alphas and
     * from the withAlpha parameter of computeLensUVs.
     */
    private boolean withAlpha;

    private SeamlessWorker seamlessWorker;

    public FishEyeSphereGeometry(final float rad, final int segWidth, final int segHeight, String name, boolean hasNormals, boolean computeUVs, boolean withAlpha,
            FishEyeMode fishEyeMode, Matrix4 inputRotation, Matrix4 outputRotation, SeamlessWorker seamlessWorker) {
        super(segWidth, segHeight, name, hasNormals);
        this.seamlessWorker = seamlessWorker;
        this.fishEyeMode = fishEyeMode;
        this.inputRotation = inputRotation;
        this.outputRotation = outputRotation;
        radius = rad;
        this.computeUVs = computeUVs;

        this.withAlpha = withAlpha;

        // In DEBUG builds the mesh is drawn as a white line strip, with UV computation switched
        // off and the colour array forced on.
        if (DEBUG) {
            this.mDrawingMode = GLES20.GL_LINE_STRIP;
            this.computeUVs = false;
            this.withAlpha = true;
            setTransparent(false);
            setColor(0xffffff);
        }

        // buildMesh must come last because createUVs reads seamlessWorker, fishEyeMode and both
        // rotation matrices assigned above.
        Matrix4 mat = new Matrix4();
        mat.rotate(Vector3.Axis.Y, 180);
        setMVPRotate(mat);
        buildMesh();
    }

    public void setInputRotation(Matrix4 mat){
        inputRotation = mat;
    }

    public void setOutputRotation(Matrix4 mat){
        outputRotation = mat;
    }

    /**
     * Defaults computeUVs to true and withAlpha to false.
     */
    public FishEyeSphereGeometry(final float rad, final int segWidth, final int segHeight, String name, boolean hasNormals,
            FishEyeMode fishEyeMode, Matrix4 inputRotation, Matrix4 outputRotation, SeamlessWorker seamlessWorker) {
        this(rad, segWidth, segHeight, name, hasNormals, true, false, fishEyeMode, inputRotation, outputRotation, seamlessWorker);
    }

    /**
     * Only stores the mode; updateUVs must be called afterwards for the mesh to reflect it.
     */
    public void setFishEyeMode(FishEyeMode mode){
        if (mode != null){
            this.fishEyeMode = mode;
        }

    }

    @Override
    public void destroy() {
        super.destroy();
    }

    /**
     * Builds (W+1)(H+1) vertices row by row from the top pole (i = 0) to the bottom pole (i = H),
     * repeating each row's first vertex at j = W so the seam has its own texture coordinates. The
     * two pole rows need one triangle per segment and each middle row two, giving 2W(H-1)
     * triangles; for W = 4, H = 3 that is 16 triangles and 48 indices.
     */
    private void buildMesh(){
        int numVertices = (widthSegments + 1) * (heightSegments + 1);
        int numIndices = 2 * widthSegments * (heightSegments - 1) * 3;

        float[] vertices = new float[3 * numVertices];
        float[] normals = new float[3 * numVertices];
        float[] colors = null;
        int[] indices = new int[numIndices];

        int index = 0, i;

        int indexCursor = 0;

        int vertexIndex = 0;

        // Scales positions to unit-length normals, so radius must be non-zero.
        float normalMultiple = 1.f/radius;

        for (i = 0; i <= heightSegments; ++i) {
            float jy = (float) i * PI / heightSegments;

            // y is negated when stored as vertex Y and in the normal, so the normal's Y has
            // the same sign as the vertex Y.
            float y = -radius * (float) Math.cos(jy);
            float r = radius * (float)Math.sin(jy);

            for (int j = 0; j <= widthSegments; ++j) {
                float jx = (float) j * (PI * 2) / widthSegments;

                float x = r * (float)Math.cos(jx);
                float z = r * (float)Math.sin(jx);

                normals[index] = x * normalMultiple;
                vertices[index++] = x;
                normals[index] = -y * normalMultiple;
                vertices[index++] = -y;
                normals[index] = z * normalMultiple;
                vertices[index++] = z;

                // Each quad joins the current vertex i0, its left neighbour i1 and the two
                // vertices above them, i2 above-left and i3 above. Example with W = 4: at i = 2, j
                // = 1 vertexIndex is 11, so i1 = 10, i2 = 5 and i3 = 6.
                if (j > 0 && i > 0) {
                    int i0 = vertexIndex,
                            i1 = vertexIndex - 1,
                            i2 = vertexIndex - (widthSegments + 1) - 1,
                            i3 = vertexIndex - (widthSegments + 1);
                    // In the bottom row i0 and i1 both sit on the pole, so only the triangle
                    // through i2 and i3 is kept; in the first row i2 and i3 both sit on the top
                    // pole, so only i0, i1, i2 is kept. Either skipped triangle would have zero
                    // area.
                    if (i == heightSegments) {
                        indices[indexCursor++] = i0;
                        indices[indexCursor++] = i2;
                        indices[indexCursor++] = i3;
                    } else if (i == 1) {
                        indices[indexCursor++] = i0;
                        indices[indexCursor++] = i1;
                        indices[indexCursor++] = i2;
                    } else {
                        indices[indexCursor++] = i0;
                        indices[indexCursor++] = i1;
                        indices[indexCursor++] = i2;
                        indices[indexCursor++] = i0;
                        indices[indexCursor++] = i2;
                        indices[indexCursor++] = i3;
                    }
                }
                ++vertexIndex;
            }
        }

        // UVs fill leftUVs, rightUVs and alphas in the same i-then-j order as the vertices, so
        // entry k belongs to vertex k.
        if (computeUVs) {
            createUVs();
        }

        if (withAlpha) {
            colors = new float[4 * numVertices];
            for(int i1 =0;i1<colors.length;i1=i1+4){
                colors[i1] = 1 ;
                colors[1 + i1] = 1;
                colors[2 + i1] = 1;
                colors[3 + i1] = 1;
            }
        }

        // leftUVs go in as the geometry's own texture coordinates; uploadBuffers then creates the
        // extra buffers for rightUVs, alphas and, with normals enabled, the inherited normals
        // field rather than the local array above.
        setData(vertices, normals, leftUVs, rightUVs, colors, indices, true);
        uploadBuffers();
    }

    @Override
    protected void updateUVs() {
        createUVs();
        updateBuffers();
    }

    private void createUVs(){
        Log.i("xym","createUVs begin");
        // On the per-lens path, lens 1 feeds leftUVs and the blend alphas using an identity camera
        // rotation; the same matrix is then turned 180 degrees about Z before lens 0 feeds
        // rightUVs, so the two calls must stay in this order.
        if (!seamlessWorker.canUseSeamless()){
            Log.i("xym","use normal method createUVs");
            IFishEyeLens lens1 = fishEyeMode.getLens(1);
            Matrix4 mat = new Matrix4();
            computeLensUVs(mat, lens1, leftUVs, true);

            IFishEyeLens lens0 = fishEyeMode.getLens(0);
            mat.rotate(Vector3.Axis.Z, 180);
            computeLensUVs(mat, lens0, rightUVs, false);
        }else {
            Log.i("xym","use seamless method createUVs");
            long start = System.currentTimeMillis();
            createSeamlessUVs();
            Log.i("SeamlessWorker"," create uv:" + (System.currentTimeMillis() - start) + " MS");
        }
    }

    private void createSeamlessUVs(){
        int cursor1 = 0;
        int cursor2 = 0;
        int cursorAlpha = 0;

        // Samples the same unit-sphere grid as computeLensUVs, rotates each direction by
        // inputRotation then outputRotation, and converts it to a polar angle theta from +Z and an
        // azimuth phi.
        for(int i = 0;i <= heightSegments;i++){
            double jy = (double) i / heightSegments * PI;

            double cosJy = Math.cos(jy);
            double r = Math.sin(jy);

            for(int j = 0;j <= widthSegments;j++){
                double jx = (double) j / widthSegments * (PI * 2);

                double sphereX = r * Math.cos(jx);
                double sphereY = r * Math.sin(jx);
                double sphereZ = cosJy;

                Vector3 v = new Vector3(sphereX,sphereY,sphereZ);
                inputRotation.rotateVector(v);
                outputRotation.rotateVector(v);

                double theta =  Math.atan2(Math.sqrt(v.x*v.x + v.y * v.y),v.z);
                double phi = Math.atan2(v.y, v.x);

                // Maps the azimuth to a reversed U and the polar angle to V. Example: phi = -PI/2
                // wraps to 3PI/2, giving U = 1 - 0.75 = 0.25; theta = PI/2 gives V = 0.5.
                final float leftU = 1.f - (float) ((phi + PI * 2) % (PI * 2)) / (PI * 2);
                final float leftV = (float) ((theta + PI) % PI) / PI;

                float[] uv1 = seamlessWorker.leftMap(leftU, leftV);
                leftUVs[cursor1++] = uv1[0];
                leftUVs[cursor1++] = uv1[1];

                float[] uv2 = seamlessWorker.rightMap(leftU, leftV);
                rightUVs[cursor2++] = uv2[0];
                rightUVs[cursor2++] = uv2[1];

                // Only channel 0 of the alpha map is used; the stored pair is alpha for the left
                // image and 1 - alpha for the right, so the two weights sum to 1 even after gamma
                // correction.
                float alpha = seamlessWorker.leftAlphaMap(leftU, leftV)[0];
                if (!hasNormals) {
                    alpha = GammaUtil.correct(alpha);
                }

                alphas[cursorAlpha++] = alpha;
                alphas[cursorAlpha++] = 1.f - alpha;
            }
        }
    }

    /**
     * True only when lens 0 reports offset version 5 and the per-lens UV path is in use.
     */
    public boolean usesLegacyUVs() {
        IFishEyeLens lens1 = fishEyeMode.getLens(0);
        return lens1.getOffsetVersion() == 5 && !seamlessWorker.canUseSeamless();
    }

    /**
     * Always checks lens 0, whichever lens is being processed.
     */
    public boolean isOffsetVersion5(){
        IFishEyeLens lens1 = fishEyeMode.getLens(0);
        return lens1.getOffsetVersion() == 5;
    }

    /**
     * totalRotation undoes the lens mounting: a fixed -90 degree Y turn followed by the lens's
     * negated pitch, yaw and roll.
     */
    private void computeLensUVs(final Matrix4 cameraRotation, final IFishEyeLens lens, float[] uvs, boolean withAlpha){
        Matrix4 totalRotation = new Matrix4();
        totalRotation.rotate(Vector3.Y, -90);
        totalRotation.rotate(Vector3.Y, -lens.getPitchAngle());
        totalRotation.rotate(Vector3.Z, -lens.getYawAngle());
        totalRotation.rotate(Vector3.X, -lens.getRollAngle());

        int cursor = 0;
        int alphaCursor = 0;

        for(int i = 0;i <= heightSegments;i++){
            double point = (double) i / heightSegments * PI;

            double cosy = Math.cos(point);
            double sint = Math.sin(point);

            for(int j = 0; j <= widthSegments;j++){
                double point2 = (double) j / widthSegments * (PI * 2);

                double x = sint * Math.cos(point2);
                double y = sint * Math.sin(point2);
                double z = cosy;

                Vector3 v = new Vector3(x,y,z);
                inputRotation.rotateVector(v);
                outputRotation.rotateVector(v);
                // cursor counts UV floats, two per vertex, so cursor / 2 * 3 is this vertex's
                // normal slot. The stored normal is taken after the input and output rotations but
                // before the camera and lens rotations, so both lens passes write the same values.
                if (hasNormals) {
                    int index = cursor / 2 * 3;
                    normals[index] = (float) v.x;
                    normals[index + 1] = (float) v.y;
                    normals[index + 2] = (float) v.z;
                }

                cameraRotation.rotateVector(v);
                totalRotation.rotateVector(v);

                double theta =  Math.atan2(Math.sqrt(v.x*v.x + v.y * v.y),v.z);
                double phi = Math.atan2(v.y, v.x);
                // Caps the polar angle 10 degrees beyond the outer edge of the blend band; with
                // blendWidth = 10 the cap is (10 + 180) / 2 + 10 = 105 degrees, so every direction
                // past it maps onto that ring.
                if (theta > Math.toRadians((lens.getBlendWidth() + 180) / 2.f + 10)) {
                    theta = Math.toRadians((lens.getBlendWidth() + 180) / 2.f + 10);
                }
                // The withAlpha parameter, not the field, decides this branch, so only the lens-1
                // pass writes alphas.
                if (withAlpha) {
                    float alpha = computeBlendAlpha(lens.getBlendWidth(), (float) theta);
                    this.alphas[alphaCursor++] = alpha;
                    this.alphas[alphaCursor++] = 1 - alpha;
                }
                // Image radius in pixels, scaled so that a direction at half the field of view
                // lands exactly on getCenterR; for example, theta equal to fov/2 degrees gives r =
                // getCenterR.
                double r = lens.map(theta / Math.PI * 180) / lens.map(lens.getFieldOfView() / 2) * lens.getCenterR();

                final double x1 = Math.cos(phi) * r + lens.getCenterX();   // [0 - width]
                final double v1 = Math.sin(phi) * r + lens.getCenterY();  // [0 - height]

                // For offset version 5, the right-lens U is stored as 0.5 minus the normalised x
                // instead of the normalised x.
                if (isOffsetVersion5() && !withAlpha) {
                    uvs[cursor++] = 0.5f - (float) x1 / lens.getOriginWidth();
                } else {
                    uvs[cursor++] = (float) x1 / lens.getOriginWidth();
                }

                uvs[cursor++] = (float)v1/lens.getOriginHeight();
            }
        }
    }

    /**
     * Linear ramp over a band blendWidth degrees wide, centred on 90 degrees and clamped to [0,
     * 1]. Example with blendWidth = 10: packet = 95, so theta of 85 degrees gives 1, 90 gives 0.5,
     * and 95 or more gives 0.
     */
    private float computeBlendAlpha(float blendWidth, float theta) {
        float packet = blendWidth / 2.f + 90.f;

        float distance = (float) (theta / Math.PI * 180.0);

        float alpha = (packet - distance) / blendWidth;
        if (alpha > 1) {
            alpha = 1;
        } else if (alpha < 0) {
            alpha = 0;
        }

        if (!hasNormals) {
            alpha = GammaUtil.correct(alpha);
        }
        return alpha;
    }

    /**
     * Casts a ray from the given screen position against this sphere.
     *
     * @param mouseX
     *            the x-coordinate on the screen
     * @param mouseY
     *            the y-coordinate on the screen
     * @param viewport
     *            the current viewport in the following form [x, y, width,
     *            height]
     * @return Stack<Vector3> the points returned by the ray test against the
     *         sphere, or null when there is no geometry or viewport
     */
    public synchronized Stack<Vector3> pickVertices(double mouseX, double mouseY, int[] viewport) {
        // The screen position is divided by the viewport width and height and used with mVPMatrix;
        // any vectors the sphere test returns are pushed in their returned order, and a null
        // result leaves the stack empty instead of returning null.
        if (mGeometry == null || mGeometry.getNumVertices() <= 0 || viewport == null)
            return null;

        org.rajawali3d.math.d ray = org.rajawali3d.math.d.a(mouseX / viewport[2], mouseY / viewport[3],
                mVPMatrix);
        Stack<Vector3> result = new Stack<Vector3>();
        Vector3 center = getPosition();

        Vector3[] vectors = org.rajawali3d.math.d.a(ray, center, radius);

        if (vectors != null) {
            for (Vector3 vec : vectors) {
                result.add(vec);
            }
        }

        return result;
    }

    public synchronized double[] projectToScreen(Vector3 vector, int[] viewport, Matrix4 modelMatrix) {
        if (viewport == null || modelMatrix == null)
            return null;

        // gluProject receives modelMatrix as the model-view matrix and mVPMatrix as the
        // projection, both read from clones.
        Matrix4 m = modelMatrix.clone();
        Matrix4 vp = mVPMatrix.clone();

        double[] results = new double[4];
        GLU.gluProject(vector.x, vector.y, vector.z, m.getDoubleValues(), 0,
                vp.getDoubleValues(), 0, viewport, 0, results, 0);
        // Flips window Y from GL's bottom-up convention to top-down: with a viewport height of
        // 1080, a projected y of 1000 becomes 80. The third value is depth.
        return new double[] { results[0], viewport[3] - results[1], results[2] };
    }


    /**
     * Picks the lens whose centre is nearest the point in that lens's pixel space; ties keep the
     * lower index because the comparison is strict, and -1 is returned when the mode has no
     * lenses.
     */
    private int findNearestLens(float u, float v) {
        double minRadius = Double.MAX_VALUE;
        int minIndex = -1;
        for (int i = 0; i < fishEyeMode.getLensCount(); i++) {
            IFishEyeLens lens = fishEyeMode.getLens(i);
            double radius = lensRadius(u, v, lens);
            if (radius < minRadius) {
                minRadius = radius;
                minIndex = i;
            }
        }

        return minIndex;
    }

    /**
     * Converts normalised UV to pixels before measuring. Example: u = 0.5 with a width of 2000
     * gives x = 1000, and a centerX of 960 leaves 40.
     */
    private double lensRadius(float u, float v, IFishEyeLens lens) {
        float x = u * lens.getOriginWidth();
        float y = v * lens.getOriginHeight();
        x -= lens.getCenterX();
        y -= lens.getCenterY();
        double radius = Math.sqrt(x*x + y*y);
        return radius;
    }

    /**
     * Binary search in degrees over [0, fov/2] for the angle whose mapped radius, using the same
     * formula as computeLensUVs, is within 0.0001 pixels of radius; it depends on map increasing
     * with angle. The tiny steps keep the interval shrinking, and 0 is returned if it closes
     * without a match.
     */
    private double findLensAngle(IFishEyeLens lens, double radius) {
        double start = 0;
        double end = lens.getFieldOfView() /2;

        while (start <= end) {
            double midAngle = (start + end) / 2.0;
            double midR = lens.map(midAngle) / lens.map(lens.getFieldOfView() / 2) * lens.getCenterR();
            if (Math.abs(midR - radius) < 0.0001) {
                return midAngle;
            } else if (midR < radius){
                start = midAngle + 0.00000001;
            } else {
                end = midAngle - 0.00000001;
            }
        }
        return 0;
    }

    /**
     * Reverses the per-lens projection for one image point; here theta is the azimuth in the image
     * and phi is the polar angle from findLensAngle, the reverse of their roles elsewhere in this
     * class.
     */
    public Vector3 uvToSphereDirection(float u, float v) {
        Log.i("fffff","uv:"+u+";"+v);

        int nearestIndex = findNearestLens(u, v);
        if (nearestIndex == -1) {
            return null;
        }

        IFishEyeLens lens = fishEyeMode.getLens(nearestIndex);

        double r = lensRadius(u, v, lens);
        Log.i("fffff","radius:"+r);

        double theta = Math.atan2(v * lens.getOriginHeight() - lens.getCenterY(), u * lens.getOriginWidth() - lens.getCenterX());
        Log.i("sssssss"," theta:" + theta);

        double angle = findLensAngle(lens, r);
        double phi = Math.toRadians(angle);
        Log.i("sssssss","phi:" + phi +" r:"+r);

        // Places the point at distance radius with phi measured from +Z, the frame the lens
        // projection uses.
        float z = radius * (float) Math.cos(phi);
        float sin = radius * (float) Math.sin(phi);
        float x = (float) Math.cos(theta) * sin;
        float y = sin * (float) Math.sin(theta);

        Vector3 point = new Vector3(x,y,z);
        Log.i("sssssss"," x:" + x +" y :" + y+" z:"+z);
        // Inverting the lens mounting rotation, then the 180 degree Z turn for lens 0, returns the
        // point to the frame reached after inputRotation and outputRotation.
        Matrix4 matrix4 = new Matrix4();
        matrix4.rotate(Vector3.Y, -90);
        matrix4.rotate(Vector3.Y, -lens.getPitchAngle());
        matrix4.rotate(Vector3.Z, -lens.getYawAngle());
        matrix4.rotate(Vector3.X, -lens.getRollAngle());
        matrix4.inverse();
        matrix4.rotateVector(point);

        Matrix4 matrix42 = new Matrix4();
        if (nearestIndex == 0)
            matrix42.rotate(Vector3.Axis.Z, 180);
        matrix42.inverse();
        matrix42.rotateVector(point);

        return point;
    }
}
