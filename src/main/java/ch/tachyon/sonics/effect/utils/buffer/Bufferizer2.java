/*
 * Regroups multichannel audio from blocks of one power-of-two size into blocks of another, using
 * per-channel buffers as long as the larger size. Stepper2 tracks the write and read positions:
 * sumbit copies at inIndex, retrieve copies from outIndex, and once reading reaches the end both
 * positions restart at zero. Callers check getNumOutputsAvailable before each retrieve, because
 * retrieve copies from outIndex whether or not data has been submitted there.
 */
package ch.tachyon.sonics.effect.utils.buffer;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.utils.Out;

public class Bufferizer2 {

	public static class Stepper2 {
		final int             inputSize;
		final int             outputSize;
		final int             capacity;
		
		int             inIndex;
		int             outIndex;

		public Stepper2(int inputSize, int outputSize, boolean immediateData) {
			this.inputSize  = inputSize;
			this.outputSize = outputSize;
			this.capacity   = Math.max(inputSize, outputSize);

			// With immediateData and a smaller input, writing starts out - in samples into the
			// buffer, so the first submit already completes an output block; e.g. in 256, out 1024
			// starts inIndex at 768, and those leading samples are the latency getLatency reports.
			if (inputSize < outputSize && immediateData) {
				inIndex  = outputSize - inputSize; 
			} 
		}
		
		public void submit() {
			inIndex += inputSize;
		}

		public int getNumOutputsAvailable() {
			return (inIndex - outIndex) / outputSize; 
			// Examples: in = 256, out = 256 -> 1 
			//           in = 512, out = 256 -> 2
		}

		public void retrieve() {
			// advance index
			outIndex += outputSize;
			// Both sizes are powers of two, so the output size divides the capacity and the read
			// position lands exactly on capacity, after every submitted sample has been read; e.g.
			// in 1024, out 256 resets after the fourth retrieve.
			if (outIndex >= capacity) {
				assert outIndex == capacity;
				assert inIndex  == capacity;
				outIndex = 0;
				inIndex  = 0;
			}
		}
		
		public int getLatency() {
			if (inputSize < outputSize) {
				return outputSize - inputSize;
			}
			return 0;
		}
		
		@Override
		public String toString() {
			return "[inputSize=" + inputSize + ", outputSize=" + outputSize + "]";
		}
	}
	
	private final int        nbChans;
	private final int        capacity;
	private final float[][]  buffers;
	private final Stepper2 stepper;
	
	public Bufferizer2(int nbChans, int inputSize, int outputSize, boolean immediateData) {
		// Powers of two make the larger size a whole multiple of the smaller, which the wrap in
		// Stepper2.retrieve depends on.
		if (!AudioMath.isPowerOfTwo(inputSize) || !AudioMath.isPowerOfTwo(outputSize)) {
			throw new IllegalArgumentException();
		}
		this.nbChans  = nbChans;
		capacity = Math.max(inputSize, outputSize);
		buffers  = new float[nbChans][capacity];
		stepper  = new Stepper2(inputSize, outputSize, immediateData);
	}
	
	public void sumbit(float[][] data) {
		if (data.length != nbChans || data[0].length != stepper.inputSize) { 
			throw new IllegalArgumentException();
		}
		
		// Write into buffer
		for (int chan = 0; chan < nbChans; chan++) {
			System.arraycopy(data[chan], 0, buffers[chan], stepper.inIndex, stepper.inputSize);
		}

		// update stepper.inIndex
		stepper.submit();
	}
	
	public int getNumOutputsAvailable() {
		return stepper.getNumOutputsAvailable();
	}
	
	/**
	 * Copies the next output buffer into data. Throws an
	 * IllegalStateException if the output position would run past the capacity.
	 */
	public void retrieve(@Out float[][] data) {
		if (data.length != nbChans || data[0].length != stepper.outputSize) { 
			throw new IllegalArgumentException();
		}
		// check if there is enough data for this buffer.
		if (stepper.outIndex + stepper.outputSize > capacity) {
			throw new IllegalStateException();
		}
		
		// Read from buffer
		for (int chan = 0; chan < nbChans; chan++) {
			System.arraycopy(buffers[chan], stepper.outIndex, data[chan], 0, stepper.outputSize);
		}
		
		stepper.retrieve();
	}
	
	public int getLatency() {
		return stepper.getLatency();
	}
	
	@Override
	public String toString() {
		return "Bufferizer2 " + stepper.toString();
	}
}
