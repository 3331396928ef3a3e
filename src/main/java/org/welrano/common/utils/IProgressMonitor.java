package org.welrano.common.utils;

/**
 * Receives the progress of a long operation and lets the user stop or cancel it: the progress
 * calls that may abort throw {@link OperationAbortedException} once the user has asked for it.
 * <p>
 * Only {@link #setProgress(double, double)} must be written; a monitor that shows nothing more
 * (such as a console bar) ignores the other calls.
 */
public interface IProgressMonitor {

    /**
     * Reports the progress as <code>current</code> of <code>total</code>.
     * 
     * @throws OperationAbortedException if the user stopped or cancelled the operation
     */
    void setProgress(double current, double total) throws OperationAbortedException;

    /**
     * Reports the progress of a part that cannot be aborted; a stop or cancel asked meanwhile
     * is reported by the next abortable call.
     */
    default void setNoAbortProgress(double current, double total) {
        try {
            setProgress(current, total);
        } catch (OperationAbortedException ex) {
            // This part cannot be aborted
        }
    }

    /**
     * Sets the current step (zero-based) of an operation made of <code>total</code> steps.
     */
    default void setStep(int current, int total) {
        // ignore
    }

    /**
     * Sets the text describing the operation, formatted with the arguments as by
     * {@link StringUtils#format(String, Object...)}.
     */
    default void setText(String text, Object... args) {
        // ignore
    }

    /**
     * Tells whether the user may stop the operation (keeping what is done) or cancel it.
     */
    default void setAbortable(boolean stoppable, boolean cancellable) {
        // ignore
    }

    /**
     * Sets the name of what the operation is waiting for, or <code>null</code> when it no longer
     * waits.
     * 
     * @throws OperationAbortedException if the user stopped or cancelled the operation
     */
    default void setWaitingOn(String name) throws OperationAbortedException {
        // ignore
    }

    /**
     * Asks the operation to stop; its next abortable progress call throws.
     */
    default void stop() {
        // ignore
    }

    /**
     * Resets the monitor for a new operation.
     */
    default void reset() {
        // ignore
    }

    /**
     * Releases the monitor (closes its display) once the operation is over.
     */
    default void dispose() {
        // ignore
    }
}
