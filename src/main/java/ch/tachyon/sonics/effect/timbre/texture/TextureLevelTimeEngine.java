/*
 * Runs texture leveling on time-domain chunks. A pyramid analyzer turns each chunk into spectra at
 * several resolutions, each resolution keeps only its own frequency band, TextureLevelEngine
 * reshapes the bin magnitudes, and the pyramid synthesizer writes the result back into the same
 * array. All frames of every resolution are analyzed before any is processed, with analyzeFinished
 * between the two passes. init must run before process, and the serial-section calls go to the
 * analyzer, synthesizer and engine in turn.
 */
package ch.tachyon.sonics.effect.timbre.texture;

import ch.tachyon.sonics.effect.base.pyramid.PyramidAnalyzer;
import ch.tachyon.sonics.effect.base.pyramid.PyramidSynthesizer;
import ch.tachyon.sonics.effect.base.stft.WindowsFactory;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.math.Cmplx;

public class TextureLevelTimeEngine implements IHasSerialSections
{
	/**
	 * Upper edge of the band the engine reshapes in the last layer; bins above it are only
	 * delayed.
	 */
	private static final float MAX_FREQUENCY = 2050;
	
	private final int[] resolutions;
	private final float[] splitFreqs;
	private final float sampleRate;
	
	private TextureLevelEngine engine;
	private PyramidAnalyzer analyzer;
	private PyramidSynthesizer synthesizer;
	
	public TextureLevelTimeEngine(int overlap, int blockSize, int length, float[] strengths, float postGain, int[] resolutions, float[] splitFreqs, float sampleRate)
	{
		this.resolutions = resolutions;
		this.splitFreqs = splitFreqs;
		this.sampleRate = sampleRate;

		float[] window = WindowsFactory.getHannWindow(resolutions[0]);
		analyzer = new PyramidAnalyzer("Texture", resolutions, blockSize, overlap, window);
		synthesizer = new PyramidSynthesizer("Texture", resolutions, blockSize, overlap, window, window, null, 1, false, 1);
		
		final int[] nbBins = new int[resolutions.length];
		final int[] numHops = new int[resolutions.length];
		for (int i = 0; i < resolutions.length; i++)
		{
			// Bin count of a real spectrum; 1024 points give 513.
			nbBins[i] = resolutions[i] / 2 + 1;
			numHops[i] = analyzer.getNumHops(i);
		}
		
		// The engine needs one upper split per layer, so MAX_FREQUENCY is appended as the last
		// layer's bound.
		float[] sf = new float[splitFreqs.length + 1];
		System.arraycopy(splitFreqs, 0, sf, 0, splitFreqs.length);
		sf[sf.length - 1] = MAX_FREQUENCY;
		engine = new TextureLevelEngine(length, strengths, postGain, nbBins, numHops, sf);
		engine.setup(sampleRate);

		// Lets the synthesizer ask the engine for its delay of length hops.
		synthesizer.setFourierLatency(engine);	
	}
	
	public void init()
	{
		analyzer.init();
		synthesizer.init();
	}

	public long getClock()
	{
		return engine.getClock();
	}

	public void process(float[] data)
	{
		final Cmplx[][][] spectrums = analyzer.analyzeInEachRes(data);
		
		splitFrequencies(spectrums);
		
		// analyze before processing
		for (int r = 0; r < spectrums.length; r++)
		{
			final Cmplx[][] srcFrames = spectrums[r];
			for (int k = 0; k < srcFrames.length; k++)
				engine.analyze(r, srcFrames[k], k);
		}
		// Separates the passes; process pops values that the analyze loop pushed.
		engine.analyzeFinished();

		for (int r = 0; r < spectrums.length; r++)
		{
			final Cmplx[][] dstFrames = spectrums[r];
			for (int k = 0; k < dstFrames.length; k++)
				engine.process(r, dstFrames[k], k);
		}
		
		synthesizer.synthesize(spectrums, data);
	}

	private void splitFrequencies(final Cmplx[][][] spectrums)
	{
		for (int r = 0; r < spectrums.length; r++)
		{
			// Layer r keeps the band between split r-1 and split r; the first layer starts at 0 Hz
			// and the last ends at half the sample rate.
			float lowFreq = r == 0 ? 0 : splitFreqs[r - 1];
			float hihFreq = r >= splitFreqs.length ? sampleRate / 2 : splitFreqs[r];
			float lowR = lowFreq / sampleRate;
			float hihR = hihFreq / sampleRate;
			
			int res = resolutions[r];
			int lowBin = cut2bin(res, lowR);
			int hihBin;
			if (r < resolutions.length - 1)
			{
				// The top edge is rounded at the next resolution and scaled back, so it matches
				// the next layer's low edge. At 48000 Hz, 1250 Hz gives bin 13 of 512, which
				// becomes bin 26 of 1024, so layer 0 keeps bins below 26 and layer 1 starts at 13.
				hihBin = cut2bin(resolutions[r+1], hihR);
				hihBin = hihBin * resolutions[r] / resolutions[r+1];
			}
			else
			{
				hihBin = resolutions[r] / 2 + 1;
			}
			
			for (int k = 0; k < spectrums[r].length; k++)
			{
				final Cmplx[] spectrum = spectrums[r][k];
				
				for (int i = 0; i < spectrum.length; i++)
				{
					if (i < lowBin || i >= hihBin)
						spectrum[i].set(0, 0);
					// The first kept bin is scaled by 0.8, except in the lowest layer, whose first
					// kept bin is DC.
					if (i == lowBin)
					{
						if (i != 0)
							spectrum[i].set(spectrum[i].re * 0.8f, spectrum[i].im * 0.8f);
					}
				}
			}
		}
	}
	
	private int cut2bin(int fftSize, float freq)
	{
		int nbBins = fftSize / 2 + 1;
		// Rounds the frequency, as a fraction of the sample rate, times fftSize to the nearest
		// bin, then clamps it into 0..fftSize/2.
		int result = (int)(freq * fftSize + 0.5f); 
		if (result < 0)
			result = 0;
		else if (result >= nbBins)
			result = nbBins - 1;
		return result;
	}
	
	public int getLatency()
	{
		return synthesizer.getLatency();
	}

	/**
	 * Drops the analyzer and synthesizer and lets the engine dispose its averaging buffers.
	 */
	public void stopProcessing()
	{
		analyzer = null;
		synthesizer = null;
		
		engine.stopProcessing();
		engine = null;
	}
	
	@Override
	public void createSerialSections(ISerialSectionFactory factory)
	{
		analyzer.createSerialSections(factory);
		synthesizer.createSerialSections(factory);
		engine.createSerialSections(factory);
	}

	@Override
	public void setSerialSections(ISerialSectionPool pool)
	{
		analyzer.setSerialSections(pool);
		synthesizer.setSerialSections(pool);
		engine.setSerialSections(pool);
	}

}
