/*
 * Holds the settings of a Fourier (FFT) process: a sample rate fixed at construction, plus sizes,
 * overlap, windows, layer counts and an adaptive grid of resolutions. Most derived values (hop
 * sizes, windows, pyramid resolutions, scales, locked and unlocked splits, SharpInfo objects) are
 * built on the first get and cached in fields. A later setter does not clear these caches, so
 * callers should finish setting inputs before reading derived values. The adaptive grid is the
 * main source for the scale lists and the locked/unlocked split, which is driven by the locked
 * layer count.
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

public class FourierSpec implements Cloneable, Serializable {

	/**
	 * Fixed per instance and passed into every SharpInfo built here.
	 */
	private final float sampleRate;
	private FourierProcessingType processingType = FourierProcessingType.SIMPLE;
	private int baseResolution;
	private float overlap;
	/**
	 * Null until set or first read; getOutputHopSize then fills it from the input hop size.
	 */
	private Integer outputHopSize;
	private float[] analysisWindow;
	private float[] modifiedWindow;
	private float[] synthesisWindow;
	private int nbLayers;
	private float division;
	private float synthesisShrink;
	private boolean energyCorrection;
	private boolean multihop;
	private Integer preferredHopSize;
	private boolean antiLeakage;
	private boolean requiresSource;
	/**
	 * A negative value means "not set yet": the first setNbLayers or getNbLockedLayers copies the
	 * layer count into it.
	 */
	private int nbLockedLayers = -1;
	/**
	 * Null until set or first read, when it takes the base resolution.
	 */
	private Float maxSynthesisSize = null;
	private float analysisShrink;
	private int[] pyramidResolutions;
	private float[] splitFreqs;
	private int[][] adaptiveResolutions;
	private SharpInfo sharpInfo;
	private SharpInfo sharpInfoSplit;
	private boolean minimizeNumHops;
	private boolean noiseMode;
	private float[] noiseSplitFreqs;
	private int dishFftSize;
	private boolean includeSynthesis;
	private IFourierLatency fourierLatency;
	private IPostFftProcessor postFftProcessor;
	private IPostLockedProcessor postLockedProcessor;
	private int[] scales;

	{
		// Instance initializer defaults; they run before any constructor body, so every
		// constructor starts from them and later setters overwrite them.
		baseResolution = 4096;
		overlap = 8;
		nbLayers = 3;
		division = 2;
		synthesisShrink = 1;
		energyCorrection = true;
		multihop = true;
		analysisShrink = 1;
		dishFftSize = 512;
		includeSynthesis = true;
	}

	public FourierSpec() {
		// Defaults the sample rate to 44100.
		this(44100f);
	}

	public FourierSpec(float sampleRate) {
		this.sampleRate = sampleRate;
	}

	public FourierSpec(int fftSize, int overlap) {
		// Chains to the default constructor, so the sample rate is 44100; the int overlap is
		// widened to float.
		this();
		setProcessingType(FourierProcessingType.SIMPLE);
		setBaseResolution(fftSize);
		setOverlap(overlap);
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

	public int getFftResolution() {
		// Size actually used for FFT buffers and windows; the base resolution is passed through
		// AudioMath.getCeilingPowerOf2.
		return AudioMath.getCeilingPowerOf2(baseResolution);
	}

	public float getOverlap() {
		return overlap;
	}

	public int getIntOverlap() {
		// Rounds to the nearest integer, e.g. 7.5 becomes 8 and 7.4 becomes 7.
		return (int) (overlap + 0.5f);
	}

	public void setOverlap(float overlap) {
		this.overlap = overlap;
	}

	public int getInputHopSize() {
		// Rounded FFT size over overlap, e.g. 4096 / 8 = 512, and 4096 / 3 = 1365.33 + 0.5,
		// truncated to 1365.
		return (int) ((float) getFftResolution() / getOverlap() + 0.5f);
	}

	public int getOutputHopSize() {
		// Cached on first read, so a later change to overlap or resolution no longer moves the
		// output hop size.
		if (outputHopSize == null) {
			outputHopSize = getInputHopSize();
		}
		return outputHopSize;
	}

	public void setOutputHopSize(int outputHopSize) {
		this.outputHopSize = outputHopSize;
	}

	public float getTimeScale() {
		// Output hop over input hop, e.g. 1024 / 512 gives 2.0; the push effect uses it to convert
		// latency to input frames.
		return (float) getOutputHopSize() / (float) getInputHopSize();
	}

	public float[] getAnalysisWindow() {
		if (analysisWindow == null) {
			// padShrink is the FFT size divided by the base resolution; it multiplies the user
			// shrink, and only this analysis window takes the energyCorrection flag.
			float padShrink = (float) getFftResolution() / (float) getBaseResolution();
			analysisWindow = WindowsFactory.getHannWindow(getFftResolution(), analysisShrink
					* padShrink, energyCorrection);
		}
		return analysisWindow;
	}

	public void setAnalysisWindow(float[] analysisWindow) {
		this.analysisWindow = analysisWindow;
	}

	public float[] getModifiedWindow() {
		if (modifiedWindow == null) {
			// Falls back to the very same array as the analysis window, so writing into one
			// changes the other.
			modifiedWindow = getAnalysisWindow();
		}
		return modifiedWindow;
	}

	public void setModifiedWindow(float[] modifiedWindow) {
		this.modifiedWindow = modifiedWindow;
	}

	public float[] getSynthesisWindow() {
		if (synthesisWindow == null) {
			float padShrink = (float) getFftResolution() / (float) getBaseResolution();
			// Effective overlap below 1.4, e.g. overlap 1 with padShrink 1, gives the rectangular
			// window; overlap 2 gives a Hann window. The rectangular window has baseResolution
			// samples, the Hann one has the FFT size.
			if (overlap * padShrink < 1.4f) {
				// low effective overlap: use a rectangular synthesis window
				synthesisWindow = new float[baseResolution];
				Arrays.fill(synthesisWindow, 1f);
			} else {
				synthesisWindow = WindowsFactory.getHannWindow(getFftResolution(), synthesisShrink
						* padShrink);
			}
		}
		return synthesisWindow;
	}

	public void setSynthesisWindow(float[] synthesisWindow) {
		this.synthesisWindow = synthesisWindow;
	}

	public int getNbLayers() {
		return nbLayers;
	}

	public void setNbLayers(int nbLayers) {
		this.nbLayers = nbLayers;
		// Only the first call while the locked count is unset copies the value; later calls leave
		// nbLockedLayers unchanged.
		if (nbLockedLayers < 0) {
			nbLockedLayers = nbLayers;
		}
	}

	public int getNbLockedLayers() {
		if (nbLockedLayers < 0) {
			nbLockedLayers = getNbLayers();
		}
		return nbLockedLayers;
	}

	public void setNbLockedLayers(int nbLockedLayers) {
		this.nbLockedLayers = nbLockedLayers;
	}

	public float getDivision() {
		return division;
	}

	public void setDivision(float division) {
		this.division = division;
	}

	public float getSynthesisShrink() {
		return synthesisShrink;
	}

	public void setSynthesisShrink(float synthesisShrink) {
		this.synthesisShrink = synthesisShrink;
	}

	public boolean getEnergyCorrection() {
		return energyCorrection;
	}

	public void setEnergyCorrection(boolean energyCorrection) {
		this.energyCorrection = energyCorrection;
	}

	public boolean getMultihop() {
		return multihop;
	}

	public void setMultihop(boolean multihop) {
		this.multihop = multihop;
	}

	public Integer getPreferredHopSize() {
		return preferredHopSize;
	}

	public void setPreferredHopSize(Integer preferredHopSize) {
		this.preferredHopSize = preferredHopSize;
	}

	public boolean getAntiLeakage() {
		return antiLeakage;
	}

	public void setAntiLeakage(boolean antiLeakage) {
		this.antiLeakage = antiLeakage;
	}

	public boolean getRequiresSource() {
		return requiresSource;
	}

	public void setRequiresSource(boolean requiresSource) {
		this.requiresSource = requiresSource;
	}

	public float getMaxSynthesisSize() {
		if (maxSynthesisSize == null) {
			maxSynthesisSize = (float) getBaseResolution();
		}
		return maxSynthesisSize;
	}

	public void setMaxSynthesisSize(float maxSynthesisSize) {
		this.maxSynthesisSize = maxSynthesisSize;
	}

	public float getAnalysisShrink() {
		return analysisShrink;
	}

	public void setAnalysisShrink(float zeroShrink) {
		this.analysisShrink = zeroShrink;
	}

	public int[] getPyramidResolutions() {
		if (pyramidResolutions == null) {
			// Each layer divides the previous size by division and rounds, e.g. 4096, 3 layers,
			// division 2 gives {4096, 2048, 1024}; division 3 gives {4096, 1365, 455}.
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
		// The first entry becomes the base resolution, so the array needs at least one element;
		// nbLayers is left as is.
		setBaseResolution(pyramidResolutions[0]);
	}

	public int[] getMultiScaleResolutions() {
		return getPyramidResolutions();
	}

	public int[] getOrgResolutions() {
		int[] resolutions = getMultiScaleResolutions();
		// With requiresSource the full list is returned; otherwise the last, smallest entry is
		// dropped, e.g. {4096, 2048, 1024} becomes {4096, 2048}.
		if (getRequiresSource()) {
			return resolutions;
		}
		int[] result = new int[resolutions.length - 1];
		System.arraycopy(resolutions, 0, result, 0, result.length);
		return result;
	}

	public float[] getSplitFreqs() {
		if (splitFreqs == null) {
			// Defaults exist only for 5 or 4 resolutions, one frequency fewer than the count; any
			// other count leaves the result null.
			if (getNbPyramidResolutions() == 5) {
				splitFreqs = new float[] { 1250f, 3700f, 6400f, 10000f };
			} else if (getNbPyramidResolutions() == 4) {
				splitFreqs = new float[] { 3700f, 6400f, 10000f };
			}
		}
		return splitFreqs;
	}

	public void setSplitFreqs(float[] splitFreqs) {
		this.splitFreqs = splitFreqs;
	}

	public int[][] getAdaptiveResolutions() {
		if (adaptiveResolutions == null) {
			// Default grid of 3 rows by 5 columns; the first entry of the last row, 16384, is the
			// largest value.
			adaptiveResolutions = new int[][] { { 512, 512, 256, 256, 256 }, { 2048, 2048, 1024, 1024, 1024 },
					{ 16384, 8192, 4096, 2048, 1024 } };
		}
		return adaptiveResolutions;
	}

	public void setAdaptiveResolutions(int[][] adaptiveResolutions) {
		this.adaptiveResolutions = adaptiveResolutions;
		// Sets nbLayers directly, so the locked layer count is not updated, and takes the base
		// resolution from the first entry of the last row.
		nbLayers = adaptiveResolutions.length;
		setBaseResolution(adaptiveResolutions[adaptiveResolutions.length - 1][0]);
	}

	public int getNbPyramidResolutions() {
		// Reads the field, not the getter, so the default grid counts only after some getter has
		// created it; otherwise the pyramid length is used.
		if (adaptiveResolutions != null) {
			return adaptiveResolutions[0].length;
		}
		return getPyramidResolutions().length;
	}

	public int[] getScales() {
		if (scales == null) {
			// A reverse-ordered set removes duplicates and sorts descending; the default grid
			// gives {16384, 8192, 4096, 2048, 1024, 512, 256}, seven scales.
			TreeSet<Integer> scaleTree = new TreeSet<Integer>(Collections.reverseOrder());
			// Called only to make sure the grid field is filled before the loops read it.
			getAdaptiveResolutions();
			for (int i = 0; i < adaptiveResolutions.length; i++) {
				for (int j = 0; j < adaptiveResolutions[i].length; j++) {
					scaleTree.add(adaptiveResolutions[i][j]);
				}
			}
			List<Integer> scaleList = new ArrayList<Integer>(scaleTree);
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

	public SharpInfo getSharpInfo() {
		if (sharpInfo == null) {
			if (adaptiveResolutions != null) {
				// SharpInfo gets the scales ascending, e.g. {256, 512, ..., 16384}.
				int[] scales = reverse(getScales());
				sharpInfo = new SharpInfo(scales, getMaxSynthesisSize(), overlap, energyCorrection,
						analysisShrink, sampleRate);
			} else {
				sharpInfo = new SharpInfo(baseResolution, baseResolution, nbLayers, division,
						getMaxSynthesisSize(), overlap, energyCorrection, analysisShrink,
						sampleRate);
			}
		}
		return sharpInfo;
	}

	private static int[] reverse(int[] array) {
		int[] result = new int[array.length];
		for (int i = 0; i < array.length; i++) {
			result[array.length - 1 - i] = array[i];
		}
		return result;
	}

	public void setSharpInfo(SharpInfo sharpInfo) {
		this.sharpInfo = sharpInfo;
	}

	public SharpInfo getSharpInfoOut() {
		// A new scaled copy is made on each call and is not cached here.
		return getSharpInfo().scaleCopy(getTimeScale(), getSynthesisShrink());
	}

	public SharpInfo getSharpInfoSplit() {
		if (sharpInfoSplit == null) {
			// Requires one grid row per layer; with the defaults both counts are 3.
			if (nbLayers != getAdaptiveResolutions().length) {
				throw new IllegalStateException();
			}
			int minRes = adaptiveResolutions[0][adaptiveResolutions[0].length - 1];
			int maxRes = adaptiveResolutions[adaptiveResolutions.length - 1][0];
			// Geometric ratio between layers: the default grid gives minRes 256 (last of the first
			// row), maxRes 16384 (first of the last row), and (16384 / 256)^(1/2) = 8.
			float divider = (float) Math.pow((double) maxRes / minRes, 1d / (nbLayers - 1));
			sharpInfoSplit = new SharpInfo(maxRes, minRes, nbLayers, divider,
					getMaxSynthesisSize(), overlap, energyCorrection, analysisShrink, sampleRate);
		}
		return sharpInfoSplit;
	}

	public void setSharpInfoSplit(SharpInfo sharpInfoSplit) {
		this.sharpInfoSplit = sharpInfoSplit;
	}

	public boolean getMinimizeNumHops() {
		return minimizeNumHops;
	}

	public void setMinimizeNumHops(boolean minimizeNumHops) {
		this.minimizeNumHops = minimizeNumHops;
	}

	public boolean getNoiseMode() {
		return noiseMode;
	}

	public void setNoiseMode(boolean noiseMode) {
		this.noiseMode = noiseMode;
	}

	public IFourierLatency getFourierLatency() {
		return fourierLatency;
	}

	public void setFourierLatency(IFourierLatency fourierLatency) {
		this.fourierLatency = fourierLatency;
	}

	public IPostFftProcessor getPostFftProcessor() {
		return postFftProcessor;
	}

	public void setPostFftProcessor(IPostFftProcessor postFftProcessor) {
		this.postFftProcessor = postFftProcessor;
	}

	public IPostLockedProcessor getPostLockedProcessor() {
		return postLockedProcessor;
	}

	public void setPostLockedProcessor(IPostLockedProcessor postOlaProcessor) {
		this.postLockedProcessor = postOlaProcessor;
	}

	public void setResolution(int baseResolution, float overlap, int nbLayers, float division,
			float synthesisShrink, boolean energyCorrection) {
		this.setBaseResolution(baseResolution);
		this.setOverlap(overlap);
		// setNbLayers may also set the locked layer count, if it is still unset.
		this.setNbLayers(nbLayers);
		this.setDivision(division);
		this.setSynthesisShrink(synthesisShrink);
		this.setEnergyCorrection(energyCorrection);
	}

	public int getLockedBaseResolution() {
		int[][] lr = getLockedResolutions();
		// First entry of the last locked row; with all three default rows locked this is 16384.
		return lr[lr.length - 1][0];
	}

	private float lockedMaxSynthesisSize = -1f;

	public void setLockedMaxSynthesisSize(float value) {
		lockedMaxSynthesisSize = value;
	}

	public float getLockedMaxSynthesisSize() {
		// Negative means unset; it then takes the locked base resolution.
		if (lockedMaxSynthesisSize < 0f) {
			lockedMaxSynthesisSize = (float) getLockedBaseResolution();
		}
		return lockedMaxSynthesisSize;
	}

	private int[] lockedScales;

	public int[] getLockedScales() {
		if (lockedScales == null) {
			TreeSet<Integer> scaleTree = new TreeSet<Integer>(Collections.reverseOrder());
			getAdaptiveResolutions();
			// Only the first getNbLockedLayers rows count, e.g. 2 locked default rows give {2048,
			// 1024, 512, 256}.
			for (int i = 0; i < getNbLockedLayers(); i++) {
				for (int j = 0; j < adaptiveResolutions[i].length; j++) {
					scaleTree.add(adaptiveResolutions[i][j]);
				}
			}
			List<Integer> scaleList = new ArrayList<Integer>(scaleTree);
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
			// Counts leading scales above the first entry of the last locked row: with 2 locked
			// default rows the limit is 2048, so 16384, 8192 and 4096 give 3; with all rows locked
			// the count is 0.
			final int maxLockedRes = ar[getNbLockedLayers() - 1][0];
			nbUnLockedScales = 0;
			while (nbUnLockedScales < scales.length && scales[nbUnLockedScales] > maxLockedRes) {
				nbUnLockedScales++;
			}
		}
		return nbUnLockedScales;
	}

	public boolean isUnlockedMode() {
		// Unlocked mode means at least one scale lies above the locked range.
		if (getNbUnLockedScales() > 0) {
			return true;
		}
		return false;
	}

	public int getNbLockedScales() {
		// E.g. 7 scales minus 3 unlocked leaves 4.
		return getNbScales() - getNbUnLockedScales();
	}

	private int[][] lockedResolutions;

	public int[][] getLockedResolutions() {
		if (lockedResolutions == null) {
			lockedResolutions = new int[getNbLockedLayers()][];
			// Copies the row references, so locked rows share their arrays with the adaptive grid.
			System.arraycopy(getAdaptiveResolutions(), 0, lockedResolutions, 0, getNbLockedLayers());
		}
		return lockedResolutions;
	}

	private int[] unlockedResolutions;

	public int[] getUnlockedResolutions() {
		if (unlockedResolutions == null) {
			int[] scales = getScales();
			unlockedResolutions = new int[getNbUnLockedScales()];
			// The leading, largest scales in descending order, e.g. {16384, 8192, 4096}.
			System.arraycopy(scales, 0, unlockedResolutions, 0, unlockedResolutions.length);
		}
		return unlockedResolutions;
	}

	private SharpInfo lockedSharpInfo;

	public SharpInfo getLockedSharpInfo() {
		if (lockedSharpInfo == null) {
			int[] scales = reverse(getLockedScales());
			lockedSharpInfo = new SharpInfo(scales, getLockedMaxSynthesisSize(), overlap,
					energyCorrection, analysisShrink, sampleRate);
		}
		return lockedSharpInfo;
	}

	private SharpInfo lockedSharpInfoSplit;

	public SharpInfo getLockedSharpInfoSplit() {
		if (lockedSharpInfoSplit == null) {
			if (nbLayers != getAdaptiveResolutions().length) {
				throw new IllegalStateException();
			}
			final int[][] lockedResolutions = getLockedResolutions();
			// Bounds come from the locked rows, while the exponent still uses nbLayers, the full
			// layer count.
			int minRes = lockedResolutions[0][lockedResolutions[0].length - 1];
			int maxRes = lockedResolutions[lockedResolutions.length - 1][0];
			float divider = (float) Math.pow((double) maxRes / minRes, 1d / (nbLayers - 1));
			lockedSharpInfoSplit = new SharpInfo(maxRes, minRes, nbLayers, divider,
					getLockedMaxSynthesisSize(), overlap, energyCorrection, analysisShrink,
					sampleRate);
		}
		return lockedSharpInfoSplit;
	}

	public SharpInfo getLockedSharpInfoOut() {
		return getLockedSharpInfo().scaleCopy(getTimeScale(), getSynthesisShrink());
	}

	public float[] getNoiseSplitFreqs() {
		if (noiseSplitFreqs != null) {
			return noiseSplitFreqs;
		}
		// Falls back to the split frequencies, which can be null.
		return getSplitFreqs();
	}

	public void setNoiseSplitFreqs(float[] noiseSplitFreqs) {
		this.noiseSplitFreqs = noiseSplitFreqs;
	}

	public int getDishFftSize() {
		return dishFftSize;
	}

	public void setDishFftSize(int dishFftSize) {
		this.dishFftSize = dishFftSize;
	}

	public boolean isIncludeSynthesis() {
		return includeSynthesis;
	}

	public void setIncludeSynthesis(boolean includeSynthesis) {
		this.includeSynthesis = includeSynthesis;
	}

	@Override
	public FourierSpec clone() {
		try {
			// Object.clone copies fields shallowly: arrays, SharpInfo and processors stay shared,
			// and cached values are copied as they are.
			return (FourierSpec) super.clone();
		} catch (CloneNotSupportedException ex) {
			// Cloneable is implemented, so this path is only a wrapper for the checked exception.
			throw new RuntimeException(ex);
		}
	}

}
