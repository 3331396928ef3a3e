/*
 * Time-stretches multichannel audio by analysing it with short-time Fourier transforms and
 * resynthesising each layer and channel at a new hop. It then runs each layer through an AM
 * demodulation stage and sums the layers into one output. setSpecs and startProcessing build the
 * analysers, synthesizers, demod engines and delay lines, and beginProcessing resets them. Each
 * process call then analyses one hop, lets an ISpectrumProcessor mark bins in two bit sets, and
 * splits every spectrum into full, tonal and noise parts that are synthesised and added back
 * together. All per-track state is indexed as layer * nbChans + channel.
 */
package ch.tachyon.sonics.effect.pitchtime.bv;

import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.base.fourier.stretch.StretchOptions;
import ch.tachyon.sonics.effect.base.stft.StftSynthesizer;
import ch.tachyon.sonics.effect.base.stft.stretch.AmDemodEngine;
import ch.tachyon.sonics.effect.base.stft.stretch.StftStretchAnalyzer;
import ch.tachyon.sonics.effect.utils.buffer.DelayBuffer;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import java.util.Arrays;
import java.util.BitSet;

import org.welrano.common.math.Cmplx;
import org.welrano.common.utils.MultiChanAudioSourceFork;

public class SingleResEngine implements IFourierEngine {

	/**
	 * Read in startProcessing, where it switches anti-leakage on the last layer's demod engine,
	 * and in process, where it adds a second fork of the main source for that engine.
	 */
	public static boolean ANTI_LEAKAGE = true;

	private final double stretchRatio;

	private final StretchOptions options;

	/**
	 * Picks which shrink table startProcessing uses to size the demod block of each layer.
	 */
	private final int pyramidRes;

	private FourierSpec specs;

	private int nbChans;

	private int nbTracks;

	/**
	 * Number of layers, taken from options.nbLayers; each layer has its own analyser, its own
	 * demod engine and nbChans tracks.
	 */
	private int nbRes;

	private StftStretchAnalyzer analyzer;

	private StftStretchAnalyzer[] forkAnalysers;

	private Cmplx[][] fullSpectrums;

	private Cmplx[][][] forkedSpectrums;

	private Cmplx[][] allSpectrums;

	private Cmplx[][] tonalSpectrums;

	private Cmplx[][] noiseSpectrums;

	private Cmplx[] source;

	/**
	 * Passed to the spectrum processor and read back bin by bin to decide which part of the
	 * spectrum each bin goes to.
	 */
	private BitSet incoherentBins;

	private BitSet noSkipBins;

	private StftSynthesizer[] fullSynthesizers;

	private StftSynthesizer[] tonalSynthesizers;

	private StftSynthesizer[] noiseSynthesizers;

	private float[][] trackOutputs;

	private float[] specialOutput;

	/**
	 * Cycles from 0 to options.skipFrames - 1; the tonal and noise parts are kept only on frames
	 * where it is 0.
	 */
	private int skipCounter;

	private int startBin;

	private int stopBin;

	private AmDemodEngine amDemodEngines[];

	private DelayBuffer delayers[][];

	private AmDemodEngine ceDemodEngine;

	private MultiChanAudioSourceFork[] resSplitters;

	private MultiChanAudioSourceFork origSplitter;

	/**
	 * Only stores the settings; all buffers are built in startProcessing, which needs setSpecs to
	 * have been called first.
	 */
	public SingleResEngine(double stretchRatio, StretchOptions options, int pyramidRes) {
		super();
		this.stretchRatio = stretchRatio;
		this.options = options;
		this.pyramidRes = pyramidRes;
	}

	@Override
	public void setSpecs(FourierSpec specs) {
		this.specs = specs;
	}
	
	@Override
	public void startProcessing(IProcessingInfo info) {
		nbChans = info.getNumberOfChannels();
		// Bins of a real FFT, so a base resolution of 2048 gives 1025 bins.
		int nbBins = specs.getBaseResolution() / 2 + 1;

		// TODO? should be an option for a fourier engine !
		startBin = 0;
		stopBin = nbBins;

		// Analyzis for synthesis, unchanged
		int blockSize = specs.getBaseResolution();
		int outputHopSize = specs.getOutputHopSize();
		// The analysis hop is the output hop divided by the ratio, so an output hop of 512 at
		// ratio 2 reads 256 input samples per frame.
		double inputHopSize = outputHopSize / stretchRatio;
		analyzer = new StftStretchAnalyzer(nbChans, blockSize, inputHopSize, specs.getAnalysisWindow());

		// Analyzis for case cases, might be of a different size (lower values)
		nbRes = options.nbLayers;
		forkAnalysers = new StftStretchAnalyzer[nbRes];
		forkedSpectrums = new Cmplx[nbRes][][];
		// One track per layer and channel, so 3 layers on 2 channels give 6 tracks.
		nbTracks = (nbRes * nbChans);
		allSpectrums = new Cmplx[nbTracks][];
		for (int i = 0; i < forkAnalysers.length; i++) {
			forkAnalysers[i] = new StftStretchAnalyzer(nbChans, blockSize, inputHopSize, specs.getAnalysisWindow());
		}

		incoherentBins = new BitSet(nbBins);
		noSkipBins = new BitSet(nbBins);
		fullSynthesizers = new StftSynthesizer[nbTracks];
		if (!TimeStretchEngine.PURE_VOCODER) {
			tonalSynthesizers = new StftSynthesizer[nbTracks];
			noiseSynthesizers = new StftSynthesizer[nbTracks];
		}
		for (int track = 0; track < nbTracks; track++) {
			fullSynthesizers[track] = new StftSynthesizer(blockSize, outputHopSize, 1, specs.getAnalysisWindow(), specs.getSynthesisWindow());
			fullSynthesizers[track].setCoherent(true);
			fullSynthesizers[track].setName("full" + track);
			if (!TimeStretchEngine.PURE_VOCODER) {
				tonalSynthesizers[track] = new StftSynthesizer(blockSize, outputHopSize, 1, specs.getAnalysisWindow(), specs.getSynthesisWindow());
				tonalSynthesizers[track].setSkipFrames(options.skipFrames);
				tonalSynthesizers[track].setCoherent(true);
				tonalSynthesizers[track].setName("tonal" + track);
				noiseSynthesizers[track] = new StftSynthesizer(blockSize, outputHopSize, 1, specs.getAnalysisWindow(), specs.getSynthesisWindow());
				noiseSynthesizers[track].setSkipFrames(options.skipFrames);
				noiseSynthesizers[track].setCoherent(false);
				noiseSynthesizers[track].setName("noise" + track);
			}
		}

		if (!TimeStretchEngine.PURE_VOCODER) {
			noiseSpectrums = Cmplx.newArray(nbTracks, nbBins);
			tonalSpectrums = Cmplx.newArray(nbTracks, nbBins);
		}
		source = Cmplx.newArray(getNbBins());
		trackOutputs = new float[nbTracks][outputHopSize];
		specialOutput = new float[outputHopSize];

		// latency = synLatency - analLatency + DemodLatency;
		int innerLatency = fullSynthesizers[0].getLatency();
		// "analysis latency" = inner latency (which concerns the smallest
		// synthesis block
		innerLatency -= blockSize / 2 - outputHopSize;
		// *stretchRatio
		innerLatency += (int) ((blockSize / 2 - outputHopSize) * stretchRatio + 0.5);

		int ceBlockSize = 4096;
		int innerLatency2 = innerLatency;
		// The timbre-correction engine is built only when correction is asked for and the base
		// block is smaller than its fixed block of 4096.
		boolean timbreCorrection = ((options.timbreCorrection > 0) && (blockSize < ceBlockSize));
		ceDemodEngine = null;
		if (timbreCorrection) {
			int ceOverlap = specs.getIntOverlap(); 
			ceDemodEngine = new AmDemodEngine(nbChans, ceBlockSize, ceOverlap, outputHopSize, inputHopSize, innerLatency, (double) ceBlockSize
					/ (double) blockSize, stretchRatio, true, options.timbreCorrection);
			// Only the last layer sits behind the CE engine, so only that layer's inner latency
			// includes it.
			innerLatency2 += ceDemodEngine.getLatency();
		}

		amDemodEngines = new AmDemodEngine[nbRes];
		// TODO: adapt to higher order pyramid
		// but do we really get true higher res !?!?!?!
		int maxLatency = 0;
		for (int res = 0; res < nbRes; res++) {
			int shrink;
			// Each table has three entries, so options.nbLayers above 3 makes this index throw.
			// The last entry is always 1, so the last layer demodulates at the full block size.
			if (pyramidRes < 0) {
				shrink = new int[] { 32, 8, 1 }[res];
			} else if (pyramidRes == 0) {
				shrink = new int[] { 16, 4, 1 }[res];
			} else if (pyramidRes == 1) {
				shrink = new int[] { 16, 4, 1 }[res];
			} else {
				shrink = new int[] { 8, 4, 1 }[res];
			}
			// For example, base block 2048 with the table for pyramidRes 0 gives demod blocks of
			// 128, 512 and 2048.
			int cstBlockSize = blockSize / shrink;
			int cstOverlap = specs.getIntOverlap();
			// Only the last layer uses options.demodulate and the anti-leakage flag; the others
			// demodulate with order 1.
			boolean isSteadySoundRes = (res == nbRes - 1);
			int theInnerLatency = isSteadySoundRes ? innerLatency2 : innerLatency;
			amDemodEngines[res] = new AmDemodEngine(nbChans, cstBlockSize, cstOverlap, outputHopSize, inputHopSize, theInnerLatency,
					(double) cstBlockSize / (double) blockSize, stretchRatio, true, isSteadySoundRes ? options.demodulate : 1, isSteadySoundRes
							&& SingleResEngine.ANTI_LEAKAGE);
			// Layer latency counts the CE engine on the last layer, in the same way as the delay
			// loop below, so both loops agree on maxLatency.
			int myLatency = amDemodEngines[res].getLatency();
			if (ceDemodEngine != null && res == nbRes - 1) {
				myLatency += ceDemodEngine.getLatency();
			}
			if (myLatency > maxLatency) {
				maxLatency = myLatency;
			}
		}
		// create delayers
		delayers = new DelayBuffer[nbRes][];
		// Every layer faster than the slowest gets one delay line per channel that holds the gap.
		// With layer latencies 100, 300 and 500, the delays are 400, 200 and none.
		for (int res = 0; res < nbRes; res++) {
			int myLatency = amDemodEngines[res].getLatency();
			if (ceDemodEngine != null && res == nbRes - 1) {
				myLatency += ceDemodEngine.getLatency();
			}
			if (myLatency < maxLatency) {
				delayers[res] = new DelayBuffer[nbChans];
				for (int chan = 0; chan < nbChans; chan++) {
					delayers[res][chan] = new DelayBuffer(maxLatency - myLatency);
				}
			}
		}

	}

	/**
	 * @see ch.tachyon.sonics.effect.pitchtime.bv.IFourierEngine#getFixedChunkLength()
	 */
	@Override
	public int getFixedChunkLength() {
		return specs.getOutputHopSize();
	}

	/**
	 * @see ch.tachyon.sonics.effect.pitchtime.bv.IFourierEngine#getNbScales()
	 */
	@Override
	public int getNbScales() {
		return 1;
	}

	/**
	 * @see ch.tachyon.sonics.effect.pitchtime.bv.IFourierEngine#getNbResolutions()
	 */
	@Override
	public int getNbResolutions() {
		return 1;
	}

	/**
	 * @see ch.tachyon.sonics.effect.pitchtime.bv.IFourierEngine#getNbBins()
	 */
	@Override
	public int getNbBins() {
		return specs.getBaseResolution() / 2 + 1;
	}

	/**
	 * @see ch.tachyon.sonics.effect.pitchtime.bv.IFourierEngine#getNbBins(int)
	 */
	@Override
	public int getNbBins(int res) {
		return getNbBins();
	}

	/**
	 * @see ch.tachyon.sonics.effect.pitchtime.bv.IFourierEngine#getNumHops(int)
	 */
	@Override
	public int getNumHops(int scale) {
		return 1;
	}

	/**
	 * @see ch.tachyon.sonics.effect.pitchtime.bv.IFourierEngine#getAmDemodHopSize(int)
	 */
	@Override
	public int getAmDemodHopSize(int resolution) {
		// Valid only after startProcessing and for a layer index from 0 to nbRes - 1.
		return amDemodEngines[resolution].getHopSize();
	}

	private int getLatencyWithoutDemods() {
		// Synthesis latency plus any extra reported by specs, plus half a block scaled by ratio -
		// 1; block 2048 at ratio 1.5 adds 1024 * 0.5 = 512.
		int result = fullSynthesizers[0].getLatency();
		if (specs.getFourierLatency() != null) {
			result += specs.getFourierLatency().getFourierLatency(fullSynthesizers[0].getHopSize(), 0, 0);
		}
		// + latency in temporal for second step to compare with analysis
		result += (int) (fullSynthesizers[0].getBlockSize() / 2f * (stretchRatio - 1) + .5);
		return result;
	}

	/**
	 * @see ch.tachyon.sonics.effect.pitchtime.bv.IFourierEngine#getLatency()
	 */
	@Override
	public int getLatency() {
		// Layer 0's demod latency plus its delay line always equals the largest layer latency,
		// because the delays pad every layer up to that value.
		int result = getLatencyWithoutDemods();
		if (amDemodEngines != null) {
			result = result + amDemodEngines[0].getLatency();
			// add delayer latency if any
			if (delayers[0] != null) {
				result = result + delayers[0][0].getSize();
			}
		}
		return result;
	}

	@Override
	public void beginProcessing(IProcessingInfo info) {
		// Resets every synthesizer and demod engine before a run; startProcessing must have
		// created them.
		for (int track = 0; track < nbTracks; track++) {
			fullSynthesizers[track].init();
			if (!TimeStretchEngine.PURE_VOCODER) {
				tonalSynthesizers[track].init();
				noiseSynthesizers[track].init();
			}
		}
		if (ceDemodEngine != null) {
			ceDemodEngine.init(info);
		}
		if (amDemodEngines != null) {
			for (AmDemodEngine amDemodEngine : amDemodEngines) {
				amDemodEngine.init(info);
			}
		}

	}

	/**
	 * @see ch.tachyon.sonics.effect.pitchtime.bv.IFourierEngine#setProcessingRange(int, int)
	 */
	public void setProcessingRange(int startBin, int stopBin) {
		// startProcessing resets this range to all bins, so a narrower range must be set after it.
		// The range is passed only to the demodulate calls.
		this.startBin = startBin;
		this.stopBin = stopBin;
	}

	@Override
	public int process(IMultiChanAudioSource mcSource, IMultiChanAudioSource[] mcTargets, ISpectrumProcessor processor, float[][] output) {

		int nbBins = getNbBins();

		// The forks are built on the first call of each run, and their counts are fixed then. Source 0
		// feeds the fork analyzers, source 1 the AM demod, and source 2 the CE demod on the last
		// layer. mcTargets must have at least nbRes entries.
		if (this.resSplitters == null) {
			// Built lazily because the targets exist only in process; stopProcessing clears these
			// so the next run builds them again.
			this.resSplitters = new MultiChanAudioSourceFork[this.nbRes]; // Between
																			// 2
																			// and
																			// 3
																			// resolutions
																			// :
																			// fork
																			// more
																			// times
																			// !
			for (int res = 0; res < this.nbRes; res++) {
				// When last resolution is worked on, it creates forks for SRC
				// and
				// CE:
				int nbSources = ((res == (this.nbRes - 1)) && (this.ceDemodEngine != null)) ? 3 : 2; 
				this.resSplitters[res] = new MultiChanAudioSourceFork(mcTargets[res], nbSources, this.nbChans);
			}
		}
		if (this.origSplitter == null) {
			// Now a fork if needed for SRC:
			this.origSplitter = new MultiChanAudioSourceFork(mcSource, ANTI_LEAKAGE ? 2 : 1, this.nbChans);
		}

		int nbRes = forkAnalysers.length;

		// ANALYZE
		fullSpectrums = analyzer.analyze(origSplitter.getSource(0));
		for (int res = 0; res < nbRes; res++) {
			forkedSpectrums[res] = forkAnalysers[res].analyze(resSplitters[res].getSource(0));
		}

		// now allSpectrums is a flat array, so we recompact all the resolutions played on all the channels:
		
		assert (allSpectrums.length == nbTracks);
		// Flattens the layer-by-channel spectra so that track layer * nbChans + chan matches the
		// synthesizer and output indices; on 2 channels, track 4 is layer 2, channel 0.
		for (int res = 0; res < nbRes; res++) {
			for (int chan = 0; chan < nbChans; chan++) {
				allSpectrums[(res * nbChans) + chan] = forkedSpectrums[res][chan];
			}
		}

		// post processing -> give list and only valid bins !
		// request is only for full spectrum, not this weird array !
		if (ceDemodEngine != null) {
			// CE is always the last resolution
			ceDemodEngine.analyse(resSplitters[nbRes - 1].getSource(2), null);
		}
		// Every demod engine reads its own fork of its layer's target. When anti-leakage is on,
		// the last layer also receives the second fork of the main source.
		for (int res = 0; res < nbRes; res++) {
			if ((res == (nbRes - 1)) && ANTI_LEAKAGE) {
				// SRC:
				amDemodEngines[res].analyse(resSplitters[res].getSource(1), origSplitter.getSource(1));
			} else {
				amDemodEngines[res].analyse(resSplitters[res].getSource(1), null);
			}
		}

		// compute mixed source...
		for (int i = 0; i < nbBins; i++) {
			source[i].set(fullSpectrums[0][i]);
		}
		// The processor receives one spectrum that sums all channels of the full analyser, not one
		// spectrum per channel.
		for (int chan = 1; chan < nbChans; chan++) {
			for (int i = 0; i < nbBins; i++) {
				// sum over all channels
				source[i].add(fullSpectrums[chan][i]);
			}
		}
		// The bit sets are read after this call, so whatever the processor marks there steers the
		// split below.
		processor.process(0, source, allSpectrums, incoherentBins, noSkipBins);

		// Bins in noSkipBins stay in the full spectrum, and any that are also incoherent are
		// scaled by noiseBoost. Other incoherent bins move to the noise part and the rest move to
		// the tonal part. Each bin therefore ends up in only one of the three parts.
		if (!TimeStretchEngine.PURE_VOCODER) {
			for (int track = 0; track < nbTracks; track++) {
				Cmplx[] fullSpectrum = allSpectrums[track];
				Cmplx[] tonalSpectrum = tonalSpectrums[track];
				Cmplx[] noiseSpectrum = noiseSpectrums[track];
				for (int i = 0; i < nbBins; i++) {
					if (noSkipBins.get(i)) {
						tonalSpectrum[i].set(0, 0);
						noiseSpectrum[i].set(0, 0);
						if (incoherentBins.get(i)) {
							fullSpectrum[i].mul(options.noiseBoost);
						}
					} else if (incoherentBins.get(i)) {
						noiseSpectrum[i].set(fullSpectrum[i]);
						tonalSpectrum[i].set(0, 0);
						fullSpectrum[i].set(0, 0);
					} else {
						tonalSpectrum[i].set(fullSpectrum[i]);
						noiseSpectrum[i].set(0, 0);
						fullSpectrum[i].set(0, 0);
					}
				}
				// On frames where skipCounter is not 0, the tonal and noise parts are emptied;
				// with skipFrames 4, only frames 0, 4, 8 and so on feed those synthesizers.
				if (skipCounter != 0) {
					for (int i = 0; i < nbBins; i++) {
						tonalSpectrum[i].set(0, 0);
						noiseSpectrum[i].set(0, 0);
					}
				}
			}
		}
		// Do the synthesis
		for (int track = 0; track < nbTracks; track++) {

			// specialOutput is shared scratch space; each tonal or noise result is added into the
			// track output before the next synthesis overwrites it.
			fullSynthesizers[track].synthesize(new Cmplx[][] { allSpectrums[track] }, trackOutputs[track]);
			if (!TimeStretchEngine.PURE_VOCODER) {
				tonalSynthesizers[track].synthesize(new Cmplx[][] { tonalSpectrums[track] }, specialOutput);

				for (int i = 0; i < specialOutput.length; i++) {
					trackOutputs[track][i] += specialOutput[i];
				}
				noiseSynthesizers[track].synthesize(new Cmplx[][] { noiseSpectrums[track] }, specialOutput);

				for (int i = 0; i < specialOutput.length; i++) {
					trackOutputs[track][i] += specialOutput[i];
				}
			}

		}
		// The arrays handed to the CE engine are the trackOutputs rows of the last layer
		// themselves, not copies, and this runs before that layer's AM demod.
		if (ceDemodEngine != null) {
			float[][] higherRes = new float[nbChans][];
			for (int chan = 0; chan < nbChans; chan++) {
				higherRes[chan] = trackOutputs[(nbRes - 1) * nbChans + chan];
			}
			ceDemodEngine.demodulate(higherRes, startBin, stopBin, noSkipBins, null);
		}
		// Each layer's rows go to its demod engine. Layers that were given a delay line then push
		// the same rows through it; its size was set to the gap to the slowest layer.
		for (int res = 0; res < nbRes; res++) {
			float[][] resTracks = new float[nbChans][];
			for (int chan = 0; chan < nbChans; chan++) {
				resTracks[chan] = trackOutputs[res * nbChans + chan];
			}
			amDemodEngines[res].demodulate(resTracks, startBin, stopBin, noSkipBins, null);
			if (delayers[res] != null) {
				for (int chan = 0; chan < nbChans; chan++) {
					delayers[res][chan].pushArray(resTracks[chan]);
				}
			}
		}

		// Zeroed first because the layers are added into the caller's buffer.
		for (int chan = 0; chan < nbChans; chan++) {
			Arrays.fill(output[chan], 0f);
		}
		for (int res = 0; res < nbRes; res++) {
			for (int chan = 0; chan < nbChans; chan++) {
				for (int i = 0; i < output[chan].length; i++) {
					output[chan][i] += trackOutputs[res * nbChans + chan][i];
				}
			}
		}

		// options.skipFrames must be at least 1 for the modulo.
		skipCounter = (skipCounter + 1) % options.skipFrames;

		int nbInputSamples = analyzer.getCurSamplesRead();
		int curHopSize = analyzer.getCurrentHopSize();
		// A full hop read yields a full output block. Otherwise the samples read are scaled by the
		// ratio and capped, so 300 samples at ratio 1.5 give 450, at most the output length.
		if (nbInputSamples == curHopSize) {
			return output[0].length;
		}
		// return number of sample filled, but only times stretching for this
		// block no need to have exact match, just to have the right average
		return Math.min(output[0].length, (int) (nbInputSamples * stretchRatio + 0.5));

	}

	/**
	 * @see ch.tachyon.sonics.effect.pitchtime.bv.IFourierEngine#getCurrentInputHopSize()
	 */
	@Override
	public int getCurrentInputHopSize() {
		return analyzer.getCurrentHopSize();
	}

	@Override
	public void stopProcessing() {

		// Drops the per-run buffers, so startProcessing must run again before beginProcessing or
		// process.
		analyzer = null;
		forkAnalysers = null;
		fullSynthesizers = null;
		tonalSynthesizers = null;
		noiseSynthesizers = null;
		specs = null;
		fullSpectrums = null;
		tonalSpectrums = null;
		noiseSpectrums = null;
		source = null;
		specialOutput = null;
		incoherentBins = null;
		noSkipBins = null;
		resSplitters = null;
		origSplitter = null;
	}

	@Override
	public void createSerialSections(ISerialSectionFactory factory) {
		// Registers sections for every synthesizer, then CE, then the AM engines;
		// setSerialSections walks the same objects in the same order.
		for (int track = 0; track < nbTracks; track++) {
			fullSynthesizers[track].createSerialSections(factory);
			if (!TimeStretchEngine.PURE_VOCODER) {
				tonalSynthesizers[track].createSerialSections(factory);
				noiseSynthesizers[track].createSerialSections(factory);
			}
		}
		if (ceDemodEngine != null) {
			ceDemodEngine.createSerialSections(factory);
		}
		if (amDemodEngines != null) {
			for (AmDemodEngine ade : amDemodEngines) {
				ade.createSerialSections(factory);
			}
		}
	}

	@Override
	public void setSerialSections(ISerialSectionPool pool) {
		// Hands the pool to each object that created sections in createSerialSections, in the same
		// order.
		for (int track = 0; track < nbTracks; track++) {
			fullSynthesizers[track].setSerialSections(pool);
			if (!TimeStretchEngine.PURE_VOCODER) {
				tonalSynthesizers[track].setSerialSections(pool);
				noiseSynthesizers[track].setSerialSections(pool);
			}
		}
		if (ceDemodEngine != null) {
			ceDemodEngine.setSerialSections(pool);
		}
		if (amDemodEngines != null) {
			for (AmDemodEngine ade : amDemodEngines) {
				ade.setSerialSections(pool);
			}
		}
	}

}
