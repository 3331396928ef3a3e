/*
 * Unchecked wrapper that DiskMemory throws for IOExceptions from its file, so its methods declare
 * no checked exceptions.
 */
package ch.tachyon.sonics.data.memory.raw;

public class DiskMemoryException extends RuntimeException {
    public DiskMemoryException() {
    }

    public DiskMemoryException(String message, Throwable cause) {
        super(message, cause);
    }

    public DiskMemoryException(String message) {
        super(message);
    }

    public DiskMemoryException(Throwable cause) {
        super(cause);
    }

}
