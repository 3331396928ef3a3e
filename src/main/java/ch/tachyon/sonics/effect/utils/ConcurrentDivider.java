/*
 * Groups nbBlocks consecutive input sub-blocks into one large block, and spreads a processed large
 * block back out as output sub-blocks, for code run in serial sections across threads. push copies
 * each sub-block into a ring shared through the input section; on every nbBlocks-th clock it fills
 * fullBlock with the last nbBlocks sub-blocks and returns true. pop writes a large block into the
 * output ring at the start of each group and hands out one sub-block per call, lagging by nbBlocks
 * - 1 sub-blocks. createSerialSections or setSerialSections must run first, because they allocate
 * or fetch both rings.
 */
package ch.tachyon.sonics.effect.utils;

import ch.tachyon.tunnel.plugin.opt.thread.DummySerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.utils.Out;

public class ConcurrentDivider implements IHasSerialSections
{
	private static final String IN_SECTION_NAME = ConcurrentDivider.class
			.getName() + ".input";
	private static final String OUT_SECTION_NAME = ConcurrentDivider.class
			.getName() + ".output";

	private final int subSizeIn;
	private final int subSizeOut;
	private final int nbBlocks;

	private final int nbLayersIn;
	private float[][] inBuffer;
	private float[] outBuffer;

	/**
	 * Placeholders until the sections are created or fetched from the pool.
	 */
	private ISerialSection inSection = new DummySerialSection();
	private ISerialSection outSection = new DummySerialSection();

	public ConcurrentDivider(int subSizeIn, int subSizeOut, int nbBlocks,
			int nbLayersIn)
	{
		this.subSizeIn = subSizeIn;
		this.subSizeOut = subSizeOut;
		this.nbBlocks = nbBlocks;
		this.nbLayersIn = nbLayersIn;
	}

	public boolean push(float[][] input, @Out float[][] fullBlock)
	{
		if (input.length != nbLayersIn)
			throw new IllegalArgumentException();
		if (input[0].length != subSizeIn)
			throw new IllegalArgumentException();

		final int bufferLength = inBuffer[0].length;
		final long clock = inSection.getClock();
		final int index = (int) ((clock * subSizeIn) % bufferLength);
		// copy into big buffer
		for (int k = 0; k < nbLayersIn; k++)
		{
			System.arraycopy(input[k], 0, inBuffer[k], index, subSizeIn);
		}
		inSection.sync();
		// True on clocks nbBlocks - 1, 2 * nbBlocks - 1 and so on, when the last sub-block of a
		// group has just been stored.
		if ((clock + 1) % nbBlocks == 0)
		{
			// one is complete
			if (fullBlock.length != nbLayersIn)
				throw new IllegalArgumentException();
			if (fullBlock[0].length != subSizeIn * nbBlocks)
				throw new IllegalArgumentException();
			// Steps back nbBlocks - 1 sub-blocks with wrap-around: subSizeIn 64, nbBlocks 4, a
			// ring of 384 and clock 7 give index 64 and start 256.
			final int startIndex = (index - subSizeIn * (nbBlocks - 1) + bufferLength)
					% bufferLength;
			for (int k = 0; k < nbLayersIn; k++)
			{
				for (int i = 0; i < subSizeIn * nbBlocks; i++)
				{
					fullBlock[k][i] = inBuffer[k][(startIndex + i)
							% bufferLength];
				}
			}
			return true;
		}
		return false;
	}

	public void pop(float[] fullBlock, @Out float[] output)
	{
		if (output.length != subSizeOut)
			throw new IllegalArgumentException();
		// The shift makes the first nbBlocks - 1 calls use negative clocks; Java's % leaves those
		// non-zero, so nothing is written and still-zero slots near the ring's end are output.
		final long clock = outSection.getClock() - nbBlocks + 1;
		final int index = (int) (((clock * subSizeOut) + outBuffer.length) % outBuffer.length);
		if (clock % nbBlocks == 0)
		{
			if (fullBlock.length != subSizeOut * nbBlocks)
				throw new IllegalArgumentException();
			// copy into big buffer
			final int startIndex = index;
			for (int i = 0; i < subSizeOut * nbBlocks; i++)
			{
				outBuffer[(startIndex + i) % outBuffer.length] = fullBlock[i];
			}
		}
		outSection.sync();

		// copy out of big buffer
		System.arraycopy(outBuffer, index, output, 0, subSizeOut);
	}

	public int getLatency()
	{
		return (nbBlocks - 1) * subSizeOut;
	}

	@Override
	public void createSerialSections(ISerialSectionFactory factory)
	{
		final int maxSkew = factory.getMtContext().getSerialRunningMaxSkew();
		// Each ring holds nbBlocks sub-blocks plus one more per block of allowed skew.
		inBuffer = new float[nbLayersIn][subSizeIn * (nbBlocks + maxSkew)];
		outBuffer = new float[subSizeOut * (nbBlocks + maxSkew)];
		inSection = factory.createSerialSection(IN_SECTION_NAME, inBuffer);
		outSection = factory.createSerialSection(OUT_SECTION_NAME, outBuffer);
	}

	@Override
	public void setSerialSections(ISerialSectionPool pool)
	{
		inSection = pool.getSerialSection(IN_SECTION_NAME);
		outSection = pool.getSerialSection(OUT_SECTION_NAME);

		inBuffer = (float[][]) inSection.getUserData();
		outBuffer = (float[]) outSection.getUserData();
	}
}
