package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.engine.utils.concurrent.ThreadPool;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.utils.Debug;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides access to the parallel execution context. 
 *
 */
public class MtContext implements IMtContext {
	private static final String NB_THREADS_PROPERTY = "ch.tachyon.tunnel.threads";
	private int nbThreads;
	private int defaultNbThreads;
	/**
	 * One pool per owner.
	 */
	private Map<Object, ThreadPool> pools = new HashMap<Object, ThreadPool>();
	
	synchronized ThreadPool setupPool(Object owner, int chanDivider) {
		// Repeated calls for the same owner return the existing pool and ignore chanDivider.
		ThreadPool pool = pools.get(owner);
		if(pool == null) {
			int nbThreads = getNbThreads();
			if(chanDivider > 1) {
				// if dealing with N non-synchronized parts of a channel, divides the number of threads by N
				// rounds to the greater integer and not below 1
				nbThreads = Math.max(1, (nbThreads + chanDivider - 1) / chanDivider);
			}
			pool = new ThreadPool("Processing", nbThreads);
			pools.put(owner, pool);
		}
		return pool;
	}
	
	synchronized void releasePool(Object owner) {
		ThreadPool pool = pools.remove(owner);
		if(pool != null) 
			pool.dispose();
	}
	
	/**
	 * Gets the maximum number of threads this host can create.
	 * 
	 * @return the maximum number of threads this host can create
	 */
	public int getMaxNbThreads() {
		return getNbThreads();
	}
	
	public synchronized ThreadPool getThreadPool(Object owner) {
		return pools.get(owner);
	}
	
	/**
	 * Gets the current number of threads allocated by this processing engine.
	 * Unless set explicitly or through the system property, by default it uses all available processors,
	 * limited by the amount of memory available.
	 * 
	 * @return the number of threads this host can create
	 */
	public int getNbThreads() {
		// A positive explicit value wins. Otherwise the default is computed once and cached.
		if(nbThreads <= 0) {
			if(defaultNbThreads < 1) {
				String prop = System.getProperty(NB_THREADS_PROPERTY);
				try {
					if(prop != null) {
						int result = Integer.parseInt(prop);
						// Values below 1 are ignored and fall through to the processor count.
						if(result >= 1) {
							defaultNbThreads = result;
							Debug.info("Using {0} threads", result);
						}
					}
				}
				catch(NumberFormatException ex) {
					Debug.warn("Illegal value for property " + NB_THREADS_PROPERTY + ": {0}", prop);
				}
				if(defaultNbThreads < 1) {
					defaultNbThreads = Runtime.getRuntime().availableProcessors();
					// calculates how many threads the available memory would sustain
					// the heuristic is to allocate 96 MB for the engine and 10 MB for each thread 
					long maxMemMb = (Runtime.getRuntime().maxMemory() >> 20) - 96;
					// number of threads with 10MB each
					int maxSupportedCores = (int)Math.max(1, maxMemMb / 10);
					if(defaultNbThreads > maxSupportedCores) {
						Debug.warn("Using only {0} of {1} cores as the allocated memory is limited", maxSupportedCores, defaultNbThreads);
						defaultNbThreads = maxSupportedCores;
					}
				}
			}
			return defaultNbThreads;
		}
		return nbThreads;
	}
	
	/**
	 * Returns <code>true</code> if {@link #getNbThreads} returns more than one core.
	 * 
	 * @return <code>true</code> if {@link #getNbThreads} returns more than one core
	 */
	public boolean isMultiCore() {
		if(getNbThreads() > 1)
			return true;
		return false;
	}

	/**
	 * Sets the number of threads to be used for parallel execution.
	 * 
	 * @param nbThreads the number of threads
	 * @throws IllegalStateException if there are still pools in use
	 */
	public void setNbThreads(int nbThreads) {
		// Threads already created keep their count, so changing it is refused while any pool
		// exists.
		if(!pools.isEmpty())
			throw new IllegalStateException("Cannot change the number of threads while a pool is in use");
		this.nbThreads = nbThreads;
	}
	
	/**
	 * Gets the skew allowed for a call between the beginning of one {@link ISerialSection#executeRunningClock } 
	 * call to the beginning of the second one. 
	 * @return the number of threads
	 */
	public int getSerialRunningMaxSkew() {
		// Equals the thread count; it sizes the extra room of the history buffer.
		return getNbThreads();
	}

	/**
	 * Gets the number of calls that can be active at the same time.
	 * This is calculated by taking the number of threads in the pool and adding the default task queue size.
	 * 
	 * @return sum of getNbThreads and ThreadPool task queue size
	 */
	public int getSerialTotalMaxSkew() {
		int nbThreads = getNbThreads();
		// In-flight calls per thread plus queued tasks.
		return nbThreads + ThreadPool.getDefaultQueueSize(nbThreads);
	}
}
