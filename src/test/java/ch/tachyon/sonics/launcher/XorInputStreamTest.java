/*
 * Encodes a byte array by XOR with a key repeating every four bytes. It then checks that the
 * stream decodes it through single-byte reads, an array read and a skip, and that the static
 * helper decodes a whole array. The key position must follow the stream position across each kind
 * of call.
 */
package ch.tachyon.sonics.launcher;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.junit.Test;

public class XorInputStreamTest {

    private static final byte[] KEY = {0x01, 0x02, 0x04, (byte) 0x80};
    private static final byte[] PLAIN = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100};

    /**
     * Byte i is XORed with KEY[i % 4]. For example, byte 5 (60) with KEY[1] = 0x02 gives 62.
     */
    private static byte[] encoded() {
        byte[] data = PLAIN.clone();
        for (int i = 0; i < data.length; i++) {
            data[i] ^= KEY[i % KEY.length];
        }
        return data;
    }

    @Test
    public void streamAndArrayReadsDecode() throws Exception {
        InputStream in = new XorInputStream(new ByteArrayInputStream(encoded()), KEY);
        byte[] out = new byte[PLAIN.length];
        // The cast to byte keeps the low eight bits of the int that read returns.
        out[0] = (byte) in.read();
        out[1] = (byte) in.read();
        // After two single reads, the array read must continue from key index 2, not from 0.
        assertEquals(PLAIN.length - 2, in.read(out, 2, PLAIN.length - 2));
        assertArrayEquals(PLAIN, out);
        // Once all ten bytes are consumed, read reports the end with -1.
        assertEquals(-1, in.read());
    }

    @Test
    public void skipKeepsTheKeyAligned() throws Exception {
        InputStream in = new XorInputStream(new ByteArrayInputStream(encoded()), KEY);
        in.read();
        in.read();
        in.read();
        // After three reads and a skip of 6, the stream is at byte 9 and key index 9 % 4 = 1.
        // PLAIN[9] is 100.
        assertEquals(6, in.skip(6));
        assertEquals(PLAIN[9], (byte) in.read());
    }

    @Test
    public void staticXorStartsAtKeyIndexZero() {
        byte[] data = encoded();
        // The encoded data starts at key index 0, so the helper must start there too to decode it.
        XorInputStream.xor(data, KEY);
        assertArrayEquals(PLAIN, data);
    }
}
