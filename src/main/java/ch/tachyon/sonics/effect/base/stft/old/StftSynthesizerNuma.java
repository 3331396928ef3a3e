/*
 * Resynthesizes one hop per spectrum as a sequence of step calls. setInOut sets the spectrum and
 * output array, setupOutputBuffer claims the next ring slot, backwardFFT and applySynthesisWindow
 * fill that slot, and overlapAdd sums the matching hop of the last overlap slots into the output.
 * The steps pass their state through instance fields, so they must be called in that order for
 * each spectrum. setupCommonData lets instances share the ring of block buffers through a map.
 */
package ch.tachyon.sonics.effect.base.stft.old;

import ch.tachyon.tunnel.utils.Debug;
import ch.tachyon.tunnel.utils.numa.ThreadPool0;

import java.util.Map;

import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.common.dsp.fft.Windows;
import org.welrano.common.math.Cmplx;

public class StftSynthesizerNuma
{
	private static final String DATA_NAME = "ch.tachyon.sonics.stft.synthesizer";
	
	protected final int blockSize;
	protected final int hopSize;
	protected final int olaSize;
	protected final int overlap;
	
	protected final float[] synthesisWindow;
	protected final float[] invWindow;
	
	protected final BooFFT fft;
	
	protected final int numSections;
	
	protected StftBufferOld olaBuffers;
	
	protected transient Cmplx[] spectrum;
	protected transient float[] output;
	protected transient int outputIndex;
	protected transient float[] outputBlock;
	
	public StftSynthesizerNuma(
			int blockSize, int hopSize, float[] analysisWindow, float[] synthesisWindow
	) {
		this(blockSize, hopSize, analysisWindow, synthesisWindow, BooFFT.getPrivateInstance(blockSize/2));
	}
	
	protected StftSynthesizerNuma(
			int blockSize, int hopSize, float[] analysisWindow, float[] synthesisWindow, BooFFT fft
	) {
		this.blockSize = blockSize;
		this.hopSize = hopSize;
		this.overlap = (blockSize + hopSize - 1) / hopSize;
		// The ring holds the overlap blocks being summed plus up to ThreadPool0.getMaxSkew()
		// blocks ahead.
		this.numSections = overlap + ThreadPool0.getMaxSkew();
		
		this.olaSize = blockSize - hopSize;
		
		this.synthesisWindow = synthesisWindow;
		
		
		invWindow = new float[hopSize];
		boolean result = Windows.fillInverseWindow(analysisWindow, synthesisWindow, invWindow, blockSize, hopSize);
		if (!result)
			Debug.warn("Cannot create inverse window");
		
		this.fft = fft;
		
		this.olaBuffers = new StftBufferOld(blockSize, numSections, true);
	}
	
	public void setInOut(Cmplx[] spectrum, float[] output) {
		this.spectrum = spectrum;
		this.output = output;
	}
	
	public void setupOutputBuffer() {
        // This records the slot overlapAdd treats as newest and advances the ring index, so the
        // next spectrum gets the following slot.
        outputBlock = olaBuffers.buffers[olaBuffers.index];
        outputIndex = olaBuffers.index;
        olaBuffers.index = (olaBuffers.index+1) % numSections;
	}
	
	public void backwardFFT() {
        fft.backC2R(spectrum, outputBlock);
	}

	public void applySynthesisWindow() {
        if (synthesisWindow != null) {
            for (int i = 0; i < outputBlock.length; i++)
            	outputBlock[i] *= synthesisWindow[i];
        }
	}
	
	public void sync() {
	}
	
	public void overlapAdd() {
    	// Sum the matching hop of each of the last 'overlap' blocks, oldest first
    	int hopIndex = (outputIndex + numSections - overlap + 1) % numSections;
    	int hopOffset = (overlap - 0 - 1) * hopSize;
    	
    	// Example: overlap 8, numSections 10 and outputIndex 3 start at slot 6, reading from
    	// offset 896 with hopSize 128. The last step, k=7, reads slot 3 from offset 0.
    	float[] block = olaBuffers.buffers[hopIndex];
        for (int i = 0; i < hopSize; i++)
            output[i] = (hopOffset+i < blockSize) ? block[hopOffset+i] : 0f;
        
        for (int k=1; k < overlap; k++) {
	    	hopIndex = (outputIndex + numSections - overlap + k + 1) % numSections;
	    	hopOffset = (overlap - k - 1) * hopSize;

	    	block = olaBuffers.buffers[hopIndex];
	        for (int i = 0; i < hopSize; i++)
	            output[i] += block[hopOffset+i];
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
	
	public void setupCommonData(Map<String, Object> data) {
		// The first caller stores its ring under DATA_NAME. Later callers discard their own ring
		// and use the stored one, so they share its slots and its index.
		if (data.containsKey(DATA_NAME))
			olaBuffers = (StftBufferOld)data.get(DATA_NAME);
		else
			data.put(DATA_NAME, olaBuffers);
	}
}
