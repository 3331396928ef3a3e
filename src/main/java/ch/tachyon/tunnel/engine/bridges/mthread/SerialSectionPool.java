/*
 * Keeps a per-thread set of serial sections keyed by unique name, together with the processing
 * info and multi-thread context passed at construction and a thread index that is stored for later
 * reads. Sections are held in insertion order, so iteration follows the order in which they were
 * added.
 */
package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * @see ISerialSectionPool
 */
public class SerialSectionPool implements ISerialSectionPool {
    private final IProcessingInfo info;
    private final IMtContext mtContext;
    /**
     * LinkedHashMap keeps insertion order, so getSerialSections() iterates sections in the order
     * addSerialSection() received them.
     */
    private final Map<String,ISerialSection> serialSections = new LinkedHashMap<String,ISerialSection>();
    private int threadIndex;


    public SerialSectionPool(IProcessingInfo info, IMtContext mtContext) {
        this.info = info;
        this.mtContext = mtContext;
    }


    public ISerialSection getSerialSection(String name) {
        // Returns null for a name that was never added.
        return serialSections.get(name);
    }


    public void addSerialSection(String name, ISerialSection serialSection) {
        // A second add under an existing name is rejected instead of replacing the first section.
        if (serialSections.containsKey(name)) {
            throw new IllegalArgumentException("Duplicate serial section name "+name);
        }
        serialSections.put(name, serialSection);
    }


    public Collection<ISerialSection> getSerialSections() {
        // Returns the map's live values view, so later additions appear in it.
        return serialSections.values();
    }


    public int getNbSerialSections() {
        return serialSections.size();
    }


    /**
     * Package-private; until it is called, getThreadIndex() returns 0.
     */
    void setThreadIndex(int threadIndex) {
        this.threadIndex = threadIndex;
    }


    public int getThreadIndex() {
        return threadIndex;
    }


    public IProcessingInfo getProcessingInfo() {
        return info;
    }


    public IMtContext getMtContext() {
        return mtContext;
    }
}
