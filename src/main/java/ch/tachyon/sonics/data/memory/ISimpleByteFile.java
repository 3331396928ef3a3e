package ch.tachyon.sonics.data.memory;

import java.io.IOException;

/**
 * An interface that provides only simple byte-wise random access to an
 * underlying stream.
 */
public interface ISimpleByteFile {

    /**
     * Reads data from this byte stream. The requested amount is clamped to the
     * actual available data size.
     * 
     * @param pos
     *            position to read from
     * @param buffer
     *            destination buffer
     * @param offset
     *            offset in destination buffer
     * @param amount
     *            the requested number of bytes
     * @return number of read bytes
     * @throws IOException
     *             on I/O error
     */
    int read(long pos, byte[] buffer, int offset, int amount) throws IOException;

    /**
     * Writes data to the byte stream. The stream length might grow.
     * 
     * @param pos
     *            position to write to
     * @param buffer
     *            source buffer
     * @param offset
     *            offset in source buffer
     * @param amount
     *            the requested number of bytes
     * @throws IOException
     *             on I/O error
     */
    void write(long pos, byte[] buffer, int offset, int amount) throws IOException;

    /**
     * Returns the current length of the underlying byte stream.
     * 
     * @return the length
     */
    long getLength();

    /**
     * Commits unsaved data to disk.
     * 
     * @throws IOException
     *             on I/O error
     */
    void flush() throws IOException;

    /**
     * Disposes this object and all its data.
     */
    void dispose();
}
