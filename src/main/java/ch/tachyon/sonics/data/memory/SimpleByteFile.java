/*
 * Stores bytes in a temporary file through a FileChannel, creating the file lazily on the first
 * write or positioned access. Reads and writes move data through one reusable ByteBuffer in chunks
 * of at most BUFFER_SIZE bytes. The logical length and the current channel position are kept in
 * fields, so getLength never touches the file and unneeded seeks are skipped. read, write,
 * getLength and dispose are synchronized because they share the buffer, the position and the
 * length.
 */
package ch.tachyon.sonics.data.memory;

import ch.tachyon.sonics.data.CacheSizes;
import ch.tachyon.tunnel.utils.Debug;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.welrano.common.io.TempFileManager;
import org.welrano.common.utils.IDisposable;

/**
 * A byte stream backed by a temporary file on the disk.
 */
public class SimpleByteFile implements IDisposable, ISimpleByteFile {

    private static final int BUFFER_SIZE = CacheSizes.getByteCacheSize();

    private final String namePrefix;

    private File file = null;

    private RandomAccessFile raFile = null;

    private FileChannel channel = null;

    /**
     * Direct when possible, so channel transfers can avoid an extra copy through the heap.
     */
    private final ByteBuffer byteBuffer;

    /**
     * Mirrors the channel position; read and write advance it by the bytes moved, so consecutive
     * accesses need no seek.
     */
    private long curPosition;

    /**
     * The largest end position written so far, or the size set by setSize.
     */
    private long length;

    /**
     * Creates a new SimpleByteFile with the specified temporary file prefix.
     * 
     * @param namePrefix
     *            the temporary filename prefix
     * @throws IOException
     *             on I/O error
     */
    public SimpleByteFile(String namePrefix) throws IOException {
        this.namePrefix = namePrefix;

        byteBuffer = createByteBuffer();
    }

    private void ensureFilesOpened() throws IOException {

        // The file exists once this has run; before that, read returns 0 and flush does nothing.
        if (file != null) {
            return;
        }

        file = TempFileManager.createTempFile(namePrefix, ".tmp");
        // Asks the JVM to delete the file on normal exit as well, in case dispose is not called.
        file.deleteOnExit();

        raFile = new RandomAccessFile(file, "rw");
        channel = raFile.getChannel();
    }

    private static ByteBuffer createByteBuffer() {
        ByteBuffer result = null;
        try {
            // Direct allocation may fail, for example when direct memory is exhausted; any
            // Throwable falls back to a heap buffer.
            result = ByteBuffer.allocateDirect(BUFFER_SIZE);
        } catch (Throwable t) {
            Debug.warn("allocateDirect() failed, using allocate()", t);
        }
        if (result != null) {
            return result;
        }

        return ByteBuffer.allocate(BUFFER_SIZE);
    }

    private void position(long pos) throws IOException {
        ensureFilesOpened();

        // Skips the channel seek when a call continues where the previous one ended.
        if (pos != curPosition) {
            channel.position(pos);
        }
        curPosition = pos;
    }

    public synchronized int read(long pos, byte[] target, int offset, int length) throws IOException {

        // This check also keeps a read on a file that was never written from creating the
        // temporary file.
        if (pos >= this.length) {
            return 0;
        }

        position(pos);

        int result = 0;
        while (length > 0) {
            int amount = Math.min(BUFFER_SIZE, length);

            byteBuffer.position(0);
            byteBuffer.limit(amount);
            // May return fewer bytes than requested; the loop goes on until length bytes are read
            // or the channel reports end of file with -1.
            amount = channel.read(byteBuffer);

            if (amount < 0) {
                break;
            }
            curPosition += amount;

            byteBuffer.position(0);
            byteBuffer.get(target, offset, amount);

            offset += amount;
            length -= amount;
            result += amount;
        }
        return result;
    }

    public synchronized void write(long pos, byte[] data, int offset, int length) throws IOException {
        // Writing beyond the end first extends the file up to pos, so the gap exists before the
        // channel writes there.
        ensureSize(pos);

        this.length = Math.max(this.length, pos + length);
        position(pos);

        while (length > 0) {
            int amount = Math.min(BUFFER_SIZE, length);

            byteBuffer.position(0);
            byteBuffer.limit(amount);
            byteBuffer.put(data, offset, amount);

            byteBuffer.position(0);
            byteBuffer.limit(amount);
            // Advanced by the count the channel reports written.
            curPosition += channel.write(byteBuffer);

            offset += amount;
            length -= amount;
        }
    }

    public synchronized long getLength() {
        return length;
    }

    private void ensureSize(long newSize) throws IOException {
        ensureFilesOpened();

        long curSize = getLength();

        if (newSize > curSize) {
            setSize(newSize);
        }
    }

    private void setSize(long newSize) throws IOException {
        raFile.setLength(newSize);
        this.length = newSize;
    }

    public void flush() throws IOException {
        Debug.info("Flushing");
        // the file is only opened on first access
        if (channel == null) {
            return;
        }
        // force(false) pushes file content to the device without requiring metadata updates.
        channel.force(false);
    }

    public synchronized void dispose() {
        try {
            if (raFile != null) {
                raFile.close();
            }
        } catch (IOException ex) {
            Debug.warn(ex);
        }
        if (file != null) {
            // Deletion goes through TempFileManager, which created the file; a failure is only
            // logged.
            boolean success = TempFileManager.deleteTempFile(file);

            if (!success) {
                Debug.warn("Failed to delete temporary file {0}", file.getPath());
            }
        }
    }

    @Override
    public String toString() {
        return new StringBuilder("SimpleByteFile[length=").append(getLength()).append("]").toString();
    }
}
