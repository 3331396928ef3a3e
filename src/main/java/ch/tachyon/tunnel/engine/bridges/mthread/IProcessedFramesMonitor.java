package ch.tachyon.tunnel.engine.bridges.mthread;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A processing target that counts the frames it processed itself, instead of leaving it to the
 * host wrapper.
 */
public interface IProcessedFramesMonitor {

    /** Gives the counter to add the processed frames to. */
    void setCounter(AtomicLong framesCounter);
}
