package ch.tachyon.tunnel.plugin.opt.thread;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

/**
 * Given by the host to each copy of a plugin
 * ({@link IHasSerialSections#setSerialSections}): the sections created by the first instance,
 * by name.
 */
public interface ISerialSectionPool {

    /**
     * @return the section created under that name, or null
     */
    ISerialSection getSerialSection(String name);

    /**
     * @return index of the thread of this copy; the first instance has 0
     */
    int getThreadIndex();

    IProcessingInfo getProcessingInfo();

    IMtContext getMtContext();

    /**
     * @return the accumulator created under that name with
     *         {@link ISerialSectionFactory#createSerialAccumulator}
     */
    default <E> ISerialAccumulator<E> getSerialAccu(String name, Class<E> workClass) {
        return new DummySerialAccu<E>(getSerialSection(name));
    }
}
