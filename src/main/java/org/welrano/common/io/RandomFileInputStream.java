package org.welrano.common.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;

import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;

/**
 * Input stream on a file that supports mark and reset to any position, whatever was read in
 * between (audio readers mark the start and read far ahead while probing a format).
 * <p>
 * With a progress monitor, each read reports the position within the file, so the user can
 * abort: the read then throws the {@link OperationAbortedException} of the monitor.
 */
public class RandomFileInputStream extends InputStream {

    private final RandomAccessFile file;
    private final IProgressMonitor progress;
    private final long length;
    private long markPosition = 0;

    public RandomFileInputStream(File file) throws FileNotFoundException {
        this(file, null);
    }

    public RandomFileInputStream(File file, IProgressMonitor progress) throws FileNotFoundException {
        this.file = new RandomAccessFile(file, "r");
        this.progress = progress;
        this.length = file.length();
    }

    private void reportProgress() throws IOException {
        if (progress != null) {
            progress.setProgress(file.getFilePointer(), length);
        }
    }

    @Override
    public int read() throws IOException {
        int result = file.read();
        reportProgress();
        return result;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int result = file.read(b, off, len);
        reportProgress();
        return result;
    }

    @Override
    public long skip(long n) throws IOException {
        long position = file.getFilePointer();
        long result = Math.max(0, Math.min(n, length - position));
        file.seek(position + result);
        return result;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, length - file.getFilePointer()));
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    /**
     * The read limit is ignored: the position of the mark stays valid until the next mark.
     */
    @Override
    public synchronized void mark(int readlimit) {
        try {
            markPosition = file.getFilePointer();
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    @Override
    public synchronized void reset() throws IOException {
        file.seek(markPosition);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
