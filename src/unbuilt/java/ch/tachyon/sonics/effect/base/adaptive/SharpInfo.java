/*
 * Holds the frame settings for a stack of STFT layers that all share one block size and hop size,
 * plus one KnifeInfo fewer than there are layers. The size-based constructors round the block size
 * up to a power of two that covers the largest layer. They derive the hop from the smallest layer
 * and the minimum overlap, then give each layer its own analysis and synthesis window shrink. The
 * copy methods build altered LayerInfo or KnifeInfo arrays and pass them through the validating
 * array constructor.
 */
package ch.tachyon.sonics.effect.base.adaptive;

import java.io.Serializable;

public class SharpInfo implements Serializable {

	public final int nbLayers;
	public final KnifeInfo[] knifeInfo;
	public final LayerInfo[] layerInfo;
	public final int blockSize;
	public final int hopSize;

	public SharpInfo(KnifeInfo[] knifeInfos, LayerInfo[] layerInfos) {
		// Exactly one knife fewer than layers is required; e.g. 3 layers need 2 knifes.
		if (knifeInfos.length + 1 != layerInfos.length) {
			throw new IllegalArgumentException("Sizes do not match");
		}
		this.nbLayers = layerInfos.length;
		this.knifeInfo = knifeInfos;
		this.layerInfo = layerInfos;
		checkValidity(layerInfos);
		// checkValidity has confirmed that all layers match, so layer 0's sizes stand for every
		// layer.
		this.blockSize = layerInfos[0].blockSize;
		this.hopSize = layerInfos[0].hopSize;
	}

	public SharpInfo(final float maxSize, final int nbLayers, final float shrink,
			final float maxSynthesisSize, final float minOverlap, final float sampleRate) {
		// Defaults to energy correction on and a base analysis shrink of 1.
		this(maxSize, nbLayers, shrink, maxSynthesisSize, minOverlap, true, 1f, sampleRate);
	}

	public SharpInfo(final float maxSize, final int nbLayers, final float shrink,
			final float maxSynthesisSize, final float minOverlap,
			final boolean energyCorrection, final float baseAnalysisShrink, final float sampleRate) {
		// A single layer is allowed and gets an empty knife array.
		if (nbLayers < 1) {
			throw new IllegalArgumentException();
		}
		this.nbLayers = nbLayers;
		// KnifeInfo.getInstance fills knife entries by index for up to three knives, covering up
		// to four layers.
		this.knifeInfo = new KnifeInfo[nbLayers - 1];
		if (nbLayers >= 2) {
			knifeInfo[0] = KnifeInfo.getInstance(0, sampleRate);
		}
		if (nbLayers >= 3) {
			knifeInfo[1] = KnifeInfo.getInstance(1, sampleRate);
		}
		if (nbLayers >= 4) {
			knifeInfo[2] = KnifeInfo.getInstance(2, sampleRate);
		}
		blockSize = getFftSize(maxSize);
		float minSize = maxSize;
		// Divides by shrink once per extra layer; e.g. maxSize 1000, 3 layers, shrink 2 gives
		// minSize 250.
		for (int i = 1; i < nbLayers; i++) {
			minSize /= shrink;
		}
		hopSize = getShiftSize(minSize, minOverlap);
		float curSize = maxSize / baseAnalysisShrink;
		layerInfo = new LayerInfo[nbLayers];
		// Walks from the largest layer, the last index, downward, dividing curSize by shrink each
		// step so lower indices get smaller windows.
		for (int layer = nbLayers - 1; layer >= 0; layer--) {
			// E.g. blockSize 1024 with curSize 1000 gives 1.024, and the next layer down, at 500,
			// gives 2.048.
			float analysisShrink = blockSize / curSize;
			float synthesisShrink = analysisShrink / baseAnalysisShrink;
			float synthesisSize = blockSize / synthesisShrink;
			// Caps the synthesis window at maxSynthesisSize by recomputing its shrink from the
			// block size.
			if (synthesisSize > maxSynthesisSize) {
				synthesisShrink = blockSize / maxSynthesisSize;
			}
			layerInfo[layer] = new LayerInfo(blockSize, hopSize, analysisShrink, synthesisShrink,
					energyCorrection);
			curSize /= shrink;
		}
	}

	public SharpInfo(final int[] layerSizes, float maxSynthesisSize, float minOverlap,
			final boolean energyCorrection, final float baseAnalysisShrink, final float sampleRate) {
		this.nbLayers = layerSizes.length;
		this.knifeInfo = new KnifeInfo[nbLayers - 1];
		if (nbLayers >= 2) {
			knifeInfo[0] = KnifeInfo.getInstance(0, sampleRate);
		}
		if (nbLayers >= 3) {
			knifeInfo[1] = KnifeInfo.getInstance(1, sampleRate);
		}
		if (nbLayers >= 4) {
			knifeInfo[2] = KnifeInfo.getInstance(2, sampleRate);
		}
		// Takes the last entry as the largest size and the first as the smallest.
		int maxSize = layerSizes[layerSizes.length - 1];
		blockSize = getFftSize(maxSize);
		float minSize = layerSizes[0];
		hopSize = getShiftSize(minSize, minOverlap);
		layerInfo = new LayerInfo[nbLayers];
		for (int layer = nbLayers - 1; layer >= 0; layer--) {
			// Each layer's size comes straight from the array rather than by repeated division.
			float curSize = layerSizes[layer] / baseAnalysisShrink;
			float analysisShrink = blockSize / curSize;
			float synthesisShrink = analysisShrink / baseAnalysisShrink;
			float synthesisSize = blockSize / synthesisShrink;
			if (synthesisSize > maxSynthesisSize) {
				synthesisShrink = blockSize / maxSynthesisSize;
			}
			layerInfo[layer] = new LayerInfo(blockSize, hopSize, analysisShrink, synthesisShrink,
					energyCorrection);
		}
	}

	/**
	 * Doubles every layer's hop and reuses the same knifeInfo array.
	 */
	public SharpInfo halfOverlapCopy(float synthesisShrinkMult) {
		LayerInfo[] layerInfo = new LayerInfo[this.layerInfo.length];
		for (int i = 0; i < layerInfo.length; i++) {
			LayerInfo li = this.layerInfo[i];
			layerInfo[i] = new LayerInfo(li.blockSize, li.hopSize * 2, li.analysisShrink,
					li.synthesisShrink * synthesisShrinkMult, li.enableEnergyCorrection);
		}
		SharpInfo result = new SharpInfo(knifeInfo, layerInfo);
		return result;
	}

	public SharpInfo scaleCopy(float scale, float synthesisShrinkMult) {
		LayerInfo[] layerInfo = new LayerInfo[this.layerInfo.length];
		for (int i = 0; i < layerInfo.length; i++) {
			LayerInfo li = this.layerInfo[i];
			// Rounds to the nearest integer by adding 0.5 and truncating; e.g. hop 32 with scale
			// 0.7 gives 22.9, which becomes 22.
			layerInfo[i] = new LayerInfo(li.blockSize, (int) (li.hopSize * scale + 0.5f),
					li.analysisShrink, li.synthesisShrink * synthesisShrinkMult,
					li.enableEnergyCorrection);
		}
		SharpInfo result = new SharpInfo(knifeInfo, layerInfo);
		return result;
	}

	public SharpInfo copy(float synthesisShrinkMult) {
		LayerInfo[] layerInfo = new LayerInfo[this.layerInfo.length];
		for (int i = 0; i < layerInfo.length; i++) {
			LayerInfo li = this.layerInfo[i];
			layerInfo[i] = new LayerInfo(li.blockSize, li.hopSize, li.analysisShrink,
					li.synthesisShrink * synthesisShrinkMult, li.enableEnergyCorrection);
		}
		SharpInfo result = new SharpInfo(knifeInfo, layerInfo);
		return result;
	}

	public SharpInfo multKnifeCopy(int mul, int div) {
		KnifeInfo[] knifeInfo = new KnifeInfo[this.knifeInfo.length];
		for (int i = 0; i < knifeInfo.length; i++) {
			KnifeInfo ki = this.knifeInfo[i];
			// Integer arithmetic multiplies before dividing; e.g. 1024 * 3 / 4 = 768. The
			// layerInfo array is reused.
			knifeInfo[i] = new KnifeInfo(ki.blockSize * mul / div, ki.hopSize * mul / div,
					ki.minimizerLength, ki.averagerLength, ki.minSpan, ki.spread, ki.sensivityDb,
					ki.attackSpeedDb, ki.hard);
		}
		SharpInfo result = new SharpInfo(knifeInfo, layerInfo);
		return result;
	}

	// Smallest power of two (at least 2) that is not below the resolution
	private static int getFftSize(float resolution) {
		int fftSize = 2;
		// E.g. resolution 1000 doubles 2, 4, ... up to 1024.
		while (fftSize < resolution) {
			fftSize *= 2;
		}
		return fftSize;
	}

	// Largest power of two (at least 1) not exceeding resolution / minOverlap
	public static int getShiftSize(float resolution, float minOverlap) {
		int shiftSize = 2;
		// The loop stops at the first power of two above the ratio, so halving it gives the
		// answer; e.g. 250 / 4 = 62.5 stops at 64 and returns 32.
		while (shiftSize <= resolution / minOverlap) {
			shiftSize *= 2;
		}
		return shiftSize / 2;
	}

	private static void checkValidity(LayerInfo... infos) {
		if (infos.length <= 0) {
			throw new IllegalArgumentException();
		}
		int blockSize = infos[0].blockSize;
		int shiftSize = infos[0].hopSize;
		for (int i = 1; i < infos.length; i++) {
			// Every layer must match layer 0's block size and hop size.
			if (((infos[i].blockSize != blockSize) || (infos[i].hopSize != shiftSize))) {
				throw new IllegalArgumentException();
			}
		}
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("{");
		// Layers and knifes alternate, e.g. {L0 : K0 : L1 : K1 : L2}.
		for (int layer = 0; layer < this.nbLayers; layer++) {
			if (layer > 0) {
				result.append(" : ");
			}
			result.append(this.layerInfo[layer].toString());
			if (layer < this.knifeInfo.length) {
				result.append(" : ");
				result.append(this.knifeInfo[layer]);
			}
		}
		result.append("}");
		return result.toString();
	}

}
