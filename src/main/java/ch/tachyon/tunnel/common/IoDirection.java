package ch.tachyon.tunnel.common;

/**
 * Side of a plugin that a figure such as a latency refers to: the input it reads or the output
 * it writes.
 */
public enum IoDirection {
    INPUT,
    OUTPUT
}
