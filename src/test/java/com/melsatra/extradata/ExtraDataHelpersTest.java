package com.melsatra.extradata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExtraDataHelpersTest {

    @Test
    public void md5IsWrittenInBase36WithoutSign() {
        Md5Hasher hasher = new Md5Hasher();
        // MD5 "a" starts 0x0c (positive); MD5 "" starts 0xd4 (negative as signed, taken as abs).
        assertEquals("r6p51cluyxfm1x21kf967yw1", hasher.hashToBase36("a"));
        assertEquals("2lj3oityekf8xxv9hnqh66lqa", hasher.hashToBase36(""));
    }

    @Test
    public void bundleRemovesOnNullFallsBackOnlyWhenAbsentAndSharesItsCopy() {
        ExtraBundle bundle = new ExtraBundle();
        bundle.putString("name", "x");
        bundle.putString("name", null);
        assertFalse(bundle.containsKey("name"));
        assertEquals("fb", bundle.getString("name", "fb"));
        assertEquals(7, bundle.getInt("n", 7));
        bundle.putInt("n", 0);
        assertEquals(0, bundle.getInt("n", 7));
        bundle.putString("s", "text");
        assertEquals("text", bundle.getCharSequence("s"));

        ExtraBundle copy = bundle.copy2();
        copy.putLong("added", 5L);
        assertEquals(5L, bundle.getLong("added"));
        bundle.clear();
        assertTrue(copy.isEmpty());
        assertNull(copy.get("n"));
    }
}
