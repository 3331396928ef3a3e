/*
 * Writes blocks of multi-channel samples into AudioChannels at consecutive positions, normally on
 * a background daemon thread so the caller can keep decoding. writeNext copies each block into one
 * of a ring of reusable buffers and queues it; run takes the blocks and writes them; dispose waits
 * for the queue to drain and stops the thread. Setting the system property NoHardCache to true
 * makes writeNext write directly on the caller's thread instead.
 */
package ch.tachyon.sonics.data.audio;

import ch.tachyon.sonics.data.CacheSizes;
import ch.tachyon.tunnel.utils.Debug;
import ch.tachyon.tunnel.utils.ThreadUtils;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UncheckedIOException;
import java.util.BitSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.welrano.common.utils.IDisposable;

public class DelayedWriter implements Runnable, IDisposable {

	private static final boolean DISABLE_CACHE =  "true".equalsIgnoreCase(System.getProperty("NoHardCache"));
	private static final int QUEUE_SIZE = CacheSizes.getProcessBlocksPerSampleCaches() * 8;
	/**
	 * A sentinel block, recognised by identity, that ends the writer loop.
	 */
	private static final Block EOF_MARK = new Block();

	static class Block {
		float[][] data;
		int amount;
	}
	
	private final AudioChannels data;
	private final BitSet chanSet;
	private final int blockSize;
	private final BlockingQueue<Block> queue;
	private final float[][][] buffers;
	private int bufferIndex;
	private Thread writer;
	private long pos;
	private volatile boolean alive;
	private volatile IOException ioException;
	private boolean ioExceptionReported;
	
	public DelayedWriter(AudioChannels data, BitSet chanSet, int blockSize, long startPos) {
		this.data = data;
		this.chanSet = chanSet;
		this.blockSize = blockSize;
		this.pos = startPos;
		if (DISABLE_CACHE) {
			queue = null;
			buffers = null;
		}
		else {
			queue = new ArrayBlockingQueue<Block>(QUEUE_SIZE);
			// The queue holds at most QUEUE_SIZE blocks and the writer holds one more, so with
			// QUEUE_SIZE + 2 buffers the buffer being refilled is never one that is still queued
			// or being written.
			buffers = new float[QUEUE_SIZE + 2][chanSet.cardinality()][blockSize];
			writer = new Thread(this, "Delayed Audio Writer");
			writer.setDaemon(true);
			alive = true;
			writer.start();
		}
	}

	public void writeNext(float[][] data, int amount) throws IOException {
		// An error from the background thread is rethrown on the next call. The flag stops dispose
		// from throwing it a second time.
		if (ioException != null) {
			ioExceptionReported = true;
			throw ioException;
		}
		if (DISABLE_CACHE) {
			this.data.write(chanSet, pos, data, amount);
			pos += amount;
		}
		else {
			float[][] buffer = buffers[bufferIndex];
			bufferIndex = (bufferIndex + 1) % buffers.length;
			for (int i = 0; i < data.length; i++) {
				// blockSize samples are copied per channel, whatever the amount, so the caller can
				// refill its arrays as soon as the call returns.
				System.arraycopy(data[i], 0, buffer[i], 0, blockSize);
			}
			Block block = new Block();
			block.data = buffer;
			block.amount = amount;
			try {
				queue.put(block);
			}
			catch (InterruptedException ex) {
				Debug.error(ex);
				Thread.currentThread().interrupt();
				throw new InterruptedIOException();
			}
		}
	}
	
	@Override
	public void run() {
		Block block = null;
		while (alive) {
			try {
				// This wakes a dispose call that is waiting for the queue to empty.
				if (queue.isEmpty()) {
					synchronized (queue) {
						queue.notify();
					}
				}
			  	try {
			  		block = queue.take();
			  		if (block == EOF_MARK) {
			  			break;
			  		}
			  	}
			  	catch (InterruptedException ex) {
			  		Debug.warn(ex);
			  		break;
			  	}
				data.write(chanSet, pos, block.data, block.amount);
				pos += block.amount;
			}
			catch (IOException ex) {
				// The error is kept for the caller, and the thread stops; blocks still queued are
				// not written.
				ioException = ex;
				break;
			}
		}
		synchronized (queue) {
			queue.notify();
		}
	}

	public void dispose() {
		// Returns at once in direct-write mode, where alive was never set, and on a second call.
		if (!alive) {
			return;
		}
		synchronized (queue) {
			// Waits until the queue is empty or the writer has failed.
			while (!queue.isEmpty() && ioException == null) {
				ThreadUtils.wait(queue);
			}
		}
		queue.clear();
		alive = false;
		// The sentinel is offered again and again until the thread ends, which also wakes a writer
		// blocked in take.
		while (writer.isAlive()) {
			queue.offer(EOF_MARK);
		}
		// An error in the last blocks, which no later writeNext call reported, is reported here.
		if (ioException != null && !ioExceptionReported) {
			throw new UncheckedIOException(ioException);
		}
	}
}
