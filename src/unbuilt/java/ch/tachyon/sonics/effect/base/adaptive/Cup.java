/*
 * Turns one spectrum per hop back into samples through an StftSynthesizer and adds the hop onto a
 * caller's buffer. This happens either in one call or split into a pre step and a render step
 * keyed by a clock. Hann windows are built from the shrink factors. After each inverse FFT an
 * optional post-FFT processor runs, then the synthesis window is applied with an energy correction
 * measured on the block.
 */
package ch.tachyon.sonics.effect.base.adaptive;

import ch.tachyon.sonics.effect.base.fourier.IPostFftProcessor;
import ch.tachyon.sonics.effect.base.stft.StftSynthesizer;
import ch.tachyon.sonics.effect.base.stft.WindowsFactory;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.math.Cmplx;

public class Cup implements IHasSerialSections
{
	private final	StftSynthesizer synthesizer;
	private final	float[] outBlock;
	private final	float analysisShrink;
	private final	boolean enableEnergyCorrection;
		
	/**
	 * Block and hop size come from the shared info, and shrink and energy settings from the given
	 * layer; the name is "cup" plus the layer index.
	 */
	public Cup(SharpInfo info, int layer, final IPostFftProcessor postFftProcessor)
	{
		this(	"cup"+layer, info.blockSize, info.hopSize, info.layerInfo[layer].analysisShrink, 
				info.layerInfo[layer].synthesisShrink, info.layerInfo[layer].enableEnergyCorrection, postFftProcessor);  
	}
	
	public Cup(	String name, int blockSize, int hopSize, float analysisShrink, float synthesisShrink, 
				boolean energyCorrection, final IPostFftProcessor postFftProcessor)
	{
		this.analysisShrink = analysisShrink;
		this.enableEnergyCorrection = energyCorrection;

		final float[] analysisWindow = WindowsFactory.getHannWindow(blockSize, analysisShrink, energyCorrection);
		final float[] synthesisWindow = WindowsFactory.getHannWindow(blockSize, synthesisShrink);

		// Overrides the inverse FFT and windowing steps, so each block gets the post-FFT processor
		// and then the energy-corrected window.
		this.synthesizer = new StftSynthesizer(blockSize, hopSize, 1, analysisWindow, synthesisWindow)
		{
			@Override
			protected void backwardFFT(Cmplx[] spectrum, float[] output)
			{
				super.backwardFFT(spectrum, output);
				if (postFftProcessor != null)
					postFftProcessor.postProcess(output);
			}

			@Override
			protected void applySynthesisWindow(float[] output)
			{
				Cup.this.applySynthesisWindowWithEnergyCorrection(output, synthesisWindow);
			}
		};
		synthesizer.setName(name);
		// Holds one hop of synthesized samples reused between calls; getHopSize reads its length.
		outBlock = new float[hopSize];
	}
	
	public int getHopSize()
	{ return outBlock.length; }
	
	/**
	 * With shrink above 1 and correction enabled, scales by the root of total energy over the
	 * energy of the centred cell of blockSize/shrink samples, capped at sqrt(shrink). E.g. block
	 * 1024, shrink 4: cell 384 to 639, cap 2. Zero cell energy leaves the factor at 1.
	 */
	void applySynthesisWindowWithEnergyCorrection(float[] output, float[] synthesisWindow)
	{
		float energyCorrection = 1;
		if (analysisShrink > 1 && enableEnergyCorrection)
		{
			float maxCorrection = (float)Math.sqrt(analysisShrink);
			int blockSize = output.length;
			int cellSize = (int)(blockSize/analysisShrink + .5f);
			int cellStart = (blockSize - cellSize)/2;
			int cellStop = cellStart + cellSize;
			float cellEnergy=0, blockEnergy=0;
			for (int i=0;i<blockSize;i++)
			{
				float p = output[i]*output[i];
				blockEnergy +=p;
				if (i >= cellStart && i < cellStop) cellEnergy += p;
			}
			if (cellEnergy > 0)
			{
				energyCorrection = (float)Math.sqrt(blockEnergy/cellEnergy);
				if (energyCorrection > maxCorrection)
					energyCorrection = maxCorrection;
			}
		}
		for (int i=0;i<output.length;i++) output[i] *= synthesisWindow[i]*energyCorrection;
	}

	public void init()
	{
		synthesizer.init();
	}
	
	public int getLatency()
	{
		return synthesizer.getLatency();
	}
	
	public int getBlockSize()
	{
		return synthesizer.getBlockSize();
	}

	public void processAdd(Cmplx[] spectrum, float[] output)
	{
		// The output must be exactly one hop long, and the hop is added onto the caller's samples,
		// not copied over them.
		if (output.length != synthesizer.getHopSize()) throw new IllegalArgumentException();
		Cmplx[][] mFrames = {spectrum};
		synthesizer.synthesize(mFrames, outBlock);
		for (int i=0;i<outBlock.length;i++) output[i] += outBlock[i];
	}

	/**
	 * Split form: this feeds the frame for a clock, and postProcessAdd later renders the hop for
	 * that same clock value.
	 */
	public void preProcessAdd(Cmplx[] spectrum, long clock)
	{
		Cmplx[][] mFrames = {spectrum};
		synthesizer.preSynthesize(mFrames, clock);		  
	}

	public void postProcessAdd(float[] output, long clock)
	{
		if (output.length != synthesizer.getHopSize()) throw new IllegalArgumentException();
		synthesizer.renderResult(outBlock, clock);
		for (int i=0;i<outBlock.length;i++) output[i] += outBlock[i];
	}

	public void createSerialSections(ISerialSectionFactory factory)
	{
		synthesizer.createSerialSections(factory);
	}

	public void setSerialSections(ISerialSectionPool pool)
	{
		synthesizer.setSerialSections(pool);
	}
}
