package ch.tachyon.tunnel.plugin.opt.thread;

/**
 * Accumulator on a serial section: each thread handles its own items, in the section, so no item
 * goes from one thread to another. Without a section it serves a single thread.
 */
public class DummySerialAccu<E> implements ISerialAccumulator<E> {

    private final ISerialSection section;
    private long currentClock;

    /**
     * Creates an accumulator for a single thread, without user data.
     */
    public DummySerialAccu() {
        this(new DummySerialSection());
    }

    /**
     * @param section the section that orders the items; its user data is the accumulator's
     */
    public DummySerialAccu(ISerialSection section) {
        this.section = section;
    }

    @Override
    public E enterNext(E work) {
        return enterNext(section.getClock(), work);
    }

    /**
     * The caller's item is handled by the caller, so only a non-null item enters the section and
     * is returned; asking for a pending item gives null.
     */
    @Override
    public E enterNext(long clock, E work) {
        if (work == null)
            return null;
        section.enterSerialSection();
        currentClock = clock;
        return work;
    }

    @Override
    public void leaveNext() {
        section.leaveSerialSection();
    }

    @Override
    public long getCurrentClock() {
        return currentClock;
    }

    @Override
    public long getMyClock() {
        return section.getClock();
    }

    @Override
    public Object getUserData() {
        return section.getUserData();
    }
}
