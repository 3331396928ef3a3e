package org.welrano.common.utils;

/**
 * Thrown by a progress monitor when the user stops or cancels the running operation. It is
 * unchecked, so it also passes through code that cannot declare it (stream reads, audio sources).
 */
public class OperationAbortedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final boolean cancel;

    /**
     * @param cancel <code>true</code> if the operation was cancelled (its changes are to be
     *            undone), <code>false</code> if it was stopped (what is done so far is kept)
     */
    public OperationAbortedException(boolean cancel) {
        super(cancel ? "Operation cancelled" : "Operation stopped");
        this.cancel = cancel;
    }

    public boolean isCancel() {
        return cancel;
    }
}
