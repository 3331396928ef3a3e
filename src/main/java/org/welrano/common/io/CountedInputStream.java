package org.welrano.common.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Counts the bytes read (or skipped) from the underlying stream. A reset goes back to the count of
 * the mark.
 */
public class CountedInputStream extends FilterInputStream {

    private long position = 0;
    private long markPosition = 0;

    public CountedInputStream(InputStream in) {
        super(in);
    }

    /**
     * @return the number of bytes consumed so far
     */
    public long getPosition() {
        return position;
    }

    @Override
    public int read() throws IOException {
        int result = super.read();
        if (result >= 0) {
            position++;
        }
        return result;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int result = super.read(b, off, len);
        if (result > 0) {
            position += result;
        }
        return result;
    }

    @Override
    public long skip(long n) throws IOException {
        long result = super.skip(n);
        position += result;
        return result;
    }

    @Override
    public synchronized void mark(int readlimit) {
        super.mark(readlimit);
        markPosition = position;
    }

    @Override
    public synchronized void reset() throws IOException {
        super.reset();
        position = markPosition;
    }
}
