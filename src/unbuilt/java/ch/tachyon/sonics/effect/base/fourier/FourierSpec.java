/*
 * Holds the settings of a multi-resolution Fourier analysis and resynthesis at one sample rate,
 * and derives the values that follow from them: FFT size, hop sizes, time scale, Hann windows,
 * pyramid and adaptive resolution sets, the sorted scale list, its split into locked and unlocked
 * scales, and SharpInfo objects built from these. Most derived values are computed on the first
 * getter call and cached in fields. Setters do not clear those caches, so every setter should run
 * before the first getter that depends on it. Null or negative fields mark a value as not yet
 * derived.
 */
package ch.tachyon.sonics.effect.base.fourier;

import ch.tachyon.sonics.effect.base.adaptive.SharpInfo;
import ch.tachyon.sonics.effect.base.stft.WindowsFactory;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.welrano.common.audio.AudioMath;

public class FourierSpec implements Serializable {
	/**
	 * Fixed at construction and read only when a SharpInfo is built.
	 */
	private final float sampleRate;

	private FourierProcessingType processingType = FourierProcessingType.SIMPLE;
	private int baseResolution = 4096;
	/**
	 * FFT size is divided by this to get the input hop, e.g. 4096 / 8 = 512.
	 */
	private float overlap = 8;
	/**
	 * Null until set or first read; the first read fills it with the input hop, which gives a time
	 * scale of 1.
	 */
	private Integer outputHopSize;
	private float[] analysisWindow;
	private float[] modifiedWindow;
	private float[] synthesisWindow;
	/**
	 * setAdaptiveResolutions keeps this equal to the adaptive table's row count, and the split
	 * SharpInfo getters throw if the two differ.
	 */
	private int nbLayers = 3;
	private float division = 2;
	private float synthesisShrink = 1;
	private boolean energyCorrection = true;
	private boolean multihop = true;
	private Integer preferredHopSize;
	private boolean antiLeakage = false;
	private boolean requiresSource = false;
	/**
	 * A negative value means unset; the first setNbLayers call or getNbLockedLayers call copies
	 * nbLayers into it, and later setNbLayers calls leave it unchanged.
	 */
	private int nbLockedLayers = -1;

	private Float maxSynthesisSize = null;
	private float analysisShrink = 1f;

	private int[] pyramidResolutions;

	// only 3 sizes for '4 bands', only 4 sizes for '5 bands'.
	// bands: < 1250 Hz, < 3700 Hz, < 6400 Hz, < 10000 Hz, < Nyquist.
	private float[] splitFreqs;

	/**
	 * Rows are layers and each row has one resolution per band; setAdaptiveResolutions takes the
	 * last row's first entry as the base resolution.
	 */
	private int[][] adaptiveResolutions;
	private SharpInfo sharpInfo;
	private SharpInfo sharpInfoSplit;
	private boolean minimizeNumHops;
	private boolean noiseMode;
	private float[] noiseSplitFreqs;

	private IFourierLatency fourierLatency;
	private IPostFftProcessor postFftProcessor;
	private IPostLockedProcessor postLockedProcessor;

	/**
	 * Distinct resolutions of the adaptive table, largest first, cached on first read.
	 */
	private int[] scales;

	public FourierSpec() {
		// Defaults the sample rate to 44100 Hz.
		this(44100f);
	}

	public FourierSpec(float sampleRate) {
		super();
		this.sampleRate = sampleRate;
	}

	public FourierProcessingType getProcessingType() {
		return processingType;
	}

	public void setProcessingType(FourierProcessingType processingType) {
		this.processingType = processingType;
	}

	public int getBaseResolution() {
		return baseResolution;
	}

	public void setBaseResolution(int baseResolution) {
		this.baseResolution = baseResolution;
	}

	// -----------------------------------

	public int getFftResolution() {
		// The AudioMath.getCeilingPowerOf2 result is the FFT size, and its ratio to the base
		// resolution is the padShrink used by the window getters.
		return AudioMath.getCeilingPowerOf2(baseResolution);
	}

	// -----------------------------------

	public float getOverlap() {
		return overlap;
	}

	public int getIntOverlap() {
		// Rounds to the nearest integer for non-negative overlaps, e.g. 7.6 gives 8.
		return (int) (overlap + 0.5f);
	}

	public void setOverlap(float overlap) {
		this.overlap = overlap;
	}

	public int getInputHopSize() {
		// Rounds FFT size over overlap to the nearest integer: 4096 / 8 = 512, and 4096 / 3 =
		// 1365.33 gives 1365.
		return (int) (getFftResolution() / getOverlap() + 0.5f);
	}

	// -----------------------------------

	public int getOutputHopSize() {
		// Once this has been read, later changes to resolution or overlap do not move the output
		// hop unless setOutputHopSize is called.
		if (outputHopSize == null) {
			outputHopSize = getInputHopSize();
		}

		return outputHopSize;
	}

	public void setOutputHopSize(int outputHopSize) {
		this.outputHopSize = outputHopSize;
	}

	public float getTimeScale() {
		// Output hop over input hop, e.g. 1024 / 512 gives 2.
		return ((float) getOutputHopSize()) / ((float) getInputHopSize());
	}

	// -----------------------------------

	public float[] getAnalysisWindow() {
		if (analysisWindow == null) {
			// padShrink is 1 when the base resolution is already the FFT size; it is multiplied
			// with analysisShrink before being passed to WindowsFactory.
			float padShrink = getFftResolution() / (float) getBaseResolution();
			analysisWindow = WindowsFactory.getHannWindow(getFftResolution(), analysisShrink * padShrink, energyCorrection);
		}

		return analysisWindow;
	}

	public void setAnalysisWindow(float[] analysisWindow) {
		this.analysisWindow = analysisWindow;
	}

	// -----------------------------------

	public float[] getModifiedWindow() {
		if (modifiedWindow == null) {
			// With no explicit window this is the same array instance as the analysis window, so
			// writing into one changes the other.
			modifiedWindow = getAnalysisWindow();
		}

		return modifiedWindow;
	}

	public void setModifiedWindow(float[] modifiedWindow) {
		this.modifiedWindow = modifiedWindow;
	}

	// -----------------------------------

	public float[] getSynthesisWindow() {
		if (synthesisWindow == null) {
			final float padShrink = getFftResolution() / (float) getBaseResolution();
			// With little effective overlap, e.g. overlap 1 and padShrink 1 giving 1 < 1.4, the
			// window is all ones with length baseResolution; otherwise it is a Hann window of FFT
			// length.
			if (overlap * padShrink < 1.4f) {
				synthesisWindow = new float[baseResolution];
				Arrays.fill(synthesisWindow, 1f);
			} else {
				synthesisWindow = WindowsFactory.getHannWindow(getFftResolution(), synthesisShrink * padShrink);
			}
		}

		return synthesisWindow;
	}

	public void setSynthesisWindow(float[] synthesisWindow) {
		this.synthesisWindow = synthesisWindow;
	}

	// -----------------------------------

	public int getNbLayers() {
		return nbLayers;
	}

	public void setNbLayers(int nbLayers) {
		this.nbLayers = nbLayers;
		// Fills the locked-layer count only while it is still unset.
		if (nbLockedLayers < 0) {
			nbLockedLayers = nbLayers;
		}
	}

	public int getNbLockedLayers() {
		// If setNbLayers was never called, all current layers count as locked.
		if (nbLockedLayers < 0) {
			nbLockedLayers = getNbLayers();
		}

		return nbLockedLayers;
	}

	public void setNbLockedLayers(int nbLockedLayers) {
		this.nbLockedLayers = nbLockedLayers;
	}

	// -----------------------------------

	public float getDivision() {
		return division;
	}

	public void setDivision(float division) {
		this.division = division;
	}

	// -----------------------------------

	public float getSynthesisShrink() {
		return synthesisShrink;
	}

	public void setSynthesisShrink(float synthesisShrink) {
		this.synthesisShrink = synthesisShrink;
	}

	// -----------------------------------

	public boolean getEnergyCorrection() {
		return this.energyCorrection;
	}

	public void setEnergyCorrection(boolean energyCorrection) {
		this.energyCorrection = energyCorrection;
	}

	// -----------------------------------

	public boolean getMultihop() {
		return multihop;
	}

	public void setMultihop(boolean multihop) {
		this.multihop = multihop;
	}

	// -----------------------------------

	public Integer getPreferredHopSize() {
		return preferredHopSize;
	}

	public void setPreferredHopSize(Integer preferredHopSize) {
		this.preferredHopSize = preferredHopSize;
	}

	// -----------------------------------

	public boolean getAntiLeakage() {
		return antiLeakage;
	}

	public void setAntiLeakage(boolean antiLeakage) {
		this.antiLeakage = antiLeakage;
	}

	// -----------------------------------

	public boolean getRequiresSource() {
		return requiresSource;
	}

	public void setRequiresSource(boolean requiresSource) {
		this.requiresSource = requiresSource;
	}

	// -----------------------------------

	public float getMaxSynthesisSize() {
		if (maxSynthesisSize == null) {
			maxSynthesisSize = (float) getBaseResolution();
		}

		return maxSynthesisSize;
	}

	public void setMaxSynthesisSize(float maxSynthesisSize) {
		this.maxSynthesisSize = maxSynthesisSize;
	}

	// -----------------------------------

	public float getAnalysisShrink() {
		return analysisShrink;
	}

	public void setAnalysisShrink(float zeroShrink) {
		this.analysisShrink = zeroShrink;
	}

	// -----------------------------------

	public int[] getPyramidResolutions() {
		// Built once from nbLayers, baseResolution and division, rounding each entry: 4096 with 3
		// layers and division 2 gives {4096, 2048, 1024}.
		if (pyramidResolutions == null) {
			pyramidResolutions = new int[nbLayers];
			float res = baseResolution;
			for (int i = 0; i < nbLayers; i++) {
				pyramidResolutions[i] = (int) (res + 0.5f);
				res /= division;
			}
		}
		return pyramidResolutions;
	}

	public void setPyramidResolutions(int[] pyramidResolutions) {
		this.pyramidResolutions = pyramidResolutions;
		// The base resolution follows the first entry, while nbLayers and division stay unchanged.
		setBaseResolution(pyramidResolutions[0]);
	}

	public int[] getMultiScaleResolutions() {
		return getPyramidResolutions();
	}

	/**
	 * Unless a source is required, the last entry is dropped, so {4096, 2048, 1024} becomes {4096,
	 * 2048}; an empty array throws NegativeArraySizeException.
	 */
	public int[] getOrgResolutions() {
		final int[] resolutions = getMultiScaleResolutions();

		if (getRequiresSource()) {
			return resolutions;
		}

		final int[] result = new int[resolutions.length - 1];
		System.arraycopy(resolutions, 0, result, 0, result.length);
		return result;
	}

	// -----------------------------------

	public float[] getSplitFreqs() {
		// Defaults exist only for 5 or 4 pyramid resolutions, and the 4-case drops the lowest
		// frequency; any other count leaves this null and returns null.
		if (splitFreqs == null) {
			if (getNbPyramidResolutions() == 5) {
				splitFreqs = new float[] { 1250, 3700, 6400, 10000 };
			} else if (getNbPyramidResolutions() == 4) {
				splitFreqs = new float[] { 3700, 6400, 10000 };
			}
		}
		return splitFreqs;
	}

	public void setSplitFreqs(float[] splitFreqs) {
		this.splitFreqs = splitFreqs;
	}

	// -----------------------------------

	public int[][] getAdaptiveResolutions() {
		if (adaptiveResolutions == null) {
			// Default table of three layers by five bands; unlike setAdaptiveResolutions, building
			// it does not change baseResolution.
			adaptiveResolutions = new int[][] { { 512, 512, 256, 256, 256 }, { 2048, 2048, 1024, 1024, 1024 }, { 16384, 8192, 4096, 2048, 1024 } };
		}

		return adaptiveResolutions;
	}

	public void setAdaptiveResolutions(int[][] adaptiveResolutions) {
		this.adaptiveResolutions = adaptiveResolutions;
		// Only nbLayers follows the table; nbLockedLayers keeps whatever value it already has.
		this.nbLayers = adaptiveResolutions.length;
		// For the default table this entry would be 16384.
		setBaseResolution(adaptiveResolutions[adaptiveResolutions.length - 1][0]);
	}

	public int getNbPyramidResolutions() {
		// Once a table exists, whether set directly or built as the default by any getter, its
		// first row's length replaces the pyramid length, so the result can change after getScales
		// has been called.
		if (adaptiveResolutions != null) {
			return adaptiveResolutions[0].length;
		}

		return getPyramidResolutions().length;
	}

	// -----------------------------------

	public int[] getScales() {
		if (scales == null) {
			// The reverse-ordered TreeSet both drops duplicates and sorts descending: the default
			// table gives {16384, 8192, 4096, 2048, 1024, 512, 256}.
			final TreeSet<Integer> scaleTree = new TreeSet<Integer>(Collections.reverseOrder());

			{
				// makes sure the default resolutions are set
				getAdaptiveResolutions();

				for (int i = 0; i < adaptiveResolutions.length; i++) {
					for (int j = 0; j < adaptiveResolutions[i].length; j++) {
						scaleTree.add(adaptiveResolutions[i][j]);
					}
				}
			}

			final List<Integer> scaleList = new ArrayList<Integer>(scaleTree);
			scales = new int[scaleList.size()];
			for (int i = 0; i < scales.length; i++) {
				scales[i] = scaleList.get(i);
			}
		}

		return scales;
	}

	public int getNbScales() {
		return getScales().length;
	}

	// -----------------------------------

	public SharpInfo getSharpInfo() {
		if (sharpInfo == null) {
			// Tests only the field, so the default table counts only if another getter has already
			// built it; with a table, SharpInfo gets the scales in ascending order.
			if (adaptiveResolutions != null) {
				final int[] scales = reverse(getScales());
				sharpInfo = new SharpInfo(scales, getMaxSynthesisSize(), overlap, energyCorrection, analysisShrink, sampleRate);
			} else {
				sharpInfo = new SharpInfo(baseResolution, nbLayers, division, getMaxSynthesisSize(), overlap, energyCorrection, analysisShrink, sampleRate);
			}
		}

		return sharpInfo;
	}

	/**
	 * Returns a new array in reverse order and leaves the input unchanged.
	 */
	private static int[] reverse(int[] array) {
		final int[] result = new int[array.length];

		for (int i = 0; i < array.length; i++) {
			result[array.length - 1 - i] = array[i];
		}
		return result;
	}

	public void setSharpInfo(SharpInfo sharpInfo) {
		this.sharpInfo = sharpInfo;
	}

	public SharpInfo getSharpInfoOut() {
		// Not cached: each call runs scaleCopy with the current time scale and synthesis shrink.
		return getSharpInfo().scaleCopy(getTimeScale(), getSynthesisShrink());
	}

	// -----------------------------------

	public SharpInfo getSharpInfoSplit() {
		if (sharpInfoSplit == null) {
			// Throws when nbLayers differs from the table's row count, e.g. after setNbLayers(4)
			// with the three-row default table.
			if (this.nbLayers != getAdaptiveResolutions().length) {
				throw new IllegalStateException();
			}

			final int minRes = adaptiveResolutions[0][adaptiveResolutions[0].length - 1];
			final int maxRes = adaptiveResolutions[adaptiveResolutions.length - 1][0];
			// The per-layer ratio between the first row's last entry and the last row's first
			// entry: the default table gives 16384 / 256 = 64 over 3 layers, so 64^(1/2) = 8.
			final float divider = (float) Math.pow(maxRes / (double) minRes, 1.0 / (this.nbLayers - 1));

			sharpInfoSplit = new SharpInfo(maxRes, this.nbLayers, divider, getMaxSynthesisSize(), overlap, energyCorrection, analysisShrink, sampleRate);
		}

		return sharpInfoSplit;
	}

	public void setSharpInfoSplit(SharpInfo sharpInfoSplit) {
		this.sharpInfoSplit = sharpInfoSplit;
	}

	// -----------------------------------

	public boolean getMinimizeNumHops() {
		return minimizeNumHops;
	}

	public void setMinimizeNumHops(boolean minimizeNumHops) {
		this.minimizeNumHops = minimizeNumHops;
	}

	// -----------------------------------

	public boolean getNoiseMode() {
		return noiseMode;
	}

	public void setNoiseMode(boolean noiseMode) {
		this.noiseMode = noiseMode;
	}

	// -----------------------------------

	public IFourierLatency getFourierLatency() {
		return fourierLatency;
	}

	public void setFourierLatency(IFourierLatency fourierLatency) {
		this.fourierLatency = fourierLatency;
	}

	// -----------------------------------

	public IPostFftProcessor getPostFftProcessor() {
		return postFftProcessor;
	}

	public void setPostFftProcessor(IPostFftProcessor postFftProcessor) {
		this.postFftProcessor = postFftProcessor;
	}

	// -----------------------------------

	public IPostLockedProcessor getPostLockedProcessor() {
		return postLockedProcessor;
	}

	public void setPostLockedProcessor(IPostLockedProcessor postOlaProcessor) {
		this.postLockedProcessor = postOlaProcessor;
	}

	/**
	 * setNbLayers may also fill nbLockedLayers here; values that are already cached are not
	 * recomputed.
	 */
	public void setResolution(int baseResolution, float overlap, int nbLayers, float division, float synthesisShrink, boolean energyCorrection) {
		setBaseResolution(baseResolution);
		setOverlap(overlap);
		setNbLayers(nbLayers);
		setDivision(division);
		setSynthesisShrink(synthesisShrink);
		setEnergyCorrection(energyCorrection);
	}

	// UNLOCKED VERSIONS------------------------

	public int getLockedBaseResolution() {
		final int[][] lr = getLockedResolutions();
		// The last locked row's first entry, e.g. 16384 when all three default rows are locked.
		return lr[lr.length - 1][0];
	}

	/**
	 * A negative value marks it as not yet derived.
	 */
	private float lockedMaxSynthesisSize = -1;

	public float getLockedMaxSynthesisSize() {
		if (lockedMaxSynthesisSize < 0) {
			// A quarter of the locked base resolution, e.g. 16384 / 4 = 4096, whereas
			// getMaxSynthesisSize uses the full base resolution.
			lockedMaxSynthesisSize = (float) getLockedBaseResolution() / 4f;
		}

		return lockedMaxSynthesisSize;
	}

	private int[] lockedScales;

	public int[] getLockedScales() {
		if (lockedScales == null) {
			final TreeSet<Integer> scaleTree = new TreeSet<Integer>(Collections.reverseOrder());

			// makes sure the default resolutions are set
			getAdaptiveResolutions();

			// Only the first getNbLockedLayers rows contribute; a locked count above the row count
			// throws ArrayIndexOutOfBoundsException.
			for (int i = 0; i < getNbLockedLayers(); i++) {
				// Reads the field directly; the default resolutions are created above if unset.
				for (int j = 0; j < adaptiveResolutions[i].length; j++) {
					scaleTree.add(adaptiveResolutions[i][j]);
				}
			}

			final List<Integer> scaleList = new ArrayList<Integer>(scaleTree);
			lockedScales = new int[scaleList.size()];
			for (int i = 0; i < lockedScales.length; i++) {
				lockedScales[i] = scaleList.get(i);
			}
		}

		return lockedScales;
	}

	private int nbUnLockedScales = -1;

	public int getNbUnLockedScales() {
		if (nbUnLockedScales < 0) {
			final int[][] ar = getAdaptiveResolutions();
			final int[] scales = getScales();
			// Counts the leading scales larger than the first entry of the last locked row;
			// because the scales are descending, the loop stops at the first one that is not
			// larger. With two default locked layers the limit is 2048, and 16384, 8192 and 4096
			// exceed it, giving 3.
			final int maxLockedRes = ar[getNbLockedLayers() - 1][0];
			nbUnLockedScales = 0;
			while (nbUnLockedScales < scales.length && scales[nbUnLockedScales] > maxLockedRes) {
				nbUnLockedScales++;
			}
		}
		return nbUnLockedScales;
	}

	public boolean isUnlockedMode() {
		// True when at least one scale exceeds that locked limit.
		if (getNbUnLockedScales() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public int getNbLockedScales() {
		// In the two-locked-layer example this gives 7 - 3 = 4.
		return getNbScales() - getNbUnLockedScales();
	}

	private int[][] lockedResolutions;
	private int[] unlockedResolutions;

	public int[][] getLockedResolutions() {
		if (lockedResolutions == null) {
			lockedResolutions = new int[getNbLockedLayers()][];
			// Copies row references only, so these rows are the same arrays as in the adaptive
			// table.
			System.arraycopy(getAdaptiveResolutions(), 0, lockedResolutions, 0, getNbLockedLayers());
		}

		return lockedResolutions;
	}

	public int[] getUnlockedResolutions() {
		if (unlockedResolutions == null) {
			final int[] scales = getScales();
			unlockedResolutions = new int[getNbUnLockedScales()];
			// The unlocked resolutions are the first, largest entries of the descending scale
			// list.
			System.arraycopy(scales, 0, unlockedResolutions, 0, unlockedResolutions.length);
		}

		return unlockedResolutions;
	}

	private SharpInfo lockedSharpInfo;

	public SharpInfo getLockedSharpInfo() {
		if (lockedSharpInfo == null) {
			// SharpInfo receives the locked scales in ascending order together with the locked
			// maximum synthesis size.
			final int[] scales = reverse(getLockedScales());
			lockedSharpInfo = new SharpInfo(scales, getLockedMaxSynthesisSize(), overlap, energyCorrection, analysisShrink, sampleRate);
		}

		return lockedSharpInfo;
	}

	private SharpInfo lockedSharpInfoSplit;

	public SharpInfo getLockedSharpInfoSplit() {
		if (lockedSharpInfoSplit == null) {
			if (this.nbLayers != getAdaptiveResolutions().length) {
				throw new IllegalStateException();
			}

			final int[][] lockedResolutions = getLockedResolutions();
			final int minRes = lockedResolutions[0][lockedResolutions[0].length - 1];
			final int maxRes = lockedResolutions[lockedResolutions.length - 1][0];
			// Uses the same ratio formula as getSharpInfoSplit, but over the locked rows, while
			// still spreading it across all nbLayers layers.
			final float divider = (float) Math.pow(maxRes / (double) minRes, 1.0 / (this.nbLayers - 1));
			lockedSharpInfoSplit = new SharpInfo(maxRes, this.nbLayers, divider, getLockedMaxSynthesisSize(), overlap, energyCorrection, analysisShrink,
					sampleRate);
		}

		return lockedSharpInfoSplit;
	}

	// -----------------------------------

	public SharpInfo getLockedSharpInfoOut() {
		return getLockedSharpInfo().scaleCopy(getTimeScale(), getSynthesisShrink());
	}

	// -----------------------------------

	public float[] getNoiseSplitFreqs() {
		// An explicit noise split array takes precedence; otherwise this falls back to
		// getSplitFreqs, which may return null.
		if (noiseSplitFreqs != null) {
			return noiseSplitFreqs;
		} else {
			return getSplitFreqs();
		}
	}

	public void setNoiseSplitFreqs(float[] noiseSplitFreqs) {
		this.noiseSplitFreqs = noiseSplitFreqs;
	}

}
