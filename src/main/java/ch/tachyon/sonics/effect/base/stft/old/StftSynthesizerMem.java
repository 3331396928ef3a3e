/*
 * Resynthesizes one hop of audio from each spectrum. synthesize inverse-transforms into
 * processBuffer, applies the synthesis window, and appends the whole block to a history ring
 * buffer. It then sums the matching hop slice of the last overlap blocks and scales the sum by the
 * inverse window. Only the append is serialized. The ring can be shared across instances through
 * the serial section, whose name is the class name. processBuffer belongs to the instance, so
 * synthesize must not run concurrently on one instance.
 */
package ch.tachyon.sonics.effect.base.stft.old;

import ch.tachyon.tunnel.plugin.opt.thread.DummySerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;
import ch.tachyon.tunnel.utils.Debug;

import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.common.dsp.fft.Windows;
import org.welrano.common.math.Cmplx;

public class StftSynthesizerMem implements IHasSerialSections
{
	protected final int blockSize;
	protected final int hopSize;
	protected final int olaSize;
	protected final int overlap;
	protected final int historySize;
	
	protected final float[] synthesisWindow;
	protected final float[] invWindow;
	
	protected final BooFFT fft;
	
	protected final float[] processBuffer;
	
	protected StftBuffer olaBuffer;

	protected ISerialSection ss = new DummySerialSection();
	
	public StftSynthesizerMem(
			IMtContext mtContext, int blockSize, int hopSize, float[] analysisWindow, float[] synthesisWindow
	) {
		this(
			mtContext, blockSize, hopSize, analysisWindow, synthesisWindow, 
			BooFFT.getPrivateInstance(blockSize/2), 
			new float[blockSize]
		);
	}
	
	protected StftSynthesizerMem(
			IMtContext mtContext, int blockSize, int hopSize, float[] analysisWindow, float[] synthesisWindow, 
			BooFFT fft, float[] processBuffer
	) {
		this.blockSize = blockSize;
		this.hopSize = hopSize;
		this.overlap = (blockSize + hopSize - 1) / hopSize;
		// Example: blockSize 1024, overlap 8 and a skew of 2 give a history of 10240 samples. That
		// holds the blocks being summed plus the blocks appended by threads running ahead.
		int numSections = overlap + mtContext.getSerialRunningMaxSkew();
		this.historySize = blockSize * numSections;
		
		this.olaSize = blockSize - hopSize;
		
		this.synthesisWindow = synthesisWindow;
		
		
		invWindow = new float[hopSize];
		boolean result = Windows.fillInverseWindow(analysisWindow, synthesisWindow, invWindow, blockSize, hopSize);
		if (!result)
			Debug.warn("Cannot create inverse window");
		
		this.fft = fft;
		
		this.processBuffer = processBuffer;
		
		this.olaBuffer = new StftBuffer(historySize);
	}
	
	public void synthesize(Cmplx[] spectrum, float[] output) {
		// The output must be exactly one hop long.
		if (output.length != hopSize)
			throw new IllegalArgumentException("Invalid size. Must match hopSize " + hopSize);

        fft.backC2R(spectrum, processBuffer);
        applySynthesisWindow();
        overlapAdd(output);
	}

	protected void applySynthesisWindow() {
        if (synthesisWindow != null) {
            for (int i = 0; i < processBuffer.length; i++)
            	processBuffer[i] *= synthesisWindow[i];
        }
	}
	
	protected void overlapAdd(float[] output) {
		int baseIndex;
		// Only the append to the shared history ring buffer must be serialized
		ss.enterSerialSection();
		try {
			System.arraycopy(processBuffer, 0, olaBuffer.buffer, olaBuffer.index, blockSize);
			olaBuffer.index = (olaBuffer.index + blockSize) % historySize;
			
			// baseIndex is read inside the serialized step, so it is the position right after this
			// call's own block.
			baseIndex = olaBuffer.index;
		} finally {
			ss.leaveSerialSection();
		}
		
		// Stepping back overlap blocks points baseIndex at the oldest of the blocks being summed,
		// and this call's block is the newest. Example: index 5120, blockSize 1024, overlap 8 and
		// historySize 10240 give 7168.
		baseIndex = (baseIndex + historySize - blockSize * overlap) % historySize;
		
    	// Block j (j from 0, oldest first) contributes the hop at offset hopSize*(overlap-j-1), so
    	// the oldest block gives its last hop and the newest block gives its first.
    	int hopIndex = baseIndex + blockSize * 0 + hopSize * (overlap-0-1);
    	hopIndex %= historySize;
        for (int i = 0; i < hopSize; i++)
            output[i] = olaBuffer.buffer[hopIndex+i];
        
        for (int hopIndex0=1; hopIndex0 < overlap; hopIndex0++) {
        	hopIndex = baseIndex + blockSize * hopIndex0 + hopSize * (overlap-hopIndex0-1);
        	hopIndex %= historySize;
            for (int i = 0; i < hopSize; i++)
                output[i] += olaBuffer.buffer[hopIndex+i];
        }
        
        for (int i = 0; i < hopSize; i++)
        	output[i] *= invWindow[i];
    }

	public int getBlockSize() {
		return blockSize;
	}
	
	public int getHopSize() {
		return hopSize;
	}

	public int getLatency() {
		return blockSize - hopSize;
	}
	
	@Override
	public void createSerialSections(ISerialSectionFactory factory) {
		// toString returns the class name, so all instances of one class use the same section and
		// therefore the same ring.
		ss = factory.createSerialSection(toString(), olaBuffer);
	}

	@Override
	public void setSerialSections(ISerialSectionPool pool) {
		ss = pool.getSerialSection(toString());
		olaBuffer = (StftBuffer)ss.getUserData();
	}

	@Override
	public String toString() {
		return getClass().getName();
	}
}
