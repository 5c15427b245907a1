/*
 * Holds a mesh for UnityGyroDecoder: a vertex count, xyz positions, two UV arrays and a radius.
 * The constructor sets the seam blend width to 5% of the radius, so a radius of 800 gives 40.
 */
package com.zaltatix.androidInterface.antishaker;

public class UnityModel {
	
	private int num;
	private float[] vertices;
	private float[] uv1;
	private float[] uv2;
	private int radius = 800;
	private float blendWidth = 0.f;

	public UnityModel(int num, float[] vertices, float[] uv1, float[] uv2, int radius) {
		this.num = num;
		this.vertices = vertices;
		this.uv1 = uv1;
		this.uv2 = uv2;
		this.radius = radius;
		this.blendWidth = radius * 0.05f;
	}
	
	int getNumVertices() {
		return num;
	}
	
	float[] getVertices() {
		return vertices;
	}
	
	float[] getUV1() {
		return uv1;
	}
	
	float[] getUV2() {
		return uv2;
	}
	
	int getRadius() {
		return radius;
	}
	
	float getBlendWidth() {
		return blendWidth;
	}
}
