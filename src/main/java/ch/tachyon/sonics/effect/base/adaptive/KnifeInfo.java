/*
 * Holds the immutable, validated parameter set for the transient splitter: STFT block and hop
 * sizes, hop-counted smoothing lengths, span and spread counts, and two decibel values.
 * getInstance builds one of three presets from a transience level and a sample rate.
 * copyWithHopSize derives a set for another hop by rescaling the hop-counted lengths and the
 * per-hop attack value. Every instance, copies included, passes the constructor's checks, and
 * equals and hashCode cover all nine fields, so equal settings behave as equal keys.
 */
package ch.tachyon.sonics.effect.base.adaptive;

import java.io.Serializable;

import org.welrano.common.audio.AudioMath;

public class KnifeInfo implements Serializable
{
    /**
     * Reference rate that the preset block and hop sizes are written for; getInstance passes it,
     * together with the actual rate, to AudioMath.adjustPowerOf2.
     */
    private static final float BASE_SAMPLE_RATE = 44100;

    public final int blockSize;
    public final int hopSize;

    public final int minimizerLength;
    public final int averagerLength;
    public final int minSpan;
    public final int spread;

    public final double sensivityDb;
    public final double attackSpeedDb;
    public final boolean hard;

    public KnifeInfo(int blockSize, int hopSize, int minimizerLength, int averagerLength, int minSpan, int spread,
            double sensivityDb, double attackSpeedDb, boolean hard)
    {
        // Both sizes must be powers of two of at least 2, and the hop must be strictly smaller
        // than the block, so 512/128 passes while 512/512 or 500/100 throws. The two decibel
        // values are not range checked.
        if (!isPowerOf2(blockSize) || (!isPowerOf2(hopSize)) || (hopSize >= blockSize))
        {
            throw new IllegalArgumentException("Invalid STFT parameters");
        }
        if ((minimizerLength <= 0) || (averagerLength <= 0))
        {
            throw new IllegalArgumentException();
        }
        if ((minSpan < 0) || (spread < 0))
        {
            throw new IllegalArgumentException();
        }
        this.blockSize = blockSize;
        this.hopSize = hopSize;
        this.minimizerLength = minimizerLength;
        this.averagerLength = averagerLength;
        this.minSpan = minSpan;
        this.spread = spread;
        this.sensivityDb = sensivityDb;
        this.attackSpeedDb = attackSpeedDb;
        this.hard = hard;
    }

    public static KnifeInfo getInstance(int transience, float sampleRate)
    {
        // Before adjustment, every preset has a block four times its hop. Higher levels pick
        // longer blocks, and level 2 also halves the smoothing lengths. Any level other than 0, 1
        // or 2 falls through to the exception.
        if (transience == 0)
        {
            return new KnifeInfo(AudioMath.adjustPowerOf2(128, BASE_SAMPLE_RATE, sampleRate),
                    AudioMath.adjustPowerOf2(32, BASE_SAMPLE_RATE, sampleRate), 24, 20, 15, 3, 6, 1, false);
        }
        else if (transience == 1)
        {
            return new KnifeInfo(AudioMath.adjustPowerOf2(512, BASE_SAMPLE_RATE, sampleRate),
                    AudioMath.adjustPowerOf2(128, BASE_SAMPLE_RATE, sampleRate), 24, 20, 10, 3, 5, 3, false);
        }
        else if (transience == 2)
        {
            return new KnifeInfo(AudioMath.adjustPowerOf2(2048, BASE_SAMPLE_RATE, sampleRate),
                    AudioMath.adjustPowerOf2(512, BASE_SAMPLE_RATE, sampleRate), 12, 10, 2, 0, 1.5, 5, false);
        }
        throw new IllegalArgumentException();
    }

    public KnifeInfo copyWithHopSize(int newHopSize)
    {
        // Lengths counted in hops are scaled by old/new hop with integer division, and the attack
        // value by new/old, so spans measured in samples stay about the same. From hop 128 to hop
        // 64, minimizer 24 becomes 48, averager 20 becomes 40, and attack 3 dB becomes 1.5. A
        // length that truncates to 0 makes the constructor throw.
        KnifeInfo result = new KnifeInfo(blockSize, newHopSize, minimizerLength * hopSize / newHopSize,
                averagerLength * hopSize / newHopSize, minSpan, spread, sensivityDb, attackSpeedDb * newHopSize
                        / hopSize, hard);
        return result;
    }

    private static boolean isPowerOf2(int value)
    {
        if (value < 2)
        {
            return false;
        }
        // Clearing the lowest set bit leaves zero only for a single-bit value: 64 & 63 is 0, while
        // 96 & 95 is 64. Values below 2, which include 1, 0 and negatives, are rejected first.
        return (value & (value - 1)) == 0;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        long temp;
        // Doubles are hashed through their bit patterns, matching equals, which compares the same
        // patterns; as a result NaN equals NaN, but 0.0 and -0.0 differ.
        temp = Double.doubleToLongBits(attackSpeedDb);
        result = (prime * result) + (int) (temp ^ (temp >>> 32));
        result = (prime * result) + averagerLength;
        result = (prime * result) + blockSize;
        result = (prime * result) + (hard ? 1231 : 1237);
        result = (prime * result) + hopSize;
        result = (prime * result) + minSpan;
        result = (prime * result) + minimizerLength;
        temp = Double.doubleToLongBits(sensivityDb);
        result = (prime * result) + (int) (temp ^ (temp >>> 32));
        result = (prime * result) + spread;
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

        KnifeInfo other = (KnifeInfo) obj;
        if (Double.doubleToLongBits(attackSpeedDb) != Double.doubleToLongBits(other.attackSpeedDb))
        {
            return false;
        }
        if (averagerLength != other.averagerLength)
        {
            return false;
        }
        if (blockSize != other.blockSize)
        {
            return false;
        }
        if (hard != other.hard)
        {
            return false;
        }
        if (hopSize != other.hopSize)
        {
            return false;
        }
        if (minSpan != other.minSpan)
        {
            return false;
        }
        if (minimizerLength != other.minimizerLength)
        {
            return false;
        }
        if (Double.doubleToLongBits(sensivityDb) != Double.doubleToLongBits(other.sensivityDb))
        {
            return false;
        }
        if (spread != other.spread)
        {
            return false;
        }
        return true;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        // Only hop and block sizes are printed, so settings that differ in other fields print
        // alike.
        sb.append("KnifeInfo[");
        sb.append(hopSize);
        sb.append(':');
        sb.append(blockSize);
        sb.append(']');
        return sb.toString();
    }
}
