package ch.tachyon.sonics.data.audio;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.welrano.common.utils.IProgressMonitor;
import org.welrano.common.utils.OperationAbortedException;

/**
 * An input stream variant that calls a ProgressMonitor when data is read.
 * Upper-level input streams usually read more ahead then requested so that we
 * can't know the current file position. Therefore the stream can only inform
 * the user that there is some I/O is in process but not how much.
 */
public class UnknownProgressInputStream extends FilterInputStream {

    private final IProgressMonitor progress;

    /**
     * Creates a new filtered input stream by assigning the argument
     * <code>in</code> to the field <code>this.in</code> so as to remember it
     * for later use.
     * 
     * @param in
     *            the underlying input stream, or <code>null</code> if this
     *            instance is to be created without an underlying stream.
     * @param progress
     *            the progress monitor to notify on reads
     */
    protected UnknownProgressInputStream(InputStream in, IProgressMonitor progress) {
        // in may be null, as the inherited contract allows.
        super(in);
        this.progress = progress;
    }

    /**
     * {@inheritDoc} This method calls progress.setProgress every time this
     * method is called and otherwise behaves just like its super
     * implementation.
     */
    @Override
    public int read() throws IOException {
        // Progress is reported before delegating, so it fires even when the read then blocks or
        // throws.
        updateProgress();

        return super.read();
    }

    /**
     * {@inheritDoc} This method calls progress.setProgress every time this
     * method is called and otherwise behaves just like its super
     * implementation.
     */
    @Override
    public int read(byte[] b) throws IOException {
        updateProgress();

        return super.read(b);
    }

    /**
     * {@inheritDoc} This method calls progress.setProgress every time this
     * method is called and otherwise behaves just like its super
     * implementation.
     */
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        updateProgress();

        return super.read(b, off, len);
    }

    private void updateProgress() {
        try {
            // NaN is passed because the current position is unknown. An abort request is
            // swallowed, so reading continues.
            progress.setProgress(Double.NaN, 100);
        } catch (OperationAbortedException ex) {
            // aborting is not supported here
        }
    }

}
