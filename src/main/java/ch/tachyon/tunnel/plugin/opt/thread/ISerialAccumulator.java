package ch.tachyon.tunnel.plugin.opt.thread;

/**
 * Puts work items produced by several threads into chunk order: a thread gives its item and gets
 * back the next item to handle, if it is its turn, or null. Between a non-null
 * {@link #enterNext(Object)} and {@link #leaveNext()} no other thread handles an item.
 *
 * @param <E> type of the work items
 */
public interface ISerialAccumulator<E> {

    /**
     * Gives the item of the caller's own clock.
     *
     * @param work the item, or null to only ask for a pending one
     * @return the next item to handle, or null if there is none now
     */
    E enterNext(E work);

    /**
     * Gives the item of the given clock.
     *
     * @param work the item, or null to only ask for a pending one
     * @return the next item to handle, or null if there is none now
     */
    E enterNext(long clock, E work);

    /**
     * Ends the handling of the item returned by the last enterNext.
     */
    void leaveNext();

    /**
     * @return the clock of the item returned by the last enterNext
     */
    long getCurrentClock();

    /**
     * @return the caller's clock, that its next item will have
     */
    long getMyClock();

    /**
     * @return the object given when the accumulator was created, shared by every copy of the
     *         plugin
     */
    Object getUserData();
}
