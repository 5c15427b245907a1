/*
 * Keeps values of many types under string keys in one ConcurrentHashMap, with a typed put method
 * and typed getters for each kind. Every put goes through putOrRemove, so passing null deletes the
 * key instead of storing it. Getters cast whatever is stored back to the requested type, and the
 * primitive getters return a fallback when the key is absent. clone and copy2 return a new wrapper
 * over the same map, so the copies share state rather than holding separate contents.
 */
package com.melsatra.extradata;

import android.os.Parcelable;
import android.support.annotation.Nullable;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"UnusedDeclaration", "ResultOfMethodCallIgnored", "deprecation", "unchecked"})
class ExtraBundle implements Cloneable {

    // Shared by every copy made through copy2 or clone. ConcurrentHashMap rejects null keys and
    // null values, so a null key throws NullPointerException in any method here.
    private ConcurrentHashMap<String, Object> store;

    public ExtraBundle() {
        store = new ConcurrentHashMap<>();
    }

    // Wraps the given map without copying it; copy2 is its only caller in this class.
    private ExtraBundle(ConcurrentHashMap<String, Object> store) {
        this.store = store;
    }

    // A null value means removal because ConcurrentHashMap cannot hold null. Putting null under an
    // absent key leaves the map unchanged.
    private void putOrRemove(String key, Object value) {
        if (value == null) {
            store.remove(key);
        } else {
            store.put(key, value);
        }
    }

    // Returns a bundle over the same map. After b2 = b.copy2(), a call to b2.putInt("a", 1) makes
    // b.getInt("a") return 1 as well.
    protected ExtraBundle copy2() {
        return new ExtraBundle(this.store);
    }

    public void clear() {
        store.clear();
    }

    @Override
    protected Object clone() {
        // Delegates to copy2, so the result shares the map instead of being an independent copy;
        // super.clone is not called.
        return copy2();
    }

    public boolean containsKey(String key) {
        return store.containsKey(key);
    }

    @Nullable
    public Object get(String key) {
        return store.get(key);
    }

    public boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    // An absent key yields fallback. A stored value of another type, such as an Integer under this
    // key, makes the unboxing cast throw ClassCastException.
    public boolean getBoolean(String key, boolean fallback) {
        Object rtn = store.get(key);
        return rtn != null ? (boolean) rtn : fallback;
    }

    @Nullable
    public boolean[] getBooleanArray(String key) {
        return (boolean[]) store.get(key);
    }

    public byte getByte(String key) {
        return getByte(key, (byte) 0);
    }

    public byte getByte(String key, byte fallback) {
        Object rtn = store.get(key);
        // Same fallback and cast rules as getBoolean. A value stored with putInt is an Integer and
        // does not cast to byte.
        return rtn != null ? (byte) rtn : fallback;
    }

    public char getChar(String key) {
        return getChar(key, (char) 0);
    }

    public char getChar(String key, char fallback) {
        Object rtn = store.get(key);
        return rtn != null ? (char) rtn : fallback;
    }

    // Returns null for an absent key, unlike the primitive getters, which return a default.
    public CharSequence getCharSequence(String key) {
        return (CharSequence) store.get(key);
    }

    public CharSequence getCharSequence(String key, CharSequence fallback) {
        Object rtn = store.get(key);
        return rtn != null ? (CharSequence) rtn : fallback;
    }

    public double getDouble(String key) {
        return getDouble(key, 0);
    }

    public double getDouble(String key, double fallback) {
        Object rtn = store.get(key);
        // A value stored with putFloat is a Float, so reading it here throws ClassCastException
        // rather than widening.
        return rtn != null ? (double) rtn : fallback;
    }

    @Nullable
    public double[] getDoubleArray(String key) {
        return (double[]) store.get(key);
    }

    public float getFloat(String key) {
        return getFloat(key, 0f);
    }

    public float getFloat(String key, float fallback) {
        Object rtn = store.get(key);
        return rtn != null ? (float) rtn : fallback;
    }

    public int getInt(String key) {
        return getInt(key, 0);
    }

    public int getInt(String key, int fallback) {
        Object rtn = store.get(key);
        return rtn != null ? (int) rtn : fallback;
    }

    @Nullable
    public int[] getIntArray(String key) {
        return (int[]) store.get(key);
    }

    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long fallback) {
        Object rtn = store.get(key);
        // putInt stores an Integer, so getLong on that key throws instead of widening to long.
        return rtn != null ? (long) rtn : fallback;
    }

    @Nullable
    public long[] getLongArray(String key) {
        return (long[]) store.get(key);
    }

    public Parcelable getParcelable(String key) {
        return (Parcelable) store.get(key);
    }

    // Any stored value that implements Serializable passes this cast, including boxed primitives,
    // Strings and arrays put through the other setters.
    public Serializable getSerializable(String key) {
        return (Serializable) store.get(key);
    }

    public short getShort(String key) {
        return getShort(key, (short) 0);
    }

    public short getShort(String key, short fallback) {
        Object rtn = store.get(key);
        return rtn != null ? (short) rtn : fallback;
    }

    public String getString(String key) {
        return (String) store.get(key);
    }

    public String getString(String key, String fallback) {
        Object rtn = store.get(key);
        return rtn != null ? (String) rtn : fallback;
    }

    @Nullable
    public String[] getStringArray(String key) {
        return (String[]) store.get(key);
    }

    public boolean isEmpty() {
        return store.isEmpty();
    }

    public Set<String> keySet() {
        // Called through AbstractMap so the plain Set signature is linked, not ConcurrentHashMap's KeySetView
        return ((AbstractMap<String, Object>) store).keySet();
    }

    // The primitive is autoboxed, so it is never null and always stores. Only the reference-typed
    // setters can remove a key.
    public void putBoolean(String key, boolean value) {
        putOrRemove(key, value);
    }

    public void putBooleanArray(String key, boolean[] value) {
        putOrRemove(key, value);
    }

    public void putByte(String key, byte value) {
        putOrRemove(key, value);
    }

    // No getter here returns byte[], char[], short[], float[], CharSequence[] or the ArrayList
    // types. Such values come back only through get or getSerializable.
    public void putByteArray(String key, byte[] value) {
        putOrRemove(key, value);
    }

    public void putChar(String key, char value) {
        putOrRemove(key, value);
    }

    public void putCharArray(String key, char[] value) {
        putOrRemove(key, value);
    }

    public void putCharSequence(String key, CharSequence value) {
        putOrRemove(key, value);
    }

    public void putCharSequenceArray(String key, CharSequence[] value) {
        putOrRemove(key, value);
    }

    public void putCharSequenceArrayList(String key, ArrayList<CharSequence> value) {
        putOrRemove(key, value);
    }

    public void putDouble(String key, double value) {
        putOrRemove(key, value);
    }

    public void putDoubleArray(String key, double[] value) {
        putOrRemove(key, value);
    }

    public void putFloat(String key, float value) {
        putOrRemove(key, value);
    }

    public void putFloatArray(String key, float[] value) {
        putOrRemove(key, value);
    }

    public void putInt(String key, int value) {
        putOrRemove(key, value);
    }

    public void putIntArray(String key, int[] value) {
        putOrRemove(key, value);
    }

    public void putIntegerArrayList(String key, ArrayList<Integer> value) {
        putOrRemove(key, value);
    }

    public void putLong(String key, long value) {
        putOrRemove(key, value);
    }

    public void putLongArray(String key, long[] value) {
        putOrRemove(key, value);
    }

    public void putParcelable(String key, Parcelable value) {
        putOrRemove(key, value);
    }

    public void putSerializable(String key, Serializable value) {
        putOrRemove(key, value);
    }

    public void putShort(String key, short value) {
        putOrRemove(key, value);
    }

    public void putShortArray(String key, short[] value) {
        putOrRemove(key, value);
    }

    public void putString(String key, String value) {
        putOrRemove(key, value);
    }

    public void putStringArray(String key, String[] value) {
        putOrRemove(key, value);
    }

    public void putStringArrayList(String key, ArrayList<String> value) {
        putOrRemove(key, value);
    }

    // Removing a key that is not present changes nothing.
    public void remove(String key) {
        store.remove(key);
    }

    public int size() {
        return store.size();
    }

}
