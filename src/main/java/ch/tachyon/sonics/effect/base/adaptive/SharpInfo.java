/*
 * Describes a stack of spectral analysis layers with a cutter (KnifeInfo) between each adjacent
 * pair, so there is always one cutter fewer than layers. Every layer shares one FFT block size and
 * one hop size. Each layer differs only in its analysis and synthesis window shrink. The
 * constructors derive these values from sizes, a shrink ratio and an overlap. The copy methods
 * build new instances that change hop, synthesis shrink or cutter sizes and reuse the untouched
 * array by reference.
 */
package ch.tachyon.sonics.effect.base.adaptive;

import java.io.Serializable;
import java.util.Arrays;

public class SharpInfo implements Serializable {
	public final int nbLayers;
	public final KnifeInfo[] knifeInfo;
	public final LayerInfo[] layerInfo;
	
	public final int blockSize;
	
	public final int hopSize;

	public SharpInfo(KnifeInfo[] knifeInfos, LayerInfo[] layerInfos) {
		// The cutter count must be one less than the layer count. checkValidity then requires all
		// layers to share block and hop size, which is why layer 0 alone supplies both fields.
		if (knifeInfos.length + 1 != layerInfos.length) throw new IllegalArgumentException("Sizes do not match");
		
		this.nbLayers = layerInfos.length;
		this.knifeInfo = knifeInfos;
		this.layerInfo = layerInfos;
		checkValidity(layerInfos);
		this.blockSize = layerInfos[0].blockSize;
		this.hopSize = layerInfos[0].hopSize;		
	}
	
	public SharpInfo(float maxSize, int nbLayers,
			float shrink, float maxSynthesisSize, float minOverlap, float sampleRate) {
		this(maxSize, maxSize, nbLayers, shrink, maxSynthesisSize, minOverlap, sampleRate);
	}
	
	public SharpInfo(float maxSize, float minSize, int nbLayers,
			float shrink, float maxSynthesisSize, float minOverlap, float sampleRate) {
		this(maxSize, minSize, nbLayers, shrink, maxSynthesisSize, minOverlap, true, 1f, sampleRate);
	}

	public SharpInfo(float maxSize, int nbLayers,
			float shrink, float maxSynthesisSize, float minOverlap, boolean energyCorrection, float baseAnalysisShrink, float sampleRate) {
		this(maxSize, maxSize, nbLayers, shrink, maxSynthesisSize, minOverlap, energyCorrection, baseAnalysisShrink, sampleRate);
	}
	
	public SharpInfo(float maxSize, float minSizeLimit, int nbLayers,
			float shrink, float maxSynthesisSize, float minOverlap, boolean energyCorrection, float baseAnalysisShrink, float sampleRate) {
		if (nbLayers < 1) throw new IllegalArgumentException();
		
		this.nbLayers = nbLayers;
		
		// Only the first three cutters are created, so with more than four layers the entries from
		// index 3 on stay null.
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
		
		// The block is the power of two covering the largest layer, e.g. maxSize 3000 gives 4096.
		this.blockSize = getFftSize(maxSize);
		
		// The smallest layer is maxSize / shrink^(nbLayers-1), capped from above by minSizeLimit,
		// e.g. 4096 with shrink 2 over 3 layers gives 1024.
		float minSize = maxSize;
		for (int i=1; i<nbLayers; i++) {
			minSize /= shrink;
		}
		if (minSize > minSizeLimit) {
			minSize = minSizeLimit;
		}
		this.hopSize = getHopSize(minSize, minOverlap);		
		
		// Layers are filled from the top index down, so layer nbLayers-1 is the largest and each
		// lower layer is shrink times smaller.
		float curSize = maxSize / baseAnalysisShrink;
		
		this.layerInfo = new LayerInfo[nbLayers];
		for (int layer=nbLayers - 1; layer >= 0; layer--) {
			// The analysis window is the block shrunk to the current layer size, e.g. blockSize
			// 4096 and curSize 1024 give 4.
			float analysisShrink = blockSize / curSize;
			
			float synthesisShrink = analysisShrink / baseAnalysisShrink;
			float synthesisSize = blockSize / synthesisShrink;
			// The synthesis window is capped at maxSynthesisSize by raising its shrink, e.g.
			// blockSize 4096 with cap 2048 forces shrink 2.
			if (synthesisSize > maxSynthesisSize) {
				synthesisShrink = blockSize / maxSynthesisSize; 
			}
			
			this.layerInfo[layer] = new LayerInfo(blockSize, hopSize, analysisShrink, synthesisShrink, energyCorrection);
			
			curSize /= shrink;
		}		
	}
	
	/**
	 * layerSizes must run from smallest (index 0, which sets the hop) to largest (last index,
	 * which sets the block). An empty array fails when the cutter array gets length -1.
	 */
	public SharpInfo(int[] layerSizes, float maxSynthesisSize, float minOverlap, boolean energyCorrection, float baseAnalysisShrink, float sampleRate) {		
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
		
		int maxSize = layerSizes[layerSizes.length - 1];
		this.blockSize = getFftSize(maxSize);
		
		float minSize = layerSizes[0];
		this.hopSize = getHopSize(minSize, minOverlap);		
		
		this.layerInfo = new LayerInfo[nbLayers];
		for (int layer=nbLayers - 1; layer >= 0; layer--) {
			// Each layer size is divided by baseAnalysisShrink on its own rather than by repeated
			// shrinking.
			float curSize = layerSizes[layer] / baseAnalysisShrink;
			
			float analysisShrink = blockSize / curSize;
			
			float synthesisShrink = analysisShrink / baseAnalysisShrink;
			float synthesisSize = blockSize / synthesisShrink;
			if (synthesisSize > maxSynthesisSize) {
				synthesisShrink = blockSize / maxSynthesisSize; 
			}
			
			this.layerInfo[layer] = new LayerInfo(blockSize, hopSize, analysisShrink, synthesisShrink, energyCorrection);
		}		
	}
	
	/**
	 * Doubles every layer's hop and multiplies its synthesis shrink. The cutter array is shared
	 * with this instance.
	 */
	public SharpInfo halfOverlapCopy(float synthesisShrinkMult) {
		LayerInfo[] layerInfo = new LayerInfo[this.layerInfo.length];
		for (int i=0; i<layerInfo.length; i++) {
			LayerInfo li = this.layerInfo[i];
			layerInfo[i] = new LayerInfo(li.blockSize, li.hopSize*2,
					li.analysisShrink, li.synthesisShrink*synthesisShrinkMult, li.enableEnergyCorrection);
		}
		SharpInfo result = new SharpInfo(this.knifeInfo, layerInfo);
		return result;
	}
	
	public SharpInfo scaleCopy(float scale, float synthesisShrinkMult) {
		LayerInfo[] layerInfo = new LayerInfo[this.layerInfo.length];
		for (int i=0; i<layerInfo.length; i++) {
			LayerInfo li = this.layerInfo[i];
			// The hop is rounded to the nearest integer, e.g. 256 * 0.75 + 0.5 = 192.5 truncates
			// to 192.
			layerInfo[i] = new LayerInfo(li.blockSize, (int)(li.hopSize*scale+0.5f),
					li.analysisShrink, li.synthesisShrink*synthesisShrinkMult, li.enableEnergyCorrection);
		}
		SharpInfo result = new SharpInfo(this.knifeInfo, layerInfo);
		return result;
	}
	
	public SharpInfo copy(float synthesisShrinkMult) {
		LayerInfo[] layerInfo = new LayerInfo[this.layerInfo.length];
		for (int i=0; i<layerInfo.length; i++) {
			LayerInfo li = this.layerInfo[i];
			layerInfo[i] = new LayerInfo(li.blockSize, li.hopSize,
					li.analysisShrink, li.synthesisShrink*synthesisShrinkMult, li.enableEnergyCorrection);
		}
		SharpInfo result = new SharpInfo(this.knifeInfo, layerInfo);
		return result;
	}
	
	/**
	 * Each cutter's block and hop are multiplied before dividing in int arithmetic, e.g. 1024*3/2
	 * = 1536. The layer array is shared with this instance.
	 */
	public SharpInfo multKnifeCopy(int mul, int div) {
		KnifeInfo[] knifeInfo = new KnifeInfo[this.knifeInfo.length];
		for (int i=0; i<knifeInfo.length; i++) {
			KnifeInfo ki = this.knifeInfo[i];
			knifeInfo[i] = new KnifeInfo(ki.blockSize*mul/div, ki.hopSize*mul/div, 
					ki.minimizerLength, ki.averagerLength, ki.minSpan, ki.spread, ki.sensivityDb, ki.attackSpeedDb, ki.hard);
		}
		SharpInfo result = new SharpInfo(knifeInfo, this.layerInfo);
		return result;
	}
	
	// Smallest power of two (at least 2) that is not below the resolution
	private static int getFftSize(float resolution) {
		int fftSize = 2;
		while (fftSize < resolution) {
			fftSize *= 2;
		}
		return fftSize;
	}
	
	// Largest power of two (at least 1) not above resolution / minOverlap
	public static int getHopSize(float resolution, float minOverlap) {
		int hopSize = 2;
		// E.g. resolution 1024 and minOverlap 4: the loop stops at 512 once it exceeds 256, and
		// 256 is returned.
		while (hopSize <= resolution / minOverlap) {
			hopSize *= 2;
		}
		return hopSize / 2;
	}
	
	private static void checkValidity(LayerInfo... infos) {
		if (infos.length <= 0) throw new IllegalArgumentException();
		int blockSize = infos[0].blockSize;
		int shiftSize = infos[0].hopSize;
		for (int i=1; i<infos.length; i++) {
			if (infos[i].blockSize != blockSize || infos[i].hopSize != shiftSize) throw new IllegalArgumentException();
		}
	}
	
	@Override
	public String toString() {
		StringBuilder result = new StringBuilder();
		result.append("{");
		// Interleaves layers and cutters as {L0 : K0 : L1 : K1 : L2}, since cutter i sits between
		// layers i and i+1.
		for (int layer = 0; layer < nbLayers; layer++) {
			if (layer > 0) {
				result.append(" : ");
			}
			result.append(layerInfo[layer].toString());
			
			if (layer < knifeInfo.length) {
				result.append(" : ");
				result.append(knifeInfo[layer]);
			}
		}
		result.append("}");
		return result.toString();
	}

	@Override
	public int hashCode() {
		// Hashes the same fields that equals compares, keeping the two consistent.
		final int prime = 31;
		int result = 1;
		result = prime * result + blockSize;
		result = prime * result + hopSize;
		result = prime * result + Arrays.hashCode(knifeInfo);
		result = prime * result + Arrays.hashCode(layerInfo);
		result = prime * result + nbLayers;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		SharpInfo other = (SharpInfo)obj;
		if (blockSize != other.blockSize) return false;
		if (hopSize != other.hopSize) return false;
		if (!Arrays.equals(knifeInfo, other.knifeInfo)) return false;
		if (!Arrays.equals(layerInfo, other.layerInfo)) return false;
		if (nbLayers != other.nbLayers) return false;
		return true;
	}
	
}
