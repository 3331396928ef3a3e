/*
 * Turns batches of spectrums back into audio for a multi-threaded pipeline, with each batch keyed
 * by a clock counter. backwardStft inverse-transforms and windows each hop's spectrum into one
 * slot of a ring of block buffers. overlapAddNext, entered in clock order through the accumulator
 * sa, sums overlapping slices of those blocks into one of several output buffers. writeOutput
 * passes finished buffers to a sink in clock order through saw and cuts the last one to its real
 * length. createSerialSections or setSerialSections must run before init and before any
 * processing, because accuSkew starts at 0, which would size outputs to zero, and the ring exists
 * only after those calls.
 */
package ch.tachyon.sonics.effect.base.stft.old;

import ch.tachyon.sonics.effect.base.stft.StftBufferArr;
import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.plugin.opt.thread.DummySerialAccu;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialAccumulator;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;
import ch.tachyon.tunnel.utils.Debug;

import java.util.concurrent.atomic.AtomicLong;

import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.common.dsp.fft.Windows;
import org.welrano.common.math.Cmplx;

public class StftSynthesizerAccu implements IHasSerialSections
{
	private static final String SECTION_NAME = "ch.tachyon.sonics.stft.synthesizer";
	private static final String SECTION_WRITER_NAME = "ch.tachyon.sonics.stft.writer";
	
	protected final int blockSize;
	protected final int hopSize;
	protected final int numHops;
	protected final int olaSize;
	protected final int overlap;
	
	protected final float[] analysisWindow;
	protected final float[] synthesisWindow;
	protected float[] invWindow;
	
	protected BooFFT fft;
	
	protected int numSections;

	protected int accuSkew;
	
	protected StftBufferArr olaBuffers;
	
	private float[][] outputs;
	private AtomicLong outputIndex;
	
	/**
	 * These are placeholders until the serial-section methods install the shared accumulators. The
	 * raw casts let one dummy type serve both element types.
	 */
	protected ISerialAccumulator<Long> sa = (ISerialAccumulator) new DummySerialAccu();
	/**
	 * This holds the clock from the last enterNext on sa. writeOutput reuses it as the clock for
	 * saw, so it depends on a preceding overlapAddNext call.
	 */
	private Long nextClock;
	
	protected ISerialAccumulator<float[]> saw = (ISerialAccumulator) new DummySerialAccu();
	
	public StftSynthesizerAccu(
			int blockSize, int hopSize, int numHops, float[] analysisWindow, float[] synthesisWindow
	) {
		this.blockSize = blockSize;
		this.hopSize = hopSize;
		this.numHops = numHops;
		// Example: blockSize 1024 and hopSize 128 give olaSize 896 and overlap 8. The division
		// rounds up, so blockSize 1000 also gives 8. numSections set here is later replaced by the
		// serial-section methods.
		this.olaSize = blockSize - hopSize;
		this.overlap = (blockSize + hopSize - 1) / hopSize;
		this.numSections = numHops + overlap;

		this.analysisWindow = analysisWindow;
		this.synthesisWindow = synthesisWindow;
	}
	
	public void init() {
		this.fft = BooFFT.getInstance(blockSize/2);
		
		invWindow = new float[hopSize];
		boolean result = Windows.fillInverseWindow(analysisWindow, synthesisWindow, invWindow, blockSize, hopSize);
		if (!result)
			Debug.warn("Cannot create inverse window");
		
		// One output buffer per possible concurrently running clock
		outputs = new float[accuSkew][getOutputSize()];
		
		outputIndex = new AtomicLong();
	}
	
	public void backwardStft(long clock, Cmplx[][] spectrums) {
		// Example: clock 3, numHops 4 and numSections 20 give start slot 12, and the hops fill
		// slots 12 to 15, wrapping modulo numSections. Consecutive clocks therefore take
		// consecutive runs of numHops slots.
		int outputIndex = (int)(clock * this.numHops % this.numSections);
		
		int runIndex = outputIndex;
		for (int hopIndex=0; hopIndex < this.numHops; hopIndex++) {
			float[] outputBlock = this.olaBuffers.buffers[runIndex];
			backwardFFT(spectrums[hopIndex], outputBlock);
			
			applySynthesisWindow(outputBlock);
			
			runIndex = (runIndex + 1) % numSections;
		}
	}
		
	public float[] overlapAddNext(Long clock, Long work) {
		// Output buffers are used round robin over accuSkew entries, so up to accuSkew calls get
		// distinct buffers before one is reused.
		int oIndex = (int)(outputIndex.getAndIncrement() % outputs.length);
		
		float[] output = outputs[oIndex];
		
		if (output.length != hopSize * numHops)
			throw new IllegalArgumentException("Invalid size. Must match hopSize * numHops " + (hopSize * numHops));
		
		// When the clock is null, the method returns null without summing anything. Otherwise
		// leaveNext runs before the summing, so the reads from the ring happen outside the
		// serialized step.
		nextClock = sa.enterNext(clock, work);
		if (nextClock == null) 
			return null;
		sa.leaveNext();
		int outputIndex = (int)(nextClock * this.numHops % this.numSections);
		
		for (int hopIndex=0; hopIndex < this.numHops; hopIndex++) {
			overlapAdd(output, outputIndex, hopIndex);
			outputIndex = (outputIndex + 1) % numSections;
		}
		
		return output;
	}
	
	public void setLastBufferInfo(int lastLength, long lastClock) {
		this.olaBuffers.lastClock = lastClock;
		this.olaBuffers.lastLength = lastLength;
	}
	
	public void writeOutput(float[] output, ISingleChanAudioSink sink) {
		// Writes pending outputs in clock order; the last buffer is cut to its real length
		float[] nextOutput = saw.enterNext(nextClock, output);
		while (nextOutput != null) {
			// When saw's current clock equals the lastClock given to setLastBufferInfo, a copy of
			// length lastLength is written instead. A lastLength larger than the buffer makes
			// arraycopy throw.
			if (saw.getCurrentClock() == this.olaBuffers.lastClock) {
				float[] temp = new float[this.olaBuffers.lastLength];
				System.arraycopy(nextOutput, 0, temp, 0, this.olaBuffers.lastLength);
				nextOutput = temp;
			}
			// The finally block releases the accumulator even if the sink throws.
			try {
				sink.writeSamples(nextOutput);
			} finally {
				saw.leaveNext();
			}
			// The loop calls enterNext with no new buffer and writes every buffer it yields until
			// it returns null.
			nextOutput = saw.enterNext(nextClock, null);
		}
	}
	
	protected void backwardFFT(Cmplx[] spectrum, float[] output) {
        fft.backC2R(spectrum, output);
	}

	private void applySynthesisWindow(float[] output) {
        if (synthesisWindow != null) {
            for (int i = 0; i < output.length; i++)
            	output[i] *= synthesisWindow[i];
        }
	}
	
	/**
	 * For the hop at ring slot outputIndex, this sums the slice at offset shift*hopSize of the
	 * block shift slots back, for shift from overlap-1 down to 0, then scales the sum by
	 * invWindow. Example: with overlap 8 and hopSize 128, the block 7 slots back gives samples 896
	 * to 1023, and the current block gives samples 0 to 127.
	 */
	private void overlapAdd(float[] output, int outputIndex, int hopIndex) {
				
    	int outputOffset = hopSize * hopIndex;
        
        int shift = overlap - 1;
    	int bufferIndex = (outputIndex + numSections - shift) % numSections;
    	int bufferOffset = shift * hopSize;
        
    	float[] block = olaBuffers.buffers[bufferIndex];
        for (int i = 0; i < hopSize; i++)
            output[outputOffset+i] = (bufferOffset+i < blockSize) ? block[bufferOffset+i] : 0f;
        
        for (int k=1; k < overlap; k++) {
        	shift = overlap - k - 1;
	    	bufferIndex = (outputIndex + numSections - shift) % numSections;
	    	bufferOffset = shift * hopSize;

	    	block = olaBuffers.buffers[bufferIndex];
	        for (int i = 0; i < hopSize; i++)
	            output[outputOffset+i] += block[bufferOffset+i];
	    }
        
        for (int i = 0; i < hopSize; i++)
            output[outputOffset+i] *= invWindow[i];
    }

	public int getBlockSize() {
		return blockSize;
	}
	
	public int getHopSize() {
		return hopSize;
	}

	public int getNumHops() {
		return numHops;
	}

	public int getOutputSize() {
		return hopSize * numHops;
	}

	public int getLatency() {
		return blockSize - hopSize;
	}
	
	@Override
	public void createSerialSections(ISerialSectionFactory factory) {
		// This method may run only once per instance, since it creates the ring.
		assert olaBuffers == null;
		// Example: a skew of 2, numHops 4 and overlap 8 give 16 slots. setSerialSections computes
		// the same count, so slot indexes match the shared ring.
		this.numSections = factory.getMtContext().getAccuRunningMaxSkew(3) * numHops + overlap;
		this.accuSkew = factory.getMtContext().getAccuRunningMaxSkew(3);
		this.olaBuffers = new StftBufferArr(blockSize, numSections, true);
		// olaBuffers is attached as the accumulator's user data, and setSerialSections on another
		// instance gets the same ring back from it.
		sa = factory.createSerialAccumulator(Long.class, SECTION_NAME, olaBuffers, 2f);
		saw = factory.createSerialAccumulator(float[].class, SECTION_WRITER_NAME, null, 0.4f);
	}
	
	@Override
	public void setSerialSections(ISerialSectionPool pool) {
		this.numSections = pool.getMtContext().getAccuRunningMaxSkew(3) * numHops + overlap;
		this.accuSkew = pool.getMtContext().getAccuRunningMaxSkew(3);
		sa = pool.getSerialAccu(SECTION_NAME, Long.class);
		olaBuffers = (StftBufferArr)sa.getUserData();
		saw = pool.getSerialAccu(SECTION_WRITER_NAME, float[].class);
	}
}
