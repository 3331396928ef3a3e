package ch.tachyon.tunnel.plugin.opt.spec;

import ch.tachyon.tunnel.common.IoDirection;

/**
 * Implemented by a plugin whose output is delayed against its input. The host discards the first
 * OUTPUT latency samples of the output and feeds INPUT latency samples of silence after the end
 * of the input, so that the result lines up with the input.
 */
public interface ILatency {

    /**
     * @return the latency in samples on the given side; valid after startProcessing
     */
    int getLatency(IoDirection ioDirection);
}
