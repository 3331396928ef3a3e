package ch.tachyon.tunnel.engine.bridges;

import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.engine.PluginToHostWrapper;
import ch.tachyon.tunnel.engine.utils.FloatQueue;
import ch.tachyon.tunnel.host.IProcessingInfo;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;
import ch.tachyon.tunnel.plugin.IPlugin;
import ch.tachyon.tunnel.plugin.IPushEffect;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.utils.Monitor;

import java.util.Arrays;
import java.util.Properties;

/**
 * Wraps a real plugin for the host: single-channel pull effect.
 */
public class ScPullFromScPush extends PluginToHostWrapper<IPushEffect>
	implements ISingleChanPullEffect, Runnable {

	private final ISingleChanAudioSink sink = new AudioSink();
	private int inputLength;
	private int maxBlockLength;
	private int queueCapacity;
	private int headOutToSkip;
	private int tailInToPad;
	private FloatQueue queue;
	private final Object lock = new Monitor(
			"ScPullFromScPush");
	private ISingleChanAudioSource source;
	private Thread puller;

	public void init(IPlugin baseTarget, IPlugin processingTarget,
			IMtContext mtContext, Properties properties) {
		super.init(baseTarget, (IPushEffect) processingTarget,
				ISingleChanPullEffect.class, mtContext, properties);
	}

	public void startProcessing(IProcessingInfo info) {
		super.startProcessing(info);

		this.queue = null;
		this.source = null;
		this.inputLength = super.getActualChunkLength();
		this.maxBlockLength = super.getActualMaxChunkLength(info);
		// Two maximum host blocks, for example 2 * 4096 = 8192. process() drains the queue only
		// once it holds a whole block, so up to a block less one sample waits there, and each
		// push of at most maxBlockLength still fits.
		this.queueCapacity = 2 * maxBlockLength;
		this.headOutToSkip = super.getLatency(IoDirection.OUTPUT);
		this.tailInToPad = super.getLatency(IoDirection.INPUT);

		// Prepare the thread to pull samples and write them to processingTarget
		this.puller = new Thread(this);
		this.puller.setName(getName() + "-Puller");
		this.puller.start();
	}

	public boolean canWriteFasterThanRead() {
		return processingTarget.canWriteFasterThanRead();
	}

	public int process(ISingleChanAudioSource source, float[] output) {
		beginIfWorth();

		if (output.length > maxBlockLength)
			throw new IllegalArgumentException(
					"Host error: the given length is greater than the maximum length"
							+ " specified by the IProcessingInfo object passed to startProcessing()");

		int result;
		synchronized (lock) {
			// Let the puller thread start on the first request
			this.source = source;
			if (queue == null) {
				queue = new FloatQueue(queueCapacity);
				lock.notify();
			}

			// Block until the output array can be filled, or the puller finished
			while (queue.getSize() < output.length && puller != null)
				waitLock();
			result = puller != null ? output.length : Math.min(output.length,
					queue.getSize());

			// Pop the required amount into the output array
			if (result > 0) {
				queue.popArray(output, 0, result);
				// Wakes the sink, which may be blocked in push() waiting for room.
				lock.notify();
			}
		}

		return result;
	}

	public void stopProcessing() {
		super.stopProcessing();
		synchronized (lock) {
			queue = null;
			source = null;
			puller = null;
			// Releases a puller that still waits for the first request or for room in the queue
			lock.notifyAll();
		}
	}

	public void run() {
		synchronized (lock) {
			while (queue == null && puller == Thread.currentThread())
				// wait until process() creates the queue
				waitLock();
			// Processing was stopped before the first request
			if (puller != Thread.currentThread())
				return;
		}
		assert source != null;

		boolean eof = false;
		boolean lastBuffer = false;
		float[] buffer = new float[inputLength];
		// Read samples from the host, process them,
		// and write them to processingTarget, until the end or until processing is stopped
		while (! lastBuffer && puller == Thread.currentThread()) {
			// After the end of input, the source is not read again. Only padding follows.
			int amount = (eof ? 0 : source.readSamples(buffer));
			float[] input = wrapInput(buffer);
			// A short read marks the end of input. Zeros are added up to tailInToPad, and a block
			// that is still short after padding is the last one. With inputLength 1024, 300 read
			// and 2000 to pad, this block is filled and the loop goes on.
			if (amount < buffer.length) {
				eof = true;
				if (tailInToPad > 0) {
					// Process dummy samples to flush out the system's latency
					int padAmount = Math.min(tailInToPad, buffer.length
							- amount);
					tailInToPad -= padAmount;
					Arrays.fill(input, amount, buffer.length, 0);
					amount += padAmount;
					if (amount < buffer.length) {
						lastBuffer = true;
					}
				} else {
					lastBuffer = true;
				}
			}
			processingTarget.process(input, amount, sink);
            super.processed(amount);
		}
		synchronized (lock) {
			// Signals the puller finished, unless processing was stopped or started again since
			if (puller == Thread.currentThread())
				puller = null;
			lock.notify();
		}
	}

	class AudioSink implements ISingleChanAudioSink {
		public void writeSamples(float[] samples) {
			assert isSane(samples, false);

			// Write the samples to the queue; skip samples if necessary
			int offset = 0;
			while (offset < samples.length) {
				// Pieces of at most maxBlockLength keep every push within the queue capacity.
				int amount = Math.min(samples.length - offset, maxBlockLength);
				synchronized (lock) {
					if (headOutToSkip >= amount) {
						headOutToSkip -= amount;
					} else if (headOutToSkip > 0) {
						// Push partially
						float[] head = new float[amount - headOutToSkip];
						System.arraycopy(samples, offset + headOutToSkip, head,
								0, head.length);
						push(head, 0, head.length);
						headOutToSkip = 0;
					} else {
						push(samples, offset, amount);
					}
					// Wakes process(), which may be waiting for data.
					lock.notify();
				}
				offset += amount;
			}
		}

		private void push(float[] data, int offset, int length) {
			// A stopped run has no queue: its samples are dropped
			while (queue != null && queue.getSize() + length > queueCapacity)
				waitLock();
			if (queue != null)
				queue.pushArray(data, offset, length);
		}
	}

	void waitLock() {
		// An interrupt is only printed. Every caller loops and checks its condition again.
		try { lock.wait(); } catch (InterruptedException ex) { ex.printStackTrace(); }
	}
}
