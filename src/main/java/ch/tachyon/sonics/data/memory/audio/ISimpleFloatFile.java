package ch.tachyon.sonics.data.memory.audio;

import ch.tachyon.sonics.data.CacheSizes;

import java.io.IOException;

/**
 * Positions, offsets and lengths are counted in samples (floats), not bytes.
 */
public interface ISimpleFloatFile {
    public final int BLOCK_SIZE = CacheSizes.getSampleCacheSize();
    public final int FLOAT_SIZE = 4;
    /**
     * Byte size of one block at four bytes per float; for example, 1024 samples take 4096 bytes.
     */
    public final int BLOCK_SIZE_BYTE = BLOCK_SIZE * FLOAT_SIZE;

    /**
     * Read @length samples starting from @pos into @target
     * @return the number of read samples
     */
    int read(long pos, float[] target, int offset, int length) throws IOException;

    /**
     * Write @length samples from @data starting at @pos
     */
    void write(long pos, float[] data, int offset, int length) throws IOException;

    long getLength();

    void flush() throws IOException;

    void dispose();
}
