/*
 * Stores samples as 4-byte floats in a temporary file, moved through its FileChannel one chunk at
 * a time. A single ByteBuffer and a FloatBuffer view over the same memory form the transfer area.
 * Floats put into the view become the bytes the channel writes, and bytes the channel reads are
 * taken out through the view. Positions and lengths are in samples and become byte offsets by
 * multiplying by FLOAT_SIZE. The length in samples is tracked in a field rather than asked from
 * the file.
 */
package ch.tachyon.sonics.data.memory.audio;

import ch.tachyon.sonics.data.CacheSizes;
import ch.tachyon.tunnel.utils.Debug;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.channels.FileChannel;

import org.welrano.common.io.TempFileManager;

public class SimpleFloatFile implements ISimpleFloatFile {

    private static final int FLOAT_BUFFER_SIZE = CacheSizes.getSampleCacheSize();

    private final File file;
    private final RandomAccessFile raFile;
    private final FileChannel channel;
    private final ByteBuffer byteBuffer;
    private final FloatBuffer floatBuffer;
    private long length;

    public SimpleFloatFile() throws IOException {
        // The file is also marked for deletion at JVM exit, in case dispose is never called.
        this.file = TempFileManager.createTempFile("buffer", ".tmp");
        file.deleteOnExit();
        this.raFile = new RandomAccessFile(file, "rw");
        this.channel = raFile.getChannel();
        this.byteBuffer = createByteBuffer();
        this.floatBuffer = byteBuffer.asFloatBuffer();
        this.length = 0;
    }

    /**
     * Prefers a direct buffer; if allocating one throws, logs a warning and falls back to a heap
     * buffer of the same size.
     */
    private static ByteBuffer createByteBuffer() {
        ByteBuffer result = null;
        try {
            result = ByteBuffer.allocateDirect(BLOCK_SIZE_BYTE);
        } catch(Throwable t) {
            Debug.warn("allocateDirect() failed, using allocate()", t);
        }
        if (result != null) {
            return result;
        }
        return ByteBuffer.allocate(BLOCK_SIZE_BYTE);
    }

    @Override
    public synchronized int read(long pos, float[] target, int offset,
            int length) throws IOException {
        // Moves the channel to byte offset pos * 4, so sample 10 starts at byte 40.
        channel.position(pos * 4);
        int result = 0;
        while (length > 0) {
            int amount = Math.min(FLOAT_BUFFER_SIZE, length);
            byteBuffer.position(0);
            // Both limits cap this chunk at amount floats; the view shares content with byteBuffer
            // but keeps its own position and limit.
            byteBuffer.limit(amount * 4);
            floatBuffer.limit(amount);
            // The channel may return fewer bytes than asked, and the count actually read, divided
            // by FLOAT_SIZE, decides how many floats are copied out. A result of -1 marks the end
            // of the file and stops the loop.
            int byteAmount = channel.read(byteBuffer);
            if (byteAmount < 0) {
                break;
            }
            amount = byteAmount / FLOAT_SIZE;
            floatBuffer.position(0);
            floatBuffer.get(target, offset, amount);
            offset += amount;
            length -= amount;
            result += amount;
        }
        return result;
    }

    @Override
    public synchronized void write(long pos, float[] data, int offset, int length)
            throws IOException {
        // First grows the file to pos samples when pos lies past the current end.
        ensureSize(pos);
        channel.position(pos * FLOAT_SIZE);
        // After ensureSize, raises the length to the end of the range being written.
        this.length = Math.max(this.length, pos + length);
        while (length > 0) {
            int amount = Math.min(FLOAT_BUFFER_SIZE, length);
            byteBuffer.limit(amount * FLOAT_SIZE);
            floatBuffer.position(0);
            floatBuffer.limit(amount);
            // Fills the shared memory through the view, so the byte buffer already holds these
            // floats.
            floatBuffer.put(data, offset, amount);
            // Reset so the channel writes from the start of the chunk.
            byteBuffer.position(0);
            channel.write(byteBuffer);
            offset += amount;
            length -= amount;
        }
    }

    @Override
    public synchronized long getLength() {
        return length;
    }

    private void ensureSize(long newSize) throws IOException {
        final long curSize = getLength();
        if (newSize > curSize) {
            setSize(newSize);
        }
    }

    private void setSize(long newSize) throws IOException {
        this.length = newSize;
        raFile.setLength(newSize * FLOAT_SIZE);
    }

    @Override
    public synchronized void flush() {
    }

    @Override
    public synchronized void dispose() {
        // Closing comes first; a failure to close or to delete is only logged.
        try {
            raFile.close();
        } catch (IOException ex) {
            Debug.warn(ex);
        }
        boolean success = TempFileManager.deleteTempFile(file);
        if (!success) {
            Debug.warn("Failed to delete temporary file {0}", file.getPath());
        }
    }
}
