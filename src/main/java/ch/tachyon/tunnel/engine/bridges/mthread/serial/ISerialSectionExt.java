package ch.tachyon.tunnel.engine.bridges.mthread.serial;

import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;

/**
 * The engine side of a serial section: the clock of each thread is set by the engine before the
 * thread runs a chunk.
 */
public interface ISerialSectionExt extends ISerialSection {

    /** Sets the clock of the calling thread, the position of its chunk in the stream. */
    void setClock(long clock);

    /** Tells whether the calling thread is running a chunk. */
    void setActive(boolean value);

    /** Forgets the clock of the calling thread. */
    void clearClock();
}
