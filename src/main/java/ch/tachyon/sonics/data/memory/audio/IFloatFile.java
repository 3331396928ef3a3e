/*
 * Adds inserting samples and deleting a range at a position to the basic float file operations.
 */
package ch.tachyon.sonics.data.memory.audio;

import java.io.IOException;

public interface IFloatFile extends ISimpleFloatFile {
    void insert(long pos, float[] data, int offset, int length) throws IOException;
    int delete(long pos, int length) throws IOException;
}
