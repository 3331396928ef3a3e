/*
 * Encodes the SHA-1 digest of "abc" with the project's Base64 and checks the text against a fixed
 * value and against the JDK encoder, then decodes it back to the same bytes.
 */
package org.welrano.common.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.Test;

public class Base64Test {

    @Test
    public void sha1DigestRoundTrip() throws Exception {
        // The update check reads exactly 28 characters: a SHA-1 digest is 20 bytes.
        byte[] digest = MessageDigest.getInstance("SHA-1").digest("abc".getBytes(StandardCharsets.US_ASCII));
        String text = Base64.encode(digest);
        // 20 bytes make six full 3-byte groups plus 2 left over, which gives 24 + 3 characters and
        // one '=' pad, 28 in all.
        assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", text);
        assertEquals(java.util.Base64.getEncoder().encodeToString(digest), text);
        assertArrayEquals(digest, Base64.decode(text));
    }
}
