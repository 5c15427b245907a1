package com.melsatra.insta360.arutils.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class Vector4Test {

    @Test
    public void equalityIsByComponentBitsAndCopiesAreIndependent() {
        Vector4 v = new Vector4(1f, 2f, 3f, 4f);
        assertEquals(v, new Vector4(1f, 2f, 3f, 4f));
        assertEquals(v.hashCode(), new Vector4(1f, 2f, 3f, 4f).hashCode());
        assertNotEquals(v, new Vector4(1f, 2f, 3f, 5f));
        assertEquals(Vector4.NAN, new Vector4(Float.NaN, Float.NaN, Float.NaN, Float.NaN));
        assertNotEquals(Vector4.ZERO, new Vector4(-0f, 0f, 0f, 0f));
        assertNotEquals(v, null);

        Vector4 copy = v.copy();
        assertNotSame(v, copy);
        copy.x = 9f;
        assertEquals(1f, v.x, 0f);
        assertEquals("(1.0, 2.0, 3.0, 4.0)", v.toString());
    }
}
