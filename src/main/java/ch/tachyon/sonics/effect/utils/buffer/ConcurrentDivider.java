/*
 * Collects nbBlocks consecutive input sub-blocks into one full block, and spreads each processed
 * full block back out as output sub-blocks, with ring buffers positioned by serial-section clocks.
 * push writes each sub-block at its clock's slot and, on every nbBlocks-th clock, copies the last
 * nbBlocks sub-blocks into fullBlock and returns true. pop stores the full block passed on the
 * matching clock and returns one sub-block per call. createSerialSections or setSerialSections
 * must run first, as the buffers are null until then.
 */
package ch.tachyon.sonics.effect.utils.buffer;

import ch.tachyon.tunnel.plugin.opt.thread.DummySerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.utils.Out;

public class ConcurrentDivider implements IHasSerialSections {
	
	private   final static String  IN_SECTION_NAME     = ConcurrentDivider.class.getName() + ".input";
	private   final static String  OUT_SECTION_NAME    = ConcurrentDivider.class.getName() + ".output";
	
	private  final int       subSizeIn;
	private  final int       subSizeOut;
	private  final int       nbBlocks;
	private  final int       nbLayersIn;
	
	private  float[][]         inBuffer;
	private  float[]           outBuffer;

	private ISerialSection   inSection  = new DummySerialSection();
	private ISerialSection   outSection = new DummySerialSection();

	public ConcurrentDivider(int subSizeIn, int subSizeOut, int nbBlocks, int nbLayersIn) {
		this.subSizeIn  = subSizeIn;
		this.subSizeOut = subSizeOut;
		this.nbBlocks   = nbBlocks;
		this.nbLayersIn = nbLayersIn;
	}

	/**
	 * writes input the input signal into the buffer
	 * @param input
	 * @param fullBlock 
	 * @return true if a full block is ready
	 */
	public boolean push(float[][] input, @Out float[][] fullBlock) {
		if (input.length != nbLayersIn) {
			throw new IllegalArgumentException();
		}
		
		if (input[0].length != subSizeIn) {
			throw new IllegalArgumentException();
		}
		// Buffer lengths are whole multiples of the sub-block size, so each sub-block copy fits
		// without wrapping.
		int bufferLength = inBuffer[0].length;
		long clock = inSection.getClock();
		int index = (int)((clock * subSizeIn) % bufferLength);
		for (int k = 0; k < nbLayersIn; k++) {
			System.arraycopy(input[k], 0, inBuffer[k], index, subSizeIn);
		}
		
		inSection.sync();
		
		if ((clock + 1) % nbBlocks == 0) {
			if (fullBlock.length != nbLayersIn) {
				throw new IllegalArgumentException();
			}
			if (fullBlock[0].length != subSizeIn * nbBlocks) {
				throw new IllegalArgumentException();
			}
			// Steps back over the nbBlocks - 1 earlier sub-blocks, adding bufferLength to stay
			// non-negative; e.g. subSizeIn 128, nbBlocks 4, length 768: clock 7 writes at 128, so
			// the block starts at 512 and wraps through 0..255.
			int startIndex = (index - subSizeIn * (nbBlocks - 1) + bufferLength) % bufferLength;
			for (int k = 0; k < nbLayersIn; k++) {
				for (int i = 0; i < subSizeIn * nbBlocks; i++) {
					fullBlock[k][i] = inBuffer[k][(startIndex + i) % bufferLength];
				}
			}
			
			return true;
		}
		return false;
	}
	
	/**
	 * writes the old output to the buffer
	 * @param fullBlock
	 * @param output
	 */
	public void pop(float[] fullBlock, @Out float[] output) {
		if (output.length != subSizeOut) {
			throw new IllegalArgumentException();
		}
		
		// Shifting back by nbBlocks - 1 makes the first nbBlocks - 1 calls return sub-blocks
		// before any full block is stored, which is the latency getLatency reports. Adding
		// outBuffer.length keeps the index non-negative for those negative clocks.
		long clock = outSection.getClock() - nbBlocks + 1;
		int index;
		index = (int)(((clock * subSizeOut) + outBuffer.length) % outBuffer.length);
		// fullBlock is read only on these clocks; e.g. with nbBlocks 4, the fourth pop writes it
		// and returns its first sub-block.
		if (clock % nbBlocks == 0) {
			if (fullBlock.length != subSizeOut * nbBlocks) {
				throw new IllegalArgumentException();
			}
			int startIndex = index;
			for (int i = 0; i < subSizeOut * nbBlocks; i++) {
				outBuffer[(startIndex + i) % outBuffer.length] = fullBlock[i];
			}
		}
		
		outSection.sync();
		
		System.arraycopy(outBuffer, index, output, 0, subSizeOut);
	}
	
	public int getLatency() {
		return (nbBlocks - 1) * subSizeOut;
	}
	
	@Override
	public void createSerialSections(ISerialSectionFactory factory) {
		int   maxSkew = factory.getMtContext().getSerialRunningMaxSkew(); 
		
		inBuffer  = new float[nbLayersIn][subSizeIn  * (nbBlocks + maxSkew)];
		outBuffer = new float[subSizeOut * (nbBlocks + maxSkew)];
		
		inSection  = factory.createSerialSection(IN_SECTION_NAME, inBuffer);
		outSection = factory.createSerialSection(OUT_SECTION_NAME, outBuffer);
	}

	@Override
	public void setSerialSections(ISerialSectionPool pool) {
		inSection  = pool.getSerialSection(IN_SECTION_NAME);
		outSection = pool.getSerialSection(OUT_SECTION_NAME);
		inBuffer   = (float[][]) inSection.getUserData();
		outBuffer  = (float[])   outSection.getUserData();
	}
}
