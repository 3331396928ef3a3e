/*
 * Wraps a stream so each byte returned by the read methods is xored with a repeating key, in
 * order. The key position carries across reads and skips, so the output is the same however reads
 * are split.
 */
package ch.tachyon.sonics.launcher;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream to perform streaming xoring
 */
public class XorInputStream extends FilterInputStream {
    private byte[] xorData;
    /**
     * Index of the next key byte to apply, kept between 0 and xorData.length - 1.
     */
    private int xorIndex;

    /**
     * Create a new filtering input stream
     *
     * @param in      Original data stream
     * @param xorData Bytes to to xor
     */
    public XorInputStream(InputStream in, byte[] xorData) {
        super(in);
        this.xorData = xorData;
    }


    @Override
    public int read() throws IOException {
        int value = super.read();
        if (value >= 0) {
            // Masking with 0xFF stops a negative key byte from setting high bits, so the result
            // stays in 0..255 and never looks like end of stream.
            final int xor = xorData[xorIndex] & 0xFF;
            value ^= xor;
            this.xorIndex = (xorIndex + 1) % xorData.length;
        }
        return value;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int result = super.read(b, off, len);
        // At end of stream the result is -1, so the loop does not run and the key position is
        // unchanged.
        for (int i = 0; i < result; ++i) {
            int xor = xorData[xorIndex] & 0xFF;
            b[off + i] ^= xor;
            xorIndex = (xorIndex + 1) % xorData.length;
        }
        return result;
    }

    @Override
    public long skip(long n) throws IOException {
        long result = super.skip(n);
        // Skipped bytes use up key bytes too. With key length 4 and index 3, skipping 6 gives (6 +
        // 3) % 4 = 1.
        xorIndex = (int)((result + xorIndex) % xorData.length);
        return result;
    }

    @Override
    public boolean markSupported() {
        // Mark and reset are refused because a reset would not rewind xorIndex.
        return false;
    }

    @Override
    public void close() throws IOException {
        super.close();
        xorData = null;
    }

    /**
     * Xors a whole array in place, starting from key position zero.
     */
    public static void xor(byte[] data, byte[] xorData) {
        for (int i = 0; i < data.length; ++i) {
            data[i] ^= xorData[i % xorData.length];
        }
    }
}
