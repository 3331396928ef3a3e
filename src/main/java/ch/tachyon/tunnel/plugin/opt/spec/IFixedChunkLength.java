package ch.tachyon.tunnel.plugin.opt.spec;

/**
 * Implemented by a plugin that processes chunks of one length only; the host rebuffers its
 * chunks to that length.
 */
public interface IFixedChunkLength {

    /**
     * @return the chunk length in samples, or a value of 0 or below for none; valid after
     *         startProcessing
     */
    int getFixedChunkLength();
}
