/*
 * Wraps a plug-in so that its processing can run on a thread pool obtained from MtContext.
 * startProcessing calls setupPool, which maps each pool thread to a plug-in instance: the original
 * target for the first thread and a copy from PluginDuplicator for each later one. Along the way
 * it registers serial sections (read, history, plug-in defined, write) in a shared
 * SerialSectionPool. For time-local plug-ins it decides whether a history buffer makes parallel
 * work worthwhile, or else switches to serial mode, where only the target is used. beginProcessing
 * and stopProcessing dispatch to the per-thread instances, and they rely on the pool and sections
 * that startProcessing built.
 */
package ch.tachyon.tunnel.engine.bridges.mthread;

import ch.tachyon.tunnel.engine.ProcessingInfoBridge;
import ch.tachyon.tunnel.engine.bridges.chan.IChanPartInfo;
import ch.tachyon.tunnel.engine.bridges.mthread.serial.DebugSerialSection;
import ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionExt;
import ch.tachyon.tunnel.engine.bridges.mthread.serial.ISerialSectionHandler;
import ch.tachyon.tunnel.engine.bridges.mthread.serial.ProfiledSerialSection;
import ch.tachyon.tunnel.engine.bridges.mthread.serial.SerialSectionImpl;
import ch.tachyon.tunnel.engine.utils.ConcurrentHistoryBuffer;
import ch.tachyon.tunnel.engine.utils.PluginDuplicator;
import ch.tachyon.tunnel.engine.utils.concurrent.ThreadPool;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.ILoadUnload;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ITimeLocal;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.utils.Debug;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Abstract base class to extend a plug-in with multi-thread capabilities. 
 *
 * @param <E> the plug-in interface
 */
public abstract class MtBase<E extends IPlugin> implements
		IPlugin,
		IStartStop,
		IBeginProcessing,
		ISerialSectionHandler,
		IProcessedFramesMonitor {

	/**
	 * Used by getActualChunkLength when the target reports no fixed chunk length.
	 */
	private static final int DEFAULT_CHUNK_LENGTH = 2048;
	public static final String DEBUG_PROPERTY = "ch.tachyon.tunnel.debug";
	public static final String PROFILE_PROPERTY = "ch.tachyon.tunnel.profile";
	private static final String READ_SECTION_NAME = "ch.tachyon.tunnel.engine.source.reader";
	private static final String WRITE_SECTION_NAME = "ch.tachyon.tunnel.engine.sink.writer";
	private static final String HISTORY_SECTION_NAME = "ch.tachyon.tunnel.engine.history";
	static {
		// Runs once when the class loads; any value of the property other than "false" (ignoring
		// case) counts as enabled.
		if(System.getProperty(DEBUG_PROPERTY) != null && !System.getProperty(DEBUG_PROPERTY).equalsIgnoreCase("false"))
			Debug.warn("Debug mode enabled");
	}
	private final E target;
	private final boolean needsReadSection;
	protected final MtContext mtContext;
	/**
	 * Maps each pool thread to the instance it processes with; it is read from pool threads inside
	 * the runnables below.
	 */
	private final Map<Thread, E> pool = new ConcurrentHashMap<Thread, E>(8, 0.75f, 1);
	/**
	 * Number of entries left in the pool map at the end of setupPool; getProcessingTarget switches
	 * on it.
	 */
	private int poolSize;
	// minimum input history size requested by the plug-in's serial sections
	private int minInputPoolSize = 0;
	protected ThreadPool threadPool;
	protected ISerialSectionExt[] serialSections;
	protected ISerialSectionExt readSection, writeSection;
	protected int historySize;
	protected int pluginFixedSize;
	protected ConcurrentHistoryBuffer historyBuffer;
	protected ISerialSection historySection;
	protected boolean serialize;
	protected AtomicLong framesCounter;
	
	protected MtBase(E target, boolean needsReadSection, MtContext mtContext) {
		this.target = target;
		this.needsReadSection = needsReadSection;
		this.mtContext = mtContext;
	}
	
	public void startProcessing(IProcessingInfo info) {
		setupPool(target, info);
	}
	
	/**
	 * The debug property takes precedence over the profile property; when neither is enabled the
	 * plain implementation is used.
	 */
	private ISerialSectionExt newSerialSection(String name, Object userData) {
		if(System.getProperty(DEBUG_PROPERTY) != null && !System.getProperty(DEBUG_PROPERTY).equalsIgnoreCase("false")) 
			return new DebugSerialSection(threadPool, name, userData);
		if(System.getProperty(PROFILE_PROPERTY) != null && !System.getProperty(PROFILE_PROPERTY).equalsIgnoreCase("false"))
			return new ProfiledSerialSection(threadPool, name, userData);
		return new SerialSectionImpl(threadPool, name, userData);
	}
	
	/**
	 * chanDiv is the number of channel parts, e.g. 8 total channels processed in 2-channel parts
	 * gives 4; MtContext divides the thread count by it when it creates the pool.
	 */
	private void setupPool(E plugin, final IProcessingInfo info) {
		final SerialSectionPool ssPool = new SerialSectionPool(info, mtContext);
		int chanDiv = 1;
		if(info instanceof IChanPartInfo) {
			chanDiv = ((IChanPartInfo)info).getTotalNbChannels() / info.getNumberOfChannels();
		}
		threadPool = mtContext.setupPool(this, chanDiv);
		if(needsReadSection) {
			readSection = newSerialSection(
				READ_SECTION_NAME, 
				null);
			ssPool.addSerialSection(READ_SECTION_NAME, readSection);
		}
		
		// Both fields are reset before each setup, because the decisions below may or may not
		// assign them.
		historySize = 0; 
		serialize = false;
		Set<Thread> threads = threadPool.getPoolThreads();
		int index = 0;
		for(Thread thread : threads) {
			E poolPlugin;
			// The original plug-in is handled first: it is started, decides history and serial
			// mode, and creates the serial sections that the later copies receive.
			if(index == 0) {
				poolPlugin = plugin;
				if(plugin instanceof IStartStop)
					((IStartStop)plugin).startProcessing(info);
				if(plugin instanceof ITimeLocal) {
					pluginFixedSize = getFixedChunkLength();
					final int pluginChunkSize = getActualChunkLength();
					final int hostChunkLength = info.getMaxChunkLength(pluginChunkSize);
					ITimeLocal tl = (ITimeLocal)plugin;
					int historySize =  tl.getRequiredFramesBefore(info);
					if(historySize != 0) {
						boolean isWorthParallelizing;
						// Example with a fixed size of 1024, a history of 256 and 4 threads:
						// 1024*11/10 = 1126 < (1024-256)*4 = 3072, so the work is parallelized;
						// with 1 thread, 1126 < 768 fails and everything is serialized.
						if(pluginFixedSize > 0) {
							// a plugin with fixed size requires a history smaller than the number of the new frames that the whole thread pool can process in parallel
							isWorthParallelizing = historySize > 0 &&
								// a constant processing is large enough for the number of threads
								pluginFixedSize * 11 / 10 < (pluginFixedSize - historySize) * threadPool.getPoolSize();
						}
						else {
							// in a plugin with variable chunk size, the calculation is much rougher
							isWorthParallelizing = historySize > 0 &&
								// the chunk size is large enough
								(historySize + hostChunkLength) * 11 / 10 < hostChunkLength * threadPool.getPoolSize();
						}
						// A negative history also fails the historySize > 0 test above and ends in
						// serial mode. Example for the variable case: history 256, host chunk
						// 2048, 2 threads gives 2304*11/10 = 2534 < 4096.
						if(isWorthParallelizing) {
							// we do employ a history but only for the necessary number of frames
							final int historyCapacity = historySize + hostChunkLength;
							// The first size is the history plus one host chunk; the second adds
							// one plugin chunk per allowed running skew, e.g. 2304 + 2048*4 =
							// 10496 with 4 threads.
							historyBuffer = new ConcurrentHistoryBuffer(
								historyCapacity, 
								historyCapacity + pluginChunkSize * mtContext.getSerialRunningMaxSkew()
							);
							historySection = newSerialSection(HISTORY_SECTION_NAME, historyBuffer);
							ssPool.addSerialSection(HISTORY_SECTION_NAME, historySection);
							// Only set when parallelizing; the cast that follows requires info to
							// be a ProcessingInfoBridge, otherwise it throws ClassCastException.
							this.historySize = historySize;
							((ProcessingInfoBridge)info).setTimeLocal(historySize);
						}
						else {
							// run everything with a single thread
							this.serialize = true;
							this.historySize = 0;
						}
					}
				}
				// Each section the plug-in creates is registered under its name in ssPool, so the
				// copies made for the other threads get the same sections through
				// setSerialSections.
				if(plugin instanceof IHasSerialSections) {
					((IHasSerialSections)plugin).createSerialSections(new ISerialSectionFactory() {
						
						public ISerialSection createSerialSection(String name, Object userData) {
							ISerialSection ss = newSerialSection(name, userData);
							ssPool.addSerialSection(name, ss);
							return ss;
						}

						public void ensureMinInputHistorySize(int value) {
							// Keeps the largest value requested so far; getInputPoolSize adds it
							// to the total skew.
							minInputPoolSize = Math.max(minInputPoolSize, value);
						}

						public IProcessingInfo getProcessingInfo() {
							return info;
						}

						public IMtContext getMtContext() {
							return mtContext;
						}
					});
				}
				// Initialization ends here if serial
				if(serialize) break;
			}
			else {
				// Copies that implement Cloneable are not started here; all other copies with
				// IStartStop are started like the original.
				poolPlugin = PluginDuplicator.prepareCopy(plugin, info);
				if(poolPlugin instanceof IStartStop && !(poolPlugin instanceof Cloneable))
					((IStartStop)poolPlugin).startProcessing(info);
				// The thread index is set before ssPool is handed to the copy.
				ssPool.setThreadIndex(index);
				if(poolPlugin instanceof IHasSerialSections) {
					((IHasSerialSections)poolPlugin).setSerialSections(ssPool);
				}
			}
			pool.put(thread, poolPlugin);
			index++;
		}
		// The write section is registered after every other section, so it comes last in
		// serialSections if ssPool keeps insertion order.
		writeSection = newSerialSection(WRITE_SECTION_NAME, null);
		ssPool.addSerialSection(WRITE_SECTION_NAME, writeSection);
		serialSections = ssPool.getSerialSections().toArray(new ISerialSectionExt[ssPool.getNbSerialSections()]);
		poolSize = pool.size();
	}
	
	/**
	 * Returns the length of the component's input buffer.
	 * Counts the total skew plus the minimum input history size requested by the plug-in. 
	 * Should be called after the plug-in's serial sections were created.
	 * 
	 * @return the length of the component's input buffer
	 */
	protected int getInputPoolSize() {
		// Example: with 4 threads the result is 4 plus ThreadPool's default queue size for 4
		// threads, plus the largest history requested through ensureMinInputHistorySize.
		return mtContext.getSerialTotalMaxSkew() + minInputPoolSize;
	}
	
	protected E getBaseTarget() {
		return target;
	}
	
	public int getFixedChunkLength() {
		if(target instanceof IFixedChunkLength) 
			return ((IFixedChunkLength)target).getFixedChunkLength();
		// -1 signals that the target has no fixed chunk length.
		return -1;
	}
	
	protected int getActualChunkLength() {
		int result = getFixedChunkLength();
		if(result < 0) 
			result = DEFAULT_CHUNK_LENGTH;
		return result;
	}
	
	protected E getProcessingTarget(Thread thread) {
		// with a single pool entry, the base target is used by every thread
		return poolSize == 1 ? target : (E)pool.get(thread);
	}
	
	public void setCounter(AtomicLong framesCounter) {
		this.framesCounter = framesCounter;
	}
	
	public boolean isParallelized() {
		return !serialize;
	}
	
	/**
	 * In serial mode only the target is notified, on the calling thread; otherwise every pool
	 * thread notifies its own instance.
	 */
	public void beginProcessing(final IProcessingInfo info) {
		if(serialize) {
			if(target instanceof IBeginProcessing)
				((IBeginProcessing)target).beginProcessing(info);
		}
		else {
			threadPool.executeByEachThread(new Runnable() {
				public void run() {
					E plugin = getProcessingTarget(Thread.currentThread());
					if(plugin instanceof IBeginProcessing)
						((IBeginProcessing)plugin).beginProcessing(info);
				}
			});
		}
	}
	
	/**
	 * Order matters: the plug-ins are stopped and the copies unloaded first, then every thread
	 * clears the clocks of all serial sections, and only then is the pool released and disposed;
	 * threadPool is null afterwards until the next startProcessing.
	 */
	public void stopProcessing() {
		flushPool(target);
		// clears the clocks of all serial sections on every pool thread
		threadPool.executeByEachThread(new Runnable() {
			public void run() {
				for(ISerialSectionExt serialSection : serialSections) {
					serialSection.clearClock();
				}
			}
		});
		mtContext.releasePool(this);
		threadPool = null;
	}

	/**
	 * Tasks that are already queued finish before any instance is stopped; each thread then stops
	 * the instance mapped to it.
	 */
	private void flushPool(E main) {
		if(serialize) {
			if(main instanceof IStartStop)
				((IStartStop)main).stopProcessing();
		}
		else {
			threadPool.waitForCurrentlyQueuedTasks();
			threadPool.executeByEachThread(new Runnable(){
				public void run() {
					E plugin = pool.get(Thread.currentThread());
		            if(plugin instanceof IStartStop)
		                ((IStartStop)plugin).stopProcessing();
				}
			});
		}
		// Every instance except main gets unload, so the target itself is never unloaded here; the
		// map is then emptied for the next setup.
		for(E plugin : pool.values())
			if(plugin != main && plugin instanceof ILoadUnload)
				((ILoadUnload)plugin).unload();
		pool.clear();
	}
}
