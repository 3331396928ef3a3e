/*
 * Creates DummySerialSection objects and keeps them in a name-keyed map, so getSerialSection later
 * returns the instance made by createSerialSection. It reports thread index 0 and a
 * DummyMtContext, and ignores history size requests. The IProcessingInfo given to the constructor
 * is only handed back, never read.
 */
package ch.tachyon.tunnel.plugin.opt.thread;

import ch.tachyon.tunnel.plugin.IProcessingInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to allow effects to disregard Processing
 * concurrency draw backs
 */
public class DummySerialSectionManager implements ISerialSectionFactory, ISerialSectionPool {

    private final IProcessingInfo info;
    private final Map<String, ISerialSection> pool = new HashMap<String, ISerialSection>();

    public DummySerialSectionManager(IProcessingInfo info) {
        this.info = info;
    }

    @Override
    public ISerialSection createSerialSection(String defaultName, Object userData) {
        ISerialSection result = new DummySerialSection(defaultName, userData);
        // A second section created under the same name replaces the first in the map. HashMap also
        // accepts a null name as a key.
        pool.put(defaultName, result);
        return result;
    }

    @Override
    public void ensureMinInputHistorySize(int minSize) {
        // do nothing
    }

    @Override
    public IProcessingInfo getProcessingInfo() {
        return info;
    }

    @Override
    public IMtContext getMtContext() {
        // Each call builds a new context object; none is cached.
        return new DummyMtContext();
    }

    @Override
    public ISerialSection getSerialSection(String name) {
        // Returns null for any name never passed to createSerialSection.
        return pool.get(name);
    }

    @Override
    public int getThreadIndex() {
        return 0;
    }

}
