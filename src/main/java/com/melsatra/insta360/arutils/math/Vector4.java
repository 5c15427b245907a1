package com.melsatra.insta360.arutils.math;

import java.util.logging.Logger;

/**
 * A four-dimensional vector with float components.
 */
public final class Vector4 implements Cloneable {
	
	private static final Logger LOGGER = Logger.getLogger(Vector4.class.getName());

	/** A zero vector. */
	public static final Vector4 ZERO = new Vector4(0f, 0f, 0f, 0f);

	/** A "not a Number" vector. */
	public static final Vector4 NAN = new Vector4(Float.NaN, Float.NaN,
			Float.NaN, Float.NaN);

	/** A unit vector in the X direction. */
	public static final Vector4 UNIT_X = new Vector4(1f, 0f, 0f, 0f);

	/** A unit vector in the Y direction. */
	public static final Vector4 UNIT_Y = new Vector4(0f, 1f, 0f, 0f);

	/** A unit vector in the Z direction. */
	public static final Vector4 UNIT_Z = new Vector4(0f, 0f, 1f, 0f);

	/** A unit vector in the W direction. */
	public static final Vector4 UNIT_W = new Vector4(0f, 0f, 0f, 1f);

	/** A vector of all ones. */
	public static final Vector4 ONE = new Vector4(1f, 1f, 1f, 1f);

	/** A vector with +INF for all components. */
	public static final Vector4 POSITIVE_INFINITY = new Vector4(
			Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
			Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY);

	/** A vector with -INF for all components. */
	public static final Vector4 NEGATIVE_INFINITY = new Vector4(
			Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY,
			Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY);

	/** The first component. */
	public float x;

	/** The second component. */
	public float y;

	/** The third component. */
	public float z;

	/** The fourth component. */
	public float w;

	/**
	 * Creates and initializes a new instance with the first, second, third and
	 * fourth components set to zero.
	 */
	public Vector4() {
		super();
	}

	/**
	 * Creates and initializes a new instance with the first, second, third and
	 * fourth components set to the given values.
	 *
	 * @param x
	 *            The first component.
	 * @param y
	 *            The second component.
	 * @param z
	 *            The third component.
	 * @param w
	 *            The fourth component.
	 */
	public Vector4(float x, float y, float z, float w) {
		super();
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	/**
	 * Returns a copy of this vector.
	 *
	 * @return a copy of this vector
	 */
	public Vector4 copy() {
		try {
			// All fields are primitive floats, so the shallow clone is a full, independent copy.
			// The class implements Cloneable, so the catch below cannot run.
			return (Vector4) super.clone();
		} catch (CloneNotSupportedException e) {
			// IMPOSSIBLE
			throw new AssertionError();
		}
	}

	/**
	 * Returns a clone of this vector.
	 *
	 * @return a clone of this vector
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Delegates to copy(), which never throws, so the declared CloneNotSupportedException is
		// never thrown here.
		return copy();
	}

	/**
	 * Indicates whether this vector is equal to another object. A vector is
	 * equal to an object if it is also a vector and has exactly the same
	 * components.
	 *
	 * @param obj
	 *            The object to compare with this vector.
	 * @return {@code true} if this vector is equal to the specified object,
	 *         otherwise {@code false}.
	 */
	@Override
	public boolean equals(Object obj) {
		// Also rejects null, since instanceof is false for null.
		if (!(obj instanceof Vector4)) {
			return false;
		}
		if (this == obj) {
			return true; // then x == x, y == y, z == z, w == w
		}
		final Vector4 other = (Vector4) obj;
		// Float.compare is used, not ==, so NaN equals NaN and 0.0f differs from -0.0f. This keeps
		// equals consistent with hashCode: floatToIntBits also maps every NaN to one value and
		// tells the two zeros apart.
		if (Float.compare(x, other.x) != 0)
			return false;
		if (Float.compare(y, other.y) != 0)
			return false;
		if (Float.compare(z, other.z) != 0)
			return false;
		if (Float.compare(w, other.w) != 0)
			return false;
		return true;
	}

	/**
	 * Computes the hash code of this vector.
	 *
	 * @return the hash code
	 */
	@Override
	public int hashCode() {
		int result = 37;
		result += 37 * result + Float.floatToIntBits(x);
		result += 37 * result + Float.floatToIntBits(y);
		result += 37 * result + Float.floatToIntBits(z);
		result += 37 * result + Float.floatToIntBits(w);
		return result;
	}

	/**
	 * Returns a string representation of this vector.
	 *
	 * @return something like {@code (0.0, 0.0, 0.0, 0.0)}
	 */
	@Override
	public String toString() {
		return "(" + x + ", " + y + ", " + z + ", " + w + ")";
	}

}
