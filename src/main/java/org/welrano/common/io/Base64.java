package org.welrano.common.io;

/**
 * Base64 text of binary data (standard alphabet, with '=' padding), as used for the installer's
 * SHA-1 hash.
 */
public class Base64 {

    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }

    /**
     * @throws IllegalArgumentException if the text is not valid Base64
     */
    public static byte[] decode(String text) {
        return java.util.Base64.getDecoder().decode(text);
    }
}
