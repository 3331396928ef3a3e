/*
 * Holds immutable, serializable STFT layer parameters: block and hop sizes, analysis and synthesis
 * shrink factors, and an energy correction flag, all checked in the constructor. The analysis
 * resolution is the block size divided by the analysis shrink, and getCeilFftSize rounds that
 * resolution up to a power of two.
 */
package ch.tachyon.sonics.effect.base.adaptive;

import java.io.Serializable;

public class LayerInfo implements Serializable {
    public final int blockSize;
    public final int hopSize;
    public final float analysisShrink;
    public final float synthesisShrink;
    public final boolean enableEnergyCorrection;

    public LayerInfo(int blockSize, int hopSize, float analysisShrink, float synthesisShrink, boolean enableEnergyCorrection) {
        if (!isPowerOf2(blockSize) || !isPowerOf2(hopSize) || hopSize >= blockSize) {
            throw new IllegalArgumentException("Invalid STFT parameters");
        }
        // Each shrink must lie in [1, blockSize), which keeps the analysis resolution above 1 and
        // no larger than blockSize.
        if (analysisShrink < 1 || analysisShrink >= blockSize) {
            throw new IllegalArgumentException("Invalid analysis shrink");
        }
        if (synthesisShrink < 1 || synthesisShrink >= blockSize) {
            throw new IllegalArgumentException("Invalid synthesis shrink");
        }

        this.blockSize = blockSize;
        this.hopSize = hopSize;
        this.analysisShrink = analysisShrink;
        this.synthesisShrink = synthesisShrink;
        this.enableEnergyCorrection = enableEnergyCorrection;
    }

    private static boolean isPowerOf2(int x) {
        if (x < 2) {
            return false;
        }
        return (x & (x - 1)) == 0;
    }

    public int getCeilFftSize() {
        float resolution = getAnalysisResolution();
        int result = 1;
        // Doubles from 1 to the smallest power of two not below the resolution: 1024 / 3 ≈ 341.3
        // gives 512, while exactly 256 stays 256. The loop ends at blockSize at the latest.
        while (result < resolution) {
            result *= 2;
        }
        return result;
    }

    public float getAnalysisResolution() {
        return (float) blockSize / analysisShrink;
    }

    @Override
    public String toString() {
        return "LayerInfo[" + blockSize + ":" + hopSize + "/(" + analysisShrink + "|" + synthesisShrink + ")]";
    }
}
