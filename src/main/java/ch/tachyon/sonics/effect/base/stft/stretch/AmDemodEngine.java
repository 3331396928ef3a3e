/*
 * Reshapes the spectral magnitudes of audio toward targets taken from a separate, time-stretched
 * source. analyse() runs a stretch analyzer over the source, optionally caps its magnitudes by an
 * anti-leakage source, delays each spectrum by whole inner hops and copies one target frame per
 * inner hop into amDelayeds. demodulate() rebuffers the caller's outer-hop block into inner hops,
 * analyses each hop per channel, scales bin magnitudes toward the matching target frame,
 * resynthesizes, and rebuffers back to one outer hop. The two methods share amDelayeds by step
 * index k, so demodulate reads whatever targets the last analyse call wrote.
 */
package ch.tachyon.sonics.effect.base.stft.stretch;

import ch.tachyon.sonics.effect.base.stft.StftAnalyzer;
import ch.tachyon.sonics.effect.base.stft.StftSynthesizer;
import ch.tachyon.sonics.effect.utils.buffer.Bufferizer2;
import ch.tachyon.sonics.effect.utils.buffer.CmplxDelayBuffer;
import ch.tachyon.sonics.effect.utils.buffer.DelayBuffer;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import java.util.BitSet;

import org.welrano.common.dsp.fft.Windows;
import org.welrano.common.math.Cmplx;
import org.welrano.common.math.FastMath;

public class AmDemodEngine
{
	private final int nbChans;
	private final double bsRatio;
	private final boolean fullCorrection;
	private final float strength;
	private final int numSteps;
	private final boolean antiLeakage;

	/**
	 * Target spectra indexed as [inner step][channel][bin], reused on every call.
	 */
	private Cmplx[][][] amDelayeds;

	private Bufferizer2.Stepper2 srcStepper;
	private Bufferizer2 inBufferizer;
	private float[][] data;
	private StftStretchAnalyzer amSrcAnalyser;
	private StftStretchAnalyzer antiLeakageAnalyzer;
	private CmplxDelayBuffer[] amSpectrumDelayers;
	private DelayBuffer[] amTimeDelayers;
	private StftAnalyzer[] amAnalysers;
	private StftSynthesizer[] amSynthesizers;
	private Bufferizer2 outBufferizer;

	public AmDemodEngine(int nbChans, int blockSize, int overlap, int outerOutputHopSize, double outerInputHopSize, int innerLatency, double bsRatio,
			double stretchRatio, boolean fullCorrection, float strength)
	{
		this(nbChans, blockSize, overlap, outerOutputHopSize, outerInputHopSize, innerLatency, bsRatio, stretchRatio, fullCorrection, strength, false);
	}

	public AmDemodEngine(int nbChans, int blockSize, int overlap, int outerOutputHopSize, double outerInputHopSize, int innerLatency, double bsRatio,
			double stretchRatio, boolean fullCorrection, float strength, boolean antiLeakage)
	{
		this.nbChans = nbChans;
		this.bsRatio = bsRatio;
		this.fullCorrection = fullCorrection;
		this.strength = strength;

		int innerOutputHopSize = blockSize / overlap;
		// Inner hops per outer hop, at least 1: block 2048 with overlap 4 gives an inner hop of
		// 512, so an outer hop of 1024 gives 2 steps.
		numSteps = Math.max(1, outerOutputHopSize / innerOutputHopSize);
		this.antiLeakage = antiLeakage;
		// Source samples consumed per target frame, possibly fractional: a 512 inner hop at
		// stretch 2.0 reads 256 source samples.
		double innerInputHopSize = innerOutputHopSize / stretchRatio;

		inBufferizer = new Bufferizer2(nbChans, outerOutputHopSize, innerOutputHopSize, true);
		srcStepper = new Bufferizer2.Stepper2(outerOutputHopSize, innerOutputHopSize, true);

		data = new float[nbChans][innerOutputHopSize];

		int nbBins = blockSize / 2 + 1;

		float[] window = new float[blockSize];
		Windows.fillWindow(window, Windows.HannCoefs);

		amSrcAnalyser = new StftStretchAnalyzer(nbChans, blockSize, innerInputHopSize, window);
		if (antiLeakage)
		{
			antiLeakageAnalyzer = new StftStretchAnalyzer(nbChans, blockSize, innerInputHopSize, window);
		}

		amAnalysers = new StftAnalyzer[nbChans];
		amSynthesizers = new StftSynthesizer[nbChans];

		for (int chan = 0; chan < nbChans; chan++)
		{
			amAnalysers[chan] = new StftAnalyzer(blockSize, innerOutputHopSize, 1, window, true);
			amAnalysers[chan].setName("am" + chan);
			amSynthesizers[chan] = new StftSynthesizer(blockSize, innerOutputHopSize, 1, window, window);
			amSynthesizers[chan].setName("am" + chan);
		}

		amSpectrumDelayers = new CmplxDelayBuffer[nbChans];
		amTimeDelayers = new DelayBuffer[nbChans];

		int amAnalysisLatency = inBufferizer.getLatency() + amAnalysers[0].getAnalysisLatency();
		int fixLatency = 0;
		if (innerOutputHopSize != outerOutputHopSize)
		{
			// Rounded extra delay when outer and inner hops differ: outer 1024, inner 512 and
			// stretch 1.5 give 512 * 0.5 = 256 samples.
			fixLatency = (int) ((outerOutputHopSize - innerOutputHopSize) * (stretchRatio - 1.0) + 0.5);
		}
		int amDelay = innerLatency + amAnalysisLatency + fixLatency;
		int srcAnalyserLatency = (int) (amSrcAnalyser.getSrcOutputAnalysisLatency(innerOutputHopSize) * stretchRatio + 0.5);
		amDelay -= srcAnalyserLatency;
		// Ceiling division splits the delay into whole hops applied to spectra plus leftover
		// samples applied in time: amDelay 1000 with hop 512 gives 2 hops and 2 * 512 - 1000 = 24
		// samples. A negative delay is clamped to 0 hops, so the time delay becomes -amDelay.
		int amSpectrumDelay = (amDelay + innerOutputHopSize - 1) / innerOutputHopSize;
		if (amSpectrumDelay < 0)
		{
			amSpectrumDelay = 0;
		}
		int amTimeDelay = amSpectrumDelay * innerOutputHopSize - amDelay;
		assert (amTimeDelay >= 0);

		for (int chan = 0; chan < nbChans; chan++)
		{
			amSpectrumDelayers[chan] = new CmplxDelayBuffer(amSpectrumDelay, nbBins);
			amTimeDelayers[chan] = new DelayBuffer(amTimeDelay);
		}

		amDelayeds = Cmplx.newArray(numSteps, nbChans, nbBins);

		outBufferizer = new Bufferizer2(nbChans, innerOutputHopSize, outerOutputHopSize, false);
	}

	public int getLatency()
	{
		// Reported latency includes the sample remainder of the delay split.
		return inBufferizer.getLatency() + amSynthesizers[0].getLatency() + amTimeDelayers[0].getSize();
	}

	public int getHopSize()
	{
		return amAnalysers[0].getHopSize();
	}

	public void init(IProcessingInfo info)
	{
		for (int chan = 0; chan < nbChans; chan++)
		{
			amAnalysers[chan].init();
			amSynthesizers[chan].init();
		}
	}

	public void analyse(IMultiChanAudioSource source, IMultiChanAudioSource antiLeakageSource)
	{
		assert antiLeakage == (antiLeakageSource != null);
		assert antiLeakage == (antiLeakageAnalyzer != null);

		// Each retrieve stands for one inner hop; k selects the amDelayeds slot that demodulate
		// later reads for the same hop.
		srcStepper.submit();
		int nbOutputs = srcStepper.getNumOutputsAvailable();
		for (int k = 0; k < nbOutputs; k++)
		{
			srcStepper.retrieve();

			Cmplx[][] amSpectrums = amSrcAnalyser.analyze(source);
			if (antiLeakage)
			{
				Cmplx[][] alSpectrums = antiLeakageAnalyzer.analyze(antiLeakageSource);

				// Limit source magnitudes to those of the anti-leakage spectrum
				for (int chan = 0; chan < nbChans; chan++)
				{
					Cmplx[] srcFrame = amSpectrums[chan];
					Cmplx[] alFrame = alSpectrums[chan];

					assert (srcFrame.length == alFrame.length);

					for (int i = 0; i < srcFrame.length; i++)
					{
						float srcMag = srcFrame[i].magApprox();
						float alMag = alFrame[i].magApprox();
						// Magnitudes are only lowered, never raised, and scaling by a real ratio
						// keeps the source phase.
						if (srcMag > alMag)
						{
							srcFrame[i].mul(alMag / srcMag);
						}
					}
				}
			}

			for (int chan = 0; chan < nbChans; chan++)
			{
				// The delayer returns a frame from amSpectrumDelay hops earlier; its values are
				// copied into this step's slot.
				Cmplx[] delayed = amSpectrumDelayers[chan].push(amSpectrums[chan]);
				Cmplx[] amDelayed = amDelayeds[k][chan];
				for (int i = 0; i < delayed.length; i++)
				{
					amDelayed[i].set(delayed[i]);
				}
			}
		}
	}

	public void demodulate(float[][] data, int startBin, int stopBin, final BitSet noSkipBins, float[][][] levels)
	{
		// Bin bounds are rescaled by bsRatio; stop is exclusive, so the last included bin is
		// scaled and 1 is added back: start 10, stop 21, ratio 2 give 20 and 41.
		startBin = (int) (startBin * bsRatio + 0.5);
		stopBin = (int) ((stopBin - 1) * bsRatio + 0.5) + 1;

		inBufferizer.sumbit(data);
		int nbOutputs = inBufferizer.getNumOutputsAvailable();

		int levelFreqScaleDiv = 1;
		int levelFreqScaleMult = 1;
		if (levels != null)
		{
			assert (levels.length == nbChans);
			assert (levels[0].length == nbOutputs);
			int nbLevelBins = levels[0][0].length;
			int nbDataBins = amAnalysers[0].getNbBins();

			// Maps data bins onto the coarser or finer level grid: 1025 data bins and 257 level
			// bins give div 4, so data bin i reads level bin i / 4.
			if (nbDataBins > nbLevelBins)
			{
				levelFreqScaleDiv = (nbDataBins - 1) / (nbLevelBins - 1);
			} else
			{
				levelFreqScaleMult = (nbLevelBins - 1) / (nbDataBins - 1);
			}
		}

		for (int k = 0; k < nbOutputs; k++)
		{
			// Fills the field buffer, not the parameter; the parameter receives only the final
			// outer-hop output.
			inBufferizer.retrieve(this.data);

			for (int chan = 0; chan < nbChans; chan++)
			{
				// The raw hop enters the time delayer before the analyser sees it.
				amTimeDelayers[chan].pushArray(this.data[chan]);
				Cmplx[][] synthHops = amAnalysers[chan].analyze(this.data[chan]);

				Cmplx[] synth = synthHops[0];
				Cmplx[] target = amDelayeds[k][chan];

				if (strength > 0)
				{
					for (int i = startBin; i < stopBin; i++)
					{
						if (fullCorrection || noSkipBins.get(i))
						{
							float synthLevel = synth[i].magApprox();
							float targetLevel = target[i].magApprox();

							// Bins whose magnitude is below the smallest normal float are left
							// alone, so the division never uses a near-zero magnitude.
							if (synthLevel > 1.17549435E-38f)
							{
								float strength = this.strength;

								if (levels != null)
								{
									float correction = levels[chan][k][i * levelFreqScaleMult / levelFreqScaleDiv];
									// With levels given, each bin gets full correction or none;
									// strength 0 falls to the power branch, where factor^0 leaves
									// the bin unchanged.
									strength = correction > 0 ? 1 : 0;
								}
								if (strength == 1)
								{
									// Full strength sets the magnitude exactly to the target while
									// keeping the analysed phase.
									synth[i].mul(targetLevel / synthLevel);
								} else
								{
									float factor = targetLevel / synthLevel;
									// Partial strength moves only part of the way: ratio 4 at
									// strength 0.5 gives a factor of 2; a non-finite result leaves
									// the bin unscaled.
									factor = (float) FastMath.pow(factor, strength);
									if (!Float.isNaN(factor) && !Float.isInfinite(factor))
										synth[i].mul(factor);
								}
							}
						}
					}
				}

				// Resynthesis overwrites this channel's hop in the field buffer, which is then
				// collected by the output bufferizer.
				amSynthesizers[chan].synthesize(synthHops, this.data[chan]);
			}
			outBufferizer.sumbit(this.data);
		}

		assert (outBufferizer.getNumOutputsAvailable() >= 1);
		// After all inner steps exactly one outer hop is expected, written back into the caller's
		// array.
		outBufferizer.retrieve(data);
	}

	/**
	 * Each channel's analyser and synthesizer registers its own serial sections.
	 */
	public void createSerialSections(ISerialSectionFactory factory)
	{
		for (int chan = 0; chan < nbChans; chan++)
		{
			amAnalysers[chan].createSerialSections(factory);
			amSynthesizers[chan].createSerialSections(factory);
		}
	}

	public void setSerialSections(ISerialSectionPool pool)
	{
		for (int chan = 0; chan < nbChans; chan++)
		{
			amAnalysers[chan].setSerialSections(pool);
			amSynthesizers[chan].setSerialSections(pool);
		}
	}
}
