package ch.tachyon.tunnel.engine.bridges.mthread.serial;

import ch.tachyon.tunnel.engine.utils.LongReference;
import ch.tachyon.tunnel.engine.utils.concurrent.SerialSection;
import ch.tachyon.tunnel.engine.utils.concurrent.ThreadPool;

/**
 * Holds parameters of a multi-thread job serial section.
 */
public class SerialSectionImpl extends SerialSection implements ISerialSectionExt {
    /**
     * A mutable holder per thread lets enter, leave and sync advance the clock in place.
     * setClock() must run on each thread first; otherwise clock.get() is null and these methods
     * throw NullPointerException.
     */
    private final ThreadLocal<LongReference> clock = new ThreadLocal<LongReference>();
    private final String name;
    private final Object userData;


    /**
     * Constructor.
     *
     * Creates a new {@code SerialSectionImpl} instance.
     *
     * @param threadPool the {@code ThreadPool} to which the serial section belongs.
     * @param name the serial section name.
     * @param userData the stage serial section data.
     */
    public SerialSectionImpl(ThreadPool threadPool, String name, Object userData) {
        super(threadPool);
        this.name = name;
        this.userData = userData;
    }


    /**
     * {@inheritDoc}
     */
    public String getName() {
        return name;
    }


    /**
     * {@inheritDoc}
     */
    public Object getUserData() {
        return userData;
    }

    /**
     * {@inheritDoc}
     */
    public <E> E getUserData(Class<E> expectedType) {
        if (userData == null) {
            return null;
        }
        if (expectedType.isInstance(userData)) {
            return (E) userData;
        }
        throw new ClassCastException("Cannopt cast "+ userData.getClass()+" to "+expectedType);
    }


    /**
     * {@inheritDoc}
     */
    public void enterSerialSection() {
        super.enterSerialSection(clock.get().get());
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void leaveSerialSection() {
        super.leaveSerialSection();
        LongReference lr = clock.get();
        // The clock advances only after the base leave returns.
        lr.set(lr.get()+1);
    }


    /**
     * {@inheritDoc}
     */
    public void sync() {
        // sync() advances the clock by one, as enter followed by leave does.
        super.sync(clock.get().get());
        LongReference lr = clock.get();
        lr.set(lr.get()+1);
    }


    /**
     * {@inheritDoc}
     */
    public long getClock() {
        return clock.get().get();
    }


    /**
     * {@inheritDoc}
     */
    public void setClock(long clock) {
        LongReference lr = this.clock.get();
        // The holder is created on the first setClock() of a thread, and again after clearClock(),
        // then reused.
        if (lr == null) {
            lr = new LongReference();
            this.clock.set(lr);
        }
        lr.set(clock);
    }


    /**
     * {@inheritDoc}
     */
    public void setActive(boolean value) {
    }


    /**
     * {@inheritDoc}
     */
    public void clearClock() {
        // This removes only the calling thread's clock; other threads keep theirs.
        clock.remove();
    }
}
