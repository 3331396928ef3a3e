package ch.tachyon.tunnel.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;

/**
 * Reads a stream of text bytes in one charset and gives the same text as bytes in another
 * charset. Characters the target charset cannot hold become its replacement byte ('?').
 */
public class CodecInputStream extends InputStream {

    private static final int CHUNK = 1024;

    private final Reader reader;
    private final CharsetEncoder encoder;
    private final CharBuffer chars = CharBuffer.allocate(CHUNK);
    private final ByteBuffer bytes;
    private boolean endOfInput = false;
    private boolean flushed = false;

    public CodecInputStream(InputStream input, Charset from, Charset to) {
        this.reader = new InputStreamReader(input, from);
        this.encoder = to.newEncoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        // Large enough for a whole chunk of characters, so encoding never overflows.
        this.bytes = ByteBuffer.allocate((int) Math.ceil(CHUNK * encoder.maxBytesPerChar()) + 16);
        this.bytes.flip();
    }

    /**
     * Encodes the next chunk of characters when all encoded bytes have been read.
     * 
     * @return <code>false</code> at the end of the text
     */
    private boolean fill() throws IOException {
        while (!bytes.hasRemaining()) {
            if (flushed) {
                return false;
            }
            bytes.clear();
            if (!endOfInput && reader.read(chars) < 0) {
                endOfInput = true;
            }
            chars.flip();
            encoder.encode(chars, bytes, endOfInput);
            if (endOfInput) {
                encoder.flush(bytes);
                flushed = true;
            }
            // A high surrogate waiting for its pair stays for the next chunk.
            chars.compact();
            bytes.flip();
        }
        return true;
    }

    @Override
    public int read() throws IOException {
        if (!fill()) {
            return -1;
        }
        return bytes.get() & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        int amount = Math.min(len, bytes.remaining());
        bytes.get(b, off, amount);
        return amount;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
