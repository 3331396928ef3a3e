package ch.tachyon.tunnel.plugin.opt.thread;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

/**
 * Given by the host to the plugin instance that sets up the shared state of a run
 * ({@link IHasSerialSections#createSerialSections}).
 */
public interface ISerialSectionFactory {

    /**
     * @param name name under which the copies of the plugin find the section in the
     *        {@link ISerialSectionPool}
     * @param userData object shared with the copies, typically the state that the section guards
     */
    ISerialSection createSerialSection(String name, Object userData);

    /**
     * Asks the host to keep the input chunks given to the plugin unchanged for at least the given
     * number of chunks, so that the plugin may keep references to them.
     */
    void ensureMinInputHistorySize(int minSize);

    IProcessingInfo getProcessingInfo();

    IMtContext getMtContext();

    /**
     * Creates an accumulator, found by the copies of the plugin under the given name with
     * {@link ISerialSectionPool#getSerialAccu}. It works on a serial section of that name.
     *
     * @param workClass type of the work items
     * @param userData object shared with the copies
     * @param weight relative duration of the work done between enterNext and leaveNext, a
     *        scheduling hint that an accumulator on a serial section does not need
     */
    default <E> ISerialAccumulator<E> createSerialAccumulator(Class<E> workClass, String name,
            Object userData, float weight) {
        return new DummySerialAccu<E>(createSerialSection(name, userData));
    }
}
