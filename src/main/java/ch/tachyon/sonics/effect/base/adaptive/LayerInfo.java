/*
 * Holds validated, immutable STFT layer settings: block and hop sizes, an analysis shrink factor,
 * a synthesis shrink factor and an energy-correction flag. From the analysis shrink it derives the
 * analysis resolution and the power-of-two FFT size that covers that resolution. Equality and
 * hashing cover all five fields.
 */
package ch.tachyon.sonics.effect.base.adaptive;

import java.io.Serializable;

public class LayerInfo implements Serializable
{
    public final int blockSize;
    public final int hopSize;
    public final float analysisShrink;
    public final float synthesisShrink;
    public final boolean enableEnergyCorrection;

    public LayerInfo(int blockSize, int hopSize, float analysisShrink, float synthesisShrink,
            boolean enableEnergyCorrection)
    {
        // Same STFT rule as elsewhere: the block and hop must be powers of two of at least 2, with
        // the hop strictly below the block.
        if (!isPowerOf2(blockSize) || (!isPowerOf2(hopSize)) || (hopSize >= blockSize))
        {
            throw new IllegalArgumentException("Invalid STFT parameters");
        }
        // Each shrink must lie in [1, blockSize). This keeps the analysis resolution, blockSize /
        // analysisShrink, above 1 and at most blockSize.
        if ((analysisShrink < 1) || (analysisShrink >= blockSize))
        {
            throw new IllegalArgumentException("Invalid analysis shrink");
        }
        if ((synthesisShrink < 1) || (synthesisShrink >= blockSize))
        {
            throw new IllegalArgumentException("Invalid synthesis shrink");
        }
        this.blockSize = blockSize;
        this.hopSize = hopSize;
        this.analysisShrink = analysisShrink;
        this.synthesisShrink = synthesisShrink;
        this.enableEnergyCorrection = enableEnergyCorrection;
    }

    private static boolean isPowerOf2(int value)
    {
        if (value < 2)
        {
            return false;
        }
        return (value & (value - 1)) == 0;
    }

    /**
     * Doubles from 1 until it reaches the resolution, which gives the smallest power of two not
     * below it. Block 1024 with shrink 3 gives 341.33 and thus 512; shrink 1 gives 1024. Within
     * the constructor's range, the result lies between 2 and blockSize.
     */
    public int getCeilFftSize()
    {
        float resolution = getAnalysisResolution();
        int result = 1;
        while (result < resolution)
        {
            result *= 2;
        }
        return result;
    }

    public float getAnalysisResolution()
    {
        return (float) blockSize / analysisShrink;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Floats enter the hash through floatToIntBits, the same form equals compares, which keeps
        // the two consistent.
        result = (prime * result) + Float.floatToIntBits(analysisShrink);
        result = (prime * result) + blockSize;
        result = (prime * result) + (enableEnergyCorrection ? 1231 : 1237);
        result = (prime * result) + hopSize;
        result = (prime * result) + Float.floatToIntBits(synthesisShrink);
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }

        LayerInfo other = (LayerInfo) obj;
        if (Float.floatToIntBits(analysisShrink) != Float.floatToIntBits(other.analysisShrink))
        {
            return false;
        }
        if (blockSize != other.blockSize)
        {
            return false;
        }
        if (enableEnergyCorrection != other.enableEnergyCorrection)
        {
            return false;
        }
        if (hopSize != other.hopSize)
        {
            return false;
        }
        if (Float.floatToIntBits(synthesisShrink) != Float.floatToIntBits(other.synthesisShrink))
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Prints as LayerInfo[block:hop/(analysisShrink|synthesisShrink)] and leaves out the
        // energy-correction flag.
        sb.append("LayerInfo[");
        sb.append(blockSize);
        sb.append(':');
        sb.append(hopSize);
        sb.append("/(");
        sb.append(analysisShrink);
        sb.append('|');
        sb.append(synthesisShrink);
        sb.append(")]");
        return sb.toString();
    }
}
