package ch.tachyon.tunnel.engine.bridges.mthread.serial;

import ch.tachyon.tunnel.engine.utils.concurrent.SerialSection;
import ch.tachyon.tunnel.engine.utils.concurrent.ThreadPool;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Adds sanity checks to the {@code SerialSection} implementation.
 *
 * If any of the following is detected, an {@code AssertionError} is thrown (requires assertions to be enabled):
 * {@code enterSerialSection()} or {@code leaveSerialSection()} are invoked twice by the same thread.
 * {@code leaveSerialSection()} is invoke without a prior call to {@code enterSerialSection()}.
 * {@code setActive()} is invoke with the same value twice in a row or after {@code clearClock()}.
 * The clock has not been set between two calls to {@code enterSerialSection()}.
 * The clock has been set more than once between two calls to {@code enterSerialSection()}.
 * {@code enterSerialSection()} or {@code leaveSerialSection()} are invoked while serial section is inactive.
 * The serial sections are not entered by all threads in the same order.
 *
 * Since all those checks may have a noticeable impact on the tunnel performance, the class {@code DebugSerialSection}
 * must not be used in an production environment.
 */
public class DebugSerialSection extends SerialSection implements ISerialSectionExt {
    /**
     * Per-thread clock, unset until setClock() runs on that thread; leaveSerialSection() and
     * getClock() unbox it and throw NullPointerException before then.
     */
    private final ThreadLocal<Long> clock = new ThreadLocal<Long>();
    private final String name;
    private final Object userData;

    private final ThreadLocal<Boolean> active = new ThreadLocal<Boolean>(){
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    private final ThreadLocal<Boolean> used = new ThreadLocal<Boolean>(){
        @Override
        protected Boolean initialValue() {
            return false;
        }
    };

    /**
     * Counts setClock() calls since the last enter. Exactly one is expected: 0 means the section
     * was entered twice in one clock, more means clocks were skipped. With clock 10 and 3 ticks,
     * clock 8 is reported as missed.
     */
    private final ThreadLocal<Integer> ticks = new ThreadLocal<Integer>(){
        @Override
        protected Integer initialValue() {
            return 0;
        }
    };

    /**
     * Shared by all threads, so the compare-and-set fails if two threads are inside the section at
     * once.
     */
    private final AtomicBoolean entered = new AtomicBoolean(false);

    /**
     * Static and per thread: the last section of any instance that this thread left, used to check
     * the order in which sections are entered.
     */
    private static final ThreadLocal<DebugSerialSection> previousSection;
    private DebugSerialSection commonPreviousSection = null;

    static {
        previousSection = new ThreadLocal<DebugSerialSection>();
    }

    /**
     * Read once when the class loads; the checks below then only throw with assertions enabled,
     * but used, ticks and entered are still updated.
     */
    private static final boolean assertionsOff = !DebugSerialSection.class.desiredAssertionStatus();


    /**
     * Constructor.
     *
     * Creates a new {@code DebugSerialSection} instance.
     *
     * @param threadPool the {@code ThreadPool} to which the serial section belongs.
     * @param name the serial section name.
     * @param userData the stage serial section data.
     */
    public DebugSerialSection(ThreadPool threadPool, String name, Object userData) {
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
        if(!assertionsOff) {
            if (used.get()) {
                throw new AssertionError("enterSerialSection() invoked twice by the same Thread without leaveSerialSection()");
            }
        }
        used.set(true);

        {
            int nTicks = ticks.get();
            if (nTicks == 0) {
                if(!assertionsOff) {
                    throw new AssertionError("The section was used more than once during clock "+clock.get());
                }
            } else if (nTicks>1) {
                if (!assertionsOff) {
                    throw new AssertionError("The section was missed during clock "+(clock.get()-nTicks+1));
                }
            }
            // Reset so that the single setClock() expected before the next enter brings it back to
            // 1.
            ticks.set(0);
        }

        if(!assertionsOff) {
            if (!active.get()) {
                throw new AssertionError("enterSerialSection() invoked while serial section is inactive.\n"+
                        "The probable cause is that the calling code is not a Task submitted to the ThreadPool.");
            }
        }
        super.enterSerialSection(clock.get());
        boolean success = entered.compareAndSet(false, true);
        if(!assertionsOff) {
            if (!success) {
                throw new AssertionError("enterSerialSection() invoked twice without a matching leaveSerialSection()");
            }
        }

        {
            // The first predecessor seen by any thread becomes the reference. A null predecessor,
            // on a thread's first section or after clearClock(), is not checked.
            DebugSerialSection myPrevious = previousSection.get();
            if (commonPreviousSection==null) {
                if (myPrevious!=null) {
                    commonPreviousSection = myPrevious;
                }
            } else if (myPrevious!=null) {
                if (!assertionsOff) {
                    if (myPrevious != commonPreviousSection) {
                        throw new AssertionError("The SerialSections are not entered by all threads in the same order.\n"+
                            "Current thread entered "+myPrevious.name+" followed by "+name+"\n"+
                            "whereas a previous thread entered "+commonPreviousSection.name+" followed by "+name);
                    }
                }
            }
        }
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public void leaveSerialSection() {
        // This is recorded before any check, so the next section this thread enters sees this one
        // as its predecessor.
        previousSection.set(this);
        if(!assertionsOff) {
            if (!active.get()) {
                throw new AssertionError("leaveSerialSection() invoked while serial section is inactive "+
                        "The probable cause is that the calling code is not a Task submitted to the ThreadPool.");
            }
        }

        // The flag is released before the base leave, because once that leave lets another thread
        // in, its compare-and-set on entered must succeed.
        boolean success = entered.compareAndSet(true, false);
        if(!assertionsOff) {
            if (!success) {
                throw new AssertionError("leaveSerialSection() invoked without a prior call to enterSerialSection()");
            }
        }

        super.leaveSerialSection();

        if(!assertionsOff) {
            if (!used.get()) {
                throw new AssertionError("leaveSerialSection() invoked twice by the same Thread during the same clock "+clock.get());
            }
        }
        used.set(false);

        // Each pass advances this thread's clock by exactly one.
        clock.set(clock.get()+1);
    }


    /**
     * {@inheritDoc}
     */
    public void sync() {
        enterSerialSection();
        leaveSerialSection();
    }


    /**
     * {@inheritDoc}
     */
    public long getClock() {
        return clock.get();
    }


    /**
     * {@inheritDoc}
     */
    public void setClock(long clock) {
        this.clock.set(clock);
        ticks.set(ticks.get()+1);
    }


    /**
     * {@inheritDoc}
     */
    public void setActive(boolean value) {
        // The value starts as false on each thread and again after clearClock(), so the first call
        // there must pass true.
        boolean previous = active.get();
        if(!assertionsOff) {
            if (previous == value) {
                throw new AssertionError("setActive(" + value + ") was invoked but active status was already " + value);
            }
        }
      
        active.set(value);
    }


    /**
     * {@inheritDoc}
     */
    public void clearClock() {
        // Only the calling thread's values are removed; commonPreviousSection is reset for all
        // threads.
        clock.remove();
        previousSection.remove();
        active.remove();
        used.remove();
        ticks.remove();
        commonPreviousSection = null;
    }
}
