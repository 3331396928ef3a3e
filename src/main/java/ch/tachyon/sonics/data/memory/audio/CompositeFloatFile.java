/*
 * Presents one growing float file as a chain of sub-files, each holding at most MAX_FILE_SIZE
 * samples, so positions can run past what a single file holds. read and write split each request
 * at sub-file boundaries: a global position becomes a sub-file index plus an offset inside that
 * sub-file. lookupFile creates sub-files on demand through the no-argument constructor of the
 * configured class. The total length is kept in size and raised by each write, and flush and
 * dispose pass on to every sub-file created so far. All operations except toString synchronize on
 * this instance.
 */
package ch.tachyon.sonics.data.memory.audio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CompositeFloatFile implements ISimpleFloatFile {
    /**
     * Counted in samples, not bytes: 268,435,456 floats per sub-file.
     */
    private static final int MAX_FILE_SIZE = 256 * 1024 * 1024;
    private final Class<? extends ISimpleFloatFile> simpleFloatFileType;
    private final List<ISimpleFloatFile> files = new ArrayList<ISimpleFloatFile>();
    private long size;

    public CompositeFloatFile(Class<? extends ISimpleFloatFile> simpleFloatFileType) {
        this.simpleFloatFileType = simpleFloatFileType;
    }

    /**
     * Creates every missing sub-file up to fileNum in order, so the list index always equals the
     * sub-file number. An IOException found as the cause of an InstantiationException is rethrown
     * as is; any other reflection failure becomes a RuntimeException.
     */
    private ISimpleFloatFile lookupFile(int fileNum) throws IOException {
        while (files.size() <= fileNum) {
            try {
                ISimpleFloatFile file = simpleFloatFileType.newInstance();
                files.add(file);
            } catch (IllegalAccessException ex) {
                throw new RuntimeException(ex);
            } catch (InstantiationException ex) {
                if (ex.getCause() instanceof IOException) {
                    throw (IOException) ex.getCause();
                }
                throw new RuntimeException(ex);
            }
        }
        return files.get(fileNum);
    }

    /**
     * Only acts with assertions enabled. Each sub-file before the last must be full, and the last
     * must hold the remainder. When size is an exact multiple, the following sub-file is created
     * if needed and must be empty.
     */
    private void assertSize() throws IOException {
        int fileNum = (int) (size / MAX_FILE_SIZE);
        for (int i = 0; i < fileNum; i++) {
            assert lookupFile(i).getLength() == MAX_FILE_SIZE;
        }
        long fileSize = (size % MAX_FILE_SIZE);
        assert lookupFile(fileNum).getLength() == fileSize;
    }

    @Override
    public synchronized int read(long pos, float[] target, int offset,
            int length) throws IOException {
        int result = 0;
        while (length > 0) {
            // Example: pos 300,000,000 gives sub-file 1 at offset 31,564,544.
            final int fileNum = (int) (pos / MAX_FILE_SIZE);
            final long filePos = pos % MAX_FILE_SIZE;
            // Caps the chunk at the end of the current sub-file. Writing 100 samples at
            // 268,435,400 puts 56 into sub-file 0 and 44 at offset 0 of sub-file 1.
            int amount = Math.min(length, (int) (MAX_FILE_SIZE - filePos));
            ISimpleFloatFile file = lookupFile(fileNum);
            amount = file.read(filePos, target, offset, amount);
            // A sub-file with nothing more to return ends the read early, and the caller gets the
            // count read so far.
            if (amount <= 0) {
                break;
            }
            pos += amount;
            offset += amount;
            length -= amount;
            result += amount;
        }
        return result;
    }

    @Override
    public synchronized void write(long pos, float[] data, int offset, int length)
            throws IOException {
        // size is raised to the end of this write before any data is written.
        long tmpSize = pos + length;
        if (tmpSize > size) {
            size = tmpSize;
        }
        while (length > 0) {
            final int fileNum = (int) (pos / MAX_FILE_SIZE);
            final long filePos = pos % MAX_FILE_SIZE;
            int amount = Math.min(length, (int) (MAX_FILE_SIZE - filePos));
            ISimpleFloatFile file = lookupFile(fileNum);
            file.write(filePos, data, offset, amount);
            pos += amount;
            offset += amount;
            length -= amount;
        }
        // Checks the sub-file lengths against the new size.
        assertSize();
    }

    @Override
    public synchronized long getLength() {
        return size;
    }

    @Override
    public synchronized void flush() throws IOException {
        for (ISimpleFloatFile file : files) {
            file.flush();
        }
    }

    @Override
    public synchronized void dispose() {
        for (ISimpleFloatFile file : files) {
            file.dispose();
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("CompositeFloatFile{length=");
        result.append(size);
        result.append(",files=");
        result.append(files.size());
        result.append("}");
        return result.toString();
    }
}
