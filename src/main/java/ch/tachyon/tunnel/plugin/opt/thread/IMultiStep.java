package ch.tachyon.tunnel.plugin.opt.thread;

import java.util.BitSet;
import java.util.Map;

/**
 * Implemented by a plugin whose process() only takes the chunk: the processing is done by steps
 * that the host runs afterwards, in order, and possibly in several threads.
 */
public interface IMultiStep {

    /**
     * @return the steps that process a chunk, in the order they run
     */
    Runnable[] getAdditionalSteps();

    /**
     * @return the indexes of the steps that must run in chunk order, one chunk at a time
     */
    BitSet getSerialSteps();

    /**
     * @return number of input chunks the steps may still read after the chunk they process
     */
    int getMinInputHistorySize();

    /**
     * Lets the copies of the plugin share their state: the first instance puts it in data, the
     * others take it from there.
     */
    void setupCommonData(Map<String, Object> data);
}
