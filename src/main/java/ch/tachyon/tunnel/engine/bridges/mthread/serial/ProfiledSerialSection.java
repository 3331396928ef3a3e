/*
 * Lets threads through a section one at a time in ticket order while timing how they spend their
 * time. Each thread holds its own ticket in threadClocks, set by setClock(). enterSerialSection()
 * parks until the shared clock equals that ticket. leaveSerialSection() advances the shared clock,
 * unparks the thread registered for the next value, and moves the caller's own ticket forward by
 * one. Every call adds nanoseconds elapsed since the thread's lastTime to one of several shared
 * counters. clearClock() then prints averages and ratios and adds to the static totals.
 */
package ch.tachyon.tunnel.engine.bridges.mthread.serial;

import ch.tachyon.tunnel.engine.utils.concurrent.ThreadPool;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.LockSupport;

/**
 * Computes performance timings while a multi-thread job is running.
 */
public class ProfiledSerialSection implements ISerialSectionExt {
    private final ThreadPool threadPool;
    private AtomicLong clock = new AtomicLong(0);
    
    /**
     * Each element holds a reference to the last waiting thread, or null if no thread is waiting.
     */
    private final AtomicReference<Thread>[] waiters;
    /**
     * Smallest power of two not below the pool size, with a minimum of 1; mask is one less, so
     * clock & mask acts as clock modulo queueSize.
     */
    private final int queueSize;
    private final long mask;
    
    protected final ThreadLocal<Long> threadClocks = new ThreadLocal<Long>();
    protected final String name;
    protected final Object userData;
    
    /**
     * Counters summed over all threads: waitTime runs up to setActive(true), parallelTime runs up
     * to entering or setActive(false), enterTime and leaveTime are the cost of those calls,
     * blockedTime is time spent parked, and serialTime is time spent between enter and leave.
     */
    private AtomicLong waitTime = new AtomicLong(0);
    private AtomicLong enterTime = new AtomicLong(0);
    private AtomicLong leaveTime = new AtomicLong(0);
    private AtomicLong blockedTime= new AtomicLong(0);
    private AtomicLong serialTime= new AtomicLong(0);
    private AtomicLong parallelTime= new AtomicLong(0);
    
    /**
     * Each thread's first read starts its timing from the current time.
     */
    private ThreadLocal<Long> lastTime = new ThreadLocal<Long>(){
        @Override
        protected Long initialValue() {
            return System.nanoTime(); 
        }
    };
    /**
     * Counts section entries. It is incremented only after the thread's ticket matches the shared
     * clock and before leave advances it, so one thread at a time.
     */
    private long counter = 0;

    /**
     * Totals across all instances. They are only added to under the class lock in clearClock().
     */
    public static long resyncTime = 0;
    public static long scheduleTime = 0;


    /**
     * Constructor.
     *
     * Creates a new {@code ProfiledSerialSection} instance.
     *
     * @param threadPool the {@code ThreadPool} to which the serial section belongs.
     * @param name the serial section name.
     * @param userData the stage serial section data.
     */
    public ProfiledSerialSection(ThreadPool threadPool, String name, Object userData) {
        this.threadPool = threadPool;
        this.name = name;
        this.userData = userData;

        int poolSize = threadPool.getPoolSize();

        int qs;
        // Example: a pool of 5 gives qs 1, 2, 4, 8, which is 8 slots with mask 7. A pool of 0 or 1
        // gives a single slot with mask 0.
        for (qs=1; qs<poolSize; qs*=2);
        queueSize = qs;
        mask = qs-1;
        
        waiters = new AtomicReference[queueSize];
        for (int i=0; i<waiters.length; i++) {
            waiters[i] = new AtomicReference<Thread>(null); 
        }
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
    public void setActive(boolean value) {
        long time = System.nanoTime();
        
        if (value) {
            waitTime.addAndGet(time - lastTime.get());
        } else {
            parallelTime.addAndGet(time - lastTime.get());
        }
        lastTime.set(time);
    }
    
    
    /**
     * {@inheritDoc}
     */
    public void enterSerialSection() {
        long time1 = System.nanoTime();
        parallelTime.addAndGet(time1-lastTime.get());
        
        // Unboxing fails with NullPointerException if setClock() was not called on this thread
        // first.
        long threadClock = threadClocks.get();
        int index = (int) (threadClock & mask);
        // Registers before testing the clock, so a leaving thread that advances the clock to this
        // value can find it and unpark it. An unpark that arrives before park() leaves a permit,
        // so park() then returns at once.
        waiters[index].set(Thread.currentThread());
        
        // Loops because park() can return without an unpark. Example: ticket 5 while the clock is
        // 3 means the thread keeps parking until two leaves have happened.
        while (threadClock != clock.get()) {
            long timeW = System.nanoTime();
            enterTime.addAndGet(timeW-time1);
            LockSupport.park();
            time1 = System.nanoTime();
            blockedTime.addAndGet(time1-timeW);
        }
        counter++;
        waiters[index].set(null); // allows recycling
        long time2 = System.nanoTime();
        enterTime.addAndGet(time2-time1);
        lastTime.set(time2);
    }

    
    /**
     * {@inheritDoc}
     */
    public void leaveSerialSection() {
        long time1 = System.nanoTime();
        serialTime.addAndGet(time1-lastTime.get());
        
        // Clock was valid, increment it
        long nextClock = clock.incrementAndGet();
        
        // Wake up thread waiting on this clock value if any.
        int index = (int) (nextClock & mask);
        Thread next = waiters[index].get();
        if (next != null) {
            LockSupport.unpark(next);
        }
        // The caller's own ticket advances by one, so a later enter without setClock() waits for
        // the next value.
        threadClocks.set(threadClocks.get()+1);
        
        long time2 = System.nanoTime();
        leaveTime.addAndGet(time2-time1);
        lastTime.set(time2);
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
        // Returns the calling thread's ticket, not the shared clock.
        return threadClocks.get();
    }


    /**
     * {@inheritDoc}
     */
    public void setClock(long clock) {
        threadClocks.set(clock);
    }


    /**
     * {@inheritDoc}
     */
    public synchronized void clearClock() {
        threadClocks.remove();
        
        if (counter!=0) {
            // Summed times are divided by the number of threads that can run at once, to
            // approximate per-thread figures.
            int nbThreads = Math.min(Runtime.getRuntime().availableProcessors(), threadPool.getPoolSize());
            parallelTime.set(parallelTime.get()/nbThreads);
            enterTime.set(enterTime.get()/nbThreads);
            leaveTime.set(leaveTime.get()/nbThreads);
            blockedTime.set(blockedTime.get()/nbThreads);
            serialTime.set(serialTime.get()/nbThreads);
            waitTime.set(waitTime.get()/nbThreads);
            
            System.out.println("SerialSection \""+name+"\" statistics:");
            DecimalFormat formatter = new DecimalFormat("#,##0");
            DecimalFormat ratioFtr = new DecimalFormat("#,##0.00");
            
            // totalTime leaves out inactive time, and runningTime also leaves out blocked time.
            long totalTime = parallelTime.get()+blockedTime.get()+serialTime.get()+enterTime.get()+leaveTime.get();
            long runningTime = parallelTime.get()+serialTime.get()+enterTime.get()+leaveTime.get();
            // Nanosecond figures are averages per entry, dividing by counter.
            System.out.println(MessageFormat.format(" Inactive time:  {0}ns ({1}%)", 
                formatter.format(waitTime.get()/counter), 
                ratioFtr.format(waitTime.get()*100./(waitTime.get()+totalTime))));
            
            System.out.println(MessageFormat.format(" Active time:    {0}ns ({1}%)", 
                formatter.format((totalTime)/counter), 
                ratioFtr.format(totalTime*100./(waitTime.get()+totalTime))));
            
            System.out.println(MessageFormat.format("   Blocked time: {0}ns ({1}%)", 
                formatter.format(blockedTime.get()/counter), 
                ratioFtr.format(blockedTime.get()*100./totalTime)));
            
            System.out.println(MessageFormat.format("   Outside time: {0}ns ({1}%)", 
                formatter.format((parallelTime.get()+enterTime.get())/counter), 
                ratioFtr.format((parallelTime.get()+enterTime.get())*100./totalTime)));

            System.out.println(MessageFormat.format("     Enter time: {0}ns ({1}%)", 
                formatter.format((enterTime.get())/counter), 
                ratioFtr.format((enterTime.get())*100./(parallelTime.get()+enterTime.get()))));

            System.out.println(MessageFormat.format("   Inside time:  {0}ns ({1}%)", 
                formatter.format((serialTime.get()+leaveTime.get())/counter), 
                ratioFtr.format((serialTime.get()+leaveTime.get())*100./totalTime)));

            System.out.println(MessageFormat.format("     Leave time: {0}ns ({1}%)", 
                formatter.format((leaveTime.get())/counter), 
                ratioFtr.format((leaveTime.get())*100./(serialTime.get()+leaveTime.get()))));
            
            
            // Example: runningTime 800 with serial plus enter plus leave time of 200 prints 4.00.
            System.out.println(MessageFormat.format(" Optimal ratio: {0}", 
                ratioFtr.format(runningTime*1./(serialTime.get()+enterTime.get()+leaveTime.get()))));

            // Example: runningTime 800, 4 threads and totalTime 1000 prints 3.20.
            System.out.println(MessageFormat.format(" Actual ratio:  {0}", 
                ratioFtr.format(runningTime*1.*nbThreads/(totalTime))));

            // Static fields are shared by every instance, so the class lock guards them.
            synchronized (ProfiledSerialSection.class) {
                resyncTime += blockedTime.get()*nbThreads;
                scheduleTime += (enterTime.get()+leaveTime.get())*nbThreads;
            }
            
            counter = 0;
        }
    }
}
