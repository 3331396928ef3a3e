package org.welrano.common.utils;

/**
 * An object holding resources (threads, files, listeners) that must be released explicitly.
 */
public interface IDisposable {

    /**
     * Releases the resources; the object is not used afterwards.
     */
    void dispose();
}
