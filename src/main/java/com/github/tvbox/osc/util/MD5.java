/*
 * Hashes a string's UTF-8 bytes with MD5 into 32 lowercase hex digits, zero-padded because
 * BigInteger drops leading zeros.
 */
package com.github.tvbox.osc.util;

import java.math.BigInteger;
import java.security.MessageDigest;

public class MD5 {

    public static String string2MD5(String inStr) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(inStr.getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
