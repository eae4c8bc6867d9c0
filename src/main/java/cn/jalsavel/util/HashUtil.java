/*
 * Turns a string into the lowercase hex MD5 digest of its UTF-8 bytes. A null argument throws
 * NullPointerException at getBytes.
 */
package cn.jalsavel.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

    // MD5 的十六进制摘要
    public static String hash(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // %02x on a byte pads to two digits and prints negative bytes unsigned, so byte -1
                // gives "ff" and the 16 digest bytes always give 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so the checked exception is rewrapped as an
            // unchecked one rather than passed on to callers.
            throw new IllegalStateException(e);
        }
    }
}
