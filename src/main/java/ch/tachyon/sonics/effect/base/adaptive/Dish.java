/*
 * Splits each of several input signals into frequency bands and regroups them into one output
 * signal per distinct resolution value. Each layer gets its own STFT analyzer. Its bands are the
 * ranges between split frequencies, and adjacent bands with the same resolution value are merged
 * into one run. Each run is bin-masked, pre-synthesized and then rendered by that run's
 * synthesizer. Outputs are keyed by the sorted distinct resolution values, and contributions from
 * all layers to the same key are summed. Analysis and synthesis are each split around a serial
 * section sync, so createSerialSections or setSerialSections must run before process.
 */
package ch.tachyon.sonics.effect.base.adaptive;

import ch.tachyon.sonics.effect.base.stft.StftAnalyzerMulti;
import ch.tachyon.sonics.effect.base.stft.StftSynthesizerMulti;
import ch.tachyon.sonics.effect.base.stft.WindowsFactory;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import java.util.Arrays;
import java.util.BitSet;
import java.util.SortedSet;
import java.util.TreeSet;

import org.welrano.common.math.Cmplx;

public class Dish implements IHasSerialSections{

	private static final int MIN_OVERLAP = 4;
	
	private static final String ANALYZER_SERIAL_SECTION_NAME = Dish.class.getName() + " analyzer";
	private static final String SYNTHESIZER_SERIAL_SECTION_NAME = Dish.class.getName() + " synthesizer";
	
	private final int nbLayers;
	private final int nbResolutions;
	private final int nbOutputs;
	
	/**
	 * Per layer, one value per band. The values only act as keys: bands in a run of equal values
	 * are filtered together and routed to the output at that value's position in fftSizes. Every
	 * STFT uses the single fftSize passed to the constructor.
	 */
	private final int[][] resolutions;
	
	/**
	 * Sorted distinct values found in resolutions. Its length is the number of outputs, and
	 * getOutputIndex finds an output here by binary search.
	 */
	private final int[] fftSizes;
	
	private final StftAnalyzerMulti[] analyzers;
	/**
	 * Indexed [layer][band]. Only the first band of each run of equal resolutions holds a
	 * synthesizer and the rest stay null, which is why init and the serial section methods skip
	 * nulls.
	 */
	private final StftSynthesizerMulti[][] synthesizers;
	private final float[][] outputs;
	private final float[] tempOutput;
	
	/**
	 * Bin range of each band for every layer except the last, as the half-open interval [lowBin,
	 * hihBin) that filter applies.
	 */
	private final int[] lowBin;
	private final int[] hihBin;
	
	private final int[] lowBinLast;
	private final int[] hihBinLast;

	
	/**
	 * Scratch spectra of numHops frames by fftSize/2+1 bins, rewritten by filter for every run of
	 * every layer.
	 */
	private final Cmplx[][] filtered;
	
	/**
	 * Position returned by pushInput for each layer, handed to analyzePushedInput after the
	 * analyzer section sync.
	 */
	private final int[] baseIndexes;
	
	private ISerialSection analyzerSection;
	private ISerialSection synthesizerSection;
	
	// the last layer uses the same split freqs as the other layers
	public Dish(final int[][] resolutions, final float[] splitFreqs, int chunkSize, int fftSize, float sampleRate) {
		this(resolutions, splitFreqs, splitFreqs, chunkSize, fftSize, sampleRate);
	}
	
	// splitFreqs[r] splits frequency band between resolution[layer][r] (low) and resolution[layer][r+1] (high)
	// splitFreqs.length = resolution[layer].length - 1
	// the last layer uses lastSplitFreqs instead of splitFreqs
	public Dish(final int[][] resolutions, final float[] splitFreqs, final float[] lastSplitFreqs, int chunkSize, int fftSize, float sampleRate) {
		
		this.resolutions = resolutions;
		
		nbLayers = resolutions.length;
		nbResolutions = splitFreqs.length+1;
		
		// The TreeSet drops duplicates and sorts ascending, which the binary search in
		// getOutputIndex relies on. Example: resolutions {{1024,4096},{4096,4096}} give fftSizes
		// {1024,4096}, so there are two outputs.
		final SortedSet<Integer> sizes = new TreeSet<Integer>();
		for(final int[] resolution : resolutions) {
			for(final int res : resolution) {
				sizes.add(res);
			}
		}
		
		final Integer[] arrSizes = sizes.toArray(new Integer[sizes.size()]);
		
		fftSizes = new int[arrSizes.length];
		for(int i=0; i<arrSizes.length; ++i) {
			fftSizes[i] = arrSizes[i].intValue(); 
		}
		
		nbOutputs = fftSizes.length;
		
		// check resolution - splitFreqArray.length mappings
		for(int i=0; i < resolutions.length; ++i) {
			// Each layer must have one more band than either split array has frequencies. The
			// message names only splitFreqs, but a mismatch with lastSplitFreqs throws it too.
			if (resolutions[i].length != splitFreqs.length + 1 || resolutions[i].length != lastSplitFreqs.length + 1) {
				throw new IllegalArgumentException("resolutions[" + i + "].length != splitFreqs.length + 1");
			}
		}
		
		// At least four frames overlap. Example: fftSize 4096 and chunkSize 512 give overlap 8,
		// hop 512 and one hop per chunk. fftSize 1024 with the same chunk gives overlap 2, which
		// is raised to 4, so hop 256 and two hops per chunk.
		int overlap = fftSize / chunkSize;
		if (overlap < MIN_OVERLAP) {
			overlap = MIN_OVERLAP;
		}
		
		int hopSize = fftSize / overlap;
		int numHops = chunkSize / hopSize;
		final float[] window = WindowsFactory.getHannWindow(fftSize);
		
		analyzers = new StftAnalyzerMulti[nbLayers];
		
		// create analyzers
		for(int i=0; i<nbLayers; ++i) {
			analyzers[i] = new StftAnalyzerMulti(fftSize, hopSize, numHops, window, true);
			analyzers[i].setName("dish." + i);
		}
		
		baseIndexes = new int[nbLayers];

		
		synthesizers = new StftSynthesizerMulti[nbLayers][nbResolutions];
		
		// create synthesizers, one per run of equal resolutions
		for(int layer=0; layer<nbLayers; ++layer) {
			for(int res=0; res<nbResolutions; ++res) {
				// use 2 window functions here
				if (res == 0 || resolutions[layer][res] != resolutions[layer][res-1]) {
					synthesizers[layer][res] = new StftSynthesizerMulti(fftSize, hopSize, numHops, window, window);
					synthesizers[layer][res].setName("dish." + layer + "." + res);
				}
			}
		}
		
		filtered = Cmplx.newArray(numHops, fftSize/2 + 1);
		
		// One chunk-length buffer per output. process returns these same arrays, so their contents
		// are replaced on the next call.
		outputs = new float[nbOutputs][chunkSize];
		tempOutput = new float[chunkSize];
		
		lowBin = new int[nbResolutions];
		hihBin = new int[nbResolutions];
		
		lowBinLast = new int[nbResolutions];
		hihBinLast = new int[nbResolutions];
		
		fillBinBounds(lowBin, hihBin, splitFreqs, sampleRate, fftSize);
		fillBinBounds(lowBinLast, hihBinLast, lastSplitFreqs, sampleRate, fftSize);
		
	}
	
	private void fillBinBounds(int[] lowBin, int[] hihBin, float[] splitFreqs,
			float sampleRate, int fftSize) {
		for(int r=0; r<nbResolutions; ++r) {
			
			// Band r runs from the split below it (0 Hz for the first band) to the split above it
			// (half the sample rate for the last band). Both limits become fractions of the sample
			// rate before conversion to bins.
			final float lowFreq = r==0 ? 0 : splitFreqs[r-1];
			final float hihFreq = r>=splitFreqs.length ? sampleRate/2 : splitFreqs[r];
			final float lowR = lowFreq / sampleRate;
			final float hihR = hihFreq / sampleRate;
			lowBin[r] = cut2bin(fftSize, lowR);
			hihBin[r] = cut2bin(fftSize, hihR);
		}
	}
	
	public void init() {
		
		for(StftAnalyzerMulti analyzer : analyzers) {
			analyzer.init();
		}
		
		for(StftSynthesizerMulti[] layerSynths : synthesizers) {
			for(StftSynthesizerMulti synthesizer : layerSynths) {
				if (synthesizer != null) {
					synthesizer.init();
				}
			}
		}
	}
	
	/**
	 * Rounds a frequency given as a fraction of the sample rate to the nearest bin and clamps it
	 * to 0..fftSize/2. Example: 1000 Hz at 44100 Hz with fftSize 1024 gives 0.02268*1024 = 23.2,
	 * which rounds to bin 23. A fraction of 0.5 maps to 512, the last bin.
	 */
	private int cut2bin(int fftSize, float freq) {
		int nbBins = fftSize / 2 + 1;
		int result = (int) (freq * fftSize + 0.5f);
		if (result < 0) {
			result = 0;
		} else if (result >= nbBins) {
			result = nbBins-1;
		}
		return result;
	}
	
	public float[][] process(final float[][] inputs) {
		
		if (inputs.length != nbLayers) {
			throw new IllegalArgumentException();
		}
		
		// analysis
		for(int layer=0; layer<nbLayers; ++layer) {
			// Every layer is pushed before the sync. Each pushed input is analyzed only after the
			// sync, using the index returned here.
			baseIndexes[layer] = analyzers[layer].pushInput(inputs[layer], analyzerSection.getClock());
		}

		analyzerSection.sync();
		
		// Read once and used both for preSynthesize before the sync and for renderResult after it.
		final long synthClock = synthesizerSection.getClock();

		int nbFrames = -1;

		// analysis
		// filtering && pre synthesis
		for(int layer=0; layer<nbLayers; ++layer) {
			final Cmplx[][] spectrums = analyzers[layer].analyzePushedInput(baseIndexes[layer]);
			
			// All layers must yield the same frame count, which is checked only by assert.
			if (nbFrames < 0) {
				nbFrames = spectrums.length;
			} else {
				assert(nbFrames == spectrums.length);
			}
			
			int res = 0;
			while(res < nbResolutions) {
				
				// Grows [minRes, maxRes) while the next band has the same resolution. filter
				// receives the inclusive upper band maxRes-1.
				int minRes = res;
				int maxRes = res+1;
				
				while (maxRes < nbResolutions && resolutions[layer][maxRes] == resolutions[layer][minRes]) {
					++maxRes;
				}
	
				filter(spectrums, layer, minRes, maxRes-1, filtered);

				// res is the first band of the run, where the constructor placed a synthesizer.
				synthesizers[layer][res].preSynthesize(filtered, synthClock);
				
				res = maxRes;
			}
		}

		synthesizerSection.sync();

		// final synthesis: the first contribution to each output overwrites it,
		// later contributions to the same output are added
        final BitSet firstMask = new BitSet(nbOutputs);
		for(int layer=0; layer<inputs.length; ++layer) {
			
			int res = 0;
			while(res < nbResolutions) {
				
				int minRes = res;
				int maxRes = res+1;
				
				while (maxRes < nbResolutions && resolutions[layer][maxRes] == resolutions[layer][minRes]) {
					++maxRes;
				}
		
				// Uses res, the run's first band, whose value is shared by the whole run.
				final int outputIndex = getOutputIndex(layer, res);
				
				final boolean isFirst = !firstMask.get(outputIndex);
				firstMask.set(outputIndex);
				
				if (!isFirst) {
					// result must be added to existing one
					synthesizers[layer][res].renderResult(tempOutput, synthClock);
					for(int i=0; i<tempOutput.length; ++i) {
						outputs[outputIndex][i] += tempOutput[i];
					}
				} else {
					// first result overwrites the output
				synthesizers[layer][res].renderResult(outputs[outputIndex], synthClock);
				}
				
				res = maxRes;
			}
		}
		
		return outputs;
	}

	/**
	 * Maps a band's resolution value to its position in fftSizes.
	 */
	private int getOutputIndex(final int layer, final int resolution) {
		final int fftSize = resolutions[layer][resolution];
		final int result = Arrays.binarySearch(fftSizes, fftSize);
		assert(result >= 0) : "Could not find output index for FFT size " + fftSize;
		return result; 
	}

	private void filter(Cmplx[][] spectrums, int layer, int minRes, int maxRes,
			Cmplx[][] targets) {
		
		final int[] lowBin = layer == nbLayers-1 ? this.lowBinLast : this.lowBin;
		final int[] hihBin = layer == nbLayers-1 ? this.hihBinLast : this.hihBin;
		
		assert(spectrums.length == targets.length);
		for(int k=0; k<spectrums.length; ++k) {
			final Cmplx[] spectrum = spectrums[k];
			final Cmplx[] target = targets[k];
			
			assert(spectrum.length == target.length);
			
			for(int i=0; i<spectrum.length; ++i) {
				// Keeps bins in [lowBin[minRes], hihBin[maxRes]) and zeroes all others, so merged
				// bands act as one band pass from the run's lowest split to its highest.
				if (i < lowBin[minRes] || i >= hihBin[maxRes]) {
					target[i].set(0,0);
				} else {
					target[i].set(spectrum[i]);
				}
			}
		} 
		
	}

	public int getLatency() {
		// Band 0 of layer 0 always starts a run, so this synthesizer exists whenever there is at
		// least one layer. All synthesizers share the same fftSize, hop and window.
		return synthesizers[0][0].getLatency();
	}

	/**
	 * Registers the two sections with no user data, then lets every analyzer and every existing
	 * synthesizer register its own. process calls getClock and sync on these fields, so they must
	 * be set before it runs.
	 */
	public void createSerialSections(final ISerialSectionFactory factory) {
		analyzerSection = factory.createSerialSection(ANALYZER_SERIAL_SECTION_NAME, null);
		synthesizerSection = factory.createSerialSection(SYNTHESIZER_SERIAL_SECTION_NAME, null);
		for(StftAnalyzerMulti analyzer : analyzers) {
			analyzer.createSerialSections(factory);
		}
		for(StftSynthesizerMulti[] layerSynths : synthesizers) {
			for(StftSynthesizerMulti synth : layerSynths) {
				if (synth != null) {
					synth.createSerialSections(factory);
				}
			}
		}
	}

	/**
	 * Looks up the two sections by the same names used in createSerialSections, then binds each
	 * nested stage.
	 */
	public void setSerialSections(final ISerialSectionPool pool) {
		analyzerSection = pool.getSerialSection(ANALYZER_SERIAL_SECTION_NAME);
		synthesizerSection = pool.getSerialSection(SYNTHESIZER_SERIAL_SECTION_NAME);
		for(StftAnalyzerMulti analyzer : analyzers) {
			analyzer.setSerialSections(pool);
		}
		for(StftSynthesizerMulti[] layerSynths : synthesizers) {
			for(StftSynthesizerMulti synth : layerSynths) {
				if (synth != null) {
					synth.setSerialSections(pool);
				}
			}
		}
	}

	
}
