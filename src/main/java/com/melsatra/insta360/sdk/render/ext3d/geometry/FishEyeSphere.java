/*
 * Builds a sphere mesh textured from two fisheye lens images, and converts between sphere
 * directions and lens image coordinates. The constructor fills vertex, normal and index arrays. It
 * then fills per-vertex UVs for both lenses and a left/right blend weight pair, either by
 * projecting each direction through the lens model or by sampling the SeamlessWorker maps. Both UV
 * paths walk the same (heightSegments+1) by (widthSegments+1) grid in mesh order, so all arrays
 * line up by vertex. rotation, extraRotation and the mode only reach the UVs when updateUVs runs.
 * uvToVector runs the lens projection backwards, and two helpers handle ray picking and screen
 * projection.
 */
package com.melsatra.insta360.sdk.render.ext3d.geometry;

import android.opengl.GLES30;
import android.util.Log;

import com.melsatra.insta360.arutils.vo.FishEyeMode;
import com.melsatra.insta360.arutils.vo.IFishEyeLens;
import com.melsatra.insta360.sdk.render.util.GammaUtil;
import com.melsatra.insta360.sdk.render.util.SeamlessWorker;

import java.util.Stack;

import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;

public class FishEyeSphere extends FishEyeGeometryBase {

	/**
	 * Float approximation of π used for the grid angles; the lens and blend math elsewhere use
	 * Math.PI or degrees.
	 */
	private final float PI = 3.1415927f;

	private float radius;

	// UV纹理坐标是否需要生成
	private boolean generateUVs = true;

	private boolean hasColors = false;

	private FishEyeMode fishEyeMode;

	/**
	 * Applied to every grid direction before extraRotation in both UV paths.
	 */
	private Matrix4 rotation;

	private Matrix4 extraRotation;

	private SeamlessWorker seamlessWorker;
	

	/**
	 * Short form that always generates UVs and leaves vertex colors off.
	 */
	public FishEyeSphere(float radius, int widthSegments, int heightSegments, String text, boolean flip, FishEyeMode fishEyeMode, Matrix4 rotation, Matrix4 extraRotation, SeamlessWorker seamlessWorker){
		this(radius, widthSegments, heightSegments, text, flip, true, false, fishEyeMode, rotation, extraRotation, seamlessWorker);
	}

	public FishEyeSphere(float radius, int widthSegments, int heightSegments, String text, boolean flip, boolean generateUVs, boolean hasColors, FishEyeMode fishEyeMode, Matrix4 rotation, Matrix4 extraRotation, SeamlessWorker seamlessWorker) {
		super(widthSegments, heightSegments, text, flip);
		this.seamlessWorker = seamlessWorker;
		this.fishEyeMode = fishEyeMode;
		this.rotation = rotation;
		this.extraRotation = extraRotation;
		this.radius = radius;
		this.generateUVs = generateUVs;
		this.hasColors = hasColors;

		// Debug mode draws the mesh as an opaque white line strip, skipping UVs and using the
		// all-white color array instead.
		if(DEBUG){
			mDrawingMode = GLES30.GL_LINE_STRIP;
			this.generateUVs = false;
			this.hasColors = true;
			setTransparent(false);
			setColor(0xFFFFFF);
		}
		// Runs last because createUVs reads seamlessWorker, fishEyeMode and both rotations, which
		// must already be assigned.
		buildMesh();
	}

	/**
	 * Only stores the matrix; UVs keep the old rotation until updateUVs runs.
	 */
	public void setRotation(Matrix4 rotation){
	    this.rotation = rotation;
    }

    public void setExtraRotation(Matrix4 extraRotation) {
	    this.extraRotation = extraRotation;
    }

	public void setFishEyeMode(FishEyeMode fishEyeMode){
		// A null mode is ignored so the current lens set stays in place.
		if(fishEyeMode != null){
			this.fishEyeMode = fishEyeMode;
		}
	}
	
	@Override
	public void destroy(){
		super.destroy();
	}

	private void buildMesh(){
		int i, j;

		// One vertex per grid point, including the duplicated seam column and both pole rows; 4 by
		// 3 segments gives 5*4 = 20 vertices.
		int numVertices = (widthSegments + 1) * (heightSegments + 1);

		// Index count, not triangle count: the two pole bands give one triangle per column and
		// each inner band two, so 3*(w + w + 2w(h-2)) = 6w(h-1); for w=4, h=3 that is 4+8+4 = 16
		// triangles, 48 indices.
		int numTriangles = (2 * widthSegments) * (heightSegments - 1) * 3;

		float[] vertices = new float[3 * numVertices];

		float[] normals = new float[3 * numVertices];

		int[] indices = new int[numTriangles];

		int vertexOffset = 0;
		int normalOffset = 0;

		float x, y, z;

		// Dividing by radius turns each position into a unit outward normal.
		float iRadius = 1f / radius;

		int numIndices = 0;

		// 顶点计算公式
		for (j = 0; j <= heightSegments; j++) {
			// theta runs 0..π across the rows; after the sign flip below the stored y is
			// radius*cosθ, so row 0 is the top pole and the last row the bottom pole.
			double theta = j * PI / heightSegments;
			float sinTheta = (float) Math.sin(theta);
			float cosTheta = (float) Math.cos(theta);
			float tmpY = -radius * cosTheta;
			float tmpR = radius * sinTheta;
			for (i = 0; i <= widthSegments; i++) {
				double phi = i * 2 * PI / widthSegments;
				// 横向360°, 纵向180° 逐渐计算第 (i, j) 点顶点以及法向量
				x = tmpR * (float) Math.cos(phi);
				y = tmpY;
				z = tmpR * (float) Math.sin(phi);

				// 顶点与法向量
				vertices[vertexOffset] = x;
				normals[normalOffset++] = x * iRadius;
				vertexOffset++;

				vertices[vertexOffset] = -y;

				normals[normalOffset++] = -y * iRadius;
				vertexOffset++;

				vertices[vertexOffset] = z;
				normals[normalOffset++] = z * iRadius;
				vertexOffset++;

				// Each vertex outside the first row and column closes one quad with its left,
				// upper-left and upper neighbours.
				if (i > 0 && j > 0) {
					int a = (widthSegments + 1) * j + i;// 当前点
					int b = (widthSegments + 1) * j + i - 1;// 当前顶点的左侧顶点
					int c = (widthSegments + 1) * (j - 1) + i - 1;// 当前顶点的对角线顶点
					int d = (widthSegments + 1) * (j - 1) + i; // 当前顶点的上方顶点

					// 三角形是两边连立两个三角形, 需要注意三角形的顶点顺序
					if (j == heightSegments) {
						indices[numIndices++] = a;
						indices[numIndices++] = c;
						indices[numIndices++] = d;
					} else if (j == 1) {
						// 少一个三角形, 需要特殊识别
						indices[numIndices++] = a;
						indices[numIndices++] = b;
						indices[numIndices++] = c;// 数组索引添加为计算的点索引顺序
					} else {
						indices[numIndices++] = a;
						indices[numIndices++] = b;
						indices[numIndices++] = c;
						indices[numIndices++] = a;
						indices[numIndices++] = c;
						indices[numIndices++] = d;
					}
				}
			}
		}

		float []colors = null;
		// UVs are filled before setData so the leftUVs and rightUVs handed over already hold
		// values.
		if(generateUVs){
			createUVs();
		}

		if(hasColors) {
			colors = new float[4 * numVertices];
			for (int c = 0; c < colors.length; c+=4) {
				colors[c]   = 1.0f; // R
				colors[c+1] = 1.0f;  // G
				colors[c+2] = 1.0f;  // B
				colors[c+3] = 1.0f;  // A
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
		Log.i("jdoe", "createUVs begin");
		// Lens 1 is projected as is and writes the blend weights; lens 0 is projected after a 180°
		// turn about Z, so the two lenses face opposite ways.
		if(!seamlessWorker.canUseSeamless()) {
			Log.i("jdoe", "use normal method createUVs");
            IFishEyeLens leftLens = fishEyeMode.getLens(1);
            Matrix4 matrix = new Matrix4();
            computeUVs(matrix, leftLens, leftUVs, true);

            IFishEyeLens rightLens = fishEyeMode.getLens(0);
            matrix.rotate(Vector3.Axis.Z, 180);
            computeUVs(matrix, rightLens, rightUVs, false);
        }else {
            Log.i("jdoe", "use seamless method createUVs");
            long currentTimeMillis = System.currentTimeMillis();
            createSeamlessUVs();
            Log.i("SeamlessWorker", " create uv:"+(System.currentTimeMillis() - currentTimeMillis)+" MS");
        }
	}

	/**
	 * Turns each rotated grid direction into u1, v1 in [0,1], from which the worker maps give both
	 * lens UVs and the left blend weight.
	 */
	private void createSeamlessUVs(){
		int i, j;
		int leftOffset = 0;
		int rightOffset = 0;
		int alphaOffset = 0;

		for (j = 0; j <= heightSegments; j++) {
			double theta = (double) j / heightSegments * PI;
			double cosTheta = Math.cos(theta);
			double sinTheta = Math.sin(theta);
			for (i = 0; i <= widthSegments; i++) {
				double phi = (double) i / widthSegments * (2 * PI);
				// 单位球面上第 (i, j) 点的方向
				Vector3 vector3 = new Vector3(Math.cos(phi) * sinTheta, sinTheta * Math.sin(phi), cosTheta);
				rotation.rotateVector(vector3);
				extraRotation.rotateVector(vector3);

				double viewTanRho = Math.atan2(Math.sqrt((vector3.x) * (vector3.x) + (vector3.y) * (vector3.y)), vector3.z);

				// atan2 gives (-π, π]; adding 2π and taking the remainder shifts it to [0, 2π),
				// and 1 minus the fraction reverses it, so direction (0,1,0) gives 1 - 0.25 =
				// 0.75.
				float u1 = 1 - (float) ((Math.atan2(vector3.y, vector3.x) + PI * 2) % (PI * 2)) / (2 * PI);
				// Polar angle from +z divided by π; (0,1,0) is 90° off z and gives 0.5.
				float v1 = (float) ((viewTanRho + PI) % (PI)) / PI;

				float[] leftUVs = seamlessWorker.leftMap(u1, v1);

				this.leftUVs[leftOffset++] = leftUVs[0];
				this.leftUVs[leftOffset++] = leftUVs[1];

				float[] rightUVs = seamlessWorker.rightMap(u1, v1);
				this.rightUVs[rightOffset++] = rightUVs[0];
				this.rightUVs[rightOffset++] = rightUVs[1];

				float[] alpha = seamlessWorker.leftAlphaMap(u1, v1);

				float alp = alpha[0];
                // Gamma conversion happens only when positions are not recorded, as in
                // computeBlendAlpha.
                if (!hasPositions) {
                    alp = GammaUtil.toGamma(alp);
                }

				// Two floats per vertex: the left weight and its complement, so each pair sums to
				// 1.
				this.alphas[alphaOffset++] = alp;
				this.alphas[alphaOffset++] = 1 - alp;
			}
		}
	}

	public boolean usesNormalUVs() {
	    // True only for offset-version 5 lenses on the non-seamless path, the case where
	    // computeUVs mirrors the second lens's u.
	    return fishEyeMode.getLens(0).getOffsetVersion() == 5 && !seamlessWorker.canUseSeamless();
    }

    public boolean isOffsetVersion5() {
	    return fishEyeMode.getLens(0).getOffsetVersion() == 5;
    }

	/**
	 * Projects every grid direction into one lens image: rotation, extraRotation, the caller's
	 * matrix and then the lens's own yaw/pitch/roll frame turn it so its angle from +z is the
	 * incidence angle fed to the lens model.
	 */
	private void computeUVs(Matrix4 matrix, IFishEyeLens lens, float[] uvs, boolean needAlpha) {

        Matrix4 matrix4 = new Matrix4();
        // rotation
        matrix4.rotate(Vector3.Y, -90);
        matrix4.rotate(Vector3.Y, -lens.getPitchAngle());
        matrix4.rotate(Vector3.Z, -lens.getYawAngle());
        matrix4.rotate(Vector3.X, -lens.getRollAngle());


        int i, j;
		int vertexOffset = 0;
		int alphaOffset = 0;

		for (j = 0; j <= heightSegments; j++) {
			double theta = (double) j / heightSegments * PI;
			double cosTheta = Math.cos(theta);
			double sinTheta = Math.sin(theta);
			for (i = 0; i <= widthSegments; i++) {
				double phi = (double) i / widthSegments * (2 * PI);
				// 单位球面上第 (i, j) 点的方向
				Vector3 vector3 = new Vector3(Math.cos(phi) * sinTheta, sinTheta * Math.sin(phi), cosTheta);
				this.rotation.rotateVector(vector3);
				this.extraRotation.rotateVector(vector3);
				if(hasPositions) {
					// vertexOffset advances two UV floats per vertex, so halving it gives the
					// vertex index and tripling that gives its position slot.
					int offset = vertexOffset / 2 * 3;
					positions[offset] = (float) vector3.x;
					positions[offset + 1] = (float) vector3.y;
					positions[offset + 2] = (float) vector3.z;
				}

				matrix.rotateVector(vector3);

				matrix4.rotateVector(vector3);

				double angle = Math.atan2(Math.sqrt(vector3.x * vector3.x + vector3.y * vector3.y), vector3.z);

				// Caps the angle 10° past the end of the blend band; blendWidth 10 gives
				// (10+180)/2 + 10 = 105°, where alpha is already 0, so farther directions all map
				// to one image radius.
				float blendAngle = (lens.getBlendWidth() + 180) / 2.0f + 10;
				angle = Math.min(angle, Math.toRadians(blendAngle));

				if (needAlpha) {
					float alpha = computeBlendAlpha(lens.getBlendWidth(), (float) angle);
					this.alphas[alphaOffset++] = alpha;
					this.alphas[alphaOffset++] = 1 - alpha;
				}

				double phi_angle = Math.atan2(vector3.y, vector3.x);

				// Image radius in pixels: the lens mapping of the incidence angle in degrees,
				// scaled so half the field of view lands on centerR.
				double r2 = lens.map(angle / Math.PI * 180) / lens.map(lens.getFieldOfView() / 2) * lens.getCenterR();

				double lens_x = lens.getCenterX() + r2 * Math.cos(phi_angle);
				double lens_y = lens.getCenterY() + r2 * Math.sin(phi_angle);

				// For offset-version 5 the lens projected without alpha stores u as 0.5 minus the
				// normalized x.
				if(isOffsetVersion5() && !needAlpha){
					uvs[vertexOffset++] = 0.5f - (float)lens_x / lens.getOriginWidth();
				}else{
					uvs[vertexOffset++] = (float)lens_x / lens.getOriginWidth();
				}
				uvs[vertexOffset++] = (float)lens_y / lens.getOriginHeight();
			}

		}
	}

	/**
	 * Linear ramp across a band of width fov centered on 90°; callers pass the lens blend width.
	 * With 10, 85° gives 1, 90° gives 0.5 and 95° gives 0, and values outside are clamped.
	 */
	private float computeBlendAlpha(float fov, float angle) {
        float alpha = (fov / 2 + 90 - (float)(angle / Math.PI * 180)) / fov;
        alpha = Math.max(0, Math.min(1, alpha));
        if(!hasPositions){
            alpha = GammaUtil.toGamma(alpha);
        }
        return alpha;
    }

	public synchronized Stack<Vector3> intersectRay(double x, double y, int[] viewport) {
		// Returns null when there is no geometry or viewport, otherwise a stack that may be empty.
		if (mGeometry != null
				&& mGeometry.getNumVertices() > 0
				&& viewport != null
				) {
			// Pixel coordinates become fractions of the viewport size; x 540 in a 1080-wide
			// viewport gives 0.5.
			double worldX = (double) x / viewport[2];
			double worldY = (double) y / viewport[3];

			org.rajawali3d.math.d ray = org.rajawali3d.math.d.a(worldX, worldY, mVPMatrix);
			Stack<Vector3> intersections = new Stack<Vector3>();
			Vector3[] intersects = org.rajawali3d.math.d.a(ray, getPosition(), radius);
			if (intersects != null) {

				for (Vector3 vector3 : intersects) {
					intersections.add(vector3);
				}
			}
			return intersections;
		}
		return null;
	}

	public synchronized double[] projectToScreen(Vector3 vector3, int[] viewport, Matrix4 mMVPMatrix) {
		// Returns null for a missing viewport or matrix; otherwise screen x, y measured from the
		// top edge, and depth.
		if(viewport == null){
			return null;
		}
		if (mMVPMatrix == null) {
			return null;
		}

		// mMVPMatrix is the model-view input and the stored mVPMatrix the projection, both cloned
		// before use.
		Matrix4 modelViewMatrix = mMVPMatrix.clone();
		Matrix4 vpMatrix = mVPMatrix.clone();

		double[] screenSpaceCoord = new double[4];
		org.rajawali3d.util.GLU.gluProject(vector3.x, vector3.y, vector3.z,
				modelViewMatrix.getDoubleValues(), 0, vpMatrix.getDoubleValues(), 0, viewport, 0,
				screenSpaceCoord, 0);
		// gluProject measures y from the bottom; subtracting it from the viewport height gives a
		// top-down y, so window y 1920 in a 1920-high viewport becomes 0.
		return new double[] { screenSpaceCoord[0], viewport[3]
				- screenSpaceCoord[1], screenSpaceCoord[2] };
	}

	/**
	 * Picks the lens whose image center is closest in pixels; ties keep the lower index, and a
	 * mode with no lenses gives -1.
	 */
	private int findNearestLens(float x, float y) {
		double minDistance = Double.MAX_VALUE;
		int lens = -1;
		for (int i = 0;i < fishEyeMode.getLensCount(); i ++){
			double r = distanceToCenter(x, y, fishEyeMode.getLens(i));
			if(r < minDistance){
				minDistance = r;
				lens = i;
			}
		}

		return lens;
	}

	private double distanceToCenter(float x, float y, IFishEyeLens flens) {
		// u and v are fractions of the image, scaled to this lens's pixel size before measuring.
		float lens_x = x * flens.getOriginWidth();
		float lens_y = y * flens.getOriginHeight();
		float dx = lens_x - flens.getCenterX();
		float dy = lens_y - flens.getCenterY();
		return Math.sqrt(dx * dx + dy * dy);
	}

	// 二分法求解镜头上半径对应的视场角
	private double solveFieldAngle(IFishEyeLens flens, double field_angle) {
		// Searches degrees from 0 to half the field of view for the angle whose mapped radius
		// matches the pixel radius passed as field_angle; it relies on map rising with angle.
		double bl = 0;
		double br = flens.getFieldOfView() / 2;
		while (bl <= br) {
			double bmid = (bl + br) / 2;
			double r = flens.map(bmid) / flens.map(flens.getFieldOfView() / 2) * flens.getCenterR();
			// Converges within 0.0001 pixels; if the interval empties first, 0 is returned.
			if (Math.abs(r - field_angle) < 0.0001) {
				return bmid;
			}
			if (r < field_angle) {
				bl = bmid + 0.00000001;
			} else {
				br = bmid - 0.00000001;
			}
		}
		return 0;
	}

	/**
	 * Reverses computeUVs for one image point: nearest lens, then radius and azimuth about its
	 * center, incidence angle, a point on this sphere, the inverted lens frame and, for lens 0,
	 * the inverted 180° Z turn. rotation, extraRotation and the version-5 u mirroring are not
	 * applied here.
	 */
	public Vector3 uvToVector(float u, float v) {
		Log.i("fffff", "uv:" + u + ";" + v);
		int lens = findNearestLens(u, v);
		if(lens == -1){
			return null;
		}
		IFishEyeLens flens = fishEyeMode.getLens(lens);

		double r2 = distanceToCenter(u, v, flens);
		Log.i("fffff", "radius:" + r2);

		double phi_angle = Math.atan2(v * flens.getOriginHeight() - flens.getCenterY(),
				u * flens.getOriginWidth() - flens.getCenterX());
		Log.i("sssssss", " theta:" + phi_angle);

		double field_angle = solveFieldAngle(flens, r2);

		field_angle = Math.toRadians(field_angle);

		Log.i("sssssss", "phi:" + field_angle + " r:" + r2);

		// Spherical to Cartesian with +z as the lens axis, matching the angle measured in
		// computeUVs.
		float z = radius * (float) Math.cos(field_angle);
		float r = radius * (float) Math.sin(field_angle);
		float x = r * (float) Math.cos(phi_angle);
		float y = r * (float) Math.sin(phi_angle);

		Vector3 vector3 = new Vector3(x, y, z);
		Log.i("sssssss", " x:" + x + " y :" + y + " z:" + z);

		Matrix4 matrix4 = new Matrix4();
		// rotation
		matrix4.rotate(Vector3.Y, -90);
		matrix4.rotate(Vector3.Y, -flens.getPitchAngle());
		matrix4.rotate(Vector3.Z, -flens.getYawAngle());
		matrix4.rotate(Vector3.X, -flens.getRollAngle());

		// Inverting the same yaw/pitch/roll matrix that computeUVs builds carries the direction
		// out of the lens frame.
		matrix4.inverse();

		matrix4.rotateVector(vector3);

		Matrix4 matrix42 = new Matrix4();

		// Only lens 0 was turned 180° about Z in createUVs, so only it gets that turn undone;
		// otherwise matrix42 stays identity.
		if(lens == 0){
			matrix42.rotate(Vector3.Axis.Z, 180);
		}

		matrix42.inverse();

		matrix42.rotateVector(vector3);

		return vector3;

	}
}
