/*
 * Turns a string into a base-36 MD5 key. The digest of its bytes, taken in the platform default
 * charset, is read as a signed BigInteger, made non-negative with abs, and printed in base 36.
 */
package com.melsatra.extradata;

import android.util.Log;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Hasher {
    private byte[] md5(byte[] input) {
        byte[] data = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(input);
            data = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            Log.e("error", e.toString());
        }
        // Null if MD5 is unavailable, after logging.
        return data;
    }

    public String hashToBase36(String input) {
        byte[] bytes = md5(input.getBytes());
        BigInteger bi = new BigInteger(bytes);
        // A digest with its top bit set reads as negative; abs folds it onto the matching positive
        // value.
        bi = bi.abs();
        return bi.toString(36);
    }
}
